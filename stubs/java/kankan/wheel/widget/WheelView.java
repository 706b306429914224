/* Stand-in for the kankan wheel widget (kankan.wheel.widget, not served by any registry):
   a vertical picker that draws the adapter's item views around the current item, centred, and moves the
   current item when the user taps above/below the centre or drags the wheel. */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * This stub has no cyclic mode, no scrolling or clicking listeners and no fling, unlike the kankan
 * wheel, which offers all of these.
 */
public class WheelView extends View {

    private static final int DEFAULT_VISIBLE_ITEMS = 5;
    private static final int SHADOW_COLOR = 0xDDFFFFFF;

    private WheelViewAdapter viewAdapter;
    private int currentItem;
    private int visibleItems = DEFAULT_VISIBLE_ITEMS;
    private boolean drawShadows = true;
    private Drawable wheelBackground;
    private Drawable wheelForeground;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();

    /** Item views by index, handed back to the adapter as its cached view. */
    private final SparseArray<View> itemViews = new SparseArray<>();
    /** Parent for the adapter's inflation (layout params only); it is never attached. */
    private final FrameLayout itemsParent;
    private boolean itemsDirty = true;
    private int itemHeight;

    private final int touchSlop;
    private float downY;
    private float lastY;
    private boolean dragging;
    private float dragOffset;

