/*
 * Sends a room login request through the shared server API and reports the outcome both as a toast
 * and through a LoginClassCallback. The request is asynchronous, so results arrive later in the
 * Retrofit callbacks. On success the room id and the authenticated user are stored in
 * AccountManager before onSuccess runs.
 */
package com.bradanex.inter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.ksyun.player.now.model.BaseServerRes;
import com.ksyun.player.now.model.VVAuthResponse;
import com.ksyun.player.now.view.AccountManager;
import com.ksyun.player.now.view.VVRoomApplication;
import com.bradanex.vvroom.R;

import java.net.SocketTimeoutException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginClass {
    /**
     * Returns right after queuing the request. The callback later receives "success", the server's
     * own error message, or one of the fixed strings "failure", "time out" and "no connection".
     */
    public void loginOnline(final Context context, final String mRoomId, String password, final String mName, final LoginClassCallback loginClassCallback) {
        VVRoomApplication.getServerAPI().login(mRoomId, password).enqueue(new Callback<BaseServerRes<VVAuthResponse>>() {
            @Override
            public void onResponse(Call<BaseServerRes<VVAuthResponse>> call, Response<BaseServerRes<VVAuthResponse>> response) {
                // A missing or non-2xx HTTP response counts as a request failure before the body
                // is looked at.
                if (response == null || !response.isSuccessful()) {
                    Toast.makeText(context, R.string.request_fail, Toast.LENGTH_LONG).show();
                    loginClassCallback.onFailure("failure");
                    return;
                }
                if (response.body() != null) {
                    if (response.body().isSuccess()) {
                        VVAuthResponse user = response.body().getData();
                        // Teacher and tutor accounts are turned away with a toast only: nothing is
                        // stored and neither callback method is called for them.
                        if (user.isTeacher()) {
                            Toast.makeText(context, R.string.login_teacher_not_support, Toast.LENGTH_LONG).show();
                        } else if (user.isTutor()) {
                            Toast.makeText(context, R.string.login_tutor_not_support, Toast.LENGTH_LONG).show();
                        } else {
                            // The name typed at login replaces the display name before the user is
                            // stored, so later readers of the current user see it.
                            user.setDisplayName(mName);
                            AccountManager.getInstance().setRoomId(mRoomId);
                            AccountManager.getInstance().setCurrentUser(response.body().getData());
                            loginClassCallback.onSuccess("success");
                        }

                    } else {
                        String err = response.body().getMessage();
                        // A server-supplied message is shown and passed on as is; an empty one
                        // falls back to the generic failure text and "failure".
                        if (!TextUtils.isEmpty(err)) {
                            Toast.makeText(context, err, Toast.LENGTH_LONG).show();
                            loginClassCallback.onFailure(err);
                        } else {
                            Toast.makeText(context, R.string.request_fail, Toast.LENGTH_LONG).show();
                            loginClassCallback.onFailure("failure");
                        }
                    }
                } else {
                    Toast.makeText(context, R.string.request_fail, Toast.LENGTH_LONG).show();
                    loginClassCallback.onFailure("failure");
                }
            }

            @Override
            public void onFailure(Call<BaseServerRes<VVAuthResponse>> call, Throwable t) {
                // A socket timeout is told apart from every other transport error, which is
                // reported as no connection.
                if (t instanceof SocketTimeoutException) {
                    Toast.makeText(context, R.string.request_timeout, Toast.LENGTH_LONG).show();
                    loginClassCallback.onFailure("time out");
                } else {
                    Toast.makeText(context, R.string.no_connection, Toast.LENGTH_LONG).show();
                    loginClassCallback.onFailure("no connection");
                }
            }
        });
    }

    /**
     * Both methods do nothing by default, so callers override only the outcome they care about.
     */
    public static class LoginClassCallback {
        public void onSuccess(String type) {

        }

        public void onFailure(String type) {

        }
    }
}
