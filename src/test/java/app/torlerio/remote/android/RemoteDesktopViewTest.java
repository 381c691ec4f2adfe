/*
 * Exercises RemoteDesktopView alone: a Recorder listener turns each callback into a short string
 * in calls, and tests compare those strings. Tests dispatch synthetic MotionEvents to the touch
 * overlay, or call the key and input-connection methods. setUp gives a 1600×900 video, a top inset
 * of 100 and a 1600×1000 window, so the video spans x 0..1600 and y 100..1000. Time moves only
 * through advance on the main looper, which is how delayed click handling becomes visible.
 */
package app.torlerio.remote.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Touch, keyboard and viewport rules of RemoteDesktopView, recorded at its listener. */
@RunWith(RobolectricTestRunner.class)
public class RemoteDesktopViewTest {
    /**
     * Pointer coordinates are recorded with two decimals, so asserts compare rounded fractions.
     */
    private final List<String> calls = new ArrayList<>();
    private RemoteDesktopView view;
    private View overlay;
    /**
     * Kept from the last ACTION_DOWN so every later event of the same gesture carries that down
     * time.
     */
    private long downTime;

    @Before
    public void setUp() {
        view = new RemoteDesktopView(RuntimeEnvironment.getApplication());
        view.setListener(new Recorder());
        // Video size and insets are set before attaching, so the first layout already reports the
        // final viewport.
        view.setVideoSize(1600, 900);
        view.setViewportInsets(100, 0);
        // Attached to a window, so the view's delayed runnables run.
        Robolectric.setupActivity(Activity.class).setContentView(view, new ViewGroup.LayoutParams(1600, 1000));
        shadowOf(Looper.getMainLooper()).idle();
        // Touches go to child 1, the overlay; child 0 is the video.
        overlay = view.getChildAt(1);
    }

    @Test
    public void videoIsLetterboxedBelowTheInsetAndTheViewportReported() {
        View video = view.getChildAt(0);
        // The 1000-pixel height minus the 100 inset leaves 900, which a 1600×900 video fills at
        // full width, so one viewport of 1600x900 is reported.
        assertEquals(List.of("viewport 1600x900"), calls);
        assertEquals(100, video.getTop());
        assertEquals(1600, video.getWidth());
        assertEquals(900, video.getHeight());
    }

    @Test
    public void oneFingerMovesTapsAndDrags() {
        calls.clear();
        // The finger moves 160 by 90 pixels, a tenth of the 1600×900 video each way, taking the
        // pointer from 0.50 to 0.60. The finger's own position at 0.50, 0.44 is not used.
        touch(MotionEvent.ACTION_DOWN, 800, 500);
        touch(MotionEvent.ACTION_MOVE, 960, 590);
        touch(MotionEvent.ACTION_UP, 960, 590);
        assertEquals("move 0.60 0.60", calls.get(calls.size() - 1));

        calls.clear();
        // A single tap clicks where the pointer already is, 0.60 0.60, not under the finger, and
        // only after time is advanced.
        tap(400, 400);
        advance(400);
        assertEquals(List.of("click 0 1 0.60 0.60"), calls);

        calls.clear();
        // A second tap 50 ms after the first merges with it into one click with a count of 2.
        tap(400, 400);
        advance(50);
        tap(400, 400);
        advance(400);
        assertEquals(List.of("click 0 2 0.60 0.60"), calls);

        calls.clear();
        // Holding 400 ms before moving turns the gesture into a drag: button down, a move that
        // adds 160/1600 = 0.10 to x, then button up.
        touch(MotionEvent.ACTION_DOWN, 400, 400);
        advance(400);
        touch(MotionEvent.ACTION_MOVE, 560, 400);
        touch(MotionEvent.ACTION_UP, 560, 400);
        assertEquals(List.of("button 0 down", "move 0.70 0.60", "button 0 up"), calls);
    }

    @Test
    public void penModeJumpsToTheFinger() {
        // togglePenMode returns true when pen mode turns on. A finger at 400, 325 maps to 400/1600
        // = 0.25 and (325 − 100)/900 = 0.25, so the pointer jumps there at once.
        assertTrue(view.togglePenMode());
        calls.clear();
        touch(MotionEvent.ACTION_DOWN, 400, 325);
        assertEquals(List.of("move 0.25 0.25"), calls);
    }

