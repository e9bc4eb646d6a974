package com.ksyun.player.now.utils;

import com.ksyun.player.now.model.ServerAPI;
import com.ksyun.player.now.view.VVRoomApplication;

public class ServerUtils {

    /**
     * The ServerAPI that VVRoomApplication.init built; null before init has run.
     */
    public static ServerAPI getServerAPI() {
        return VVRoomApplication.getServerAPI();
    }
}
