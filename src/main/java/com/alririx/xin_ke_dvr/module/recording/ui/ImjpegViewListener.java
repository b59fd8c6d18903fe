/*
 * Callbacks reporting an error, a success, or a new Bitmap.
 */
package com.alririx.xin_ke_dvr.module.recording.ui;

import android.graphics.Bitmap;

public interface ImjpegViewListener {

    void error();

    void sucess();

    void hasBitmap(Bitmap bitmap);
}
