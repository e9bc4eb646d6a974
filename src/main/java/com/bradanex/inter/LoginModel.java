/*
 * Model contract for logging into a video room by id, password and name.
 */
package com.bradanex.inter;

public interface LoginModel {
    //登录到视频
    void mLoginToVideo(String mRoomId, String password, String mName);
}
