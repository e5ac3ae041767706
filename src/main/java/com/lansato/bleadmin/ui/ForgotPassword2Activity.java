/*
 * Second step of password recovery: it takes the phone number passed in the starting intent, shows
 * it, and lets the user enter a verification code and a new password twice. A countdown on the
 * time label starts at creation and again after each successful code request. While it runs the
 * label is disabled, and when it reaches zero the label becomes a tappable resend link. Tapping
 * the label calls requestVerificationCode, which posts the number to the verify endpoint. Tapping
 * the register button calls attemptRetrieve, which posts the number, password and code to the
 * forget_pwd endpoint and opens LoginActivity on success; the timer field is shared by onCreate,
 * the request callback and onDestroy.
 */
package com.lansato.bleadmin.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lansato.bleadmin.R;
import com.lansato.bleadmin.http.OkHttpRequest;
import com.lansato.bleadmin.http.OkHttpSingleton;
import com.lansato.bleadmin.http.StringParser;
import com.lansato.bleadmin.http.WRTCallback;
import com.lansato.bleadmin.json.RegisterReponseJson;
import com.lansato.bleadmin.json.RetrievePasswordJson;
import com.lansato.bleadmin.json.VerificationJson;
import com.lansato.bleadmin.json.VerificationReponseJson;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassword2Activity extends BaseActivity implements View.OnClickListener{
    private Button register;
    private TextView timeTextView;
    private EditText pwd1EditText;
    private EditText pwd2EditText;
    private EditText codeEditText;
    private EditText phoneEdittext;
    /**
     * Set once in onCreate from the "phoneNumber" intent extra; it is used both as the telephone
     * in the verify request and as the user name sent when resetting.
     */
    private String phoneNumber ;
    /**
     * Seconds left in the countdown; CountdownTimerTask lowers it once a second and puts it back
     * to 120 when it hits zero, so each new countdown starts from a full 120.
     */
    private int verificationTime = 120;
    /**
     * One dialog is reused by both requests; each request sets its own message and makes it
     * non-cancelable, so the user cannot act until the callback closes it.
     */
    private ProgressDialog progressDialog;
    /**
     * Replaced with a new Timer on each successful code request, because a cancelled Timer cannot
     * schedule again; onDestroy cancels whichever one is current.
     */
    private Timer timer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_forgot_password2);
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        phoneEdittext = findViewById(R.id.phone);
        codeEditText = findViewById(R.id.editText_code);
        pwd1EditText = findViewById(R.id.editText_pwd1);
        pwd2EditText = findViewById(R.id.editText_pwd2);
        timeTextView = findViewById(R.id.time);
        register = findViewById(R.id.register);
        register.setOnClickListener(this);
        timeTextView.setOnClickListener(this);
        phoneEdittext.setText(phoneNumber);
        progressDialog = new ProgressDialog(this);
        // The label stays disabled through the first countdown, so no resend can be asked for
        // until CountdownTimerTask enables it at zero.
        timeTextView.setEnabled(false);
        timer = new Timer();
        // Zero delay and a one-second period: the first tick runs at once and shows 119S.
        timer.schedule(new CountdownTimerTask(), 0, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further ticks, so the task posts no label updates after the activity is gone.
        timer.cancel();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            default:
        }
        // finish only ends this activity; the item is still passed on to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.time:
                requestVerificationCode();
                break;
            case R.id.register:
                attemptRetrieve();
                break;
        }
    }

    //请求验证码
    private void requestVerificationCode(){
        // Disabled at once so repeated taps cannot send a second request while this one is
        // pending; every failure path below enables it again, while the success path leaves that
        // to the new countdown.
        timeTextView.setEnabled(false);
        progressDialog.setMessage("正在获取验证码");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
        VerificationJson verificationJson = new VerificationJson();
        verificationJson.setTelephone(phoneNumber);
        verificationJson.setVerfiyType("1");
        OkHttpSingleton okHttpSingleton = OkHttpSingleton.getOkHttpSingleton();
        OkHttpClient okHttpClient = okHttpSingleton.getClient();
        StringParser stringParser = new StringParser();
        OkHttpRequest okHttpRequest = new OkHttpRequest(1, "https://api.example:8443/tnserver/property_manager/verify",verificationJson.getJson());
        okHttpClient.newCall(okHttpRequest.getRequest()).enqueue(new WRTCallback<String>(stringParser) {
            @Override
            public void onFailure(IOException e) {
                super.onFailure(e);
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
                Toast.makeText(getApplicationContext(), "获取失败，请检查网络", Toast.LENGTH_SHORT).show();
                timeTextView.setEnabled(true);
            }

            @Override
            public void onResponse(String body) {
                super.onResponse(body);
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    VerificationReponseJson verificationReponseJson = VerificationReponseJson.parse(jsonObject);
                    // Status 1 restarts the countdown, status 0 shows the daily limit and interval
                    // message, and any other status only re-enables the label without a message.
                    if (verificationReponseJson.getStatus() == 1){//成功
                        Toast.makeText(getApplicationContext(), "获取成功", Toast.LENGTH_SHORT).show();
                        timeTextView.setVisibility(View.VISIBLE);
                        timer.cancel();  // its countdown is over: a new one takes its place
                        timer = new Timer();
                        timer.schedule(new CountdownTimerTask(), 0, 1000);
                    }else if(verificationReponseJson.getStatus() == 0){//失败
                        Toast.makeText(getApplicationContext(), "获取失败,一个邮箱一天只能发送5次验证码且发送间隔为120秒", Toast.LENGTH_LONG).show();
                        timeTextView.setEnabled(true);
                    }else {
                        timeTextView.setEnabled(true);
                    }
                } catch (JSONException e) {
                    // A body that is not valid JSON is treated like a failed request, and the
                    // label becomes tappable again.
                    Toast.makeText(getApplicationContext(), "获取失败", Toast.LENGTH_SHORT).show();
                    timeTextView.setEnabled(true);
                    e.printStackTrace();
                }
            }
        });
    }

    private void attemptRetrieve(){
        // Values are trimmed, so input made only of spaces counts as empty, and a password typed
        // as "ab " is sent as "ab".
        String yzm = codeEditText.getText().toString().trim() ;
        String pwd1 = pwd1EditText.getText().toString().trim();
        String pwd2 = pwd2EditText.getText().toString().trim();
        // All three fields must be non-empty; only then are the two passwords compared, and the
        // request is sent only if they match.
        if (!TextUtils.isEmpty(yzm) && !TextUtils.isEmpty(pwd1) && !TextUtils.isEmpty(pwd2)){
            if (!TextUtils.equals(pwd1 , pwd2)){
                Toast.makeText(getApplicationContext(), "输入密码不一致", Toast.LENGTH_SHORT).show();
            }else {
                progressDialog.setMessage("正在修改");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
                RetrievePasswordJson retrievePasswordJson = new RetrievePasswordJson();
                // The user name sent is the number from the intent, not the text now in the phone
                // field, so edits to that field have no effect.
                retrievePasswordJson.setUserName(phoneNumber);
                retrievePasswordJson.setPassword(pwd1);
                retrievePasswordJson.setVerification(yzm);
                OkHttpSingleton okHttpSingleton = OkHttpSingleton.getOkHttpSingleton();
                OkHttpClient okHttpClient = okHttpSingleton.getClient();
                StringParser stringParser = new StringParser();
                OkHttpRequest okHttpRequest = new OkHttpRequest(1, "https://api.example:8443/tnserver/property_manager/forget_pwd",retrievePasswordJson.getJson());
                okHttpClient.newCall(okHttpRequest.getRequest()).enqueue(new WRTCallback<String>(stringParser) {
                    @Override
                    public void onFailure(IOException e) {
                        super.onFailure(e);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(getApplicationContext(), "密码修改失败，请检查网络", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String body) {
                        super.onResponse(body);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(body);
                            RegisterReponseJson registerReponseJson = RegisterReponseJson.parse(jsonObject);
                            // Status 1 goes to login, 3 means a wrong code, 2 an unregistered
                            // account, and any other value a generic failure; the dialog is
                            // already closed in every case.
                            if (registerReponseJson.getStatus() == 1){//成功
                                Toast.makeText(getApplicationContext(), "密码修改成功", Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                // With CLEAR_TOP, if a LoginActivity is already in the task, the
                                // activities above it, this one included, are cleared.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }else if(registerReponseJson.getStatus() == 3){//失败
                                Toast.makeText(getApplicationContext(), "密码修改失败，验证码不正确", Toast.LENGTH_SHORT).show();
                            }else if(registerReponseJson.getStatus() == 2){//失败
                                Toast.makeText(getApplicationContext(), "账号未注册", Toast.LENGTH_SHORT).show();
                            }else {
                                Toast.makeText(getApplicationContext(), "密码修改失败", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getApplicationContext(), "密码修改失败", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                });
            }
        }else {
            Toast.makeText(getApplicationContext(), "请输入验证码和密码", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the Timer's background thread, so each label change is posted to the UI thread with
     * runOnUiThread.
     */
    private class CountdownTimerTask extends TimerTask{
        @Override
        public void run() {
            // Worked example: starting at 120, the ticks at 0 s through 119 s show 119S down to
            // 0S; the tick at 120 s sees zero, cancels this task, resets the count to 120 and
            // turns the label into the resend link.
            if (verificationTime != 0){
                verificationTime -- ;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timeTextView.setText(String.valueOf(verificationTime) +"S");
                    }
                });
            }else {
                // Cancelling the task, not the Timer, leaves the Timer itself alive; a later
                // successful request cancels it and schedules a fresh one.
                this.cancel();
                verificationTime = 120 ;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timeTextView.setEnabled(true);
                        timeTextView.setText("重新获取验证码");
                    }
                });
            }
        }
    }
}
