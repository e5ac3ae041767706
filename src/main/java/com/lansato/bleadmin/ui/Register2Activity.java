/*
 * Second registration step: receives the address from the first screen, lets the user ask for a
 * new code, and submits the registration form. A java.util.Timer started in onCreate runs
 * CountdownTimerTask once a second, counting verificationTime down from 120 while the resend label
 * stays disabled; at zero the task re-enables the label, and a click on it calls
 * requestVerificationCode. A successful resend replaces the Timer to start a fresh countdown.
 * attemptRegister validates the fields, posts a RegisterJson, and on status 1 returns to
 * LoginActivity with FLAG_ACTIVITY_CLEAR_TOP. Both requests share one progress dialog that blocks
 * input while they run.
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
import com.lansato.bleadmin.json.RegisterJson;
import com.lansato.bleadmin.json.RegisterReponseJson;
import com.lansato.bleadmin.json.VerificationJson;
import com.lansato.bleadmin.json.VerificationReponseJson;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 注册页面，步骤二
 */
public class Register2Activity extends BaseActivity implements View.OnClickListener {

    private EditText phoneEdittext;
    private EditText codeEditText;
    private EditText pwd1EditText;
    private EditText pwd2EditText;
    private EditText nameEditText;
    private EditText addrEditText;
    private EditText numEditText;
    private TextView timeTextView;
    private Button register;
    /**
     * The e-mail address passed from Register1Activity; it is used both as the username shown and
     * as the address for resend and registration.
     */
    private String phoneNumber;
    private ProgressDialog progressDialog;
    /**
     * Cancelled in onDestroy and replaced after each successful resend, because a cancelled Timer
     * cannot schedule new tasks.
     */
    private Timer timer;

