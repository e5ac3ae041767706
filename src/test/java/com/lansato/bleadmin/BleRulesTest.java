/*
 * Robolectric tests for the rules under scanning, collecting and renaming, each driven at a lower
 * level than the job tests. Scan adverts are fed to the adapter's LeScan callbacks or sent by
 * Door. Door replies are either answered by an installed Door or forged by reply(), which builds a
 * notification from frame() and piece() and calls the app's GATT callback directly. Every
 * CollBleInfoActivity made by start() is kept in started and destroyed in tearDown(), so watchdog
 * Timers and GATT clients end with their test. Results are checked through toasts, dialogs, the
 * field contents and the CollHelper rows of the per-test user set in setUp().
 */
package com.lansato.bleadmin;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lansato.bleadmin.coder.AESCoder;
import com.lansato.bleadmin.coder.WRTCoder;
import com.lansato.bleadmin.config.CloudConfig;
import com.lansato.bleadmin.data.BleUUID;
import com.lansato.bleadmin.sql.CollHelper;
import com.lansato.bleadmin.sql.UploadedHelper;
import com.lansato.bleadmin.sql.map.CollMap;
import com.lansato.bleadmin.sql.map.UploadedMap;
import com.lansato.bleadmin.ui.CollBleInfoActivity;
import com.lansato.bleadmin.util.NumberByteUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ble.Door;
import ble.DoorGatt;
import camera.QrCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules under scanning, collecting and renaming: scan filter, reply checks, uploaded doors, watchdog, rename byte limit, collection form. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DoorGatt.class, QrCamera.class})
public class BleRulesTest {
    // The address used by door(), by most adverts here, and by the lookups of the GATT client the
    // app opened.
    private static final String ADDRESS = "C0:11:22:33:44:10";
    private final Application app = RuntimeEnvironment.getApplication();
    // Its shadow switches Bluetooth on, lists the scan callbacks, and gives remote devices whose
    // GATT clients reply() reaches.
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // Every controller start() built, so tearDown() can destroy it.
    private final List<ActivityController<CollBleInfoActivity>> started = new ArrayList<>();
    private String user;

    @Before
    public void setUp() {
        user = "admin" + System.nanoTime();  // one database per test: DatabaseHelper keeps a static instance
        // The user name CollHelper queries filter by; it is set before any activity is built.
        CloudConfig.getCloudConfig().putString(app, "key_username", user);
        shadowOf(adapter).setEnabled(true);
    }

