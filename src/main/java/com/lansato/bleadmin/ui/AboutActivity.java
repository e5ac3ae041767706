/*
 * Shows the installed version name, read from the PackageManager. The logout button only finishes
 * the screen with a result; what that result means is up to the caller.
 */
package com.lansato.bleadmin.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lansato.bleadmin.R;

/**
 * About: the app's name and version, and 退出登录, which hands RESULT_OK back to the caller.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView version = findViewById(R.id.version);
        try {
            // Reads the app's own package info; if it throws NameNotFoundException, the version
            // text keeps its layout value.
            version.setText("版本 " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Button logout = findViewById(R.id.logout);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No login state is cleared here; the screen only reports the choice.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
