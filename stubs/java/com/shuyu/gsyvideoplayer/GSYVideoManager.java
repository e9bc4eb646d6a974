// Stand-in for GSYVideoPlayer's GSYVideoManager (not the real library): the one media player all player views share, and which view it plays for.
package com.shuyu.gsyvideoplayer;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

/**
 * One media player for the whole app: a player view that starts playing takes it over (the view
 * that had it goes back to its normal state), and its events go to that view, the listener.
 */
public class GSYVideoManager {

    private static GSYVideoManager videoManager;

    private GSYMediaPlayer mediaPlayer;

    private StandardGSYVideoPlayer listener;

    public static synchronized GSYVideoManager instance() {
        if (videoManager == null) {
            videoManager = new GSYVideoManager();
        }
        return videoManager;
    }

    /**
     * The shared player; never null (the android MediaPlayer behind it is made when a url is prepared).
     */
    public GSYMediaPlayer getMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new GSYMediaPlayer();
        }
        return mediaPlayer;
    }

    /**
     * The player view the media plays for, or null.
     */
    public StandardGSYVideoPlayer listener() {
        return listener;
    }

    public void setListener(StandardGSYVideoPlayer listener) {
        this.listener = listener;
    }

    /**
     * Releases the media and forgets the listener.
     */
    public void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        listener = null;
    }
}
