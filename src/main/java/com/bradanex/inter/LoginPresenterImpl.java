/*
 * Registers itself with its view on construction and forwards login requests to a Storage model.
 */
package com.bradanex.inter;

public class LoginPresenterImpl implements Login.iLogin{
    Login.iView iView;
    LoginModel loginModel;
    public LoginPresenterImpl(Login.iView iView) {
        this.iView = iView;
        this.iView.setPresenter(this);
        loginModel = new Storage();
    }

    @Override
    public void mLoginToVideo(String mRoomId, String password, String mName) {
        loginModel.mLoginToVideo(mRoomId,password,mName);
        // Runs right after the asynchronous login is queued, before any server result arrives.
        iView.reLogin();
    }
}