    @Test
    public void twoFingersScrollOrRightClick() {
        calls.clear();
        // The action carries pointer index 1, so the second finger goes down; fingers sit at x 300
        // and 500.
        twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 500);
        twoFingers(MotionEvent.ACTION_MOVE, 440);
        twoFingers(MotionEvent.ACTION_MOVE, 432);
        // The fingers rise 60 and then 8 pixels, and the two moves together record a single scroll
        // of 0 9.
        assertEquals(List.of("scroll 0 9"), calls);
        twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 432);
        touch(MotionEvent.ACTION_UP, 400, 432);
        // Lifting both fingers after a scroll adds no click.
        assertEquals(List.of("scroll 0 9"), calls);

        calls.clear();
        // Two fingers down and up without moving give one right click (button 1) at the pointer's
        // position 0.50 0.50, not at the fingers' midpoint.
        twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 500);
        twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 500);
        touch(MotionEvent.ACTION_UP, 400, 500);
        assertEquals(List.of("click 1 1 0.50 0.50"), calls);
    }

    @Test
    public void keysAndTextBecomeMacKeyPairs() {
        calls.clear();
        // KEYCODE_A with shift held becomes key 0 down with FLAG_SHIFT; onKeyDown reports only the
        // down half.
        view.onKeyDown(KeyEvent.KEYCODE_A,
                new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, KeyEvent.META_SHIFT_ON));
        assertEquals(List.of("key 0 true " + MacKeyMapper.FLAG_SHIFT), calls);

        calls.clear();
        // Recorder.commitText returns false. The expected calls show the text offered once, then
        // one key pair per character with shift on the first and third, then the one-character
        // delete as a key 51 pair.
        InputConnection connection = view.onCreateInputConnection(new EditorInfo());
        connection.commitText("Hi!", 1);
        connection.deleteSurroundingText(1, 0);
        assertEquals(List.of("text Hi!",
                "key 4 true " + MacKeyMapper.FLAG_SHIFT, "key 4 false " + MacKeyMapper.FLAG_SHIFT,
                "key 34 true 0", "key 34 false 0",
                "key 18 true " + MacKeyMapper.FLAG_SHIFT, "key 18 false " + MacKeyMapper.FLAG_SHIFT,
                "key 51 true 0", "key 51 false 0"), calls);
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        overlay.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Two fingers 200 px apart around x 400 at the given height. */
    private void twoFingers(int action, float y) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 300 + 200 * i;
            coords[i].y = y;
        }
        long now = SystemClock.uptimeMillis();
        // Two pointers, meta and button state 0, x and y precision 1, and device, edge flags,
        // source and flags all 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        overlay.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void advance(long millis) {
        // idleFor moves the paused main looper's clock ahead and runs every task that falls due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private final class Recorder implements RemoteDesktopView.Listener {
        @Override public void onSurfaceAvailable(Surface surface) {}
        @Override public void onSurfaceDestroyed() {}

        @Override public void onViewportSizeChanged(int width, int height) {
            calls.add("viewport " + width + "x" + height);
        }

        @Override public void movePointer(double x, double y) {
            calls.add(String.format("move %.2f %.2f", x, y));
        }

        @Override public void click(int button, int clicks, double x, double y, Runnable renderedCallback) {
            calls.add(String.format("click %d %d %.2f %.2f", button, clicks, x, y));
        }

        @Override public void mouseButton(int button, boolean down, int clicks, double x, double y) {
            calls.add("button " + button + (down ? " down" : " up"));
        }

        @Override public void scroll(int horizontal, int vertical) {
            calls.add("scroll " + horizontal + " " + vertical);
        }

        @Override public void key(int keyCode, boolean down, long flags) {
            calls.add("key " + keyCode + " " + down + " " + flags);
        }

        @Override public boolean commitText(String text) {
            calls.add("text " + text);
            return false;
        }
    }
}
