// Stand-in for the media player GSYVideoPlayer's manager hands out (not the real library): hands each call on to android.media.MediaPlayer.
package com.shuyu.gsyvideoplayer;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import com.shuyu.gsyvideoplayer.utils.Debuger;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

/**
 * Wraps one android.media.MediaPlayer. Until it is prepared, seekTo is kept and start is
 * remembered (pause forgets it): both are applied once preparing ends. Its events go to the
 * listener of GSYVideoManager.
 */
public class GSYMediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

    private MediaPlayer mediaPlayer;
    private SurfaceHolder display;
    private boolean prepared;
    private int pendingSeek = -1;
    private boolean pendingStart;

    GSYMediaPlayer() {
    }

    /**
     * Sets the url and starts preparing it; a url the player refuses is reported as an error to
     * the listener.
     */
    public void prepare(String url) {
        prepared = false;
        pendingSeek = -1;
        pendingStart = false;
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
        } else {
            mediaPlayer.reset();
        }
        try {
            mediaPlayer.setDisplay(display);
            mediaPlayer.setDataSource(url);
            // Preparing is started here on whatever thread calls prepare, whereas the library's
            // manager prepares and drives its player on a background handler thread.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Debuger.printfError("prepare " + url + ": " + e);
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * The surface the video is drawn on (null: none).
     */
    public void setDisplay(SurfaceHolder holder) {
        display = holder;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    public void start() {
        if (prepared) {
            mediaPlayer.start();
        } else {
            pendingStart = true;
        }
    }

    public void pause() {
        pendingStart = false;
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void seekTo(int msec) {
        if (prepared) {
            mediaPlayer.seekTo(msec);
        } else {
            pendingSeek = msec;
        }
    }

    public int getCurrentPosition() {
        if (prepared) {
            return mediaPlayer.getCurrentPosition();
        }
        return pendingSeek > 0 ? pendingSeek : 0;
    }

    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        pendingSeek = -1;
        pendingStart = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (pendingSeek >= 0) {
            mp.seekTo(pendingSeek);
            pendingSeek = -1;
        }
        if (pendingStart) {
            pendingStart = false;
            mp.start();
        }
        StandardGSYVideoPlayer listener = GSYVideoManager.instance().listener();
        if (listener != null) {
            listener.onPrepared();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        StandardGSYVideoPlayer listener = GSYVideoManager.instance().listener();
        if (listener != null) {
            listener.onAutoCompletion();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        prepared = false;
        pendingStart = false;
        StandardGSYVideoPlayer listener = GSYVideoManager.instance().listener();
        if (listener != null) {
            listener.onError(what, extra);
        }
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        StandardGSYVideoPlayer listener = GSYVideoManager.instance().listener();
        if (listener != null) {
            listener.onInfo(what, extra);
        }
        return false;
    }
}
