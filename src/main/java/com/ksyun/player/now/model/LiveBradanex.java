package com.ksyun.player.now.model;

import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public  class LiveBradanex {
    private static LiveBradanex mLiveBradanex;
    private static Socket mSocket;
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
        Log.e("initSocket","initSocket");
        StringBuilder liveUrl = new StringBuilder();
        IO.Options options = new IO.Options();
        try {
            // Create a trust manager that does not validate certificate chains
            final TrustManager[] trustAllCerts = new TrustManager[] {
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(
                                java.security.cert.X509Certificate[] chain,
                                String authType) throws CertificateException {
                        }

                        @Override
                        public void checkServerTrusted(
                                java.security.cert.X509Certificate[] chain,
                                String authType) throws CertificateException {
                        }

                        @Override
                        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                            return new java.security.cert.X509Certificate[] {};
                        }
                    }
            };

            // Install the all-trusting trust manager
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAllCerts, null);

            HostnameVerifier hostnameVerifier = new HostnameVerifier() {

                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };

            // Create an ssl socket factory with our all-trusting manager
            final SSLSocketFactory sslSocketFactory = sslContext
                    .getSocketFactory();
            final OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .hostnameVerifier(hostnameVerifier).sslSocketFactory(sslSocketFactory,
                            new X509TrustManager() {
                                @Override
                                public void checkClientTrusted(
                                        java.security.cert.X509Certificate[] chain,
                                        String authType) throws CertificateException {
                                }

                                @Override
                                public void checkServerTrusted(
                                        java.security.cert.X509Certificate[] chain,
                                        String authType) throws CertificateException {
                                }

                                @Override
                                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                                    return new java.security.cert.X509Certificate[] {};
                                }
                            }).build();
            IO.setDefaultOkHttpWebSocketFactory(okHttpClient);
            IO.setDefaultOkHttpCallFactory(okHttpClient);
            options.secure = true;
            options.callFactory = okHttpClient;
            options.webSocketFactory = okHttpClient;


            liveUrl.append(System.getProperty("liveroom.im", DEMO_SERVER_URL));
            liveUrl.append("?");
            liveUrl.append("roomId=");
            liveUrl.append(roomId);
            liveUrl.append("&");
            liveUrl.append("passwd=");
            liveUrl.append(passwd);
            liveUrl.append("&");
            liveUrl.append("displayName=");
            liveUrl.append(displayName);
            liveUrl.append("&");
            liveUrl.append("accessToken=");
            liveUrl.append(accessToken);
            liveUrl.append("&");
            liveUrl.append("role=");
            liveUrl.append(role);
            try {
                 String  encodeUrlString = new String(liveUrl.toString().getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }


        try {
            mSocket = IO.socket(new String(liveUrl.toString().getBytes("UTF-8")), options);

        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    public static LiveBradanex getInstance(){
        if (mLiveBradanex==null){
            mLiveBradanex =new LiveBradanex();
        }
        return mLiveBradanex;
    }

    public Socket getSocket(final String roomId, final String passwd,
                            final String displayName,final String accessToken,final String role){
        if (mSocket==null){

            initSocket(roomId,passwd,displayName,
                    accessToken, role);
        }
        return mSocket;
    }

    public void cleanSocket(){
         mSocket =null;
    }
}
