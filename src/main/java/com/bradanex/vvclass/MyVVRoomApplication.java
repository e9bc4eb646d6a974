/*
 * Passes the application context to VVRoomApplication's initializer when the app process starts.
 */
package com.bradanex.vvclass;

import android.app.Application;

import com.ksyun.player.now.view.VVRoomApplication;

public class MyVVRoomApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        VVRoomApplication.init(this);
    }
}
