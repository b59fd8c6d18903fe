// Stand-in for GSYVideoPlayer's IjkPlayerManager: a marker for PlayerFactory; StandardGSYVideoPlayer plays every engine through android.media.MediaPlayer.
package com.shuyu.gsyvideoplayer.player;

public class IjkPlayerManager {
}
