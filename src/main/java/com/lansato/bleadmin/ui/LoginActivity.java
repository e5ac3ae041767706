/*
 * Login screen that checks the entered account and password locally and then sends them to the
 * login endpoint. onCreate fills in the user name saved by an earlier successful login. The login
 * button runs the checks in onClick before attemptLogin, while the register and forgot links open
 * Register1Activity and ForgotPassword1Activity. attemptLogin shows a progress dialog and posts a
 * LoginJson; on status 1 it stores the logged-in flag, user name and password in CloudConfig and
 * finishes. Pressing back asks for confirmation, then clears the logged-in flag, finishes every
 * activity through ActivityCollector and ends the process.
 */
package com.lansato.bleadmin.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lansato.bleadmin.R;
import com.lansato.bleadmin.config.CloudConfig;
import com.lansato.bleadmin.http.OkHttpRequest;
import com.lansato.bleadmin.http.OkHttpSingleton;
import com.lansato.bleadmin.http.StringParser;
import com.lansato.bleadmin.http.WRTCallback;
import com.lansato.bleadmin.json.LoginJson;
import com.lansato.bleadmin.util.NumberByteUtil;
import com.lansato.bleadmin.util.T;
import com.lansato.bleadmin.view.ProgressView;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener{
    private Button loginButton;
    private static final String TAG = "LoginActivity";
    private EditText usernameDeletableEditText;
    private EditText passwordDeletableEditText;
    private TextView registerButton;
    private TextView forgetButton;
    /**
     * Last dialog made by showDialog, kept so dimissDialog can close it from the request
     * callbacks; each showDialog call replaces the reference.
     */
    private Dialog dialog ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        usernameDeletableEditText = findViewById(R.id.user_name_input);
        passwordDeletableEditText = findViewById(R.id.user_password_input);
        loginButton = findViewById(R.id.login);
        registerButton = findViewById(R.id.register);
        forgetButton = findViewById(R.id.forget);
        loginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        forgetButton.setOnClickListener(this);
        // setFlags replaces all paint flags with the underline flag, which drops anti-aliasing;
        // the next line turns it back on.
        forgetButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        forgetButton.getPaint().setAntiAlias(true);
        String username = CloudConfig.getCloudConfig().getString(getApplicationContext(),"key_username");
        // When a user name is stored, it is filled in with the cursor placed after its last
        // character.
        if (username != null){
            usernameDeletableEditText.setText(username);
            usernameDeletableEditText.setSelection(username.length());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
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
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.register:
                startActivity(new Intent(LoginActivity.this, Register1Activity.class));
                break;
            case R.id.login:
                // Checks run in order, and the first failure shows its message and stops: empty
                // name, then a name that fails NumberByteUtil.checkEmail, then empty password.
                // Both values are trimmed, so a password of only spaces counts as empty.
                String username = usernameDeletableEditText.getText().toString().trim();
                if (TextUtils.isEmpty(username)){
                    Toast.makeText(this, R.string.Login_input_username, Toast.LENGTH_SHORT).show();
                    break ;
                }
                if (!NumberByteUtil.checkEmail(username)){
                    Toast.makeText(getApplicationContext(), "账号不符合规范", Toast.LENGTH_SHORT).show();
                    break ;
                }
                String password = passwordDeletableEditText.getText().toString().trim();
                if (TextUtils.isEmpty(password)){
                    Toast.makeText(this, R.string.Login_input_pwd, Toast.LENGTH_SHORT).show();
                    break ;
                }
                attemptLogin();
                break;
            case R.id.forget:
                startActivity(new Intent(LoginActivity.this, ForgotPassword1Activity.class));
                break;
        }
    }
    private void showToast(String text){
        T.show(this,text);
    }
    /**
     * A new Dialog with a ProgressView as its content is built on each call; it is cancelable, so
     * the user can close it with back while the request continues.
     */
    private void showDialog(String str){
        ProgressView view = new ProgressView(getApplicationContext());
        view.setText(str);
        dialog = new Dialog(this, R.style.Activity2Dialog);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.show();
    }
    private void dimissDialog(){
        // Guards against dimissDialog running before any dialog exists or after the user has
        // already closed it.
        if (dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }
    @Override
    public void onBackPressed() {
        // Inside this method, the local builder named dialog hides the field of the same name.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("提示").setMessage("确定退出门控管理？")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is stored as false before the process ends; the saved user name
                        // and password are left in place.
                        CloudConfig.getCloudConfig().putBoolean(getApplicationContext(),"key_logined",false);
                        ActivityCollector.finishAll();
                        System.exit(0);
                    }
                }).setNegativeButton(R.string.cancel,null);
        AlertDialog alertDialog = dialog.create();
        // Neither back nor an outside touch closes the prompt; only its two buttons do, and cancel
        // has no listener, so it just closes the prompt.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }
    private void attemptLogin() {
        showDialog(getString(R.string.Login_logining));
        // Read again from the fields and declared final so the anonymous callback can store the
        // same trimmed values that onClick just checked.
        final String username = usernameDeletableEditText.getText().toString().trim();
        final String password = passwordDeletableEditText.getText().toString().trim();
        final LoginJson loginJson = new LoginJson();
        loginJson.setUsername(username);
        loginJson.setPassword(password);
        OkHttpSingleton okHttpSingleton = OkHttpSingleton.getOkHttpSingleton();
        OkHttpClient okHttpClient = okHttpSingleton.getClient();
        StringParser stringParser = new StringParser();
        OkHttpRequest okHttpRequest = new OkHttpRequest(1, "https://api.example:8443/tnserver/property_manager/login",loginJson.getJson());
        okHttpClient.newCall(okHttpRequest.getRequest()).enqueue(new WRTCallback<String>(stringParser) {
            @Override
            public void onFailure(IOException e) {
                super.onFailure(e);
                // A network failure logs the exception, closes the dialog and shows the network
                // message; nothing is saved.
                Log.e(TAG,"onResponse onFailure："+e);
                dimissDialog();
                Toast.makeText(getApplicationContext(), R.string.Login_fail_net, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(String body) {
                super.onResponse(body);
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    // A body without a status key makes get throw JSONException, which the catch
                    // below handles like a failed login.
                    int resultState = (Integer) jsonObject.get("status");
                    // 0 and any unknown status give the generic failure message, 2 means a wrong
                    // account or password, and only 1 saves the credentials and closes this
                    // screen.
                    if (resultState == 0){//失败
                        dimissDialog();
                        Toast.makeText(getApplicationContext(), R.string.Login_fail, Toast.LENGTH_SHORT).show();
                    }else if (resultState == 1){//成功
                        dimissDialog();
                        // Saved only on status 1; the stored user name is what onCreate fills in
                        // the next time this screen opens.
                        CloudConfig.getCloudConfig().putBoolean(getApplicationContext(),"key_logined",true);
                        CloudConfig.getCloudConfig().putString(getApplicationContext(),"key_username",username);
                        CloudConfig.getCloudConfig().putString(getApplicationContext(),"key_password",password);
                        finish();
                    }else if (resultState == 2){
                        dimissDialog();
                        Toast.makeText(getApplicationContext(), "登录失败，账号或者密码错误", Toast.LENGTH_SHORT).show();
                    }else {
                        dimissDialog();
                        Toast.makeText(getApplicationContext(), R.string.Login_fail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    dimissDialog();
                    Toast.makeText(getApplicationContext(), R.string.Login_fail, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
    }
}
