/*
 * Wires IdentityStore, DiscoveryService, RemoteSessionController and RemoteDesktopView together in
 * setUp and serves as both listeners itself. The callbacks store peers, state, control flag,
 * pairing prompt, cursor, errors and limit notices in fields, and tests poll those fields with
 * Harness.await. StandInHost instances are announced through the NsdManager and record what they
 * receive in their received and negotiation queues. DeviceNsdManager, used where a test asks for
 * it, delays stop confirmations so restarting a search behaves as on a device.
 */
package app.torlerio.remote.android;

import static app.torlerio.remote.android.Harness.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowNsdManager;

/**
 * IdentityStore, DiscoveryService, RemoteSessionController and RemoteDesktopView joined as
 * MainActivity joins them, against the stand-in host on [::1].
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest implements DiscoveryService.Listener, RemoteSessionController.Listener {
    /**
     * Every host made by host() is closed in tearDown.
     */
    private final List<StandInHost> hosts = new ArrayList<>();
    /**
     * Filled by onError, onDiscoveryError and searches that end with an error. The list is
     * thread-safe so awaits can read it while callbacks add to it.
     */
    private final List<String> errors = new CopyOnWriteArrayList<>();
    private final List<Integer> limits = new CopyOnWriteArrayList<>();
    private Context context;
    private IdentityStore identity;
    private DiscoveryService discovery;
    private RemoteSessionController controller;
    private RemoteDesktopView view;
    /**
     * The latest list from onPeersChanged, in the order discovery reports it.
     */
    private List<RemotePeer> peers = List.of();
    private RemoteSessionController.State state = RemoteSessionController.State.IDLE;
    private boolean searching;
    private boolean controlEnabled;
    private String pairingCode;
    private boolean pinChanged;
    /**
     * The pending pairing prompt; tests complete it and set it back to null so one prompt is
     * answered only once.
     */
    private RemoteSessionController.PairingDecision decision;
    private RemoteProtocol.CursorPacket cursor;
    /**
     * Counts every pairing prompt, so tests can prove that a reconnect or an ended attempt asked
     * nothing.
     */
    private int prompts;

    @Before
    public void setUp() {
        DeviceKeyStore.install();
        DeviceMedia.registerDecoder();
        context = RuntimeEnvironment.getApplication();
        identity = new IdentityStore(context);
        // Construction order follows the dependencies: discovery needs the identity, and the
        // controller needs both. The view's gestures are routed to the controller.
        discovery = new DiscoveryService(context, identity, this);
        controller = new RemoteSessionController(context, identity, discovery, this);
        view = new RemoteDesktopView(context);
        view.setListener(controller);
        // The first layout is 1280×800, which is the FRAME_SIZE a streaming host receives first.
        layout(1280, 800);
        DeviceMedia.handSurface(view);
    }

    @After
    public void tearDown() {
        // The controller stops before discovery and the hosts.
        controller.shutdown();
        discovery.shutdown();
        for (StandInHost host : hosts) host.close();
    }

    /**
     * NsdManager as on a device: a stopped search hears of no more services at once, but its
     * listener stays registered until the stop is confirmed, later, on the main thread.
     */
    @Implements(NsdManager.class)
    public static final class DeviceNsdManager extends ShadowNsdManager {
        /**
         * registered holds listeners until their stop is confirmed; listening drops them as soon
         * as the stop is asked for.
         */
        private final List<NsdManager.DiscoveryListener> registered = new CopyOnWriteArrayList<>();
        private final List<NsdManager.DiscoveryListener> listening = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void discoverServices(String serviceType, int protocolType, NsdManager.DiscoveryListener listener) {
            // Reusing a listener whose stop is not yet confirmed fails, so a restart that reuses
            // its listener would throw here.
            if (registered.contains(listener)) throw new IllegalArgumentException("listener already in use");
            registered.add(listener);
            listening.add(listener);
            listener.onDiscoveryStarted(serviceType);
        }

        @Implementation
        @Override
        protected void stopServiceDiscovery(NsdManager.DiscoveryListener listener) {
            // Removal from listening is immediate; the confirmation and onDiscoveryStopped come
            // later, from a task posted to the main looper.
            listening.remove(listener);
            new Handler(Looper.getMainLooper()).post(() -> {
                registered.remove(listener);
                listener.onDiscoveryStopped(StandInHost.SERVICE_TYPE);
            });
        }

        @Override
        public ImmutableList<NsdManager.DiscoveryListener> getDiscoveryListeners(String serviceType) {
            // Only listeners still listening are returned, so a stopped search hears of no new
            // services.
            return ImmutableList.copyOf(listening);
        }
    }

    @Test
    @Config(shadows = DeviceNsdManager.class)
    public void discoveryListsProbedHostsWithTheirMarks() throws Exception {
        StandInHost desk = host();
        StandInHost busy = host();
        busy.name = "Busy Desk";
        busy.busy = true;
        // refresh right after start stops the first search while its stop is still unconfirmed,
        // under DeviceNsdManager.
        discovery.start();
        discovery.refresh();
        desk.announce(nsd());
        busy.announce(nsd());
        await("both hosts", 5_000, () -> peers.size() == 2);
        // The first search's late stop leaves the new one searching.
        assertTrue(searching);
        // The busy host is listed first and marked busy, while Desk keeps its port and has neither
        // mark.
        assertEquals("Busy Desk", peers.get(0).name());
        assertTrue(peers.get(0).busy());
        assertEquals(desk.name, peers.get(1).name());
        assertEquals(desk.port(), peers.get(1).port());
        assertFalse(peers.get(1).busy() || peers.get(1).paired());

        // A busy peer cannot be chosen.
        controller.connect(peers.get(0), false);
        assertEquals(RemoteSessionController.State.IDLE, controller.state());

        busy.withdraw(nsd());
        await("the withdrawn host", 5_000, () -> names().equals(List.of(desk.name)));

        // A copy of Desk's service with a new name and a proto TXT value of 2 must raise a
        // not-compatible error and stay off the list.
        NsdServiceInfo odd = desk.serviceInfo();
        odd.setServiceName("Odd Desk");
        odd.setAttribute("proto", "2");
        StandInHost.report(nsd(), odd);
        await("the TXT error", 5_000, () -> !errors.isEmpty());
        assertTrue(errors.get(0).contains("not compatible"));
        assertEquals(List.of(desk.name), names());

        // The legacy resolver fails at once with a No active Wi-Fi message in this environment.
        assertTrue(assertThrows(LegacyDnsSdResolver.ResolveException.class,
                () -> new LegacyDnsSdResolver(context).resolve(desk.name)).getMessage().contains("No active Wi-Fi"));
    }

    @Test
    public void hostThatFailsTheProbeIsNotListed() throws Exception {
        StandInHost mute = host();
        // With the probe unanswered, the test waits for the failed-cycle log line and then finds
        // the host still unlisted.
        mute.answerProbe = false;
        discovery.start();
        mute.announce(nsd());
        await("the failed probe cycle", 20_000, () -> AppLog.recentLines().stream()
                .anyMatch(line -> line.contains("probe cycle failed: name=" + mute.name)));
        assertTrue(peers.isEmpty());
    }

    @Test
    public void pairingStoresThePinAndAPinnedHostConnectsWithoutPrompt() throws Exception {
        StandInHost desk = host();
        RemotePeer peer = discover(desk);
        controller.connect(peer, false);
        await("the pairing prompt", 10_000, () -> decision != null);
        byte[] localHash = identity.localIdentity().publicKeyHash();
        // The code is derived from both key hashes, the local one first, and pinChanged is false
        // for a host never pinned.
        assertEquals(IdentityStore.pairingCode(localHash, desk.publicKeyHash()), pairingCode);
        assertFalse(pinChanged);
        decision.complete(true);
        awaitState(RemoteSessionController.State.STREAMING);
        assertTrue(controlEnabled);
        // Accepting stores the host's key hash as the pin under its id.
        assertArrayEquals(desk.publicKeyHash(), identity.pinnedHash(desk.id));

        controller.disconnect();
        awaitState(RemoteSessionController.State.IDLE);
        // The pinned host streams again without a prompt, so prompts stays at 1.
        controller.connect(peer, false);
        awaitState(RemoteSessionController.State.STREAMING);
        assertEquals(1, prompts);
    }

    @Test
    public void declinedPairingEndsTheSession() throws Exception {
        StandInHost desk = host();
        RemotePeer peer = discover(desk);
        controller.connect(peer, false);
        await("the pairing prompt", 10_000, () -> decision != null);
        // A local decline ends with a declined error, IDLE state and no pin.
        decision.complete(false);
        await("the error", 10_000, () -> !errors.isEmpty());
        assertEquals(RemoteSessionController.State.IDLE, state);
        assertTrue(errors.get(0).contains("declined"));
        assertNull(identity.pinnedHash(desk.id));

        // Here the user accepts but the host refuses; that gives a second error and still no pin.
        desk.acceptPairing = false;
        decision = null;
        controller.connect(peer, false);
        await("the pairing prompt", 10_000, () -> decision != null);
        decision.complete(true);
        await("the host's decline", 10_000, () -> errors.size() == 2);
        assertEquals(RemoteSessionController.State.IDLE, state);
        assertNull(identity.pinnedHash(desk.id));

        // An attempt disconnected while its TLS connection opens ends there: only the next prompts.
        controller.connect(peer, false);
        controller.disconnect();
        controller.connect(peer, false);
        // The condition declines any prompt that appears. Three errors with three prompts in all
        // means only one of the two attempts reached a prompt.
        await("the next attempt's decline", 15_000, () -> {
            if (decision != null) {
                decision.complete(false);
                decision = null;
            }
            return errors.size() == 3;
        });
        assertEquals(3, prompts);
    }

    @Test
    public void changedHostKeyIsFlagged() throws Exception {
        StandInHost desk = host();
        identity.storePin(desk.id, new byte[32]);
        controller.connect(discover(desk), false);
        await("the pairing prompt", 10_000, () -> decision != null);
        // A pin had been stored for this host id before connecting, so the prompt flags a changed
        // key.
        assertTrue(pinChanged);
    }

    @Test
    public void viewOnlyConsentSendsNoInput() throws Exception {
        StandInHost desk = host();
        desk.viewOnly = true;
        stream(desk, false);
        assertFalse(controlEnabled);
        // With control off, none of these calls reaches the host, and commitText reports false.
        controller.movePointer(0.2, 0.3);
        controller.click(0, 1, 0.2, 0.3, null);
        controller.scroll(0, 4);
        controller.key(0x00, true, 0);
        assertFalse(controller.commitText("hi"));
        controller.disconnect();
        // The first two lines after disconnect are INPUT_RESET and DISCONNECT, so the input calls
        // above sent nothing.
        assertEquals("INPUT_RESET", desk.received.poll(10, TimeUnit.SECONDS));
        assertEquals("DISCONNECT", desk.received.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void streamingDecodesPlaysAndCarriesInput() throws Exception {
        AtomicInteger audioBytes = new AtomicInteger();
        // Counts the bytes written to any AudioTrack shadow, proving that audio was played.
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> audioBytes.addAndGet(audio.length));
        StandInHost desk = host();
        stream(desk, true);
        await("decoded video", 10_000, () -> {
            RemoteSessionController.VideoSessionInfo info = controller.videoSessionInfo();
            return info != null && info.decodeFps() > 0;
        });
        assertEquals("TCP (Plain Video)", controller.videoSessionInfo().transport());
        assertEquals(1920, controller.videoSessionInfo().width());
        await("audio", 10_000, () -> audioBytes.get() > 0);
        await("the cursor", 10_000, () -> cursor != null);
        assertEquals(12, cursor.logicalWidth());
        // The size from the layout in setUp is reported once streaming starts.
        assertEquals("FRAME_SIZE 1280x800", desk.received.poll(10, TimeUnit.SECONDS));

        controller.movePointer(0.25, 0.75);
        assertEquals("INPUT_EVENT {\"type\":\"move\",\"x\":0.25,\"y\":0.75}", desk.received.poll(10, TimeUnit.SECONDS));
        // A click with count 2 sends one down event carrying clickCount 2 and then an up event.
        controller.click(0, 2, 0.5, 0.5, null);
        assertEquals("INPUT_EVENT {\"type\":\"button\",\"button\":0,\"down\":true,\"clickCount\":2,\"x\":0.5,\"y\":0.5}",
                desk.received.poll(10, TimeUnit.SECONDS));
        assertTrue(desk.received.poll(10, TimeUnit.SECONDS).contains("\"down\":false"));
        controller.scroll(0, -9);
        assertEquals("INPUT_EVENT {\"type\":\"scroll\",\"x\":0,\"y\":-9}", desk.received.poll(10, TimeUnit.SECONDS));
        // The view's Enter key reaches the host through the controller as a key 36 pair.
        view.sendEnterKey();
        assertEquals("INPUT_EVENT {\"type\":\"key\",\"keyCode\":36,\"down\":true,\"flags\":0}", desk.received.poll(10, TimeUnit.SECONDS));
        assertEquals("INPUT_EVENT {\"type\":\"key\",\"keyCode\":36,\"down\":false,\"flags\":0}", desk.received.poll(10, TimeUnit.SECONDS));
        // commitText returns true while control is on and sends the text raw on an INPUT_TEXT
        // line, non-ASCII characters included.
        assertTrue(controller.commitText("héllo 😀"));
        assertEquals("INPUT_TEXT héllo 😀", desk.received.poll(10, TimeUnit.SECONDS));

        layout(1000, 700);
        assertEquals("FRAME_SIZE 1000x700", desk.received.poll(10, TimeUnit.SECONDS));
        // Repeating the current 1000×700 size and sleeping 300 ms gives any duplicate report time
        // to arrive. The next line being 1000x600 shows the repeat sent nothing.
        controller.onViewportSizeChanged(1000, 700);
        Thread.sleep(300);
        layout(1000, 600);
        assertEquals("FRAME_SIZE 1000x600", desk.received.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void negotiatedVideoCommitsThenStreams() throws Exception {
        StandInHost desk = host();
        // Version 1 makes the host negotiate video before streaming.
        desk.negotiationVersion = 1;
        stream(desk, true);
        await("decoded video", 10_000, () -> controller.videoSessionInfo().decodeFps() > 0);
        RemoteSessionController.VideoSessionInfo info = controller.videoSessionInfo();
        assertEquals("h264", info.codec());
        assertEquals("high", info.profile());
        assertEquals("4.1", info.level());
        assertEquals(1920, info.width());
        assertEquals(1080, info.height());
        assertEquals("TCP (Plain Video)", info.transport());
        assertEquals("hardware", info.decoderBackend());
        // The host's negotiation queue must show acceptance, probe readiness, readiness and the
        // commit acknowledgement in that order.
        assertEquals(List.of("VideoAccept", "VideoProbeReady", "VideoReady", "VideoCommitAck"), negotiation(desk, 4));
        assertTrue(controller.diagnosticStatus().contains("h264/high/420/8bit 1920x1080@30 tcp-plain-v1"));
    }

    @Test
    public void rejectedOrChangedCandidatesMoveToTheNext() throws Exception {
        StandInHost desk = host();
        desk.negotiationVersion = 1;
        // The first offer is rejected with unsupported_profile and the next candidate is accepted.
        desk.unsupportedOffers = 1;
        stream(desk, false);
        assertEquals(List.of("VideoReject unsupported_profile", "VideoAccept", "VideoProbeReady", "VideoReady",
                "VideoCommitAck"), negotiation(desk, 5));
        controller.disconnect();
        awaitState(RemoteSessionController.State.IDLE);

        desk.unsupportedOffers = 0;
        // The first commit is changed by the host, so the client aborts with invalid_message and
        // runs the full sequence again.
        desk.changeFirstCommit = true;
        stream(desk, false);
        assertEquals(List.of("VideoAccept", "VideoProbeReady", "VideoReady", "VideoAbort invalid_message",
                "VideoAccept", "VideoProbeReady", "VideoReady", "VideoCommitAck"), negotiation(desk, 8));
    }

    @Test
    public void disconnectSendsResetAndDisconnect() throws Exception {
        StandInHost desk = host();
        stream(desk, false);
        controller.disconnect();
        awaitState(RemoteSessionController.State.IDLE);
        List<String> seen = new ArrayList<>();
        // Takes what has already arrived, then polls until DISCONNECT appears.
        desk.received.drainTo(seen);
        while (!seen.contains("DISCONNECT")) seen.add(desk.received.poll(10, TimeUnit.SECONDS));
        // INPUT_RESET must come before DISCONNECT, and a client-side disconnect reports no error.
        assertTrue(seen.indexOf("INPUT_RESET") >= 0 && seen.indexOf("INPUT_RESET") < seen.indexOf("DISCONNECT"));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void hostDisconnectAndSessionLimitEndTheSession() throws Exception {
        StandInHost desk = host();
        stream(desk, false);
        // A host-side disconnect returns to IDLE with neither an error nor a limit notice.
        desk.disconnect();
        awaitState(RemoteSessionController.State.IDLE);
        assertTrue(errors.isEmpty());
        assertTrue(limits.isEmpty());

        // A host reporting a 30-minute limit must end the session with exactly one notice of 30.
        desk.sessionLimitMinutes = 30;
        desk.minuteMillis = 50;
        stream(desk, false);
        await("the limit notice", 10_000, () -> !limits.isEmpty());
        assertEquals(List.of(30), limits);
        assertEquals(RemoteSessionController.State.IDLE, state);
    }

    @Test
    public void silentHostEndsTheSessionAfterTheHeartbeatWindow() throws Exception {
        StandInHost desk = host();
        stream(desk, false);
        // Once the host stops sending, the session ends within the 30-second wait with an error
        // mentioning 15 seconds.
        desk.goSilent();
        await("the heartbeat error", 30_000, () -> !errors.isEmpty());
        assertTrue(errors.get(0).contains("15 seconds"));
        assertEquals(RemoteSessionController.State.IDLE, state);
    }

    private StandInHost host() throws Exception {
        StandInHost host = new StandInHost();
        // Names follow the list size, so the first host is Desk 0 and the second Desk 1.
        host.name = "Desk " + hosts.size();
        hosts.add(host);
        return host.start();
    }

    private NsdManager nsd() {
        return context.getSystemService(NsdManager.class);
    }

    /**
     * Starts discovery, announces the host and returns its peer once the name is listed.
     */
    private RemotePeer discover(StandInHost host) throws Exception {
        discovery.start();
        host.announce(nsd());
        await("the host", 5_000, () -> names().contains(host.name));
        return findPeer(host.name);
    }

    /** Pairs when asked and waits for STREAMING. */
    private void stream(StandInHost host, boolean audio) throws Exception {
        // The first listed peer is reused when discovery already ran, as in a second stream() call
        // within one test.
        RemotePeer peer = peers.isEmpty() ? discover(host) : peers.get(0);
        // Clearing the old prompt stops the wait from completing a decision left over from an
        // earlier attempt.
        decision = null;
        controller.connect(peer, audio);
        await("streaming", 15_000, () -> {
            if (decision != null) {
                decision.complete(true);
                decision = null;
            }
            return state == RemoteSessionController.State.STREAMING;
        });
    }

    /**
     * Each poll waits up to 10 seconds; a timeout adds null so the comparison fails.
     */
    private static List<String> negotiation(StandInHost host, int count) throws InterruptedException {
        List<String> lines = new ArrayList<>();
        while (lines.size() < count) lines.add(host.negotiation.poll(10, TimeUnit.SECONDS));
        return lines;
    }

    private void awaitState(RemoteSessionController.State expected) throws InterruptedException {
        await(expected.name(), 15_000, () -> state == expected);
    }

    private RemotePeer findPeer(String name) {
        for (RemotePeer peer : peers) if (peer.name().equals(name)) return peer;
        return null;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (RemotePeer peer : peers) names.add(peer.name());
        return names;
    }

    /**
     * Exact measure specs and a layout at the origin change the view's size, which leads to the
     * FRAME_SIZE lines checked above.
     */
    private void layout(int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Override
    public void onPeersChanged(List<RemotePeer> peers) {
        this.peers = peers;
    }

    @Override
    public void onSearchStateChanged(boolean active, String error) {
        searching = active;
        // An error reported while the search is still active is ignored; only an error that ends
        // the search is recorded.
        if (error != null && active) return;
        if (error != null) errors.add(error);
    }

    @Override
    public void onDiscoveryError(String message) {
        errors.add(message);
    }

    @Override
    public void onStateChanged(RemoteSessionController.State state, String detail, boolean controlEnabled,
            boolean audioEnabled) {
        this.state = state;
        this.controlEnabled = controlEnabled;
    }

    @Override
    public void onPairingRequested(String peerName, String pairingCode, boolean pinChanged,
            RemoteSessionController.PairingDecision decision) {
        prompts++;
        this.pairingCode = pairingCode;
        this.pinChanged = pinChanged;
        this.decision = decision;
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        view.setVideoSize(width, height);
    }

    @Override
    public void onCursorChanged(RemoteProtocol.CursorPacket cursor) {
        // The last non-null cursor is kept for asserts, but every value, null included, is passed
        // to the view.
        if (cursor != null) this.cursor = cursor;
        view.setCursor(cursor);
    }

    @Override
    public void onSessionLimitReached(int trialLimitMinutes) {
        limits.add(trialLimitMinutes);
    }

    @Override
    public void onError(String message) {
        errors.add(message);
    }
}
