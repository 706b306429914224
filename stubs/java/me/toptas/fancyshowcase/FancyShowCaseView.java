/* Stand-in for FancyShowCaseView (me.toptas.fancyshowcase, not served by any registry):
   after its delay, an overlay added to the activity's decor view: the background colour with a round
   hole (and border) over the focused view, and the title next to it; a tap dismisses it when
   closeOnTouch is set. */
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class FancyShowCaseView extends FrameLayout {

    private static final int TITLE_MARGIN_DP = 16;
    private static final int HOLE_PADDING_DP = 8;

    private final Activity activity;
    private final View focusView;
    private final int overlayColor;
    private final int borderSize;
    private final int delay;
    private final boolean closeOnTouch;

    private final TextView titleView;
    private final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect focusRect = new Rect();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable attachRunnable = this::attach;
    private Runnable dismissListener;

    private FancyShowCaseView(Builder builder) {
        super(builder.activity);
        activity = builder.activity;
        focusView = builder.focusView;
        overlayColor = builder.backgroundColor;
        borderSize = builder.focusBorderSize;
        delay = builder.delay;
        closeOnTouch = builder.closeOnTouch;

        setWillNotDraw(false);
        setClickable(true);
        holePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(builder.focusBorderColor);
        borderPaint.setStrokeWidth(borderSize);

        titleView = new TextView(activity);
        titleView.setText(builder.title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setGravity(Gravity.CENTER);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Adds the overlay to the activity's decor view once the delay has passed. */
    public void show() {
        // The overlay simply appears after the delay here, with no enter animation and no
        // show-once check by id, unlike the library, which offers both.
        handler.postDelayed(attachRunnable, delay);
    }

    /** Takes the overlay off the screen (or stops it from appearing) without counting as a dismissal. */
    public void removeView() {
        handler.removeCallbacks(attachRunnable);
        dismissListener = null;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    void setDismissListener(Runnable listener) {
        dismissListener = listener;
    }

    private void attach() {
        if (activity.isFinishing() || getParent() != null) {
            return;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Removal happens at once here, without the exit animation the library plays.
     */
    private void dismiss() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (dismissListener != null) {
            Runnable listener = dismissListener;
            dismissListener = null;
            listener.run();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && closeOnTouch) {
            performClick();
            dismiss();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** The focused view's bounds in this overlay's coordinates; empty when it has no size. */
    private void updateFocusRect() {
        focusRect.setEmpty();
        if (focusView == null || focusView.getWidth() == 0 || focusView.getHeight() == 0) {
            return;
        }
        int[] focusLocation = new int[2];
        int[] ownLocation = new int[2];
        focusView.getLocationInWindow(focusLocation);
        getLocationInWindow(ownLocation);
        int left = focusLocation[0] - ownLocation[0];
        int top = focusLocation[1] - ownLocation[1];
        focusRect.set(left, top, left + focusView.getWidth(), top + focusView.getHeight());
    }

    private float holeRadius() {
        return (float) Math.hypot(focusRect.width(), focusRect.height()) / 2f + dp(HOLE_PADDING_DP);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        updateFocusRect();
        int width = right - left;
        int height = bottom - top;
        int margin = dp(TITLE_MARGIN_DP);
        int titleWidth = Math.max(0, width - 2 * margin);
        titleView.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int titleHeight = titleView.getMeasuredHeight();
        int titleTop;
        if (focusRect.isEmpty()) {
            titleTop = (height - titleHeight) / 2;
        } else {
            float radius = holeRadius();
            float holeTop = focusRect.exactCenterY() - radius;
            float holeBottom = focusRect.exactCenterY() + radius;
            if (height - holeBottom >= holeTop) {
                titleTop = Math.round(holeBottom) + margin;
            } else {
                titleTop = Math.round(holeTop) - margin - titleHeight;
            }
            titleTop = Math.max(0, Math.min(height - titleHeight, titleTop));
        }
        titleView.layout(margin, titleTop, margin + titleWidth, titleTop + titleHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(overlayColor);
        if (!focusRect.isEmpty()) {
            // Only a circular hole is drawn here, whereas the library can also focus with a
            // rounded-rectangle shape.
            canvas.drawCircle(focusRect.exactCenterX(), focusRect.exactCenterY(), holeRadius(), holePaint);
        }
        canvas.restoreToCount(layer);
        if (!focusRect.isEmpty() && borderSize > 0) {
            canvas.drawCircle(focusRect.exactCenterX(), focusRect.exactCenterY(), holeRadius(), borderPaint);
        }
    }

    public static class Builder {

        private final Activity activity;
        private View focusView;
        private String title;
        private int backgroundColor = 0xCC000000;
        private int focusBorderColor = Color.WHITE;
        private int focusBorderSize;
        private int delay;
        private boolean closeOnTouch = true;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder focusOn(View view) {
            focusView = view;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        /** Colour value (ARGB) of the overlay. */
        public Builder backgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        /** Colour value (ARGB) of the ring around the focused view. */
        public Builder focusBorderColor(int color) {
            focusBorderColor = color;
            return this;
        }

        /** Width in pixels of the ring around the focused view; 0 draws none. */
        public Builder focusBorderSize(int size) {
            focusBorderSize = size;
            return this;
        }

        /** Milliseconds between show() and the overlay appearing. */
        public Builder delay(int milliseconds) {
            delay = milliseconds;
            return this;
        }

        public Builder closeOnTouch(boolean close) {
            closeOnTouch = close;
            return this;
        }

        public FancyShowCaseView build() {
            return new FancyShowCaseView(this);
        }
    }
}
