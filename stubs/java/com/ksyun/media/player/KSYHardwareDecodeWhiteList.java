// Stand-in for the live player library's KSYHardwareDecodeWhiteList (not the real library): reads this device's codec list for hardware H.264/H.265 decoders.
package com.ksyun.media.player;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

public class KSYHardwareDecodeWhiteList {

    /** The device offers a hardware decoder for H.264 or H.265. */
    private static final int KSY_STATUS_OK = 12;

    /** The device offers neither. */
    private static final int KSY_STATUS_NOT_SUPPORTED = 11;

    private static KSYHardwareDecodeWhiteList instance;

    private final boolean h264;

    private final boolean h265;

    private KSYHardwareDecodeWhiteList() {
        h264 = hasHardwareDecoder("video/avc");
        h265 = hasHardwareDecoder("video/hevc");
    }

    public static synchronized KSYHardwareDecodeWhiteList getInstance() {
        if (instance == null) {
            instance = new KSYHardwareDecodeWhiteList();
        }
        return instance;
    }

    public int getCurrentStatus() {
        return h264 || h265 ? KSY_STATUS_OK : KSY_STATUS_NOT_SUPPORTED;
    }

    public boolean supportHardwareDecodeH264() {
        return h264;
    }

    public boolean supportHardwareDecodeH265() {
        return h265;
    }

    private static boolean hasHardwareDecoder(String mime) {
        MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        if (infos == null) {
            return false;
        }
        for (MediaCodecInfo info : infos) {
            if (info.isEncoder() || isSoftwareCodec(info.getName())) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Android's own software codecs go by these name prefixes. */
    private static boolean isSoftwareCodec(String name) {
        String lower = name.toLowerCase();
        return lower.startsWith("omx.google.") || lower.startsWith("c2.android.") || lower.startsWith("c2.google.");
    }
}
