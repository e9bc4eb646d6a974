// Stand-in for the live player library's IMediaPlayer (not the real library): the player type its listeners receive, and the info codes.
package com.ksyun.media.player;

import android.media.MediaPlayer;

public interface IMediaPlayer {

    /** Playback paused to fill the buffer (android.media.MediaPlayer's code). */
    int MEDIA_INFO_BUFFERING_START = MediaPlayer.MEDIA_INFO_BUFFERING_START;

    /** Buffer filled again, playback goes on (android.media.MediaPlayer's code). */
    int MEDIA_INFO_BUFFERING_END = MediaPlayer.MEDIA_INFO_BUFFERING_END;

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }
}
