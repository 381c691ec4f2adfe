/*
 * Drives MainActivity under Robolectric the way a user would. Each test launches the activity and
 * lets StandInHost instances announce themselves through the NsdManager. It then taps rows, dialog
 * buttons and buttons found by their label. Asserts read the activity's fields, the shadows of
 * toasts, dialogs and started intents, and the text lines each host records in its received queue.
 * Waits go through Harness.await with a description, a time limit and a condition, so background
 * connection work can finish before the checks run.
 */
package app.torlerio.remote.android;

import static app.torlerio.remote.android.Harness.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** MainActivity as a user drives it, against the stand-in host on [::1]. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every host built by host() is added here before it starts, so tearDown closes it even when a
     * later step of the test fails.
     */
    private final List<StandInHost> hosts = new ArrayList<>();
    /**
     * Set by start() or directly by a test; tearDown runs the lifecycle down only when it is
     * non-null.
     */
    private ActivityController<MainActivity> launch;
    private MainActivity activity;

    /**
     * DeviceKeyStore and DeviceMedia are prepared before any activity or host exists in a test.
     */
    @Before
    public void setUp() {
        DeviceKeyStore.install();
        DeviceMedia.registerDecoder();
    }

    @After
    public void tearDown() {
        // The activity is paused, stopped and destroyed before the hosts are closed.
        if (launch != null) launch.pause().stop().destroy();
        for (StandInHost host : hosts) host.close();
    }

    @Test
    public void reportedHostsAreListedWithCountAndMarks() throws Exception {
        StandInHost desk = start();
        StandInHost busy = host("Busy Desk");
        busy.busy = true;
        busy.announce(nsd());
        // With two rows the status uses devices_available formatted with the count 2. The busy
        // host sits in row 0 ahead of Desk, shows the busy string after a middle dot, and is
        // disabled so it cannot be tapped.
        await("two rows", 5_000, () -> activity.peerRows.getChildCount() == 2);
        assertEquals(string(R.string.devices_available, 2), activity.statusView.getText().toString());
        Button busyRow = row(0);
        assertEquals("Busy Desk · " + string(R.string.busy), busyRow.getText().toString());
        assertFalse(busyRow.isEnabled());
        assertEquals(desk.name, row(1).getText().toString());

        // After the withdrawal the status switches to the separate one_device_available string,
        // not devices_available with a count of 1.
        busy.withdraw(nsd());
        await("one row", 5_000, () -> activity.peerRows.getChildCount() == 1);
        assertEquals(string(R.string.one_device_available), activity.statusView.getText().toString());
    }

    @Test
    public void tapCodeAndConfirmOpenTheSessionScreen() throws Exception {
        StandInHost desk = start();
        AlertDialog pairing = tapAndAwaitPairing();
        assertTrue(shadowOf(pairing).getMessage().toString().contains(desk.name));
        // Only the positive button moves the activity to the session screen, which awaitSession
        // waits up to 15 seconds for; the pairing dialog must be dismissed by then.
        pairing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitSession();
        assertFalse(pairing.isShowing());
        assertEquals(View.GONE, activity.deviceScreen.getVisibility());
        assertTrue(activity.sessionStatus.getText().toString().startsWith("Connected to " + desk.name));

        // click idles the main looper, so work posted by the disconnect has run before the wait
        // begins.
        click(R.string.disconnect);
        await("the device list", 10_000, () -> activity.deviceScreen.getVisibility() == View.VISIBLE);
        // The host is announced again, and its row must end with the paired mark: the confirmed
        // pairing outlives the session.
        desk.announce(nsd());
        // Lines sent during the session are skipped until DISCONNECT. A poll that times out
        // returns null, which ends the loop and fails the assert instead of waiting forever.
        String line;
        do line = desk.received.poll(10, TimeUnit.SECONDS); while (line != null && !line.equals("DISCONNECT"));
        assertEquals("DISCONNECT", line);
        await("the paired mark", 10_000, () -> activity.peerRows.getChildCount() == 1
                && row(0).getText().toString().endsWith(string(R.string.paired)));
    }

    @Test
    public void declineReturnsToTheListWithTheError() throws Exception {
        start();
        tapAndAwaitPairing().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The toast text is compared literally, not through a string resource.
        await("the error", 10_000, () -> "Pairing was declined or timed out.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, activity.deviceScreen.getVisibility());
        assertEquals(View.GONE, activity.sessionScreen.getVisibility());
    }

    @Test
    public void sessionButtonsReachTheHost() throws Exception {
        StandInHost desk = start();
        tapAndAwaitPairing().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitSession();
        // The first line the host receives once streaming is a FRAME_SIZE report. Only its first
        // word is compared because the size depends on the layout.
        assertEquals("FRAME_SIZE", desk.received.poll(10, TimeUnit.SECONDS).split(" ")[0]);

        click(R.string.keyboard);
        assertTrue(shadowOf(activity.getSystemService(android.view.inputmethod.InputMethodManager.class))
                .isSoftInputVisible());
        // Enter and Backspace each send a down then an up key event with flags 0, using codes 36
        // and 51; next() reads exactly those two lines.
        click(R.string.enter);
        assertEquals(List.of(key(36, true), key(36, false)), next(desk, 2));
        click(R.string.backspace);
        assertEquals(List.of(key(51, true), key(51, false)), next(desk, 2));

        // After the hand-mode button is tapped, its label reads input_mode_pen.
        click(R.string.input_mode_hand);
        assertEquals(string(R.string.input_mode_pen), activity.inputModeButton.getText().toString());
        // Child 0 is the video and child 1 the overlay that takes touches. The touch lands one
        // quarter of the video's width and height in from its top-left corner, so the move the
        // host receives must carry 0.25 for both within 0.01.
        View video = activity.desktopView.getChildAt(0);
        float x = video.getLeft() + video.getWidth() / 4f;
        float y = video.getTop() + video.getHeight() / 4f;
        long now = SystemClock.uptimeMillis();
        activity.desktopView.getChildAt(1).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The INPUT_EVENT prefix is stripped so that the rest of the line parses as JSON.
        JSONObject move = new JSONObject(desk.received.poll(10, TimeUnit.SECONDS).substring("INPUT_EVENT ".length()));
        assertEquals("move", move.getString("type"));
        assertEquals(0.25, move.getDouble("x"), 0.01);
        assertEquals(0.25, move.getDouble("y"), 0.01);
    }

    @Test
    public void viewOnlySessionTurnsInputButtonsOff() throws Exception {
        StandInHost desk = start();
        // viewOnly is set before pairing, so the session starts view-only.
        desk.viewOnly = true;
        tapAndAwaitPairing().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitSession();
        // Input buttons are disabled while Disconnect stays usable, and the back press still
        // returns to the device list.
        assertFalse(button(R.string.keyboard).isEnabled());
        assertTrue(button(R.string.disconnect).isEnabled());
        activity.onBackPressed();
        await("the device list", 10_000, () -> activity.deviceScreen.getVisibility() == View.VISIBLE);
    }

    @Test
    public void refusedPermissionShowsWhyNothingIsFound() {
        // No permission is granted here, so launching makes the activity request
        // NEARBY_WIFI_DEVICES; the first permission of the last request is checked.
        launch = Robolectric.buildActivity(MainActivity.class).setup();
        activity = launch.get();
        assertEquals(Manifest.permission.NEARBY_WIFI_DEVICES,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A denial is fed back with request code 1, and the status must then explain that the
        // permission is needed.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.NEARBY_WIFI_DEVICES},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(string(R.string.permission_needed), activity.statusView.getText().toString());
    }

    @Test
    public void streamInfoShowsTheLiveSessionOrUnavailable() throws Exception {
        StandInHost desk = start();
        tapAndAwaitPairing().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitSession();
        DeviceMedia.handSurface(activity.desktopView);
        click(R.string.stream_info);
        // The dialog's TextView is kept and read again. Size and codec appear once video is
        // decoded; after the host disconnects, the same view shows stream_info_unavailable, so the
        // dialog updates while it stays open.
        TextView details = dialogText();
        await("the decoded size", 10_000, () -> details.getText().toString().contains("Size: 1920 × 1080"));
        assertTrue(details.getText().toString().contains("Codec: h264"));
        desk.disconnect();
        await("the unavailable text", 10_000,
                () -> string(R.string.stream_info_unavailable).equals(details.getText().toString()));
    }

    @Test
    public void websiteAndBugReportIntentsOrTheirUnavailableTexts() throws Exception {
        start();
        click(R.string.about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.about_message), shadowOf(about).getMessage().toString());
        // With no activity resolving the website intent, the neutral button shows the
        // website_unavailable toast instead of starting anything.
        press(about, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(string(R.string.website_unavailable), ShadowToast.getTextOfLatestToast());
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(string(R.string.website_url)));
        // Once a resolver is registered for ACTION_VIEW of website_url, the next press starts that
        // intent, and its data URI is compared.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, resolver("browser"));
        click(R.string.about);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());

        click(R.string.bug_report);
        // The e-mail error toast is awaited rather than read at once.
        await("the e-mail error", 5_000, () -> string(R.string.email_unavailable).equals(ShadowToast.getTextOfLatestToast()));
        Intent send = new Intent(Intent.ACTION_SEND).setType("message/rfc822");
        // After a mail resolver is registered for ACTION_SEND of type message/rfc822, the bug
        // report starts a chooser. The chooser is titled send_bug_report and wraps the e-mail
        // intent with the support address, subject, and a body carrying the status line and recent
        // log lines.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, resolver("mail"));
        click(R.string.bug_report);
        await("the chooser", 5_000, () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(string(R.string.send_bug_report), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertArrayEquals(new String[] {string(R.string.support_email)}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(string(R.string.bug_report_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Status: state=IDLE"));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Local network discovery starting"));
    }

    @Test
    public void sessionLimitDialogShowsTheHostsMinutes() throws Exception {
        StandInHost desk = start();
        // The host reports a 45-minute limit. The dialog message must show that figure, and the
        // device screen must be back while the dialog is showing.
        desk.sessionLimitMinutes = 45;
        desk.minuteMillis = 20;
        tapAndAwaitPairing().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog is matched by title, because the pairing dialog can be the latest one before
        // the limit dialog appears.
        await("the limit dialog", 15_000, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing()
                    && string(R.string.session_limit_title).equals(shadowOf(dialog).getTitle().toString());
        });
        assertEquals(string(R.string.session_limit_message, 45),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.VISIBLE, activity.deviceScreen.getVisibility());
    }

    /** Starts the activity with the permission granted and one stand-in host reported. */
    private StandInHost start() throws Exception {
        // Granting the permission before building the activity means it does not stop at a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        launch = Robolectric.buildActivity(MainActivity.class).setup();
        activity = launch.get();
        StandInHost desk = host("Desk");
        desk.announce(nsd());
        // start() returns only once Desk is the single listed row.
        await("the host's row", 5_000, () -> activity.peerRows.getChildCount() == 1);
        return desk;
    }

    /**
     * The host joins the list before start() so tearDown still closes it if starting throws.
     */
    private StandInHost host(String name) throws Exception {
        StandInHost host = new StandInHost();
        host.name = name;
        hosts.add(host);
        return host.start();
    }

    private NsdManager nsd() {
        return activity.getSystemService(NsdManager.class);
    }

    /**
     * Tapping row 0 starts pairing; the activity sets its pairingDialog field when the prompt is
     * shown.
     */
    private AlertDialog tapAndAwaitPairing() throws InterruptedException {
        row(0).performClick();
        await("the pairing dialog", 10_000, () -> activity.pairingDialog != null);
        return activity.pairingDialog;
    }

    private void awaitSession() throws InterruptedException {
        await("the session screen", 15_000, () -> activity.sessionScreen.getVisibility() == View.VISIBLE);
    }

    private Button row(int index) {
        return (Button) activity.peerRows.getChildAt(index);
    }

    /**
     * Searches the whole decor view for views showing the label's text and casts the first match
     * to Button. An absent label throws IndexOutOfBoundsException.
     */
    private Button button(int label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, string(label), View.FIND_VIEWS_WITH_TEXT);
        return (Button) found.get(0);
    }

    /**
     * Idling the main looper after the click lets posted work run before the caller asserts.
     */
    private void click(int label) {
        button(label).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Takes the custom view of the latest dialog as a TextView.
     */
    private static TextView dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return (TextView) shadowOf(dialog).getView();
    }

    /**
     * Each poll waits up to 10 seconds; a timeout adds null, so the list comparison fails instead
     * of hanging.
     */
    private static List<String> next(StandInHost host, int count) throws InterruptedException {
        List<String> lines = new ArrayList<>();
        while (lines.size() < count) lines.add(host.received.poll(10, TimeUnit.SECONDS));
        return lines;
    }

    /**
     * The JSON is compared verbatim, so its field order and the zero flags must match the line the
     * app sends exactly.
     */
    private static String key(int code, boolean down) {
        return "INPUT_EVENT {\"type\":\"key\",\"keyCode\":" + code + ",\"down\":" + down + ",\"flags\":0}";
    }

    /**
     * A minimal ResolveInfo with package and activity names, enough for the PackageManager shadow
     * to resolve the registered intent.
     */
    private static ResolveInfo resolver(String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example." + name;
        info.activityInfo.name = "com.example." + name + ".Main";
        return info;
    }

    /**
     * Formats the resource with the given arguments through the running activity.
     */
    private String string(int id, Object... arguments) {
        return activity.getString(id, arguments);
    }
}