    /**
     * Seconds left before a new code may be requested; decremented by CountdownTimerTask on the
     * timer thread and reset to 120 when the countdown ends.
     */
    private int verificationTime = 120;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_register2);
        Intent it = getIntent();
        // Read under the key Register1Activity uses; if the extra is absent this is null, and the
        // username field is left empty.
        phoneNumber = it.getStringExtra("phoneNumber");
        phoneEdittext = findViewById(R.id.phone);//用户名
        codeEditText = findViewById(R.id.editText_code);//验证码
        pwd1EditText = findViewById(R.id.editText_pwd1);//密码1
        pwd2EditText = findViewById(R.id.editText_pwd2);//密码2
        nameEditText = findViewById(R.id.editText_name);//名字
        addrEditText = findViewById(R.id.editText_addr);//地址
        numEditText = findViewById(R.id.editText_phone);//电话号码
        timeTextView = findViewById(R.id.time);//倒计时
        register = findViewById(R.id.register);//注册

        // One listener, this activity, serves both views; onClick tells them apart by view id.
        timeTextView.setOnClickListener(this);
        register.setOnClickListener(this);
        phoneEdittext.setText(phoneNumber);
        progressDialog  = new ProgressDialog(this);
        // The countdown starts at once because step one has just sent a code, so resending is
        // blocked until it runs out.
        timeTextView.setEnabled(false);
        timer = new Timer();
        CountdownTimerTask countdownTimerTask = new CountdownTimerTask();
        // A delay of 0 and a period of 1000 ms make the first tick immediate, so the label shows
        // 119S right away rather than 120S.
        timer.schedule(countdownTimerTask,0,1000);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops the countdown so no further ticks post label updates after the activity is
        // destroyed.
        timer.cancel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id)
        {
            case android.R.id.home:{
                finish();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // A click on the time label can only arrive once the label has been re-enabled by the
        // countdown or by a failed resend.
        switch (view.getId()){
            case R.id.time:{
                requestVerificationCode();
                break;
            }
            case R.id.register:{
                attemptRegister();
                break;
            }
        }
    }

    private void requestVerificationCode(){
        // Disabled at once so repeated taps cannot queue several requests; each failure path below
        // re-enables it.
        timeTextView.setEnabled(false);
        progressDialog.setMessage("正在获取验证码");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
        final VerificationJson verificationJson = new VerificationJson();
        verificationJson.setTelephone(phoneNumber);
        // The same type value is used as in Register1Activity, so this request asks for the same
        // kind of code.
        verificationJson.setVerfiyType("0");
        OkHttpSingleton okHttpSingleton = OkHttpSingleton.getOkHttpSingleton();
        OkHttpClient okHttpClient = okHttpSingleton.getClient();
        StringParser stringParser = new StringParser();
        OkHttpRequest okHttpRequest = new OkHttpRequest(1,"https://server.example:8443/tnserver/property_manager/verify",verificationJson.getJson());
        okHttpClient.newCall(okHttpRequest.getRequest()).enqueue(new WRTCallback<String>(stringParser){

            @Override
            public void onFailure(IOException e) {
                super.onFailure(e);
                if (progressDialog!= null){
                    progressDialog.cancel();
                }
                Toast.makeText(Register2Activity.this.getApplicationContext(),"获取失败，请检查网络",Toast.LENGTH_SHORT).show();
                // After a network error the user may retry immediately, without waiting for a new
                // countdown.
                timeTextView.setEnabled(true);

            }

            @Override
            public void onResponse(String str) {
                super.onResponse(str);
                if (progressDialog!= null){
                    progressDialog.cancel();
                }
                try {
                    JSONObject jsonObject = new JSONObject(str);
                    VerificationReponseJson verificationReponseJson = VerificationReponseJson.parse(jsonObject);
                    if (verificationReponseJson.getStatus() == 1){
                        Toast.makeText(Register2Activity.this.getApplicationContext(),"获取成功",Toast.LENGTH_SHORT).show();
                        // On success the old countdown has already ended and reset
                        // verificationTime to 120, so the new task counts down again from 120.
                        timeTextView.setVisibility(View.VISIBLE);
                        timer.cancel();  // its countdown is over: a new one takes its place
                        timer = new Timer();
                        CountdownTimerTask countdownTimerTask = new CountdownTimerTask();
                        timer.schedule(countdownTimerTask,0,1000);
                    }else if(verificationReponseJson.getStatus() == 0){
                        Toast.makeText(Register2Activity.this.getApplicationContext(),"获取失败,一个邮箱一天只能获取5次验证码且发送间隔为120秒",Toast.LENGTH_LONG).show();
                        timeTextView.setEnabled(true);
                    }else {
                        // A status other than 1 or 0 is not reported, but the label is re-enabled
                        // so the user can try again.
                        timeTextView.setEnabled(true);
                    }
                } catch (JSONException e) {
                    Toast.makeText(Register2Activity.this.getApplicationContext(),"获取失败",Toast.LENGTH_SHORT).show();
                    timeTextView.setEnabled(true);
                    e.printStackTrace();
                }
            }
        });
    }


    private void attemptRegister(){

        // Every field is trimmed, so leading or trailing spaces in the password are dropped before
        // comparison and sending.
        String code = codeEditText.getText().toString().trim();
        String pwd1 = pwd1EditText.getText().toString().trim();
        String pwd2 = pwd2EditText.getText().toString().trim();
        String name = nameEditText.getText().toString().trim();
        String addr = addrEditText.getText().toString().trim();
        String num = numEditText.getText().toString().trim();


        // Checks run in order and stop at the first failure, so only one toast appears; for
        // example an empty code with mismatched passwords reports only the missing input.
        if (TextUtils.isEmpty(code)||TextUtils.isEmpty(pwd1)||TextUtils.isEmpty(pwd2)){
            Toast.makeText(getApplicationContext(),"请输入密码和验证码",Toast.LENGTH_SHORT).show();
        } else if (!TextUtils.equals(pwd1,pwd2)){
            Toast.makeText(getApplicationContext(),"输入密码不一致",Toast.LENGTH_SHORT).show();
        } else if(TextUtils.isEmpty(name)){
            Toast.makeText(getApplicationContext(),"请输入名称",Toast.LENGTH_SHORT).show();
        }
        else if(TextUtils.isEmpty(addr)){
            Toast.makeText(getApplicationContext(),"请输入地址",Toast.LENGTH_SHORT).show();
        }
        else {

            progressDialog.setMessage("正在注册");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
            final RegisterJson registerJson = new RegisterJson();
            // The step-one address is sent as the e-mail and is not read from the
            // read-only-looking phone field, so edits to that field have no effect.
            registerJson.setEmail(phoneNumber);
            registerJson.setPassword(pwd1);
            registerJson.setName(name);
            registerJson.setPhone(num);
            registerJson.setAddress(addr);
            registerJson.setVerfiy(code);
            OkHttpSingleton okHttpSingleton = OkHttpSingleton.getOkHttpSingleton();
            OkHttpClient okHttpClient = okHttpSingleton.getClient();
            StringParser stringParser = new StringParser();
            OkHttpRequest okHttpRequest = new OkHttpRequest(1,"https://server.example:8443/tnserver/property_manager/register",registerJson.getJson());
            okHttpClient.newCall(okHttpRequest.getRequest()).enqueue(new WRTCallback<String>(stringParser){

                @Override
                public void onFailure(IOException e) {
                    super.onFailure(e);
                    dimissDialog();
                    Toast.makeText(Register2Activity.this.getApplicationContext(),"注册失败",Toast.LENGTH_SHORT).show();

                }

                @Override
                public void onResponse(String str) {
                    // The dialog is closed inside each handled branch rather than here, so it
                    // stays up while the reply is parsed.
                    super.onResponse(str);

                    try {
                        JSONObject jsonObject = new JSONObject(str);
                        RegisterReponseJson registerReponseJson = RegisterReponseJson.parse(jsonObject);
                        // Status 1 is success, 0 a general failure, 2 an address already
                        // registered and 3 a wrong verification code.
                        if (registerReponseJson.getStatus() == 1){
                            dimissDialog();
                            Toast.makeText(Register2Activity.this.getApplicationContext(),"注册成功",Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            // CLEAR_TOP reuses an existing LoginActivity in the back stack and
                            // removes the registration screens above it.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);

                        }else if(registerReponseJson.getStatus() == 0){
                            dimissDialog();
                            Toast.makeText(Register2Activity.this.getApplicationContext(),"注册失败",Toast.LENGTH_SHORT).show();
                        }
                        else if(registerReponseJson.getStatus() == 2){
                            dimissDialog();
                            Toast.makeText(Register2Activity.this.getApplicationContext(),"邮箱已经被注册了",Toast.LENGTH_SHORT).show();
                        }
                        else if(registerReponseJson.getStatus() == 3){
                            dimissDialog();
                            Toast.makeText(Register2Activity.this.getApplicationContext(),"验证码不正确",Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // An unparsable reply closes the dialog and is reported as a plain
                        // registration failure.
                        dimissDialog();
                        Toast.makeText(Register2Activity.this.getApplicationContext(),"注册失败",Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Checks for null before dismissing, so a callback that arrives when no dialog exists does
     * nothing here.
     */
    private void dimissDialog() {
        if (progressDialog!= null){
            progressDialog.dismiss();
        }
    }


    /**
     * Each run is one one-second tick; it counts down and updates the label, and on the tick after
     * zero it stops itself and re-enables resending.
     */
    private class CountdownTimerTask extends TimerTask{

        @Override
        public void run() {
            // With verificationTime at 120 the first 120 ticks count down to 0, and the 121st tick
            // takes the else branch, about 120 seconds after the start.
            if (verificationTime != 0) {
                // The decrement runs on the timer thread, while the label is changed only through
                // runOnUiThread, since views must be touched on the main thread.
                verificationTime--;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timeTextView.setText(String.valueOf(verificationTime)+"S");
                    }
                });
            }
            else{
                // Cancels only this task; the Timer itself stays alive until onDestroy or the next
                // successful resend replaces it.
                cancel();
                // Reset here so the next countdown, started after a successful resend, begins
                // again from 120.
                verificationTime = 120;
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
