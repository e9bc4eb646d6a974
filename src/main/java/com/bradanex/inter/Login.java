/*
 * Groups the login presenter contract with its view, which accepts that presenter.
 */
package com.bradanex.inter;

public interface Login {
    interface iLogin {
        //登录到视频
        void mLoginToVideo(String mRoomId, String password, String mName);
    }

    interface iView<T> extends BaseView<Login.iLogin> {
        void reLogin();
    }
}
