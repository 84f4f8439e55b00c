/*
 * Registers a user in two steps: request a check number for the phone, then submit the form. A
 * request starts the send on one thread and a countdown on another. The countdown is a chain of
 * threads, each waiting one second, decrementing time and posting to getcheckhandler, which
 * updates the label and starts the next link. At 0 the handler restores the label and resets time.
 * Results come back to the main thread through Handlers, and a successful registration reloads the
 * user and returns RESULT_OK to LoginActivity.
 */
package com.alteto.livestreamplayer.login;

import android.app.Activity;
import android.graphics.Color;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alteto.livestreamplayer.LiveStreamPlayerApplication;
import com.alteto.livestreamplayer.R;
import com.alteto.livestreamplayer.login.http.HttpGet;

/**
 * Registration: a check number sent to the phone (with the same 30 s countdown as
 * ChangePassActivity), then phone, number, password, real name and sex. httpRegister stores the
 * user, and the app then reads it again.
 */
public class RegisterActivity extends Activity {
    private ImageView back;
    private EditText phone;
    private EditText checknum;
    private EditText pass;
    private EditText realname;
    private RadioGroup sex;
    private TextView getCheckNum;
    private Button register;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            // Translucent status bar
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_register);
        initView();
    }

    void initView() {
        back = (ImageView) findViewById(R.id.register_top_bar_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        phone = (EditText) findViewById(R.id.register_phone_edit);
        checknum = (EditText) findViewById(R.id.register_check_num_edit);
        pass = (EditText) findViewById(R.id.register_pass_edit);
        realname = (EditText) findViewById(R.id.register_real_name_edit);
        sex = (RadioGroup) findViewById(R.id.register_sex_group);

        getCheckNum = (TextView) findViewById(R.id.register_get_check_num_text);
        getCheckNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the phone is needed to request a check number, so only that field is
                // checked here.
                if (TextUtils.isEmpty(phone.getText())) {
                    Toast.makeText(RegisterActivity.this, "电话不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    new Thread(getcheckrunnable).start();
                    // The label is greyed and made unclickable at once, before the first tick, so
                    // a second tap cannot start another countdown. The first tick replaces the
                    // whole text, so the appended "(30s)" shows only during the first second.
                    getCheckNum.append("(30s)");
                    getCheckNum.setTextColor(getResources().getColor(R.color.gray_FFBAB9BA));
                    getCheckNum.setClickable(false);
                    new Thread(timechange).start();
                }
            }
        });

        register = (Button) findViewById(R.id.button_register);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(phone.getText())) {
                    Toast.makeText(RegisterActivity.this, "电话不能为空", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(checknum.getText())) {
                    Toast.makeText(RegisterActivity.this, "验证码不能为空", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(pass.getText())) {
                    Toast.makeText(RegisterActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(realname.getText())) {
                    Toast.makeText(RegisterActivity.this, "真实姓名不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    new Thread(submitrunnable).start();
                }
            }
        });
    }

    /**
     * Seconds left on the countdown, counted down by timechange and reset to 30 by getcheckhandler
     * at 0.
     */
    private int time = 30;
    private String getcheckcontent;

    private Runnable getcheckrunnable = new Runnable() {
        @Override
        public void run() {
            HttpGet httpGet = new HttpGet();
            getcheckcontent = httpGet.httpGetCheckNum(phone.getText().toString());
            getcheckmessage.sendMessage(new Message());
        }
    };

    private Runnable timechange = new Runnable() {
        @Override
        public void run() {
            // Inside the anonymous class, this is the same object as timechange, so the thread
            // holds the monitor that wait needs; without it wait throws
            // IllegalMonitorStateException. No code here calls notify, so wait(1000) acts as a
            // one-second sleep.
            synchronized (this) {
                try {
                    timechange.wait(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            time--;
            getcheckhandler.sendMessage(new Message());
        }
    };

    private Handler getcheckmessage = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Toast.makeText(RegisterActivity.this, getcheckcontent, Toast.LENGTH_SHORT).show();
        }
    };

    private Handler getcheckhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Starting from 30, the first tick leaves 29 and shows "(29s)", and the thirtieth tick
            // leaves 0 and restores the label, so the label is locked for about 30 seconds.
            if (time > 0) {
                getCheckNum.setText("获取验证码(" + time + "s)");
                // Each tick starts a fresh thread for the next second, so the chain continues only
                // while ticks come back here.
                new Thread(timechange).start();
            } else if (time == 0) {
                getCheckNum.setText("获取验证码");
                getCheckNum.setTextColor(Color.RED);
                getCheckNum.setClickable(true);
                // The reset lets the next request count from 30 again.
                time = 30;
            }
        }
    };

    private String isSuccess;

    private Runnable submitrunnable = new Runnable() {
        @Override
        public void run() {
            HttpGet httpGet = new HttpGet();
            String sexText = ((RadioButton) findViewById(sex.getCheckedRadioButtonId())).getText().toString();
            // The arguments go in the order phone, password, check number, real name and sex,
            // followed by the activity as a Context.
            isSuccess = httpGet.httpRegister(phone.getText().toString(), pass.getText().toString(), checknum.getText().toString(),
                    realname.getText().toString(), sexText, RegisterActivity.this);
            submithandler.sendMessage(new Message());
        }
    };

    private Handler submithandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // setResult comes before finish so that LoginActivity receives RESULT_OK and closes
            // too.
            if (isSuccess.equals("success")) {
                LiveStreamPlayerApplication.initUserInfo();
                Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(RegisterActivity.this, isSuccess, Toast.LENGTH_SHORT).show();
            }
        }
    };
}
