// Stand-in for the live player library's KSYTextureView (not the real library): a TextureView that plays a stream through android.media.MediaPlayer.
package com.ksyun.media.player;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

public class KSYTextureView extends TextureView implements IMediaPlayer, TextureView.SurfaceTextureListener {

    private MediaPlayer mediaPlayer;

    private Surface surface;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private OnPreparedListener onPreparedListener;
    private OnInfoListener onInfoListener;
    private OnErrorListener onErrorListener;
    private OnCompletionListener onCompletionListener;

    private boolean prepared;
    /** Start as soon as the player is prepared: shouldAutoPlay, or start() called while preparing. */
    private boolean autoPlay;
    private boolean startWhenPrepared;
    /** Start again once the surface is back (the view returned from another window). */
    private boolean comeBackFromShare;

    private int videoWidth;
    private int videoHeight;
    private int scalingMode = MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT;

    /** Seconds; kept for the player, android.media.MediaPlayer sizes its buffer itself. */
    private float bufferTimeMax;
    /** MB; kept for the player, android.media.MediaPlayer sizes its buffer itself. */
    private int bufferSize;
    /** Seconds allowed for preparing and for one stall while playing; 0 = no limit. */
    private int prepareTimeout;
    private int readTimeout;

    /** android.media.MediaPlayer picks its decoder itself (hardware where it can). */
    private KSYMediaPlayer.KSYDecodeMode decodeMode;

    private final Runnable prepareTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && !prepared) {
                reportError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_TIMED_OUT);
            }
        }
    };

    private final Runnable readTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null) {
                reportError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_TIMED_OUT);
            }
        }
    };

    public KSYTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                handler.removeCallbacks(prepareTimeoutTask);
                if (autoPlay || startWhenPrepared) {
                    startWhenPrepared = false;
                    mp.start();
                }
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(KSYTextureView.this);
                }
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MEDIA_INFO_BUFFERING_START && readTimeout > 0) {
                    handler.postDelayed(readTimeoutTask, readTimeout * 1000L);
                } else if (what == MEDIA_INFO_BUFFERING_END) {
                    handler.removeCallbacks(readTimeoutTask);
                }
                return onInfoListener != null && onInfoListener.onInfo(KSYTextureView.this, what, extra);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return reportError(what, extra);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(KSYTextureView.this);
                }
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                videoWidth = width;
                videoHeight = height;
                applyScaling();
            }
        });
    }

    /** The player stops being usable after an error; the listener decides what comes next. */
    private boolean reportError(int what, int extra) {
        handler.removeCallbacks(prepareTimeoutTask);
        handler.removeCallbacks(readTimeoutTask);
        prepared = false;
        startWhenPrepared = false;
        return onErrorListener != null && onErrorListener.onError(this, what, extra);
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    /** Whether playback begins by itself once the stream is prepared. */
    public void shouldAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setBufferTimeMax(float seconds) {
        bufferTimeMax = seconds;
    }

    public void setBufferSize(int sizeMB) {
        bufferSize = sizeMB;
    }

    /** Seconds allowed for preparing, and for one buffering stall while playing, before an error. */
    public void setTimeout(int prepareTimeout, int readTimeout) {
        this.prepareTimeout = prepareTimeout;
        this.readTimeout = readTimeout;
    }

    public void setDecodeMode(KSYMediaPlayer.KSYDecodeMode decodeMode) {
        this.decodeMode = decodeMode;
    }

    public void setDataSource(String path) throws IOException {
        mediaPlayer.setDataSource(path);
    }

    public void prepareAsync() {
        prepared = false;
        mediaPlayer.prepareAsync();
        if (prepareTimeout > 0) {
            handler.postDelayed(prepareTimeoutTask, prepareTimeout * 1000L);
        }
    }

    public void setVolume(float left, float right) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(left, right);
        }
    }

    /** MediaPlayer's VIDEO_SCALING_MODE_SCALE_TO_FIT (whole frame) or ..._WITH_CROPPING (fill the view). */
    public void setVideoScalingMode(int mode) {
        scalingMode = mode;
        applyScaling();
    }

    /** Plays now when prepared, otherwise as soon as it is. */
    public void start() {
        if (mediaPlayer == null) return;
        if (prepared) {
            mediaPlayer.start();
        } else {
            startWhenPrepared = true;
        }
    }

    public void pause() {
        startWhenPrepared = false;
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /** Stops playback; the stream must be set and prepared again to play. */
    public void stop() {
        handler.removeCallbacks(prepareTimeoutTask);
        handler.removeCallbacks(readTimeoutTask);
        startWhenPrepared = false;
        if (mediaPlayer != null && prepared) {
            mediaPlayer.stop();
        }
        prepared = false;
    }

    public void release() {
        handler.removeCallbacks(prepareTimeoutTask);
        handler.removeCallbacks(readTimeoutTask);
        prepared = false;
        startWhenPrepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    /** Set when the view comes back from another window: playback resumes once its surface is back. */
    public void setComeBackFromShare(boolean comeBack) {
        comeBackFromShare = comeBack;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
            if (comeBackFromShare) {
                comeBackFromShare = false;
                start();
            }
        }
        applyScaling();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        applyScaling();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyScaling();
    }

    /**
     * A TextureView stretches the frame over the view; this matrix scales it back to the video's
     * aspect, fitted inside the view or filling it with the overflow cropped.
     */
    private void applyScaling() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (viewWidth == 0 || viewHeight == 0 || videoWidth == 0 || videoHeight == 0) {
            return;
        }
        float scaleX = (float) viewWidth / videoWidth;
        float scaleY = (float) viewHeight / videoHeight;
        float scale = scalingMode == MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
                ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        Matrix matrix = new Matrix();
        matrix.setScale(videoWidth * scale / viewWidth, videoHeight * scale / viewHeight,
                viewWidth / 2f, viewHeight / 2f);
        setTransform(matrix);
    }
}