    private final Paint shadowPaint = new Paint();

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemsParent = new FrameLayout(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        itemViews.clear();
        int count = itemsCount();
        if (currentItem >= count) {
            currentItem = Math.max(0, count - 1);
        }
        invalidateWheel(true);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Moves to index (kept within the items) and tells the changing listeners. */
    public void setCurrentItem(int index) {
        int count = itemsCount();
        if (count == 0) {
            return;
        }
        // Out-of-range indexes are clamped here: with 7 items, index 10 becomes 6 and index -3
        // becomes 0. The non-cyclic kankan wheel instead ignores such an index and keeps its
        // current item.
        int newItem = Math.max(0, Math.min(count - 1, index));
        if (newItem == currentItem) {
            return;
        }
        int oldItem = currentItem;
        currentItem = newItem;
        itemsDirty = true;
        requestLayout();
        invalidate();
        for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
            listener.onChanged(this, oldItem, newItem);
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    /** How many items are shown, the current one in the middle; sets the wheel's natural height. */
    public void setVisibleItems(int count) {
        visibleItems = Math.max(1, count);
        invalidateWheel(false);
    }

    public void setDrawShadows(boolean drawShadows) {
        this.drawShadows = drawShadows;
        invalidate();
    }

    /** Drawable resource drawn behind the items; 0 for none. */
    public void setWheelBackground(int resource) {
        wheelBackground = resource == 0 ? null : getContext().getResources().getDrawable(resource, getContext().getTheme());
        invalidate();
    }

    /** Drawable resource drawn over the current item's row; 0 for none. */
    public void setWheelForeground(int resource) {
        wheelForeground = resource == 0 ? null : getContext().getResources().getDrawable(resource, getContext().getTheme());
        invalidate();
    }

    /** Asks the adapter for the item views again; clearCaches also drops the views it gave before. */
    public void invalidateWheel(boolean clearCaches) {
        if (clearCaches) {
            itemViews.clear();
        }
        itemsDirty = true;
        requestLayout();
        invalidate();
    }

    private int itemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    private int firstVisible() {
        return currentItem - visibleItems / 2;
    }

    private int lastVisible() {
        return currentItem + visibleItems / 2;
    }

    /** Gets the views of the visible items from the adapter and measures them to the given width. */
    private void buildItems(int widthSpec) {
        itemHeight = 0;
        int count = itemsCount();
        for (int index = firstVisible(); index <= lastVisible(); index++) {
            if (index < 0 || index >= count) {
                continue;
            }
            View view = viewAdapter.getItem(index, itemViews.get(index), itemsParent);
            if (view == null) {
                continue;
            }
            itemViews.put(index, view);
            view.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            itemHeight = Math.max(itemHeight, view.getMeasuredHeight());
        }
        itemsDirty = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int width;
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        } else {
            buildItems(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int widest = 0;
            for (int index = firstVisible(); index <= lastVisible(); index++) {
                View view = itemViews.get(index);
                if (view != null) {
                    widest = Math.max(widest, view.getMeasuredWidth());
                }
            }
            width = resolveSize(Math.max(widest + horizontalPadding, getSuggestedMinimumWidth()), widthMeasureSpec);
        }
        buildItems(MeasureSpec.makeMeasureSpec(Math.max(0, width - horizontalPadding), MeasureSpec.EXACTLY));
        int height = resolveSize(Math.max(itemHeight * visibleItems + verticalPadding, getSuggestedMinimumHeight()), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /** Top of the current item's row, in this view's coordinates. */
    private float centreRowTop() {
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        return getPaddingTop() + (contentHeight - itemHeight) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        if (itemsDirty) {
            buildItems(MeasureSpec.makeMeasureSpec(Math.max(0, contentWidth), MeasureSpec.EXACTLY));
        }
        if (wheelBackground != null) {
            wheelBackground.setBounds(0, 0, getWidth(), getHeight());
            wheelBackground.draw(canvas);
        }
        if (itemHeight == 0) {
            return;
        }
        float centreTop = centreRowTop();
        canvas.save();
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        for (int index = firstVisible() - 1; index <= lastVisible() + 1; index++) {
            View view = itemViews.get(index);
            if (view == null || index < 0 || index >= itemsCount()) {
                continue;
            }
            float rowTop = centreTop + (index - currentItem) * itemHeight + dragOffset;
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            canvas.save();
            canvas.translate(getPaddingLeft() + (contentWidth - view.getMeasuredWidth()) / 2f,
                    rowTop + (itemHeight - view.getMeasuredHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        canvas.restore();
        if (drawShadows) {
            drawShadows(canvas, centreTop);
        }
        if (wheelForeground != null) {
            wheelForeground.setBounds(0, Math.round(centreTop), getWidth(), Math.round(centreTop) + itemHeight);
            wheelForeground.draw(canvas);
        }
    }

    /** Fades the rows above and below the current one. */
    private void drawShadows(Canvas canvas, float centreTop) {
        float bottomStart = centreTop + itemHeight;
        shadowPaint.setShader(new LinearGradient(0, 0, 0, centreTop, SHADOW_COLOR, 0x00FFFFFF, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), centreTop, shadowPaint);
        shadowPaint.setShader(new LinearGradient(0, bottomStart, 0, getHeight(), 0x00FFFFFF, SHADOW_COLOR, Shader.TileMode.CLAMP));
        canvas.drawRect(0, bottomStart, getWidth(), getHeight(), shadowPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || itemsCount() == 0 || itemHeight == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                lastY = downY;
                dragging = false;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    drag(event.getY() - lastY);
                }
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                // On release a drag snaps straight back to the current row here, unlike the kankan
                // wheel, whose scroller flings and then settles with an animation.
                if (dragging) {
                    dragOffset = 0;
                    invalidate();
                } else {
                    tap(event.getY());
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragOffset = 0;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Dragging down brings earlier items to the centre, dragging up later ones. */
    private void drag(float dy) {
        dragOffset += dy;
        while (dragOffset > itemHeight / 2f && currentItem > 0) {
            dragOffset -= itemHeight;
            setCurrentItem(currentItem - 1);
        }
        while (dragOffset < -itemHeight / 2f && currentItem < itemsCount() - 1) {
            dragOffset += itemHeight;
            setCurrentItem(currentItem + 1);
        }
        if ((currentItem == 0 && dragOffset > 0) || (currentItem == itemsCount() - 1 && dragOffset < 0)) {
            dragOffset = 0;
        }
        invalidate();
    }

    /** A tap on a row above or below the centre makes that row's item the current one. */
    private void tap(float y) {
        float centreTop = centreRowTop();
        float centreBottom = centreTop + itemHeight;
        if (y < centreTop) {
            setCurrentItem(currentItem - ((int) ((centreTop - y) / itemHeight) + 1));
        } else if (y > centreBottom) {
            setCurrentItem(currentItem + ((int) ((y - centreBottom) / itemHeight) + 1));
        }
    }
}
