/*
 * Collects an owner account, authorization name, address, address type, remark and a date range,
 * then posts them with the door id and id lists passed in by the caller to the server. onCreate
 * reads those lists and an optional group name and address type from the Intent extras, fills in
 * the form and sets a default range starting today. The two date rows open a ChooseTime popup, and
 * the picked time comes back as a broadcast that MyBroadcastReceiver applies to the start or end
 * date according to booStart, which each row's click listener sets first. A status-1 reply sets
 * booAuthSuccess, so finish() reports RESULT_OK once the user confirms leaving.
 */
package com.lansato.bleadmin.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lansato.bleadmin.R;
import com.lansato.bleadmin.config.CloudConfig;
import com.lansato.bleadmin.http.OkHttpRequest;
import com.lansato.bleadmin.http.OkHttpSingleton;
import com.lansato.bleadmin.http.StringParser;
import com.lansato.bleadmin.http.WRTCallback;
import com.lansato.bleadmin.json.ApplyAuthJson;
import com.lansato.bleadmin.util.DateUtil;
import com.lansato.bleadmin.view.ChooseTime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplyAuthActivity extends BaseActivity {

	private EditText et_owner, et_auth_name, et_addr, et_remark;
	private LinearLayout startTimeLayout, endTimeLayout;
	private TextView timeStart, timeEnd;
	private RadioButton rb1, rb2, rb3;
	private Button addButton;

	private ProgressDialog refreshProgressDialog;
	/**
	 * Replaced in onCreate by the "doorIds" extra and joined with commas on submit.
	 */
	private ArrayList<String> doorIds = new ArrayList<String>();
	/**
	 * Filled only from the "ids" extra in onCreate, so callers must pass it before the add button
	 * is used.
	 */
	private ArrayList<Integer> ids;
	/**
	 * Set only by a status-1 reply; finish() turns it into RESULT_OK.
	 */
	private boolean booAuthSuccess = false;

	private Date dateStart, dateEnd;
	/**
	 * True while the start-date popup is in use and false for the end date, telling the receiver
	 * which date an incoming time belongs to.
	 */
	private boolean booStart;

	private MyBroadcastReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_auth);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		initView();

		Bundle bundle = getIntent().getExtras();
		doorIds = bundle.getStringArrayList("doorIds");
		ids = bundle.getIntegerArrayList("ids");
		String groupName = bundle.getString("group_name");
		int addrType = bundle.getInt("group_addr_type");

		// rb1 is the default; with a group name, address type 0x01, 0x02 or 0x03 selects rb1, rb2
		// or rb3, and any other value keeps rb1.
		rb1.setChecked(true);
		if (groupName != null) {
			et_auth_name.setText(groupName);
			et_addr.setText(groupName);

			switch (addrType) {
			case 0x01:
				rb1.setChecked(true);
				rb2.setChecked(false);
				rb3.setChecked(false);
				break;
			case 0x02:
				rb2.setChecked(true);
				rb1.setChecked(false);
				rb3.setChecked(false);
				break;
			case 0x03:
				rb3.setChecked(true);
				rb1.setChecked(false);
				rb2.setChecked(false);
				break;
			default:
				break;
			}
		}

		// Registered here and unregistered in onDestroy, so picked times are received for as long
		// as the activity lives.
		receiver = new MyBroadcastReceiver();
		IntentFilter filter = new IntentFilter("com.lansato.bleadmin.data.ACTION_SETTING_TIME");
		registerReceiver(receiver, filter);

		Calendar cd = Calendar.getInstance();
		// If the device year is before 2016 it is set to 2016; hour, minute and second are then
		// zeroed while milliseconds are left as they were.
		if (cd.get(Calendar.YEAR) < 2016) {
			cd.set(Calendar.YEAR, 2016);
		}
		cd.set(Calendar.HOUR_OF_DAY, 0);
		cd.set(Calendar.MINUTE, 0);
		cd.set(Calendar.SECOND, 0);
		dateStart = cd.getTime();
		timeStart.setText(DateUtil.convert(dateStart, "yyyy年MM月dd日"));

		// The l suffix makes the product long: 365 days is 31,536,000,000 ms, which would overflow
		// int arithmetic.
		dateEnd = new Date(dateStart.getTime() + 365 * 24 * 60 * 60 * 1000l);
		timeEnd.setText(DateUtil.convert(dateEnd, "yyyy年MM月dd日"));

		addButton.setOnClickListener(addButtonOnClickListener);
		startTimeLayout.setOnClickListener(tvTimeStartOnClickListener);
		endTimeLayout.setOnClickListener(tvTimeEndOnClickListener);

	}

	View.OnClickListener addButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Checks run in order and stop at the first empty field, showing one toast for that
			// field only.
			if (TextUtils.isEmpty(et_owner.getText())) {
				Toast.makeText(ApplyAuthActivity.this, "请填写业主账号", Toast.LENGTH_SHORT).show();
				return;
			} else if (TextUtils.isEmpty(et_auth_name.getText())) {
				Toast.makeText(ApplyAuthActivity.this, "请填写授权名称", Toast.LENGTH_SHORT).show();
				return;
			} else if (TextUtils.isEmpty(et_addr.getText())) {
				Toast.makeText(ApplyAuthActivity.this, "请填写地址", Toast.LENGTH_SHORT).show();
				return;
			} else if (!(rb1.isChecked() | rb2.isChecked() | rb3.isChecked())) {
				Toast.makeText(ApplyAuthActivity.this, "请勾选地址类型", Toast.LENGTH_SHORT).show();
				return;
			}

			String owner = et_owner.getText().toString().trim();
			String remark = et_remark.getText().toString().trim();
			// rb1 maps to 1 and rb2 to 2; anything else is sent as 3.
			int addrType = 3;
			if (rb1.isChecked()) {
				addrType = 1;
			} else if (rb2.isChecked()) {
				addrType = 2;
			} else {
				addrType = 3;
			}
			String addr = et_addr.getText().toString().trim();

			// Joins without a trailing comma, so ["a", "b", "c"] becomes a,b,c and an empty list
			// gives an empty string; the ids loop below works the same way.
			StringBuilder doorIdsBuilder = new StringBuilder();
			for (int i = 0; i < doorIds.size(); i++) {
				doorIdsBuilder.append(doorIds.get(i));
				if (i < doorIds.size() - 1) {
					doorIdsBuilder.append(",");
				}
			}

			StringBuilder idsBuilder = new StringBuilder();
			for (int i = 0; i < ids.size(); i++) {
				idsBuilder.append(ids.get(i));
				if (i < ids.size() - 1) {
					idsBuilder.append(",");
				}
			}

			// Start and end go out as epoch milliseconds written as decimal strings.
			applyAuth(doorIdsBuilder.toString(), owner, String.valueOf(dateStart.getTime()), String.valueOf(dateEnd.getTime()),
					remark, addrType, addr, idsBuilder.toString());
		}

	};

	View.OnClickListener tvTimeStartOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Must be set before the popup opens so the broadcast from ChooseTime is applied to
			// the start date.
			booStart = true;
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

			ChooseTime chooseTime = new ChooseTime(ApplyAuthActivity.this, dateStart.getTime());
			chooseTime.showAtLocation((View) findViewById(R.id.root), Gravity.BOTTOM, 0, 0);
		}
	};

	View.OnClickListener tvTimeEndOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			booStart = false;
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

			ChooseTime chooseTime = new ChooseTime(ApplyAuthActivity.this, dateEnd.getTime());
			chooseTime.showAtLocation((View) findViewById(R.id.root), Gravity.BOTTOM, 0, 0);
		}
	};

	private void applyAuth(String doorIds, String owner, String startTime, String endTime, String remark, int addrType,
			String addr, String ids) {
		// The dialog ignores outside taps and stays up until one of the callbacks below cancels
		// it.
		refreshProgressDialog.setMessage("正在授权...");
		refreshProgressDialog.setCanceledOnTouchOutside(false);
		refreshProgressDialog.show();

		// The stored login username and password go into each request body, alongside the form
		// fields.
		String username = CloudConfig.getCloudConfig().getString(this, "key_username");
		String password = CloudConfig.getCloudConfig().getString(this, "key_password");

		ApplyAuthJson applyAuthJson = new ApplyAuthJson();
		applyAuthJson.setUsername(username);
		applyAuthJson.setPassword(password);
		applyAuthJson.setDoorIds(doorIds);
		applyAuthJson.setOwner(owner);
		applyAuthJson.setStartTime(startTime);
		applyAuthJson.setEndTime(endTime);
		applyAuthJson.setRemark(remark);
		applyAuthJson.setAddrType("" + addrType);
		applyAuthJson.setAddr(addr);
		applyAuthJson.setIds(ids);

		OkHttpSingleton okHttpSingleton = OkHttpSingleton.getOkHttpSingleton();
		OkHttpClient okHttpClient = okHttpSingleton.getClient();
		StringParser parser = new StringParser();
		OkHttpRequest okHttpRequest = new OkHttpRequest(1,
				"https://web.vendor.example:8443/tnserver/bluetooth/door/manager_auth", applyAuthJson.getJson());
		okHttpClient.newCall(okHttpRequest.getRequest()).enqueue(new WRTCallback<String>(parser) {
			@Override
			public void onFailure(IOException e) {
				super.onFailure(e);
				Log.e("wrtshenzhen", "applyAuth onFailure ");

				refreshProgressDialog.cancel();
				hintDialog("授权失败");
			}

			@Override
			public void onResponse(String s) {
				super.onResponse(s);
				Log.e("wrtshenzhen", "onResponse onResponse " + s);
				JSONObject body = null;
				try {
					body = new JSONObject(s);
					// Only status 1 counts as success; 0, 2, any other value and unparseable JSON
					// all cancel the progress dialog and show the same failure hint.
					int bodyStatus = (Integer) body.get("status");
					if (bodyStatus == 0) {
						refreshProgressDialog.cancel();
						hintDialog("授权失败");
					} else if (bodyStatus == 1) {
						refreshProgressDialog.cancel();
						hintDialog("授权成功");
						booAuthSuccess = true;
					} else if (bodyStatus == 2) {
						refreshProgressDialog.cancel();
						hintDialog("授权失败");
					} else {
						refreshProgressDialog.cancel();
						hintDialog("授权失败");
					}
				} catch (JSONException e) {
					refreshProgressDialog.cancel();
					hintDialog("授权失败");
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Shows a modal message whose OK button only dismisses it; touching outside does not close it.
	 */
	private void hintDialog(String msg) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.hint).setMessage(msg)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(receiver);
	}

	private void initView() {
		et_owner = findViewById(R.id.et_owner);
		et_auth_name = findViewById(R.id.et_auth_name);
		et_addr = findViewById(R.id.addr);
		et_remark = findViewById(R.id.remark);

		startTimeLayout = findViewById(R.id.startTimeLayout);
		endTimeLayout = findViewById(R.id.endTimeLayout);
		timeStart = findViewById(R.id.timeStart);
		timeEnd = findViewById(R.id.timeEnd);

		rb1 = findViewById(R.id.rb1);
		rb2 = findViewById(R.id.rb2);
		rb3 = findViewById(R.id.rb3);

		addButton = findViewById(R.id.addButton);

		refreshProgressDialog = new ProgressDialog(this);
	}

	/**
	 * Does not close the activity itself: it records RESULT_OK after a successful authorization
	 * and then asks for confirmation, and only that dialog's OK button really finishes.
	 */
	@Override
	public void finish() {
		if (booAuthSuccess) {
			setResult(Activity.RESULT_OK);
		}

		goBackHintDiaglog();
	}

	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The extra defaults to 0 when missing, which the checks below then treat as a real
			// time.
			if (intent.getAction().equals("com.lansato.bleadmin.data.ACTION_SETTING_TIME")) {
				long time = intent.getLongExtra("set_time", 0);
				if (booStart) {
					// A start later than the current end is refused with a toast and the old start
					// is kept.
					if (time > dateEnd.getTime()) {
						Toast.makeText(ApplyAuthActivity.this, "开始时间不能晚于结束时间", Toast.LENGTH_SHORT).show();
					} else {
						dateStart = new Date(time);
						timeStart.setText(DateUtil.convert(dateStart, "yyyy年MM月dd日"));
					}
				} else {
					// the end time is moved to the last second of the chosen day
					if (time + 24 * 60 * 60 * 1000 - 1000 < dateStart.getTime()) {
						Toast.makeText(ApplyAuthActivity.this, "结束时间不能早于开始时间", Toast.LENGTH_SHORT).show();
					} else {
						// 24 * 60 * 60 * 1000 - 1000 is 86,399,000 ms, so a picked 00:00:00
						// becomes 23:59:59 that day; the check above compares this same shifted
						// value with dateStart.
						dateEnd = new Date(time + 24 * 60 * 60 * 1000 - 1000);
						timeEnd.setText(DateUtil.convert(dateEnd, "yyyy年MM月dd日"));
					}
				}
			}
		}
	}

	/**
	 * ApplyAuthActivity.super.finish() reaches the superclass finish, skipping the override above
	 * that would otherwise open this dialog again; cancel only dismisses.
	 */
	private void goBackHintDiaglog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("提示")
				.setMessage("确认退出给业主授权界面？").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ApplyAuthActivity.super.finish();
					}
				}).setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button goes through the same exit confirmation as finish(), then still falls
		// through to the superclass handler.
		switch (item.getItemId()) {
		case android.R.id.home:
			goBackHintDiaglog();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
}
