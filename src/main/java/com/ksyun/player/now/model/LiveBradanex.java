/*
 * Builds and caches one socket.io client connection to the live-room chat server. It keeps the
 * event name constants that callers use to register listeners. getSocket creates the socket on its
 * first call through initSocket. initSocket puts the room credentials into the query string of the
 * server URL and routes all traffic through a single OkHttp client. The socket stays in a static
 * field until cleanSocket drops it. Only then does a later getSocket build a new one.
 */
package com.ksyun.player.now.model;

import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import okhttp3.OkHttpClient;

public  class LiveBradanex {
    /**
     * Lazily created by getInstance.
     */
    private static LiveBradanex mLiveBradanex;
    /**
     * Static, so every LiveBradanex instance shares this one socket.
     */
    private static Socket mSocket;
    /**
     * Default server address, used when the system property "liveroom.im" is not set.
     */
    public final static String DEMO_SERVER_URL="https://im.liveroom.example:3446/";
    public final static String EVENT_CHATMESSAGE = "chatMessage";
    public final static String EVENT_TYPING="typing";
    public final static String EVENT_ENABLECHAT="enablechat";
    public final static String EVENT_DISABLECHAT="disablechat";
    public final static String EVENT_KICKMEMBER="kickmember";
    public final static String EVENT_COURSEWARECHANGE="coursewarechange";
    public final static String EVENT_LOGINED="logined";
    public final static String EVENT_MEMBERJOIN ="memberJoin";
    public final static String EVENT_MEMBERLEFT="memberLeft";
    public final static String EVENT_CLASSBEGIN="classbegin";
    public final static String EVENT_CLASSEND="classend";
    public final static String EVENT_DISCONNECT="disconnect";
    public final static String EVENT_ERR="err";
    public LiveBradanex(){}

    /***
     * 转UTF8
     * @param roomId
     * @param passwd
     * @param displayName
     * @param accessToken
     * @param role
     */

    private  void initSocket(final String roomId, final String passwd,
                                  final String displayName,final String accessToken,final String role){
        // Builds the URL in the form base?roomId=…&passwd=…&displayName=…&accessToken=…&role=….
        // Each value is encoded as UTF-8 form data, so a room id of "12 3" is sent as "12+3".
        // URLEncoder.encode throws NullPointerException for a null argument, so all five values
        // must be non-null. If an encoding exception is caught, the URL built so far is still used
        // below.
        Log.e("initSocket","initSocket");
        StringBuilder liveUrl = new StringBuilder();
        IO.Options options = new IO.Options();
        try {
            // OkHttp's defaults check the server's certificate chain against the platform's trust
            // store and the host name with its own verifier.
            final OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
            // Makes the same client the process-wide default for socket.io, in addition to setting
            // it on these options.
            IO.setDefaultOkHttpWebSocketFactory(okHttpClient);
            IO.setDefaultOkHttpCallFactory(okHttpClient);
            options.secure = true;
            options.callFactory = okHttpClient;
            options.webSocketFactory = okHttpClient;


            // A "liveroom.im" system property replaces the default server, which lets tests or
            // builds point elsewhere.
            liveUrl.append(System.getProperty("liveroom.im", DEMO_SERVER_URL));
            liveUrl.append("?");
            liveUrl.append("roomId=");
            liveUrl.append(URLEncoder.encode(roomId, "UTF-8"));
            liveUrl.append("&");
            liveUrl.append("passwd=");
            liveUrl.append(URLEncoder.encode(passwd, "UTF-8"));
            liveUrl.append("&");
            liveUrl.append("displayName=");
            liveUrl.append(URLEncoder.encode(displayName, "UTF-8"));
            liveUrl.append("&");
            liveUrl.append("accessToken=");
            liveUrl.append(URLEncoder.encode(accessToken, "UTF-8"));
            liveUrl.append("&");
            liveUrl.append("role=");
            liveUrl.append(URLEncoder.encode(role, "UTF-8"));
            try {
                 String  encodeUrlString = new String(liveUrl.toString().getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        try {
            // IO.socket only creates the client; no connection is made until the caller calls
            // connect() on it. A malformed URL is rethrown unchecked, so getSocket fails rather
            // than returning null for that case.
            mSocket = IO.socket(new String(liveUrl.toString().getBytes("UTF-8")), options);

        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates the instance on the first call and returns the same object afterwards.
     */
    public static LiveBradanex getInstance(){
        if (mLiveBradanex==null){
            mLiveBradanex =new LiveBradanex();
        }
        return mLiveBradanex;
    }

    /**
     * The arguments matter only while no socket is cached. Once mSocket is set, later calls return
     * that socket even if different room or user values are passed.
     */
    public Socket getSocket(final String roomId, final String passwd,
                            final String displayName,final String accessToken,final String role){
        if (mSocket==null){

            initSocket(roomId,passwd,displayName,
                    accessToken, role);
        }
        return mSocket;
    }

    /**
     * Only forgets the reference; it does not disconnect or remove listeners. The next getSocket
     * call then builds a fresh socket from its arguments.
     */
    public void cleanSocket(){
         mSocket =null;
    }
}
