/*
 * Lets a user change their password in three steps: request a verification code for a phone
 * number, type the code and a new password, then submit. Each network call runs on a new plain
 * thread. It passes its reply string to a Handler built on the main thread, which shows it as a
 * toast, and a submit reply of "success" also closes the screen. The 30-second countdown on the
 * code button is a chain of short threads. Each waits one second, lowers time and posts to
 * getcheckhandler, which relabels the button and starts the next thread until time reaches 0.
 */
package com.alteto.livestreamplayer.me;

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
import android.widget.TextView;
import android.widget.Toast;

import com.alteto.livestreamplayer.R;
import com.alteto.livestreamplayer.login.http.HttpGet;

public class ChangePassActivity extends Activity {
    private ImageView back;
    private EditText phone;
    private EditText checknum;
    private EditText pass;
    private TextView getCheckNum;
    private Button changepass;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            // Translucent status bar
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_change_pass);
        initView();
    }

    void initView() {
        back = (ImageView) findViewById(R.id.change_pass_top_bar_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        phone = (EditText) findViewById(R.id.change_pass_phone_edit);
        checknum = (EditText) findViewById(R.id.change_pass_check_num_edit);
        pass = (EditText) findViewById(R.id.change_pass_set_pass_edit);

        getCheckNum = (TextView) findViewById(R.id.change_pass_get_check_num_text);
        getCheckNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty phone stops here, so no request is sent and the countdown never starts.
                if (TextUtils.isEmpty(phone.getText())) {
                    Toast.makeText(ChangePassActivity.this, "电话不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    // The request and the first countdown thread start together. The button stops
                    // taking clicks at once, so repeated taps during the 30 seconds cannot start a
                    // second countdown chain.
                    new Thread(getcheckrunnable).start();
                    // Only until the first tick does this appended suffix stay; from then on the
                    // handler rewrites the whole label.
                    getCheckNum.append("(30s)");
                    getCheckNum.setTextColor(getResources().getColor(R.color.gray_FFBAB9BA));
                    getCheckNum.setClickable(false);
                    new Thread(timechange).start();
                }
            }
        });

        changepass = (Button) findViewById(R.id.button_change_pass);
        changepass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are checked in the order phone, code, password, and only the first empty
                // one is reported; the request is sent only when all three hold text.
                if (TextUtils.isEmpty(phone.getText())) {
                    Toast.makeText(ChangePassActivity.this, "电话不能为空", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(checknum.getText())) {
                    Toast.makeText(ChangePassActivity.this, "验证码不能为空", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(pass.getText())) {
                    Toast.makeText(ChangePassActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    new Thread(submitrunnable).start();
                }
            }
        });

    }

    /**
     * Each screen counts down on its own, so a chain left running by a closed screen does not
     * change this one's. It goes back to 30 only when a countdown reaches 0.
     */
    private int time = 30;
    /**
     * Set by the worker thread before it posts to getcheckmessage, so the handler shows the reply
     * of that request.
     */
    private String getcheckcontent;

    private Runnable getcheckrunnable = new Runnable() {
        @Override
        public void run() {
            HttpGet httpGet = new HttpGet();
            getcheckcontent = httpGet.changepassGetCheckNum(phone.getText().toString());
            getcheckmessage.sendMessage(new Message());
        }
    };

    private Runnable timechange = new Runnable() {
        @Override
        public void run() {
            // wait needs the monitor of the object it is called on, and this Runnable is the same
            // object as timechange; without the lock, wait would throw
            // IllegalMonitorStateException. With no notify in this class, the wait is just a pause
            // of about 1000 ms.
            synchronized (this) {
                try {
                    timechange.wait(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Worked run: the tap starts from 30, the first tick leaves 29 and shows (29s), and
            // the thirtieth tick leaves 0, which re-enables the button.
            time--;
            getcheckhandler.sendMessage(new Message());
        }
    };

    private Handler getcheckmessage = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Toast.makeText(ChangePassActivity.this, getcheckcontent, Toast.LENGTH_SHORT).show();
        }
    };

    private Handler getcheckhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each tick with time above 0 starts exactly one new thread, so the chain runs thirty
            // ticks and then stops on its own.
            if (time > 0) {
                getCheckNum.setText("获取验证码(" + time + "s)");
                new Thread(timechange).start();
            } else if (time == 0) {
                getCheckNum.setText("获取验证码");
                getCheckNum.setTextColor(Color.RED);
                getCheckNum.setClickable(true);
                time = 30;
            }
        }
    };

    private String isSuccess;

    private Runnable submitrunnable = new Runnable() {
        @Override
        public void run() {
            HttpGet httpGet = new HttpGet();
            // The activity is passed along as a Context, and all three fields are read here on the
            // worker thread.
            isSuccess = httpGet.changePass(phone.getText().toString(), pass.getText().toString(), checknum.getText().toString(), ChangePassActivity.this);
            submithandler.sendMessage(new Message());
        }
    };

    private Handler submithandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only the exact reply "success" counts as done; any other reply is shown as the error
            // text and the screen stays open for another try.
            if (isSuccess.equals("success")) {
                Toast.makeText(ChangePassActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(ChangePassActivity.this, isSuccess, Toast.LENGTH_SHORT).show();
            }
        }
    };

}
