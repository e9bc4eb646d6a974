package com.ksyun.player.now.model;

import android.content.Context;
import android.view.ViewGroup;

import com.ksyun.media.player.KSYTextureView;

/**
 * Holds the one player view of the live screen, so the same view can move between layouts.
 */
public class FloatingPlayer {

    private static FloatingPlayer instance;
    public static Object object = new Object();

    private KSYTextureView ksyTextureView;

    private FloatingPlayer() {
    }

    public static FloatingPlayer getInstance() {
        if (instance == null) {
            synchronized (object) {
                if (instance == null) {
                    instance = new FloatingPlayer();
                }
            }
        }
        return instance;
    }

    /**
     * Builds a fresh player view; one that is still held is destroyed first, because a player
     * takes its data source only once.
     */
    public void init(Context context) {
        if (ksyTextureView != null) {
            destroy();
        }
        ksyTextureView = new KSYTextureView(context);
    }

    /**
     * The current player view, or null before init and after destroy.
     */
    public KSYTextureView getKSYTextureView() {
        return ksyTextureView;
    }

    /**
     * Releases the player and takes its view out of the layout that shows it.
     */
    public void destroy() {
        if (ksyTextureView != null) {
            ksyTextureView.release();
            if (ksyTextureView.getParent() instanceof ViewGroup) {
                ((ViewGroup) ksyTextureView.getParent()).removeView(ksyTextureView);
            }
            ksyTextureView = null;
        }
    }
}
