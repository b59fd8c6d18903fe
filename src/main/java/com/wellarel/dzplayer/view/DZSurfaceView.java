/*
 * Forwards SurfaceHolder lifecycle callbacks to one SurfaceListener, passing the holder's Surface
 * each time. The callbacks are registered only in setSurfaceListener, so nothing is forwarded
 * until it is called.
 */
package com.wellarel.dzplayer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class DZSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceListener mSurfaceListener;

    public DZSurfaceView(Context context) {
        this(context, null);
    }

    public DZSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DZSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSurfaceListener(SurfaceListener listener) {
        getHolder().addCallback(this);
        this.mSurfaceListener = listener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceListener.onSurfaceAvailable(holder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The pixel format is dropped; only the Surface, width and height are passed on.
        mSurfaceListener.onSurfaceSizeChanged(holder.getSurface(), width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The boolean the listener returns is discarded.
        mSurfaceListener.onSurfaceDestroyed(holder.getSurface());
    }
}
