// Stand-in for GSYVideoPlayer's SystemPlayerManager: a marker for PlayerFactory; StandardGSYVideoPlayer plays every engine through android.media.MediaPlayer.
package com.shuyu.gsyvideoplayer.player;

public class SystemPlayerManager {
}
