/*
 * Launches the main activity with Bluetooth off, checks it opens on the collection fragment and
 * asks to enable Bluetooth, lets Host grant that and open the login screen, then clicks two tabs
 * and checks each fragment swap and the action bar title.
 */
package com.lansato.bleadmin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.widget.RadioButton;

import com.lansato.bleadmin.ui.AdminFragmentActivity;
import com.lansato.bleadmin.ui.LoginActivity;
import com.lansato.bleadmin.ui.fragment.AuthFragment;
import com.lansato.bleadmin.ui.fragment.CollFragment;
import com.lansato.bleadmin.ui.fragment.GroupFragment;

import org.junit.Test;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartJobTest extends AppTestBase {

    /** Three tabs, Bluetooth asked for, login opened when not logged in. */
    @Test
    public void startAsksForBluetoothThenOpensLogin() throws Exception {
        // Bluetooth starts off, so the launch must raise an enable request.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        AdminFragmentActivity main = Host.launch(AdminFragmentActivity.class);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof CollFragment);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(main).peekNextStartedActivityForResult().intent.getAction());

        // Host.next grants the enable request with RESULT_OK, then starts the caller's following
        // request, which must be the login activity.
        Activity login = Host.next(main);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(login instanceof LoginActivity);

        ((RadioButton) main.findViewById(R.id.tab_group)).performClick();
        // The swap is polled, since the click's fragment transaction may not have run when
        // performClick returns.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof GroupFragment);
        ((RadioButton) main.findViewById(R.id.tab_auth)).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof AuthFragment);
        assertEquals("授权业主", main.getSupportActionBar().getTitle());
    }
}
