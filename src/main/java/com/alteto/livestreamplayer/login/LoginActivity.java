/*
 * Logs a user in by phone and password, or opens registration. The login request runs on a worker
 * thread, which stores its result text in isSuccess and posts to loginhandler. On "success" the
 * handler reloads the app's user with initUserInfo and closes the screen; on anything else it
 * shows the text. A registration that ends with RESULT_OK closes this screen as well.
 */
package com.alteto.livestreamplayer.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.alteto.livestreamplayer.LiveStreamPlayerApplication;
import com.alteto.livestreamplayer.R;
import com.alteto.livestreamplayer.login.http.HttpGet;

/**
 * Login by phone and password. httpLogin stores the user, and the app then reads it again.
 */
public class LoginActivity extends Activity {
    private ImageView back;
    private EditText phone;
    private EditText pass;
    private Button login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            // Translucent status bar
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_login);
        initView();
    }

    void initView() {
        back = (ImageView) findViewById(R.id.login_top_bar_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        phone = (EditText) findViewById(R.id.login_phone_edit);
        pass = (EditText) findViewById(R.id.login_pass_edit);

        findViewById(R.id.login_register_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is started for a result, so onActivityResult learns whether
                // registration finished.
                startActivityForResult(new Intent(LoginActivity.this, RegisterActivity.class), 0);
            }
        });

        login = (Button) findViewById(R.id.button_login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must be non-empty before a request starts; phone is checked first,
                // so only the first empty field is reported.
                if (TextUtils.isEmpty(phone.getText())) {
                    Toast.makeText(LoginActivity.this, "电话不能为空", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(pass.getText())) {
                    Toast.makeText(LoginActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    new Thread(loginrunnable).start();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A registration logs the new user in, so this screen is done too.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    private String isSuccess;

    private Runnable loginrunnable = new Runnable() {
        @Override
        public void run() {
            HttpGet httpGet = new HttpGet();
            // The field texts are read on the worker thread, and the activity is passed along as a
            // Context.
            isSuccess = httpGet.httpLogin(phone.getText().toString(), pass.getText().toString(), LoginActivity.this);
            loginhandler.sendMessage(new Message());
        }
    };

    private Handler loginhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only the exact text "success" counts. initUserInfo runs before finish, so the screen
            // underneath finds the user when it resumes, as Fragment_me's onResume reads it.
            if (isSuccess.equals("success")) {
                LiveStreamPlayerApplication.initUserInfo();
                Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(LoginActivity.this, isSuccess, Toast.LENGTH_SHORT).show();
            }
        }
    };
}