    @Test
    public void scanListsOnlyDoorAdvertsWithTheServiceUuidAndANameAndRefreshStartsOver() {
        CollBleInfoActivity activity = start();
        ListView list = activity.findViewById(R.id.list);
        // One advert record: length 5 (a type byte plus four name bytes), then type 0x09, the
        // Bluetooth complete-local-name type, then the name. It is padded with zeros to the
        // 31-byte advert size.
        byte[] nameOnly = Arrays.copyOf(new byte[]{5, 0x09, 'L', 'a', 'm', 'p'}, 31);  // a name, no service UUID
        // The advert goes straight to every callback the scan registered, because no Door produces
        // one without the service UUID.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(adapter.getRemoteDevice("C0:11:22:33:44:11"), -40, nameOnly);
        }
        new Door("C0:11:22:33:44:12", "", -40).advertise();  // the service UUID, an empty name
        Door gate = new Door(ADDRESS, "Gate", -60);
        gate.advertise();
        gate.advertise();  // a door advertises again and again: one row
        // Only Gate gets a row: the first advert lacks the UUID, the second lacks a name, and
        // Gate's repeat adds no row.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Gate", ((TextView) row(list, 0).findViewById(R.id.name)).getText().toString());
        // Two seconds of looper time with a door already found bring no toast.
        idle(2000);
        assertNull(ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(1);  // 扫描: the list starts over, and nothing answers this time
        assertEquals(0, list.getAdapter().getCount());
        // The same 2000 ms that passed quietly above now end with the not-found toast, because
        // this scan found nothing.
        idle(2000);
        assertEquals("未搜索到门禁，请重新搜索.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void malformedRepliesFailTheCollection() throws Exception {
        CollBleInfoActivity activity = start();
        new Door(ADDRESS, "Gate", -50).advertise();  // never installed: the replies below come from this test
        collect((ListView) activity.findViewById(R.id.list));
        // The collection's progress dialog, which must stay up through ignored frames and close on
        // the first failure.
        Dialog progress = ShadowDialog.getLatestDialog();
        // The first GATT client the app opened to this address. Its callback is where the forged
        // replies go.
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);

        // The length byte says 20, but the frame holds 5 bytes.
        assertNull(reply(gatt, new byte[]{(byte) 0xAA, 20, 0x04, 0, 0}));  // length byte beyond the frame: dropped
        assertTrue(progress.isShowing());
        assertEquals("采集失败", reply(gatt, frame(0x04, new byte[5])));  // handshake reply not in whole AES blocks
        // The failure closed the progress dialog. The later checks still expect a new failure
        // dialog for each bad frame.
        assertFalse(progress.isShowing());

        // The random code the app sent in its handshake, read back so the test can compute the
        // reply the app expects.
        String code = ReflectionHelpers.getField(activity, "randomCode2");
        // Bytes 4 to 7 of the value WRTCoder.Math2B gives for the code, as the app's check expects
        // them.
        byte[] check = Arrays.copyOfRange(NumberByteUtil.longToBytes(WRTCoder.Math2B(code, "PLACEHOLDER_KEY_2")), 4, 8);
        // Flipping the lowest bit of the last byte makes the check differ by one bit. Padding to
        // 16 bytes and AES encryption keep every other part of the reply well formed.
        check[3] ^= 1;
        assertEquals("采集失败", reply(gatt, frame(0x04, AESCoder.encrypt(Arrays.copyOf(check, 16)))));  // wrong check

        // Three bytes in all: header, length and command, with no data and so no frame index.
        assertEquals("采集失败", reply(gatt, new byte[]{(byte) 0xAA, 3, 0x07}));  // data frame without index
        // Three data bytes give a 6-byte frame, under the 20 bytes a data frame needs.
        assertEquals("采集失败", reply(gatt, frame(0x07, new byte[]{0, 1, 2})));  // data frame short of 20 bytes
        // Each piece makes a 20-byte frame: 3 header bytes, the index, and 16 data bytes. Frames 1
        // to 4 are taken without a hint.
        for (int index = 1; index <= 4; index++) {  // frames 1-5 without frame 0: 80 bytes, not 96
            assertNull(reply(gatt, frame(0x07, piece(index))));
        }
        // The fifth frame completes the count, but 5 times 16 bytes is 80, not 96, so the
        // collection fails.
        assertEquals("采集失败", reply(gatt, frame(0x07, piece(5))));
        // None of the failed exchanges stored a row.
        assertEquals(0, CollHelper.queryCollMaps(app, user, CollHelper.NOT_UP).size());
    }

    @Test
    public void alreadyUploadedDoorIsNotCollectedAgain() throws Exception {
        UploadedMap uploaded = new UploadedMap();  // a row of the 已上传 list, door id as the server spells it
        // The uploaded record keeps the door id in lower case.
        uploaded.setDoorId("0a0b0c0d0e0f1011");
        uploaded.setDoorName("Gate");
        uploaded.setAddr("1 Main St");
        uploaded.setAddrType(1);
        uploaded.setSn("");
        uploaded.setGsMac("");
        UploadedHelper.insert(app, user, uploaded);
        // The door reports the same id in upper case. The test expects the two to match anyway.
        Door door = door().doorId("0A0B0C0D0E0F1011").install();
        CollBleInfoActivity activity = start();
        door.advertise();
        collect((ListView) activity.findViewById(R.id.list));
        // The refusal is a toast, shown instead of the collection form.
        assertEquals("该门禁已上传，无需重新采集", ShadowToast.getTextOfLatestToast());
        // The latest dialog has no address field, so the collection form never opened.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.et_address));  // no form
        assertEquals(0, CollHelper.queryCollMaps(app, user, CollHelper.NOT_UP).size());
    }

