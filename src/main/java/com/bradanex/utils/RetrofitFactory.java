package com.bradanex.utils;

import com.ksyun.player.now.model.ServerAPI;

import retrofit2.Retrofit;
import retrofit2.converter.fastjson.FastJsonConverterFactory;

/**
 * Makes ServerAPIs on the server root (the "vvroom.server" setting, ServerAPI.SERVER_URL by
 * default), for the calls whose path carries the "api/" part themselves. The setting is read on
 * each API() call.
 */
public class RetrofitFactory {
    private static RetrofitFactory instance;

    public static synchronized RetrofitFactory getInstence() {
        if (instance == null) {
            instance = new RetrofitFactory();
        }
        return instance;
    }

    public ServerAPI API() {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("vvroom.server", ServerAPI.SERVER_URL))
                .addConverterFactory(FastJsonConverterFactory.create())
                .build()
                .create(ServerAPI.class);
    }
}
