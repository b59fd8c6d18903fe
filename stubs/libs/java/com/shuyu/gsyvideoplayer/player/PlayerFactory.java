// Stand-in for GSYVideoPlayer's PlayerFactory: keeps the engine class the callers choose (replacement written from its callers here).
package com.shuyu.gsyvideoplayer.player;

public class PlayerFactory {

    private static Class<?> playManager = IjkPlayerManager.class;

    public static void setPlayManager(Class<?> manager) {
        playManager = manager;
    }

    public static Class<?> getPlayManager() {
        return playManager;
    }
}
