/*
 * Robolectric tests that drive the door-collection screens against simulated doors and a simulated
 * camera, then read back what the app stored. Each test builds one or more Door objects with
 * door(), installs them so the DoorGatt shadow can answer the app's exchange, starts
 * CollBleInfoActivity, and makes the doors advertise so rows appear. collect() taps a row and
 * confirms, settle() pumps the main looper through the exchange, and fillForm() completes the
 * collection dialog that follows. Results are checked through CollHelper rows kept under the
 * per-test user name set in setUp(), and through the latest toast or dialog.
 */
package com.lansato.bleadmin;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lansato.bleadmin.config.CloudConfig;
import com.lansato.bleadmin.qr.zxing.activity.CaptureActivity;
import com.lansato.bleadmin.sql.CollHelper;
import com.lansato.bleadmin.sql.map.CollMap;
import com.lansato.bleadmin.ui.CollBleInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import ble.Door;
import ble.DoorGatt;
import camera.QrCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scanning, collecting and renaming doors over Bluetooth, collecting by QR code. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DoorGatt.class, QrCamera.class})
public class BleJobsTest {
    // The application context, used for CloudConfig and for the CollHelper queries.
    private final Application app = RuntimeEnvironment.getApplication();
    // The user name CollHelper.queryCollMaps filters by, so each test only sees the rows it stored
    // itself.
    private String user;

