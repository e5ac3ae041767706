/*
 * Activity whose creation only runs the base class setup; no content view is set here.
 */
package com.lansato.bleadmin.ui;

import android.os.Bundle;

public class InfoActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
