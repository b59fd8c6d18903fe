/*
 * Fixed list of texts for WheelView, which reads from it the item count, each text by index and
 * the pixel text size that also sets its row height.
 */
package com.alririx.xin_ke_dvr.common.wheelview;

import android.content.Context;
import android.util.TypedValue;

/** The texts a WheelView shows, one per item, and their size (18sp). */
public class WheelTextAdapter {

    private final String[] items;
    private final float textSize;

    public WheelTextAdapter(Context context, String[] items) {
        this.items = items;
        // 18sp converted to pixels once, for example 36 px at a scaled density of 2.
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, context.getResources().getDisplayMetrics());
    }

    int getItemsCount() {
        return items.length;
    }

    String getItemText(int index) {
        return items[index];
    }

    float getTextSize() {
        return textSize;
    }
}
