/*
 * Reports whether the device is on Wi-Fi, on mobile data, or offline, as one of three integer
 * codes.
 */
package com.ksyun.player.now.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetState {
    public static final int NETWORK_WIFI = 998;
    public static final int NETWORK_MOBILE = 999;
    public static final int NETWORK_NONE = 997;
    /**
     * 获取当前的网络状态：WIFI网络、移动网络或没有网络
     *
     * @param context
     * @return
     */
    public static int getNetWorkState(Context context) {
        // 负责获取网络信息的类  
        ConnectivityManager connectivity = (ConnectivityManager)context.  
                getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is tested first, so a device connected to both reports NETWORK_WIFI. A null
        // NetworkInfo, which means the device has no network of that type, counts as not
        // connected.
        NetworkInfo netWorkInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo  mobNetInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // 检测当前是否有可用的网络状态  
        if (netWorkInfo != null && netWorkInfo.isConnected()) {
            return NETWORK_WIFI;
        }else if(mobNetInfo !=null && mobNetInfo.isConnected()){
            return NETWORK_MOBILE;
        }else  {
            // 定义默认的无网络状态  
            return NETWORK_NONE;
        }

    }
}
