/*
 * Receives the Surface lifecycle from DZSurfaceView; DZLiveVideoView implements it to feed the
 * player.
 */
package com.wellarel.dzplayer.view;

import android.view.Surface;

/***
 *  Surface状态变化回调
 */
public interface SurfaceListener {

     void onSurfaceAvailable(Surface surface);

     boolean onSurfaceDestroyed(Surface surface);

     void onSurfaceSizeChanged(Surface surface, int width, int height);
}