    @Before
    public void setUp() {
        user = "admin" + System.nanoTime();  // one database per test: DatabaseHelper keeps a static instance
        // Set before any activity is built, so the screens and the queries below both work under
        // this test's user.
        CloudConfig.getCloudConfig().putString(app, "key_username", user);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);  // the host switched Bluetooth on
    }

    @Test
    public void scannedDoorsAreListedAndCollectedWithBothModels() throws Exception {
        // One door keeps the builder's default model and shared door id. The other turns longModel
        // off and gets its own door id, so the two stored rows can be told apart.
        Door long96 = door("C0:11:22:33:44:01", "Gate96", -55).install();
        Door short64 = door("C0:11:22:33:44:02", "Gate64", -75).longModel(false).doorId("1112131415161718").install();
        // The doors are installed before the activity starts scanning, and they only show up once
        // they advertise.
        CollBleInfoActivity activity = Robolectric.buildActivity(CollBleInfoActivity.class).setup().get();
        // Gate64 advertises first, yet the assertions below expect Gate96, which has -55 against
        // -75, at row 0.
        short64.advertise();
        long96.advertise();
        ListView list = activity.findViewById(R.id.list);
        // Two doors give two rows.
        assertEquals(2, list.getAdapter().getCount());
        View first = row(list, 0);
        assertEquals("Gate96", ((TextView) first.findViewById(R.id.name)).getText().toString());
        // At -55 the row's icon must be ic_ble_4. It is checked through the resource id the
        // drawable was created from, because two drawables cannot be compared directly.
        assertEquals(R.mipmap.ic_ble_4, shadowOf(((ImageView) first.findViewById(R.id.ic_type)).getDrawable()).getCreatedFromResId());

        // Each collect must be followed by its fillForm before the next collect, because fillForm
        // acts on whatever dialog was shown last.
        collect(list, 0);
        fillForm("1 Main St");
        collect(list, 1);
        fillForm("2 Side St");
        // The toast read here comes from the second form; it is the latest one shown.
        assertEquals("采集成功", ShadowToast.getTextOfLatestToast());

        // NOT_UP selects rows not yet uploaded. Two rows mean that both forms stored their door.
        List<CollMap> stored = CollHelper.queryCollMaps(app, user, CollHelper.NOT_UP);
        assertEquals(2, stored.size());
        // The rows come back in collection order: a is Gate96 (row 0) and b is Gate64 (row 1).
        CollMap a = stored.get(0);
        CollMap b = stored.get(1);
        assertEquals("0102030405060708", a.getDoorId());
        // The stored mac is the door's address without colons, as door() passed it to mac().
        assertEquals("C01122334401", a.getMac());
        assertEquals("440300000000001", a.getSn());
        // Only the first 12 of the 20 characters given to gatewayMac come back:
        // "A1B2C3D4E5F600000000" becomes "A1B2C3D4E5F6".
        assertEquals("A1B2C3D4E5F6", a.getGs_mac());
        assertEquals("Gate96", a.getName());
        // The door with longModel off keeps its own door id and its sha1. Its sn stays null, even
        // though door() gave it one.
        assertEquals("1112131415161718", b.getDoorId());
        assertEquals("000102030405060708090A0B0C0D0E0F10111213", b.getSha1());
        assertNull(b.getSn());
    }

    @Test
    public void doorOutOfCollectionModeIsRefused() throws Exception {
        // This door is built like the others but is not in collection mode, so the exchange must
        // stop before anything is stored.
        Door door = door("C0:11:22:33:44:03", "Gate", -45).collectionMode(false).install();
        CollBleInfoActivity activity = Robolectric.buildActivity(CollBleInfoActivity.class).setup().get();
        door.advertise();
        // Only one door advertises, so it is row 0.
        collect((ListView) activity.findViewById(R.id.list), 0);
        // This refusal comes as a dialog message, not a toast.
        assertEquals("采集失败，门禁需进入采集模式", message(ShadowDialog.getLatestDialog()));
        // No collection form was filled, so nothing is stored.
        assertEquals(0, CollHelper.queryCollMaps(app, user, CollHelper.NOT_UP).size());
    }

    @Test
    public void longPressRenamesTheDoor() throws Exception {
        // Renaming works even at the weak -85 signal.
        Door door = door("C0:11:22:33:44:04", "Gate", -85).install();
        CollBleInfoActivity activity = Robolectric.buildActivity(CollBleInfoActivity.class).setup().get();
        door.advertise();
        ListView list = activity.findViewById(R.id.list);
        // The long-press listener is called directly with a freshly built row view; the id
        // argument is 0.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText1)).setText("Lobby");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The rename is written to the door over GATT, which needs the same looper pumping as a
        // collection.
        settle();
        assertEquals("重命名成功", ShadowToast.getTextOfLatestToast());
        // The row shows the new name right after the rename, before any new scan.
        assertEquals("Lobby", ((TextView) row(list, 0).findViewById(R.id.name)).getText().toString());

        shadowOf(activity).clickMenuItem(1);  // 扫描 again: the door now advertises its new name
        door.advertise();
        // After the list starts over, the row's name can only come from the door's new advert.
        assertEquals("Lobby", ((TextView) row(list, 0).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void qrCodeCollectsBySnOrGatewayMac() throws Exception {
        // Two QR texts: a 15-digit serial, then a 12-character gateway mac. Each is stored in its
        // own field.
        scanQr("440300123456789");
        scanQr("A1B2C3D4E5F6");
        List<CollMap> stored = CollHelper.queryCollMaps(app, user, CollHelper.NOT_UP);
        assertEquals(2, stored.size());
        assertEquals("440300123456789", stored.get(0).getSn());
        // The field a QR code did not fill is stored as an empty string, not null, unlike the sn
        // of the BLE row above.
        assertEquals("", stored.get(0).getGs_mac());
        assertEquals("A1B2C3D4E5F6", stored.get(1).getGs_mac());
        assertEquals("", stored.get(1).getSn());
    }

    // A fresh CaptureActivity is built for each code. The QrCamera shadow hands it the text, and
    // after the form the screen must finish with RESULT_OK.
    private void scanQr(String text) throws Exception {
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        QrCamera.show(activity, text);
        fillForm("3 Gate Rd");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    // The mac is the address without colons, for example "C0:11:22:33:44:01" gives "C01122334401".
    // The door id, keys, sha1, sn and gateway mac are the same for every door unless a test
    // overrides them.
    private static Door door(String address, String name, int rssi) {
        return new Door(address, name, rssi).mac(address.replace(":", "")).doorId("0102030405060708")
                .doorKey("00112233445566778899AABBCCDDEEFF").bluetoothKey("FFEEDDCCBBAA99887766554433221100")
                .sha1("000102030405060708090A0B0C0D0E0F10111213").sn("440300000000001")
                .gatewayMac("A1B2C3D4E5F600000000");
    }

    // Passing null as the recycled view makes the adapter build a new row from its current data on
    // each call.
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps a scanned door, confirms, and lets the exchange with the door run. */
    private static void collect(ListView list, int position) throws InterruptedException {
        // The row is clicked with its position as both position and id. The confirm dialog that
        // opens is then accepted.
        list.performItemClick(row(list, position), position, position);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    // Picks the rb1 address type and the given address, fills the name only if it is empty, then
    // confirms and runs the main looper so storing and the toast take place before the caller
    // checks them.
    private static void fillForm(String address) {
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) form.findViewById(R.id.rb1)).setChecked(true);
        ((EditText) form.findViewById(R.id.et_address)).setText(address);
        EditText name = form.findViewById(R.id.et_door_name);
        // The BLE form starts with the door's advertised name, which is kept.
        if (name.getText().length() == 0) {
            name.setText("Front door");  // the QR form has no advertised name to start from
        }
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the confirm click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Reads the text of a plain AlertDialog message.
    private static String message(android.app.Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Runs the main looper through the app's 250 ms write delays, letting its Timer threads fire in between. */
    private static void settle() throws InterruptedException {
        // Ten rounds of 60 ms real sleep and 300 ms of looper time: about 600 ms real and 3000 ms
        // virtual. Each 300 ms step covers one 250 ms write delay.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(60);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }
}
