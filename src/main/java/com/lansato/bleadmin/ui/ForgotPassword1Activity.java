/*
 * Asks the server to send a verification code to the address typed into phoneEditText, then moves
 * to ForgotPassword2Activity on success. The text must be non-empty and pass
 * NumberByteUtil.checkEmail before a request with verify type "1" is posted. A blocking progress
 * dialog covers the request, and each callback cancels it. Status 1 passes the entered text on as
 * the "phoneNumber" extra, while statuses 0 and 2 show toasts and keep the user on this screen.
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

public class ForgotPassword1Activity extends BaseActivity {

	private EditText phoneEditText;
	private Button btnNext;

	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_forgot_password1);

		phoneEditText = findViewById(R.id.phoneNumber);
		btnNext = findViewById(R.id.next);

		progressDialog = new ProgressDialog(this);

		btnNext.setOnClickListener(btnNextOnClickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the dialog in case the activity is destroyed while a request is still pending.
		progressDialog.dismiss();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	View.OnClickListener btnNextOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			requestVerificationCode();
		}
	};

	private void requestVerificationCode() {
		// Declared final so the response callback can forward the same value to the next screen.
		final String telephone = phoneEditText.getText().toString().trim();

		if (TextUtils.isEmpty(telephone)) {
			Toast.makeText(getApplicationContext(), "请输入邮箱", Toast.LENGTH_SHORT).show();
		} else if (!NumberByteUtil.checkEmail(telephone)) {
			Toast.makeText(getApplicationContext(), "邮箱不符合规范", Toast.LENGTH_SHORT).show();
		} else {
			progressDialog.setMessage("正在获取验证码");
			progressDialog.setCanceledOnTouchOutside(false);
			// Neither outside taps nor the back key close the dialog; only the two callbacks
			// cancel it.
			progressDialog.setCancelable(false);
			progressDialog.show();

			VerificationJson verificationJson = new VerificationJson();
			verificationJson.setTelephone(telephone);
			verificationJson.setVerfiyType("1");

			OkHttpSingleton okHttpSingleton = OkHttpSingleton.getOkHttpSingleton();
			OkHttpClient okHttpClient = okHttpSingleton.getClient();
			StringParser parser = new StringParser();
			OkHttpRequest okHttpRequest = new OkHttpRequest(1,
					"https://web.vendor.example:8443/tnserver/property_manager/verify", verificationJson.getJson());
			okHttpClient.newCall(okHttpRequest.getRequest()).enqueue(new WRTCallback<String>(parser) {

				@Override
				public void onFailure(IOException e) {
					super.onFailure(e);

					// Both callbacks cancel the dialog before anything else, so it closes whatever
					// the outcome.
					if (progressDialog != null) {
						progressDialog.cancel();
					}
					Toast.makeText(getApplicationContext(), "获取失败，请检查网络", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onResponse(String s) {
					super.onResponse(s);

					if (progressDialog != null) {
						progressDialog.cancel();
					}
					JSONObject body = null;
					try {
						body = new JSONObject(s);
						VerificationReponseJson verificationReponseJson = VerificationReponseJson.parse(body);
						// Only status 1 starts the next screen; statuses other than 0, 1 and 2
						// show no toast and leave the user here.
						if (verificationReponseJson.getStatus() == 1) {
							Toast.makeText(getApplicationContext(), "获取成功", Toast.LENGTH_SHORT).show();
							Intent intent = new Intent(getApplicationContext(), ForgotPassword2Activity.class);
							intent.putExtra("phoneNumber", telephone);
							startActivity(intent);
						} else if (verificationReponseJson.getStatus() == 0) {
							Toast.makeText(getApplicationContext(), "获取失败,一个邮箱一天只能获取5次验证码且发送间隔为120秒",
									Toast.LENGTH_LONG).show();
						} else if (verificationReponseJson.getStatus() == 2) {
							Toast.makeText(getApplicationContext(), "该邮箱未注册", Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						// A reply that is not valid JSON gets the plain failure toast; the dialog
						// was already cancelled above.
						Toast.makeText(getApplicationContext(), "获取失败", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			});
		}
	}
}
