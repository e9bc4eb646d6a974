/*
 * Retrofit interface for the room backend. Each call returns a Call wrapping BaseServerRes around
 * the payload type, and most calls pass the session token as a query parameter.
 */
package com.ksyun.player.now.model;

import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ServerAPI {

    /**
     * Two bases: API_URL adds the "api/" path segment that SERVER_URL lacks.
     */
    String API_URL="https://vc.liveroom.example/api/";
    String SERVER_URL="https://vc.liveroom.example/";

    @GET("source/{num}")
    Call<BaseServerRes<FileDetail>> imageCategoryFileDetail(@Path("num") String num, @Query("token") String token);

    @GET("room/{num}/source")
    Call<BaseServerRes<RoomFileSources>> roomFiles(@Path("num") String num, @Query("token") String token);

    @FormUrlEncoded
    @POST("login")
    Call<BaseServerRes<VVAuthResponse>> login(@Field("room_id") String number, @Field("password") String password);

    /**
     * Same endpoint as imageCategoryFileDetail, parsed here as a single VVFile instead of an image
     * list.
     */
    @GET("source/{num}")
    Call<BaseServerRes<VVFile>> videoCategoryFileDetail(@Path("num") String num, @Query("token") String token);

    @GET("client/android")
    Call<BaseServerRes<VVUpdateInfoAndroid>> checkUpdate(@Query("unique_id") String token);

    /**
     * Unlike the other paths, this one carries its own "api/" prefix. The final URL therefore
     * depends on which base URL the Retrofit instance is built with.
     */
    @Multipart
    @POST("api/room/{num}/upload")
    Call<BaseServerRes<RoomFile>> postImages(@Path("num") String num, @Part List<MultipartBody.Part> image);
}
