/*
 * Draws the adapter's texts as rows around the middle of the view and turns vertical drags into
 * changes of currentItem. setViewAdapter fixes the text size, and itemHeight derives from it the
 * row height that measuring, drawing and dragging all use. onTouchEvent moves the selection one
 * whole item at a time and keeps the leftover drag in offset, which onDraw adds to every row's
 * position.
 */
package com.alririx.xin_ke_dvr.common.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical picker: the adapter's texts on a wheel, the current item in the middle between two
 * lines. Dragging turns the wheel one item per item height; on release it settles on the item in
 * the middle.
 */
public class WheelView extends View {

    /**
     * Five rows fill the measured height; onDraw also draws one more row past each edge, so rows
     * sliding in are not blank.
     */
    private static final int VISIBLE_ITEMS = 5;
    private static final int COLOR_CURRENT = 0xFF222222;
    private static final int COLOR_OTHER = 0xFF888888;
    private static final int COLOR_LINE = 0xFFBBBBBB;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private WheelTextAdapter adapter;
    private int currentItem;
    /** Drag distance in pixels not yet turned into item steps; positive when dragged down. */
    private float offset;
    private float lastY;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setViewAdapter(WheelTextAdapter adapter) {
        this.adapter = adapter;
        paint.setTextSize(adapter.getTextSize());
        currentItem = 0;
        offset = 0;
        requestLayout();
        invalidate();
    }

    public void setCurrentItem(int index) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        // Clamped into range: with 10 items, 12 becomes 9 and -3 becomes 0.
        currentItem = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
        offset = 0;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    private float itemHeight() {
        // Row height is twice the text size, for example 72 px for 36 px text.
        return paint.getTextSize() * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Five rows plus padding, for example 5 × 72 = 360 px; resolveSize lets a smaller parent
        // limit or an exact size win.
        int height = (int) (itemHeight() * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = itemHeight();
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        paint.setColor(COLOR_LINE);
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, paint);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, paint);
        if (adapter == null) {
            return;
        }
        // half is 3, so rows currentItem-3 to currentItem+3 are drawn, skipping indexes outside
        // the list.
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (index < 0 || index >= adapter.getItemsCount()) {
                continue;
            }
            float y = centerY + i * itemHeight + offset;
            // distance is measured in rows, and anything under half a row gets the current colour.
            // Alpha fades by distance/3: one row away keeps 2/3, about 170, but never less than
            // 0.15 of 255.
            float distance = Math.abs(y - centerY) / itemHeight;
            paint.setColor(distance < 0.5f ? COLOR_CURRENT : COLOR_OTHER);
            paint.setAlpha((int) (255 * Math.max(0.15f, 1 - distance / half)));
            // ascent is negative, so this moves the baseline to put the glyphs' middle on y.
            canvas.drawText(adapter.getItemText(index), centerX, y - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                float itemHeight = itemHeight();
                offset += event.getY() - lastY;
                lastY = event.getY();
                // Passing half a row steps one item: with 72 px rows, offset 50 becomes
                // currentItem - 1 and offset -22. A downward drag shows earlier items.
                while (offset > itemHeight / 2 && currentItem > 0) {
                    currentItem--;
                    offset -= itemHeight;
                }
                while (offset < -itemHeight / 2 && currentItem < adapter.getItemsCount() - 1) {
                    currentItem++;
                    offset += itemHeight;
                }
                // At the first or last item the loops stop, so this clamp keeps the wheel from
                // sliding more than half a row past it.
                offset = Math.max(-itemHeight / 2, Math.min(offset, itemHeight / 2));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // currentItem already holds the row nearest the middle, so dropping offset settles
                // on it.
                offset = 0;
                invalidate();
                break;
        }
        // Returning true keeps the rest of the gesture's events coming here.
        return true;
    }
}