    @Test
    public void doorThatNeverAnswersIsGivenUpAfterEightSeconds() throws Exception {
        Door mute = new Door(ADDRESS, "Mute", -50);  // advertises, never installed: no connection comes up
        CollBleInfoActivity collecting = start();
        mute.advertise();
        // Measured from before the tap, so the elapsed time covers the whole wait for the
        // watchdog.
        long begin = System.currentTimeMillis();
        collect((ListView) collecting.findViewById(R.id.list));
        Dialog collectProgress = ShadowDialog.getLatestDialog();
        // A second screen renames the same door while the first is still collecting, so both
        // watchdogs run at once.
        CollBleInfoActivity renaming = start();
        // Advertised again so that the new screen's scan lists the door too.
        mute.advertise();
        ListView list = renaming.findViewById(R.id.list);
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.editText1)).setText("Hall");
        click(rename.getButton(DialogInterface.BUTTON_POSITIVE));
        Dialog renameProgress = ShadowDialog.getLatestDialog();
        // Both exchanges are still waiting on a door that never connects.
        assertTrue(collectProgress.isShowing() && renameProgress.isShowing());

        // Waits up to 15 s of real time, running the main looper every 100 ms, until both progress
        // dialogs close.
        while ((collectProgress.isShowing() || renameProgress.isShowing()) && System.currentTimeMillis() - begin < 15000) {
            Thread.sleep(100);  // the watchdog is a java.util.Timer: real time
            idle(0);
        }
        assertFalse(collectProgress.isShowing() || renameProgress.isShowing());
        // Neither dialog closed before 8 s had passed.
        assertTrue(System.currentTimeMillis() - begin >= 8000);
        int hints = 0;
        // Counts the failure dialogs still showing. Dialogs shown before, such as the confirm and
        // the rename, do not match.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null && "采集失败".equals(((TextView) message).getText().toString())) {
                hints++;
            }
        }
        assertEquals(1, hints);  // the collection says so; the rename stays silent
    }

    @Test
    public void renameFieldKeepsTwelveUtf8BytesAndABlankNameIsRefused() {
        CollBleInfoActivity activity = start();
        new Door(ADDRESS, "Gate", -50).advertise();
        ListView list = activity.findViewById(R.id.list);
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.editText1);
        // Five Chinese characters take 15 UTF-8 bytes. Only four, 12 bytes, are kept.
        field.setText("五个中文字");
        assertEquals("五个中文", field.getText().toString());
        // Fourteen ASCII letters are cut to 12.
        field.setText("ABCDEFGHIJKLMN");
        assertEquals("ABCDEFGHIJKL", field.getText().toString());
        field.setText("门禁AB");
        // "门禁AB" is 8 bytes, which leaves 4. Of the 6 bytes inserted, only "一" (3 bytes) fits.
        field.getText().insert(2, "一二");  // typed in the middle: the text after it stays
        assertEquals("门禁一AB", field.getText().toString());

        // A name of spaces only counts as blank.
        field.setText("   ");
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("名字不能为空", ShadowToast.getTextOfLatestToast());
        // The refused rename opened no GATT client.
        assertTrue(shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().isEmpty());
    }

    @Test
    public void collectionFormAsksForTypeAddressAndNameBeforeStoring() throws Exception {
        // An installed door, so the exchange succeeds and the collection form opens.
        Door door = door().install();
        CollBleInfoActivity activity = start();
        door.advertise();
        collect((ListView) activity.findViewById(R.id.list));
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        Button ok = form.getButton(DialogInterface.BUTTON_POSITIVE);
        EditText name = form.findViewById(R.id.et_door_name);

        // The form checks the address type first, then the address, then the name, and gives one
        // toast per click.
        click(ok);
        assertEquals("请勾选地址类型", ShadowToast.getTextOfLatestToast());
        ((RadioButton) form.findViewById(R.id.rb2)).setChecked(true);
        click(ok);
        assertEquals("请填写地址", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.et_address)).setText("5 Hill Rd");
        // The name starts as the advertised "Gate", so it must be cleared for the name check to
        // fire.
        name.setText("");
        click(ok);
        assertEquals("请填写门禁名称", ShadowToast.getTextOfLatestToast());
        // A refused click leaves the form open and stores nothing.
        assertTrue(form.isShowing());
        assertEquals(0, CollHelper.queryCollMaps(app, user, CollHelper.NOT_UP).size());

        name.setText("Back door");
        ((EditText) form.findViewById(R.id.et_note)).setText("night gate");
        click(ok);
        assertFalse(form.isShowing());
        List<CollMap> stored = CollHelper.queryCollMaps(app, user, CollHelper.NOT_UP);
        assertEquals(1, stored.size());
        assertEquals(2, stored.get(0).getAddrType());
        assertEquals("night gate", stored.get(0).getNote());
    }

    @Test
    public void leavingWhileAWriteToTheDoorWaitsWritesNothing() throws Exception {
        Door door = door().install();
        // Built without start(), because this test destroys the screen itself.
        ActivityController<CollBleInfoActivity> controller = Robolectric.buildActivity(CollBleInfoActivity.class).setup();
        door.advertise();
        ListView list = controller.get().findViewById(R.id.list);
        // Row 0 is this door, the only one advertising; the confirm dialog follows.
        list.performItemClick(row(list, 0), 0, 0);
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        idle(0);  // connected and subscribed: the first write waits its 250 ms
        // Destroyed while the first write is still waiting. The test passes if the later looper
        // run throws nothing.
        controller.destroy();
        idle(300);  // a write left waiting would now run on the client that close released, and throw
    }

    @After
    public void tearDown() {
        // Destroying each screen also releases its GATT client.
        for (ActivityController<CollBleInfoActivity> controller : started) {
            controller.destroy();  // close(): no watchdog Timer outlives its test
        }
    }

    // Builds a screen through its whole setup and records it for tearDown().
    private CollBleInfoActivity start() {
        ActivityController<CollBleInfoActivity> controller = Robolectric.buildActivity(CollBleInfoActivity.class).setup();
        started.add(controller);
        return controller.get();
    }

    // A door with fixed ids at ADDRESS. Its mac is ADDRESS without colons.
    private static Door door() {
        return new Door(ADDRESS, "Gate", -50).mac("C01122334410").doorId("0102030405060708")
                .doorKey("00112233445566778899AABBCCDDEEFF").bluetoothKey("FFEEDDCCBBAA99887766554433221100")
                .sha1("000102030405060708090A0B0C0D0E0F10111213").sn("440300000000001")
                .gatewayMac("A1B2C3D4E5F600000000");
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the first scanned door, confirms, and lets the exchange with the door run. */
    private static void collect(ListView list) throws InterruptedException {
        // The first row is confirmed at once; the loop below then runs the exchange.
        list.performItemClick(row(list, 0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 10; i++) {  // the app's 250 ms write delays, its Timer threads in between
            Thread.sleep(60);
            // Ten rounds: 3000 ms of looper time against about 600 ms of real time.
            idle(300);
        }
    }

    private static void click(View button) {  // a dialog button's listener runs from the main looper
        button.performClick();
        idle(0);
    }

    // Moves the main looper clock forward by millis and runs every task that falls due. With 0 it
    // runs only what is due now.
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The door's side: a notification carrying frame; gives the hint it brought up, or null. */
    private static String reply(BluetoothGatt gatt, byte[] frame) {
        // The count of dialogs before the reply tells whether the reply raised a new one.
        int shown = ShadowDialog.getShownDialogs().size();
        // A notify characteristic with the app's notify UUID, so the callback treats the frame as
        // the door's notification.
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleUUID.CHAR_NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.setValue(frame);
        // Calls the callback the app registered with its GATT client, as the door's notification
        // would.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        idle(0);
        // No new dialog gives null. Toasts do not count here.
        if (ShadowDialog.getShownDialogs().size() == shown) {
            return null;
        }
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    // Frame layout: 0xAA, the total length including the 3 header bytes, the command, then the
    // data. For example, frame(0x04, new byte[5]) is 8 bytes with byte 1 equal to 8.
    private static byte[] frame(int command, byte[] data) {
        byte[] frame = new byte[3 + data.length];
        frame[0] = (byte) 0xAA;
        frame[1] = (byte) frame.length;
        frame[2] = (byte) command;
        System.arraycopy(data, 0, frame, 3, data.length);
        return frame;
    }

    // 17 bytes: the frame index, then 16 zero data bytes. Inside frame() it makes a 20-byte data
    // frame.
    private static byte[] piece(int index) {
        byte[] piece = new byte[17];
        piece[0] = (byte) index;
        return piece;
    }
}
