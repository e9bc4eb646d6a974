package com.bradanex.vvclass;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bradanex.inter.Login;
import com.bradanex.inter.LoginPresenterImpl;
import com.bradanex.vvclass.view.InfoPop;

/**
 * The launcher: room number, password and nickname go to the login presenter. On first start the
 * agreement popup is shown until the user agrees.
 */
public class LoginActivity extends AppCompatActivity implements Login.iView<Login.iLogin> {
    private EditText etRoomNumber;
    private EditText etPassword;
    private EditText etNickName;
    private Button btnLogin;
    private Login.iLogin presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        etRoomNumber = (EditText) findViewById(R.id.login_room_number);
        etPassword = (EditText) findViewById(R.id.login_password);
        etNickName = (EditText) findViewById(R.id.login_nick_name);
        btnLogin = (Button) findViewById(R.id.login_button);
        new LoginPresenterImpl(this);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setFormEnabled(false);
                presenter.mLoginToVideo(etRoomNumber.getText().toString().trim(),
                        etPassword.getText().toString(), etNickName.getText().toString().trim());
            }
        });

        // InfoPop stores "isFrist" = "1" in "Logindb" once the user agrees.
        SharedPreferences sp = getSharedPreferences("Logindb", MODE_PRIVATE);
        if (!"1".equals(sp.getString("isFrist", ""))) {
            final InfoPop infoPop = new InfoPop(this);
            final View root = getWindow().getDecorView();
            // A popup needs the window attached, so it is shown once the decor view is laid out.
            root.post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        infoPop.showAtLocation(root, Gravity.CENTER, 0, 0);
                    }
                }
            });
        }
    }

    private void setFormEnabled(boolean enabled) {
        etRoomNumber.setEnabled(enabled);
        etPassword.setEnabled(enabled);
        etNickName.setEnabled(enabled);
        btnLogin.setEnabled(enabled);
    }

    @Override
    public void setPresenter(Login.iLogin presenter) {
        this.presenter = presenter;
    }

    @Override
    public void reLogin() {
        setFormEnabled(true);
    }
}
