/*
 * Shows a remote desktop video stream fitted inside this view and turns touch and keyboard input
 * into calls on a Listener. A SurfaceView child is placed at the fitted video rectangle and
 * reports surface creation and destruction. A transparent overlay covering the whole view draws
 * the remote cursor and click ripples, and interprets gestures. The pointer is stored as fractions
 * from 0 to 1 of that rectangle, and gesture handling, drawing and listener calls all share it.
 * Soft-keyboard text is offered to the listener first; if the listener declines it, the text is
 * sent as key down/up pairs. While no listener is set, every event is dropped.
 */
package app.torlerio.remote.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.Iterator;

final class RemoteDesktopView extends ViewGroup {
    /**
     * Pointer coordinates passed to these callbacks are fractions from 0 to 1 across the video
     * area, not pixels.
     */
    interface Listener {
        void onSurfaceAvailable(Surface surface);
        void onSurfaceDestroyed();
        void onViewportSizeChanged(int width, int height);
        void movePointer(double x, double y);
        void click(int button, int clicks, double x, double y, Runnable renderedCallback);
        void mouseButton(int button, boolean down, int clicks, double x, double y);
        void scroll(int horizontal, int vertical);
        void key(int keyCode, boolean down, long flags);
        boolean commitText(String text);
    }

    private final SurfaceView surfaceView;
    private final InputOverlay overlay;
    /**
     * Fitted video bounds in this view's coordinates. onLayout rewrites it, and the overlay reads
     * it to map touches and draw the cursor.
     */
    private final RectF videoRect = new RectF();
    private Listener listener;
    /**
     * Placeholder 16:9 aspect until setVideoSize supplies a real size. It is kept positive so the
     * scale division in onLayout never divides by zero.
     */
    private int videoWidth = 16;
    private int videoHeight = 9;
    private int viewportTopInset;
    private int viewportBottomInset;
    /**
     * Last size reported through onViewportSizeChanged, so repeated layouts with an unchanged size
     * do not report again.
     */
    private int lastViewportWidth;
    private int lastViewportHeight;

    RemoteDesktopView(Context context) {
        this(context, null);
    }

