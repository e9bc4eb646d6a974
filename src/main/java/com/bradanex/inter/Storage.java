/*
 * Performs the same room login request as LoginClass, but acts on the result itself instead of
 * reporting to a callback. On success it stores the room and user in AccountManager and opens the
 * next screen; on any failure it only shows a toast. It uses the application instance as its
 * Context throughout, so no Activity is needed. The launch Intent is built before the request and
 * captured by the asynchronous callback, so it carries the room number, password and nickname from
 * the start.
 */
package com.bradanex.inter;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ksyun.player.now.activity.LiveDisplayActivity;
import com.ksyun.player.now.model.BaseServerRes;
import com.ksyun.player.now.model.VVAuthResponse;
import com.ksyun.player.now.view.AccountManager;
import com.ksyun.player.now.view.VVRoomApplication;
import com.bradanex.vvroom.MainActivity;
import com.bradanex.vvroom.R;

import java.net.SocketTimeoutException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Storage implements LoginModel {
    @Override
    public void mLoginToVideo(final String mRoomId, String password, final String mName) {
        // MainActivity is the default target; it is switched below when the user has a streaming
        // URL.
        Intent intent = new Intent(VVRoomApplication.getInstance(), MainActivity.class);
        intent.putExtra("room_number", mRoomId);
        intent.putExtra("room_password", password);
        intent.putExtra("nick_name",mName );
        VVRoomApplication.getServerAPI().login(mRoomId, password).enqueue(new Callback<BaseServerRes<VVAuthResponse>>() {
            @Override
            public void onResponse(Call<BaseServerRes<VVAuthResponse>> call, Response<BaseServerRes<VVAuthResponse>> response) {
                Log.e("Storage2", "onResponse ");
                if (response == null || !response.isSuccessful()) {
                    Toast.makeText(VVRoomApplication.getInstance(), R.string.request_fail, Toast.LENGTH_LONG).show();
                    return;
                }
                if (response.body() != null) {
                    if (response.body().isSuccess()) {
                        Log.e("Storage2", "isSuccess ");
                        VVAuthResponse user = response.body().getData();
                        // Teacher and tutor accounts get a toast only, and no screen is opened.
                        if (user.isTeacher()) {
                            Toast.makeText(VVRoomApplication.getInstance(), R.string.login_teacher_not_support, Toast.LENGTH_LONG).show();
                        } else if (user.isTutor()) {
                            Toast.makeText(VVRoomApplication.getInstance(), R.string.login_tutor_not_support, Toast.LENGTH_LONG).show();
                        } else {
                            user.setDisplayName(mName);
                            AccountManager.getInstance().setRoomId(mRoomId);
                            Log.e("Storage2", "setCurrentUser ");
                            AccountManager.getInstance().setCurrentUser(response.body().getData());
                            // A non-empty streaming URL retargets the same Intent, with its extras
                            // intact, to LiveDisplayActivity instead of MainActivity.
                            if (!TextUtils.isEmpty(user.getStreaming_url())) {
                                intent.setClass(VVRoomApplication.getInstance(), LiveDisplayActivity.class);
                            }
                            // Starting an activity from the application Context, outside any
                            // Activity, requires FLAG_ACTIVITY_NEW_TASK; without it Android throws
                            // at startActivity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            VVRoomApplication.getInstance().startActivity(intent);
                        }

                    } else {
                        // The server rejected the login: its message is shown if present,
                        // otherwise the generic failure text.
                        String err = response.body().getMessage();
                        if (!TextUtils.isEmpty(err)) {
                            Toast.makeText(VVRoomApplication.getInstance(), err, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(VVRoomApplication.getInstance(), R.string.request_fail, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(VVRoomApplication.getInstance(), R.string.request_fail, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<BaseServerRes<VVAuthResponse>> call, Throwable t) {
                Log.e("Storage2", "onFailure ");
                // Timeouts get their own message; all other transport errors are shown as no
                // connection.
                if (t instanceof SocketTimeoutException) {
                    Toast.makeText(VVRoomApplication.getInstance(), R.string.request_timeout, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(VVRoomApplication.getInstance(), R.string.no_connection, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

}
