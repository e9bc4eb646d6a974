// Stand-in for the live player library's KSYMediaPlayer (not the real library): only its decode modes, which KSYTextureView takes.
package com.ksyun.media.player;

public class KSYMediaPlayer {

    public enum KSYDecodeMode {
        /** Hardware decoding where the device offers it. */
        KSY_DECODE_MODE_AUTO
    }
}
