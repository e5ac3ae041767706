/*
 * Collects an e-mail address, checks it locally, and asks the server's verify endpoint to send a
 * verification code to it as the first registration step. The Next button's listener calls
 * requestVerificationCode, which validates the text, shows a blocking progress dialog, posts a
 * VerificationJson through the shared OkHttp client and handles the reply in a WRTCallback. A
 * reply status of 1 opens Register2Activity with the address under the extra "phoneNumber". A
 * network error, a status of 0 or an unparsable reply cancels the dialog, shows a toast and leaves
 * this screen open for another try.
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
import android.widget.Toast;

import com.lansato.bleadmin.R;
import com.lansato.bleadmin.http.OkHttpRequest;
import com.lansato.bleadmin.http.OkHttpSingleton;
import com.lansato.bleadmin.http.StringParser;
import com.lansato.bleadmin.http.WRTCallback;
import com.lansato.bleadmin.json.VerificationJson;
import com.lansato.bleadmin.json.VerificationReponseJson;
import com.lansato.bleadmin.util.NumberByteUtil;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class Register1Activity extends BaseActivity {

    /**
     * Despite its name this field holds the e-mail address, which is sent as the "telephone" value
     * of the request.
     */
    private EditText phoneEditText;
    private Button btnNext;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The up arrow enabled here is handled in onOptionsItemSelected, which closes this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_register1);
        phoneEditText = findViewById(R.id.phoneNumber);
        btnNext  = findViewById(R.id.next);
        // One dialog is created per activity and reused for every request; it is shown before the
        // call is queued and cancelled in each callback.
        progressDialog  = new ProgressDialog(this);
        btnNext.setOnClickListener(btnNextOnClickListener);

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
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
            // The action-bar up arrow finishes this activity instead of navigating to a parent, so
            // the user returns to whatever screen started registration.
            case android.R.id.home:{
                finish();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * button click
     */
    View.OnClickListener btnNextOnClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            requestVerificationCode();
        }
    };

    /**
     * checks the entered e-mail and requests a verification code for it
     * */
    private void requestVerificationCode(){
        // Trimming first means input made only of spaces counts as empty and is caught by the
        // first check.
        String telephone = phoneEditText.getText().toString().trim();
        if (TextUtils.isEmpty(telephone)){
            Toast.makeText(Register1Activity.this.getApplicationContext(),"请输入邮箱",Toast.LENGTH_SHORT).show();
        }
        else if (!NumberByteUtil.checkEmail(telephone)){
            Toast.makeText(getApplicationContext(),"邮箱不符合规范",Toast.LENGTH_SHORT).show();
        }
        else{
            // The dialog cannot be dismissed by touch or back, so the user cannot start a second
            // request while one is pending.
            progressDialog.setMessage("正在获取验证码");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
            final VerificationJson verificationJson = new VerificationJson();
            verificationJson.setTelephone(telephone);
            // The type value is sent as given; Register2Activity sends the same value when it asks
            // for a new code.
            verificationJson.setVerfiyType("0");
            OkHttpSingleton okHttpSingleton = OkHttpSingleton.getOkHttpSingleton();
            OkHttpClient okHttpClient = okHttpSingleton.getClient();
            StringParser stringParser = new StringParser();
            OkHttpRequest okHttpRequest = new OkHttpRequest(1,"https://server.example:8443/tnserver/property_manager/verify",verificationJson.getJson());
            // The call is queued asynchronously; each override calls super first so the
            // WRTCallback base handling runs before this screen reacts.
            okHttpClient.newCall(okHttpRequest.getRequest()).enqueue(new WRTCallback<String>(stringParser){

                @Override
                public void onFailure(IOException e) {
                    super.onFailure(e);
                    // Each outcome cancels the dialog before anything else, so no path leaves it
                    // blocking the screen.
                    if (progressDialog!= null){
                        progressDialog.cancel();
                    }
                    Toast.makeText(Register1Activity.this.getApplicationContext(),"获取失败，请检查网络",Toast.LENGTH_SHORT).show();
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
                        // Status 1 moves on to step two; status 0 means the server refused, and
                        // the toast names the per-address limits (5 codes a day, 120 seconds
                        // apart). Any other status only cancels the dialog.
                        if (verificationReponseJson.getStatus() == 1){
                            Toast.makeText(Register1Activity.this.getApplicationContext(),"获取成功",Toast.LENGTH_SHORT).show();
                            Intent it = new Intent(getApplicationContext(), Register2Activity.class);
                            // The address is carried under the key "phoneNumber", which
                            // Register2Activity reads back with getStringExtra.
                            it.putExtra("phoneNumber",telephone);
                            startActivity(it);
                        }else if(verificationReponseJson.getStatus() == 0){
                            Toast.makeText(Register1Activity.this.getApplicationContext(),"获取失败,一个邮箱一天只能获取5次验证码且发送间隔为120秒",Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        // A reply that is not valid JSON is reported as a plain failure and the
                        // user stays on this screen.
                        Toast.makeText(Register1Activity.this.getApplicationContext(),"获取失败",Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
