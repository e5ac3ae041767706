/*
 * Stores the device's Bluetooth adapter in a static field that other classes can reach. It then
 * swaps one of three fragments into R.id.content whenever the bottom RadioGroup's choice changes.
 * The same three instances live as long as the activity and are reused on each switch.
 */
package com.lansato.bleadmin.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.RadioGroup;

import com.lansato.bleadmin.R;
import com.lansato.bleadmin.ui.fragment.AuthFragment;
import com.lansato.bleadmin.ui.fragment.CollFragment;
import com.lansato.bleadmin.ui.fragment.GroupFragment;

/**
 * Main screen: the three fragments behind a bottom tab bar, 采集信息 first.
 */
public class AdminFragmentActivity extends BaseActivity {

    /**
     * Set again on every onCreate, and null before the first one. getAdapter returns null on a
     * device without Bluetooth.
     */
    public static BluetoothAdapter mBluetoothAdapter;

    private CollFragment collFragment = new CollFragment();
    private GroupFragment groupFragment = new GroupFragment();
    private AuthFragment authFragment = new AuthFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        RadioGroup tabs = findViewById(R.id.tabs);
        tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than the group and auth tabs shows the collection fragment.
                switch (checkedId) {
                    case R.id.tab_group:
                        show(groupFragment);
                        break;
                    case R.id.tab_auth:
                        show(authFragment);
                        break;
                    default:
                        show(collFragment);
                        break;
                }
            }
        });
        // The listener is attached after inflation, so a check set in the layout fires no event;
        // the first fragment has to be shown here directly.
        show(collFragment);
    }

    private void show(Fragment fragment) {
        // The transaction is not added to the back stack, so Back leaves the activity instead of
        // returning to the previous tab.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }
}