    RemoteDesktopView(Context context, AttributeSet attributes) {
        super(context, attributes);
        setBackgroundColor(Color.BLACK);
        surfaceView = new SurfaceView(context);
        // Surface events that arrive before setListener are not replayed later.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (listener != null) {
                    listener.onSurfaceAvailable(holder.getSurface());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (listener != null) {
                    listener.onSurfaceDestroyed();
                }
            }
        });
        overlay = new InputOverlay(context);
        addView(surfaceView);
        addView(overlay);
        // Lets requestFocus in showKeyboard succeed from touch mode, so an input method can attach
        // to this view.
        setFocusableInTouchMode(true);
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Negative insets are clamped to zero. onLayout keeps these top and bottom bands out of the
     * video area.
     */
    void setViewportInsets(int topInset, int bottomInset) {
        viewportTopInset = Math.max(0, topInset);
        viewportBottomInset = Math.max(0, bottomInset);
        requestLayout();
    }

    /**
     * Non-positive sizes are ignored so the aspect ratio stays valid.
     */
    void setVideoSize(int width, int height) {
        if (width > 0 && height > 0) {
            videoWidth = width;
            videoHeight = height;
            requestLayout();
        }
    }

    void setCursor(RemoteProtocol.CursorPacket cursor) {
        overlay.setCursor(cursor);
    }

    void showKeyboard() {
        requestFocus();
        InputMethodManager manager = getContext().getSystemService(InputMethodManager.class);
        if (manager != null) {
            manager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    void setPenMode(boolean enabled) {
        overlay.setPenMode(enabled);
    }

    boolean togglePenMode() {
        return overlay.togglePenMode();
    }

    // macOS virtual key code for Return
    void sendEnterKey() {
        sendKeyPair(36, 0);
    }

    // macOS virtual key code for Delete (backspace)
    void sendBackspaceKey() {
        sendKeyPair(51, 0);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Takes whatever size the parent offers, whatever the spec mode, and forces both children
        // to exactly that size.
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        setMeasuredDimension(width, height);
        surfaceView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        overlay.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int viewWidth = right - left;
        int viewHeight = bottom - top;
        // Worked example: a 1080x2000 view with insets 100/200 gives topInset 100 and
        // availableHeight max(1, max(101, 1800) - 100) = 1700. The inset is capped so at least one
        // row remains.
        int topInset = Math.min(viewportTopInset, Math.max(0, viewHeight - 1));
        int availableHeight = Math.max(1, Math.max(topInset + 1, viewHeight - viewportBottomInset) - topInset);
        // Continuing the example with 1920x1080 video: scale = min(0.5625, 1.574) = 0.5625, the
        // fitted size is 1080x608, left is 0 and top is 100 + (1700 - 608) / 2 = 646.
        float scale = Math.min(viewWidth / (float) videoWidth, availableHeight / (float) videoHeight);
        int fittedWidth = Math.max(1, Math.round(videoWidth * scale));
        int fittedHeight = Math.max(1, Math.round(videoHeight * scale));
        int fittedLeft = (viewWidth - fittedWidth) / 2;
        int fittedTop = topInset + (availableHeight - fittedHeight) / 2;
        videoRect.set(fittedLeft, fittedTop, fittedLeft + fittedWidth, fittedTop + fittedHeight);
        surfaceView.layout(fittedLeft, fittedTop, fittedLeft + fittedWidth, fittedTop + fittedHeight);
        // The overlay spans the whole view, not just the video, so touches in the letterbox bars
        // are still handled.
        overlay.layout(0, 0, viewWidth, viewHeight);
        overlay.invalidate();
        // Reports the full width and the inset-reduced height, not the fitted video size. It
        // reports only when both are at least 2 and one of them has changed.
        if (listener != null && viewWidth >= 2 && availableHeight >= 2
                && (viewWidth != lastViewportWidth || availableHeight != lastViewportHeight)) {
            lastViewportWidth = viewWidth;
            lastViewportHeight = availableHeight;
            listener.onViewportSizeChanged(viewWidth, availableHeight);
        }
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Makes the input method treat this view as a text editor, so onCreateInputConnection is
        // used.
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo info) {
        info.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        // Multi-line text with no enter action and no full-screen extract editor.
        info.imeOptions = EditorInfo.IME_ACTION_NONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        // The second argument true asks BaseInputConnection for a full editor with its own local
        // editable buffer; the super calls below keep that buffer updated.
        return new BaseInputConnection(this, true) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                if (text == null) {
                    return false;
                }
                // Runs before forwarding so the local buffer records the text whether or not the
                // remote side takes it.
                boolean handled = super.commitText(text, newCursorPosition);
                if (text.length() > 0) {
                    String value = text.toString();
                    // If the listener returns true it has consumed the text, and the per-character
                    // fallback is skipped.
                    if (listener != null && listener.commitText(value)) {
                        return true;
                    }
                    // Characters that MacKeyMapper cannot map are silently dropped.
                    for (int index = 0; index < value.length(); index++) {
                        sendCharacter(value.charAt(index));
                    }
                }
                return handled;
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                boolean handled = super.deleteSurroundingText(beforeLength, afterLength);
                // Each character deleted before the cursor becomes one Delete (51) key pair; each
                // one after the cursor becomes a Forward Delete pair.
                for (int index = 0; index < Math.max(0, beforeLength); index++) {
                    sendKeyPair(51, 0);
                }
                // macOS virtual key code for Forward Delete
                for (int index = 0; index < Math.max(0, afterLength); index++) {
                    sendKeyPair(117, 0);
                }
                return handled;
            }

            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                // Keys that handleKey does not map, or that arrive with no listener, fall through
                // to default IME handling.
                return handleKey(event) || super.sendKeyEvent(event);
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware keys take the same mapping path as keys sent by the input method.
        return handleKey(event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return handleKey(event) || super.onKeyUp(keyCode, event);
    }

    /**
     * Returns false when the key is unmapped or no listener is set, so the platform can still
     * handle it. Any action other than ACTION_DOWN is reported as a key release.
     */
    private boolean handleKey(KeyEvent event) {
        MacKeyMapper.Mapping mapping = MacKeyMapper.fromAndroid(event);
        if (mapping == null || listener == null) {
            return false;
        }
        listener.key(mapping.keyCode(), event.getAction() == KeyEvent.ACTION_DOWN, mapping.flags());
        return true;
    }

    private void sendCharacter(char character) {
        MacKeyMapper.Mapping mapping = MacKeyMapper.fromCharacter(character);
        if (mapping != null) {
            sendKeyPair(mapping.keyCode(), mapping.flags());
        }
    }

    /**
     * Sends a key press immediately followed by its release, both with the same modifier flags.
     */
    private void sendKeyPair(int keyCode, long flags) {
        if (listener == null) {
            return;
        }
        listener.key(keyCode, true, flags);
        listener.key(keyCode, false, flags);
    }

    /**
     * Gesture rules: one finger moves the pointer like a trackpad, or jumps it to the finger in
     * pen mode. A tap is a left click, a double tap a double click, and holding still for
     * DRAG_HOLD_MILLIS starts a left-button drag. Two fingers either scroll, or right-click when
     * lifted without moving.
     */
    private final class InputOverlay extends View {
        private static final int MAX_CLICK_EFFECTS = 4;
        private static final long CLICK_EFFECT_MILLIS = 450;
        private static final long DRAG_HOLD_MILLIS = 350;
        /**
         * Multiplier from pixels of two-finger movement to scroll units.
         */
        private static final float TWO_FINGER_SCROLL_SCALE = 1.125f;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint clickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Holds at most MAX_CLICK_EFFECTS ripples; the oldest is dropped to make room.
         */
        private final ArrayList<ClickEffect> clickEffects = new ArrayList<>(MAX_CLICK_EFFECTS);
        private final GestureDetector detector;
        private final Path defaultCursor = new Path();
        private final RectF cursorTarget = new RectF();
        private Bitmap cursor;
        /**
         * Cursor size in logical units, multiplied by screen density when drawn. Defaults stay
         * until a cursor packet arrives.
         */
        private float logicalCursorWidth = 18;
        private float logicalCursorHeight = 24;
        private float hotSpotX;
        private float hotSpotY;
        private final int touchSlop;
        /**
         * Pointer position as fractions of videoRect, starting at its centre.
         */
        private double pointerX = 0.5;
        private double pointerY = 0.5;
        private float lastTouchX;
        private float lastTouchY;
        private float downTouchX;
        private float downTouchY;
        private float lastScrollX;
        private float lastScrollY;
        private float twoFingerStartX;
        private float twoFingerStartY;
        private boolean penMode;
        private boolean dragPending;
        private boolean dragging;
        private boolean twoFingerGesture;
        private boolean twoFingerMoved;
        /**
         * Set when a two-finger gesture ends. The remaining finger is then ignored until the final
         * ACTION_UP, so it cannot turn into a move or a tap.
         */
        private boolean ignoreUntilAllPointersUp;

        /**
         * Runs after the hold delay. It rechecks state because the finger may have moved, a second
         * finger may have landed, or the touch may have been cancelled meanwhile. If all is still
         * valid it presses button 0 at the current pointer.
         */
        private final Runnable beginDrag = () -> {
            if (!dragPending || twoFingerGesture || ignoreUntilAllPointersUp || listener == null) {
                return;
            }
            dragPending = false;
            dragging = true;
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            listener.mouseButton(0, true, 1, pointerX, pointerY);
        };

        private final class ClickEffect {
            final double x;
            final double y;
            final long startedAt;

            ClickEffect(double x, double y, long startedAt) {
                this.x = x;
                this.y = y;
                this.startedAt = startedAt;
            }
        }

        InputOverlay(Context context) {
            super(context);
            setFocusable(false);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            // The drop shadow behind the cursor is drawn with the view on a software layer.
            paint.setShadowLayer(2, 0, 1, Color.BLACK);
            setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
            // Default arrow with its tip at the origin, so translating the canvas to the pointer
            // puts the tip exactly on the pointer.
            defaultCursor.moveTo(0, 0);
            defaultCursor.lineTo(0, 25);
            defaultCursor.lineTo(6, 19);
            defaultCursor.lineTo(11, 31);
            defaultCursor.lineTo(16, 29);
            defaultCursor.lineTo(11, 17);
            defaultCursor.lineTo(20, 17);
            defaultCursor.close();
            detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent event) {
                    // Returning true on down keeps the detector tracking the rest of the gesture
                    // for taps and scrolls.
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent first, MotionEvent second, float dx, float dy) {
                    // Only single-finger scrolls move the pointer. The detector's dx and dy are
                    // previous minus current position, so they are negated to get the finger's
                    // movement.
                    if (second.getPointerCount() != 1 || videoRect.width() <= 0 || videoRect.height() <= 0) {
                        return false;
                    }
                    if (penMode) {
                        movePointerTo(second.getX(), second.getY());
                    } else {
                        movePointerBy(-dx, -dy);
                    }
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent event) {
                    // Fires only after the double-tap window has passed, so a double tap does not
                    // also produce a single click.
                    return performClick();
                }

                @Override
                public boolean onDoubleTap(MotionEvent event) {
                    click(0, 2);
                    return true;
                }
            });
            // The detector's long press is off because holding still is handled by beginDrag
            // instead.
            detector.setIsLongpressEnabled(false);
        }

        void setCursor(RemoteProtocol.CursorPacket image) {
            if (image == null) {
                cursor = null;
                invalidate();
                return;
            }
            // If decoding fails the bitmap is null and onDraw falls back to the default arrow, but
            // the new size and hotspot values are still stored.
            cursor = BitmapFactory.decodeByteArray(image.png(), 0, image.png().length);
            logicalCursorWidth = image.logicalWidth();
            logicalCursorHeight = image.logicalHeight();
            hotSpotX = image.hotSpotX();
            hotSpotY = image.hotSpotY();
            invalidate();
        }

        boolean togglePenMode() {
            penMode = !penMode;
            return penMode;
        }

        void setPenMode(boolean value) {
            penMode = value;
        }

        void click(int button, int clicks) {
            if (listener == null) {
                return;
            }
            // The click position is captured here so the ripple appears where the click was sent,
            // even if the pointer moves before the rendered callback runs.
            double clickX = pointerX;
            double clickY = pointerY;
            listener.click(button, clicks, clickX, clickY, () -> showClickEffect(clickX, clickY));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            // A cancelled gesture clears every piece of touch state and, if a drag was active,
            // sends the button release.
            if (action == MotionEvent.ACTION_CANCEL) {
                cancelPendingDrag();
                cancelDetector(event);
                releaseDrag();
                resetMultiTouch();
                return true;
            }
            if (ignoreUntilAllPointersUp) {
                if (action == MotionEvent.ACTION_UP) {
                    ignoreUntilAllPointersUp = false;
                    resetMultiTouch();
                }
                return true;
            }
            // Any event with two or more pointers is a two-finger gesture tracked by the midpoint
            // of the first two pointers. A new pointer, or the first multi-pointer event, restarts
            // tracking and abandons any single-finger tap, pending drag or active drag.
            if (event.getPointerCount() >= 2) {
                float centerX = (event.getX(0) + event.getX(1)) / 2f;
                float centerY = (event.getY(0) + event.getY(1)) / 2f;
                if (action == MotionEvent.ACTION_POINTER_DOWN || !twoFingerGesture) {
                    cancelPendingDrag();
                    cancelDetector(event);
                    releaseDrag();
                    twoFingerGesture = true;
                    twoFingerMoved = false;
                    twoFingerStartX = centerX;
                    twoFingerStartY = centerY;
                    lastScrollX = centerX;
                    lastScrollY = centerY;
                    return true;
                }
                if (action == MotionEvent.ACTION_MOVE) {
                    // Scrolling begins only once the midpoint has moved more than touchSlop. The
                    // last position is reset at that moment so the slop distance itself is not
                    // sent as a scroll.
                    if (!twoFingerMoved && distance(centerX, centerY, twoFingerStartX, twoFingerStartY) > touchSlop) {
                        twoFingerMoved = true;
                        lastScrollX = centerX;
                        lastScrollY = centerY;
                    } else if (twoFingerMoved && listener != null) {
                        // Example: the midpoint rises 10 px, so lastScrollY - centerY = 10 and
                        // vertical = round(11.25) = 11. Moving the fingers up or left gives
                        // positive values.
                        int horizontal = Math.round((lastScrollX - centerX) * TWO_FINGER_SCROLL_SCALE);
                        int vertical = Math.round((lastScrollY - centerY) * TWO_FINGER_SCROLL_SCALE);
                        if (horizontal != 0 || vertical != 0) {
                            listener.scroll(horizontal, vertical);
                        }
                    }
                    lastScrollX = centerX;
                    lastScrollY = centerY;
                } else if (action == MotionEvent.ACTION_POINTER_UP) {
                    // Lifting one finger without having scrolled counts as a right click (button
                    // 1). Either way the other finger is then ignored until it lifts.
                    if (!twoFingerMoved) {
                        performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
                        click(1, 1);
                    }
                    twoFingerGesture = false;
                    ignoreUntilAllPointersUp = true;
                }
                return true;
            }
            if (action == MotionEvent.ACTION_DOWN) {
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                downTouchX = lastTouchX;
                downTouchY = lastTouchY;
                // In pen mode the pointer jumps to the finger on touch-down, before any hold or
                // tap is decided.
                if (penMode) {
                    movePointerTo(lastTouchX, lastTouchY);
                }
                dragPending = true;
                postDelayed(beginDrag, DRAG_HOLD_MILLIS);
                detector.onTouchEvent(event);
                return true;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                float eventX = event.getX();
                float eventY = event.getY();
                // Moving past touchSlop before the hold delay ends cancels the drag, so the
                // gesture becomes an ordinary pointer move through the detector.
                if (dragPending && distance(eventX, eventY, downTouchX, downTouchY) > touchSlop) {
                    cancelPendingDrag();
                }
                // While dragging, the detector is bypassed and the pointer follows the finger,
                // either by the delta since the last event or absolutely in pen mode.
                if (dragging) {
                    if (penMode) {
                        movePointerTo(eventX, eventY);
                    } else {
                        movePointerBy(eventX - lastTouchX, eventY - lastTouchY);
                    }
                    lastTouchX = eventX;
                    lastTouchY = eventY;
                    return true;
                }
                // The last touch is updated here too, so a later drag measures its deltas from the
                // current finger position.
                lastTouchX = eventX;
                lastTouchY = eventY;
                detector.onTouchEvent(event);
                return true;
            }
            if (action == MotionEvent.ACTION_UP) {
                cancelPendingDrag();
                // Ending a drag cancels the detector so the lift is not read as a tap, and
                // releases the mouse button.
                if (dragging) {
                    cancelDetector(event);
                    releaseDrag();
                } else {
                    detector.onTouchEvent(event);
                }
                return true;
            }
            detector.onTouchEvent(event);
            return true;
        }

        private void cancelPendingDrag() {
            dragPending = false;
            removeCallbacks(beginDrag);
        }

        /**
         * The release is sent at most once per drag because dragging is cleared first.
         */
        private void releaseDrag() {
            if (dragging) {
                dragging = false;
                if (listener != null) {
                    listener.mouseButton(0, false, 1, pointerX, pointerY);
                }
            }
        }

        private void resetMultiTouch() {
            twoFingerGesture = false;
            twoFingerMoved = false;
        }

        /**
         * Passes a cancelled copy of the event to the detector to reset its tap and scroll
         * tracking; the copy is recycled afterwards.
         */
        private void cancelDetector(MotionEvent event) {
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            detector.onTouchEvent(cancel);
            cancel.recycle();
        }

        /**
         * Pixel deltas become fractions of the video size. Example: with a 1080 px wide video, dx
         * 54 adds 0.05 to pointerX.
         */
        private void movePointerBy(float dx, float dy) {
            if (videoRect.width() <= 0 || videoRect.height() <= 0) {
                return;
            }
            pointerX = clamp(pointerX + dx / videoRect.width());
            pointerY = clamp(pointerY + dy / videoRect.height());
            publishMove();
        }

        /**
         * Absolute mapping; touches in the letterbox bars clamp to the nearest video edge.
         */
        private void movePointerTo(float x, float y) {
            if (videoRect.width() <= 0 || videoRect.height() <= 0) {
                return;
            }
            pointerX = clamp((x - videoRect.left) / videoRect.width());
            pointerY = clamp((y - videoRect.top) / videoRect.height());
            publishMove();
        }

        private float distance(float firstX, float firstY, float secondX, float secondY) {
            return (float) Math.hypot(firstX - secondX, firstY - secondY);
        }

        @Override
        public boolean performClick() {
            // The super call keeps the standard click-listener and accessibility handling, then a
            // left single click is sent.
            super.performClick();
            click(0, 1);
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Maps the pointer fraction back to view pixels inside the video rectangle.
            float x = videoRect.left + (float) pointerX * videoRect.width();
            float y = videoRect.top + (float) pointerY * videoRect.height();
            if (cursor != null) {
                float density = getResources().getDisplayMetrics().density;
                float cursorWidth = logicalCursorWidth * density;
                float cursorHeight = logicalCursorHeight * density;
                // Offsets the bitmap by the density-scaled hotspot so the hotspot, not the
                // bitmap's corner, sits on the pointer.
                cursorTarget.set(x - hotSpotX * density, y - hotSpotY * density,
                        x - hotSpotX * density + cursorWidth, y - hotSpotY * density + cursorHeight);
                canvas.drawBitmap(cursor, null, cursorTarget, paint);
            } else {
                canvas.save();
                canvas.translate(x, y);
                canvas.drawPath(defaultCursor, paint);
                canvas.restore();
            }
            drawClickEffects(canvas);
        }

        private void showClickEffect(double x, double y) {
            if (clickEffects.size() == MAX_CLICK_EFFECTS) {
                clickEffects.remove(0);
            }
            // Coordinates are clamped so the ripple always stays within the video rectangle.
            clickEffects.add(new ClickEffect(clamp(x), clamp(y), SystemClock.uptimeMillis()));
            postInvalidateOnAnimation();
        }

        private void drawClickEffects(Canvas canvas) {
            long now = SystemClock.uptimeMillis();
            float density = getResources().getDisplayMetrics().density;
            Iterator<ClickEffect> iterator = clickEffects.iterator();
            while (iterator.hasNext()) {
                ClickEffect effect = iterator.next();
                // Each ripple lasts CLICK_EFFECT_MILLIS; expired ripples are removed while
                // drawing.
                float progress = Math.min(1f, (now - effect.startedAt) / (float) CLICK_EFFECT_MILLIS);
                if (progress >= 1f) {
                    iterator.remove();
                    continue;
                }
                // Cubic ease-out. Example at progress 0.5: eased = 0.875, radius = 30.75 dp, alpha
                // = 115.
                float eased = 1f - (float) Math.pow(1f - progress, 3);
                float radius = (8f + 26f * eased) * density;
                int alpha = Math.round((1f - progress) * 230f);
                float cx = videoRect.left + (float) effect.x * videoRect.width();
                float cy = videoRect.top + (float) effect.y * videoRect.height();
                // A wider translucent white ring is drawn under a narrower blue ring to make an
                // outline.
                clickPaint.setStyle(Paint.Style.STROKE);
                clickPaint.setStrokeWidth(5f * density);
                clickPaint.setColor(Color.argb(Math.round(alpha * 0.65f), 255, 255, 255));
                canvas.drawCircle(cx, cy, radius, clickPaint);
                clickPaint.setStrokeWidth(2.5f * density);
                clickPaint.setColor(Color.argb(alpha, 45, 105, 246));
                canvas.drawCircle(cx, cy, radius, clickPaint);
                // The solid centre dot fades out over the first 35% of the ripple's life.
                if (progress < 0.35f) {
                    clickPaint.setStyle(Paint.Style.FILL);
                    clickPaint.setColor(Color.argb(Math.round((1f - progress / 0.35f) * 220f), 45, 105, 246));
                    canvas.drawCircle(cx, cy, 5f * density, clickPaint);
                }
            }
            // Schedules another frame while any ripple is still running, which keeps the animation
            // going.
            if (!clickEffects.isEmpty()) {
                postInvalidateOnAnimation();
            }
        }

        /**
         * Redraws the cursor and reports the new normalized position to the listener.
         */
        private void publishMove() {
            invalidate();
            if (listener != null) {
                listener.movePointer(pointerX, pointerY);
            }
        }

        private double clamp(double value) {
            return Math.max(0, Math.min(1, value));
        }
    }
}
