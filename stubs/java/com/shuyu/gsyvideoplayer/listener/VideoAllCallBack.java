// Stand-in for GSYVideoPlayer's VideoAllCallBack (not the real library): the stop and seek callbacks the players raise.
package com.shuyu.gsyvideoplayer.listener;

/**
 * Told when the user stops playback or seeks, with the url and the title of the player.
 */
public interface VideoAllCallBack {

    void onClickStop(String url, Object... objects);

    void onClickStopFullscreen(String url, Object... objects);

    void onClickSeekbar(String url, Object... objects);

    void onClickSeekbarFullscreen(String url, Object... objects);
}
