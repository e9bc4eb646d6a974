/*
 * Sets up process-wide state when the application starts: onCreate runs init, which installs
 * MultiDex on old devices, keeps the context and builds the Retrofit ServerAPI client. It also
 * initialises the account manager and the whiteboard helper singletons. Static getters hand the
 * context, the API client and a shared peer id to the rest of the app. Until init has run,
 * getServerAPI and getInstance return null.
 */
package com.ksyun.player.now.view;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.github.guanpy.wblib.utils.AppContextUtil;
import com.github.guanpy.wblib.utils.OperationUtils;
import com.ksyun.player.now.model.LiveBradanex;
import com.ksyun.player.now.model.ServerAPI;

import io.socket.client.Socket;

import retrofit2.Retrofit;
import retrofit2.converter.fastjson.FastJsonConverterFactory;

public class VVRoomApplication extends Application {


    /**
     * Holds the context passed to init, which is the Application itself when called from onCreate.
     */
    private static Context mycontext ;

    private static String peerIdInContentView;
    private static final int DEFAULT_TIMEOUT = 30;
    protected static ServerAPI serverAPI ;

    private Socket socket;

    @Override
    public void onCreate() {
        // 程序创建的时候执行
        super.onCreate();
        init(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public static void init(Context context) {
        // From Lollipop on, ART loads multiple dex files natively, so MultiDex only has to be
        // installed below it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            MultiDex.install(context);
        }
        mycontext = context;

        // The "vvroom.server" system property overrides the server. Appending "api/" makes the
        // base URL end in a slash, which Retrofit requires.
        String server = System.getProperty("vvroom.server", "https://vc.videoroom.example/");
        serverAPI = getRetrofitApi(server + "api/", ServerAPI.class);
        Log.e("serverAPI ", server);
        AccountManager.getInstance().init(context);
        if (AccountManager.getInstance() == null){
            Log.e("VVRoomApplication","AccountManager is null");
        }
        AppContextUtil.init(context);
        OperationUtils.getInstance().init();
    }


    /**
     * Builds a Retrofit client that uses fastjson for bodies and returns a proxy implementing the
     * given interface.
     */
    protected static <T> T getRetrofitApi(String baseUrl, Class<T> tClass) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(FastJsonConverterFactory.create())
                .build()
                .create(tClass);
    }

    public static ServerAPI getServerAPI() {
        return serverAPI;
    }


    public static String getPeerIdInContentView() {
        return peerIdInContentView;
    }

    public static void setPeerIdInContentView(String peerIdInContentView) {
        VVRoomApplication.peerIdInContentView = peerIdInContentView;
    }

    public static Context getInstance() {
        return mycontext;
    }

    /**
     * Creates the socket only on the first call. Later calls return the cached socket and ignore
     * their arguments.
     */
    public Socket getSocket(String url, String app, String name, String announcement, String title) {
        if (socket == null) {
            socket = LiveBradanex.getInstance().getSocket(url, app, name, announcement, title);
        }
        return socket;
    }

}
