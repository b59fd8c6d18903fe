// Stand-in for FlycoDialog's OnBtnClickL: the click listener of one NormalDialog button (replacement written from its callers here).
package com.flyco.dialog.listener;

public interface OnBtnClickL {
    void onBtnClick();
}
