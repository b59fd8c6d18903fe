// Stand-in for GSYVideoPlayer's Exo2PlayerManager: a marker for PlayerFactory; StandardGSYVideoPlayer plays every engine through android.media.MediaPlayer.
package tv.danmaku.ijk.media.exo2;

public class Exo2PlayerManager {
}
