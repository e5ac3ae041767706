/*
 * Exercises the admin app's door screens under Robolectric, checking them against the door server
 * that post() reaches. Each test seeds doors in one of two ways: locally through CollHelper or
 * UploadedHelper, or at the server by posting JSON. It then launches AdminFragmentActivity,
 * switches tabs, long-presses rows and presses dialog buttons, and checks the list's names, the
 * stored rows and the server's door and grant lists. The @Before method registers and logs in a
 * fresh account for every test, and open() must run before any helper that reads main or list.
 * Later tests drive ApplyAuthActivity directly, check the helpers' id-length rule, and check that
 * the JSON parsers return null when a key is missing.
 */
package com.lansato.bleadmin;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lansato.bleadmin.json.DoorPartListResponseJson;
import com.lansato.bleadmin.json.QueryAuthListResponseJson;
import com.lansato.bleadmin.json.QueryListResponseJson;
import com.lansato.bleadmin.json.UpdateDeviceResponseJson;
import com.lansato.bleadmin.sql.CollHelper;
import com.lansato.bleadmin.sql.UploadedHelper;
import com.lansato.bleadmin.sql.map.CollMap;
import com.lansato.bleadmin.sql.map.UploadedMap;
import com.lansato.bleadmin.ui.AdminFragmentActivity;
import com.lansato.bleadmin.ui.ApplyAuthActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import camera.QrCamera;
import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Collected and uploaded doors on the 采集信息 tab, and granting an owner access to them. */
@Config(shadows = QrCamera.class)
public class DoorJobsTest extends AppTestBase {

    /**
     * Door endpoint: upload(account, ...) posts devices to it and serverDoors() appends /list to
     * read them back.
     */
    private static final String DOOR = "https://door-server.example:8443/tnserver/bluetooth/door";
    /**
     * Grant endpoint; only its /list is read, to check what the grant form sent.
     */
    private static final String GRANT = "https://web.vendor.example:8443/tnserver/bluetooth/door/manager_auth";
    /**
     * Counter added to System.nanoTime() in id() and sn(), so two ids drawn within one clock tick
     * still differ; it is static, so it keeps rising across tests in the same run.
     */
    private static long serial;
    /**
     * Context handed to the database helpers and to the grant form's intent.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Account of the current test: local rows are keyed by it, and server posts send it with
     * PASSWORD.
     */
    private String user;
    /**
     * Set by open(); until then it is null, so tab(), upload() and scan() must follow open().
     */
    private AdminFragmentActivity main;
    /**
     * The one ListView read after every tab switch; names(), row(), box() and longPress() all go
     * through it.
     */
    private ListView list;

    /**
     * A new account per test keeps server doors and local rows of one test out of the next test's
     * lists.
     */
    @Before
    public void account() throws Exception {
        user = register(newAddress());
        loggedIn(user);
    }

    /** The 未上传 tab lists the collected doors; a long press deletes one after asking. */
    @Test
    public void collectedDoorsAreListedAndOneIsDeletedByLongPress() throws Exception {
        // A BLE-style row with a door id and a gateway mac but an empty sn; the next row has only
        // a door id, with null mac and sn.
        collected(id(16), id(12), "", "Front");
        collected(id(16), null, null, "Back");
        open();
        tab(R.id.rb2);
        // The 未上传 tab shows the rows in the order they were inserted.
        waitFor(() -> names().equals(Arrays.asList("Front", "Back")));

        // Position 1 is the first data row (Front), because position 0 is the header.
        longPress(1);
        assertEquals("确定删除该门禁信息？", message(ShadowDialog.getLatestDialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        // After confirming, the row disappears from the adapter and also from the NOT_UP table
        // checked next.
        waitFor(() -> names().equals(Collections.singletonList("Back")));
        assertEquals(Collections.singletonList("Back"), stored(CollHelper.NOT_UP));
    }

    /** The 未上传 tab for doors collected by QR code (menu 二维码采集): a gateway mac or an sn alone keys the row. */
    @Test
    public void qrCollectedDoorsAreDeletedByLongPress() throws Exception {
        open();
        // A 12-character code is kept as a gateway mac and the 15-digit sn() as an sn, the same
        // length rule collHelperPicksTheColumnByTheIdsLength checks.
        scan(id(12), "ByMac");
        scan(sn(), "BySn");
        tab(R.id.rb2);
        waitFor(() -> names().equals(Arrays.asList("ByMac", "BySn")));
        // Each pass deletes the top row: after the first pass only BySn is left, and after the
        // second the joined names are the empty string.
        for (String left : Arrays.asList("BySn", "")) {
            longPress(1);
            press(DialogInterface.BUTTON_POSITIVE);
            // left is a fresh variable on each pass, so the lambda can capture it.
            waitFor(() -> String.join("", names()).equals(left));
        }
        assertEquals(0, stored(CollHelper.NOT_UP).size());
    }

    /** 上传信息 sends the collected doors; they leave 未上传 and show under 已上传; held doors are refused. */
    @Test
    public void uploadMovesDoorsToUploadedAndRefusesHeldOnes() throws Exception {
        // Front carries a door id; Gate has only a gateway mac, so both key forms are uploaded
        // together.
        String front = id(16);
        collected(front, id(12), "", "Front");
        collected(null, id(12), null, "Gate");
        open();
        tab(R.id.rb2);
        waitFor(() -> names().size() == 2);
        upload();
        // messages() scans every dialog shown so far, so the success dialog counts even if another
        // dialog follows it.
        waitFor(() -> messages().contains("上传成功"));
        waitFor(() -> names().isEmpty());
        // Uploaded rows are moved to the UP table, not deleted from the database.
        assertEquals(Arrays.asList("Front", "Gate"), stored(CollHelper.UP));
        tab(R.id.rb1);
        // The uploaded tab lists the rows from the server, with Gate before Front, the reverse of
        // the insertion order.
        waitFor(() -> names().equals(Arrays.asList("Gate", "Front")));

        // the same door collected again, and a door another administrator holds
        String other = register(newAddress());
        String theirs = id(16);
        upload(other, theirs, "Theirs");
        // Front's door id again under a new name, which the server reports as already uploaded.
        collected(front, id(12), "", "Again");
        collected(theirs, "", "", "Theirs");
        tab(R.id.rb2);
        waitFor(() -> names().size() == 2);
        upload();
        // Both refusals are shown; the refused rows stay in NOT_UP and the account still has only
        // its first two doors at the server.
        waitFor(() -> messages().contains("该设备已经上传过了") && messages().contains("该设备已经被其他用户上传管理"));
        assertEquals(Arrays.asList("Again", "Theirs"), stored(CollHelper.NOT_UP));
        assertEquals(2, serverDoors().length());
    }

    /** 已上传 lists the account's doors from the server; pulling the list down fetches them again. */
    @Test
    public void uploadedDoorsComeFromTheServerAndPullRefreshes() throws Exception {
        upload(user, id(16), "Front");
        open();
        waitFor(() -> names().equals(Collections.singletonList("Front")));

        // Posted after the list has loaded, so it only appears once the pull gesture fetches
        // again.
        upload(user, id(16), "Back");  // from another phone of the same administrator
        pull();
        waitFor(() -> names().equals(Arrays.asList("Back", "Front")));
        // The refetch also rewrites the local uploaded copy, which now holds both doors.
        assertEquals(2, UploadedHelper.queryUploadedMaps(app, user).size());
    }

    /** Long press → 重命名 renames the door at the server, in the list and in the stored copy. */
    @Test
    public void uploadedDoorIsRenamedAtTheServer() throws Exception {
        upload(user, id(16), "Front");
        open();
        waitFor(() -> names().size() == 1);
        longPress(1);
        // Entry 0 of the long-press list opens the rename dialog, whose edit box starts with the
        // current name.
        choose(0);
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.editText1);
        assertEquals("Front", name.getText().toString());
        name.setText("Lobby");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "重命名成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Collections.singletonList("Lobby"), names());
        assertEquals("Lobby", UploadedHelper.queryUploadedMaps(app, user).get(0).getDoorName());
        // Index 0 is read because the account has only this one door at the server.
        assertEquals("Lobby", serverDoors().getJSONObject(0).getString("name"));
    }

    /** Long press → 授权 shows check boxes; menu 授权 hands the ticked doors to ApplyAuthActivity. */
    @Test
    public void tickedDoorsAreHandedToTheGrantForm() throws Exception {
        String front = id(16);
        String back = id(16);
        upload(user, front, "Front");
        upload(user, back, "Back");
        // Read before the screen opens: index 0 is Front and index 1 is Back in the server's
        // response, while the screen shows Back first.
        JSONArray doors = serverDoors();
        open();
        waitFor(() -> names().equals(Arrays.asList("Back", "Front")));
        longPress(1);
        // Entry 1 (授权) switches every row into check-box mode.
        choose(1);
        waitFor(() -> box(1).getVisibility() == View.VISIBLE && box(2).getVisibility() == View.VISIBLE);
        // Ticks row 2, Front; the assertion below shows the click toggles that row's box.
        list.performItemClick(row(2), 2, 2);
        assertTrue(box(2).isChecked());

        List<String> doorIds = new ArrayList<>();
        List<Integer> deviceIds = new ArrayList<>();
        // The expected lists follow whatever the long-pressed row's box shows, so the test holds
        // whether or not it starts ticked.
        if (box(1).isChecked()) {  // the long-pressed row, as the screen shows it
            doorIds.add(back);
            deviceIds.add(doors.getJSONObject(1).getInt("id"));
        }
        doorIds.add(front);
        deviceIds.add(doors.getJSONObject(0).getInt("id"));
        // Menu item 1 is 授权; the door ids and device ids must arrive in row order.
        shadowOf(main).clickMenuItem(1);
        Intent form = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ApplyAuthActivity.class.getName(), form.getComponent().getClassName());
        assertEquals(doorIds, form.getStringArrayListExtra("doorIds"));
        assertEquals(deviceIds, form.getIntegerArrayListExtra("ids"));

        // Unticks every ticked row, so the second 授权 must refuse with a toast and start nothing.
        for (int position = 1; position <= 2; position++) {
            if (box(position).isChecked()) {
                list.performItemClick(row(position), position, position);
            }
        }
        shadowOf(main).clickMenuItem(1);
        assertEquals("请勾选至少一个门禁设备", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    /** The grant form sends owner, name, address, type, picked dates and remark; leaving asks first. */
    @Test
    public void grantIsMadeAtTheServerAndLeavingAsksFirst() throws Exception {
        String front = id(16);
        upload(user, front, "Front");
        JSONObject door = serverDoors().getJSONObject(0);
        ApplyAuthActivity form = form(door.getString("doorId"), door.getInt("id"));
        type(form, R.id.et_owner, "owner@example.com");
        type(form, R.id.et_auth_name, "3号房");
        type(form, R.id.addr, "一号路3号");
        // rb2 chooses address type 2, which the server stores as addrType.
        form.findViewById(R.id.rb2).performClick();
        // Start 10 days ahead and end 40 days ahead, both at local midnight.
        Calendar start = day(10);
        Calendar end = day(40);
        pick(form, R.id.startTimeLayout, start);
        pick(form, R.id.endTimeLayout, end);
        // The date rows show the picked day in the yyyy年MM月dd日 pattern.
        assertEquals(shown(start), text(form, R.id.timeStart));
        assertEquals(shown(end), text(form, R.id.timeEnd));
        type(form, R.id.remark, "租户");
        form.findViewById(R.id.addButton).performClick();
        waitFor(() -> messages().contains("授权成功"));

        JSONArray grants = post(GRANT + "/list", new JSONObject().put("username", user).put("password", PASSWORD))
                .getJSONObject("data").getJSONArray("rows");
        assertEquals(1, grants.length());
        JSONObject grant = grants.getJSONObject(0);
        assertEquals("owner@example.com", grant.getString("ownerUsername"));
        assertEquals(front, grant.getString("doorId"));
        assertEquals(2, grant.getInt("addrType"));
        assertEquals("一号路3号", grant.getString("addr"));
        assertEquals("租户", grant.getString("remark"));
        // The start is sent as the picked day's midnight in milliseconds.
        assertEquals(start.getTimeInMillis(), grant.getLong("startTime"));
        // The end is moved to the last second of its day: midnight plus 86,400,000 ms minus 1,000
        // ms gives 23:59:59 of the picked day.
        assertEquals(end.getTimeInMillis() + 24 * 60 * 60 * 1000L - 1000, grant.getLong("endTime"));

        form.finish();  // what back ends in (Robolectric's Activity.onBackPressed skips the override)
        assertEquals("确认退出给业主授权界面？", message(ShadowDialog.getLatestDialog()));
        // The negative button dismisses the dialog and the form stays open.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(form.isFinishing());
        // The toolbar's home item asks the same question.
        shadowOf(form).clickMenuItem(android.R.id.home);
        assertEquals("确认退出给业主授权界面？", message(ShadowDialog.getLatestDialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
        // Confirming closes the form and reports RESULT_OK to whoever started it.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
    }

    /** The grant form asks for owner, name and address in turn, and keeps the dates in order (same day allowed). */
    @Test
    public void grantFormRefusesEmptyFieldsAndDatesOutOfOrder() throws Exception {
        // Device id 1 is never sent, because validation stops every click here before a request is
        // made.
        ApplyAuthActivity form = form(id(16), 1);
        // Each click names the first empty field, in the order owner, name, address.
        form.findViewById(R.id.addButton).performClick();
        assertEquals("请填写业主账号", ShadowToast.getTextOfLatestToast());
        type(form, R.id.et_owner, "owner@example.com");
        form.findViewById(R.id.addButton).performClick();
        assertEquals("请填写授权名称", ShadowToast.getTextOfLatestToast());
        type(form, R.id.et_auth_name, "3号房");
        form.findViewById(R.id.addButton).performClick();
        assertEquals("请填写地址", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());  // nothing was sent

        // The current end text is kept, to show that a rejected pick leaves it unchanged.
        String end = text(form, R.id.timeEnd);
        // Yesterday falls before the start date the form shows by default (today), so the pick is
        // refused.
        pick(form, R.id.endTimeLayout, day(-1));
        assertEquals("结束时间不能早于开始时间", ShadowToast.getTextOfLatestToast());
        assertEquals(end, text(form, R.id.timeEnd));
        // An end equal to the start day is accepted.
        pick(form, R.id.endTimeLayout, day(0));
        assertEquals(shown(day(0)), text(form, R.id.timeEnd));
        // A start of tomorrow would fall after today's end, so it is refused and the start stays
        // today.
        pick(form, R.id.startTimeLayout, day(1));
        assertEquals("开始时间不能晚于结束时间", ShadowToast.getTextOfLatestToast());
        assertEquals(shown(day(0)), text(form, R.id.timeStart));
    }

    /** CollHelper: a 16-character id is a door id (stored upper-case), 12 a gateway mac, anything else an sn. */
    @Test
    public void collHelperPicksTheColumnByTheIdsLength() {
        // A lower-case 16-character door id, a row keyed only by a mac, and a row keyed only by a
        // 15-digit sn.
        collected("0a0b0c0d0e0f1011", "A1B2C3D4E5F6", "", "ble");
        collected(null, "B1B2C3D4E5F6", null, "qrMac");
        collected(null, null, "440300123456789", "qrSn");
        assertEquals("0A0B0C0D0E0F1011", CollHelper.queryCollMaps(app, user, CollHelper.NOT_UP).get(0).getDoorId());

        // updateUpTypes picks the column by the argument's length, so each call moves exactly one
        // row to UP.
        CollHelper.updateUpTypes(app, user, "0A0B0C0D0E0F1011");
        assertEquals(Arrays.asList("qrMac", "qrSn"), stored(CollHelper.NOT_UP));
        CollHelper.updateUpTypes(app, user, "B1B2C3D4E5F6");
        assertEquals(Collections.singletonList("qrSn"), stored(CollHelper.NOT_UP));
        CollHelper.updateUpTypes(app, user, "440300123456789");
        assertEquals(Arrays.asList("ble", "qrMac", "qrSn"), stored(CollHelper.UP));

        // deleteDoor uses the same length rule, so each call removes only the matching row.
        CollHelper.deleteDoor(app, user, "440300123456789");
        assertEquals(Arrays.asList("ble", "qrMac"), stored(CollHelper.UP));
        CollHelper.deleteDoor(app, user, "0A0B0C0D0E0F1011");
        assertEquals(Collections.singletonList("qrMac"), stored(CollHelper.UP));
        CollHelper.deleteDoor(app, user, "B1B2C3D4E5F6");
        assertEquals(0, stored(CollHelper.UP).size());
    }

    /** UploadedHelper.hadDoor: the same length rule, ignoring case; deleteAllDoors empties the table, null columns too. */
    @Test
    public void uploadedHelperFindsDoorsByTheIdsLengthAndClearsThemAll() {
        // The rows fill the id columns in different mixes; one door-id row below has a null mac
        // and a null sn.
        uploaded("0A0B0C0D0E0F1011", "A1B2C3D4E5F6", "440300000000001");
        uploaded("", "B1B2C3D4E5F6", "");
        uploaded("", "", "440300123456789");
        uploaded(null, null, "440300000000002");  // a row whose map left two keys unset
        uploaded("0A0B0C0D0E0F1012", null, null);
        // This mac matches no row.
        assertFalse(UploadedHelper.hadDoor(app, user, "C1B2C3D4E5F6"));
        // The lookups succeed with lower-case input against upper-case stored values, one per
        // length: a 16-character door id, a 12-character mac, a 15-character sn.
        assertTrue(UploadedHelper.hadDoor(app, user, "0a0b0c0d0e0f1011"));
        assertTrue(UploadedHelper.hadDoor(app, user, "a1b2c3d4e5f6"));
        assertTrue(UploadedHelper.hadDoor(app, user, "440300000000001"));
        assertFalse(UploadedHelper.hadDoor(app, user, "0A0B0C0D0E0F"));  // a door id's first 12 are no gateway mac

        // The table is empty afterwards, including the rows whose columns were null.
        UploadedHelper.deleteAllDoors(app, user);
        assertEquals(0, UploadedHelper.queryUploadedMaps(app, user).size());
    }

    /** The response parsers give null when a key they read is missing. */
    @Test
    public void responseParsersGiveNullWhenAKeyIsMissing() throws Exception {
        // org.json accepts unquoted keys and single-quoted strings, which keeps these minimal
        // valid responses short.
        JSONObject doors = new JSONObject("{status:1,result:'',data:{total:1,rows:[{id:1,doorId:'A',name:'n',addr:'a',"
                + "addrtype:'1',note:'',sn:'',gs_mac:'',bt_able:0,pwd_able:0,qrcode_able:0,remote_able:0,faceauth_able:0}]}}");
        assertNotNull(QueryListResponseJson.parse(doors));
        // Removing any one key the parser reads turns the whole result into null rather than a
        // partial object.
        doors.getJSONObject("data").getJSONArray("rows").getJSONObject(0).remove("faceauth_able");
        assertNull(QueryListResponseJson.parse(doors));

        JSONObject upload = new JSONObject("{status:1,result:'',data:{succeed:['A'],used:[],existed:[]}}");
        assertNotNull(UpdateDeviceResponseJson.parse(upload));
        upload.getJSONObject("data").remove("existed");
        assertNull(UpdateDeviceResponseJson.parse(upload));

        JSONObject grants = new JSONObject("{status:1,result:'',data:{total:1,rows:[{serialNumber:'1',ownerName:'',"
                + "ownerUsername:'o',doorId:'A',addrType:1,addr:'',startTime:0,endTime:0,status:1,remark:'',time:0}]}}");
        assertNotNull(QueryAuthListResponseJson.parse(grants));
        grants.getJSONObject("data").getJSONArray("rows").getJSONObject(0).remove("time");
        assertNull(QueryAuthListResponseJson.parse(grants));

        // A group response nests a list of doors under each row's auth key; the removed deviceId
        // sits one level deeper.
        JSONObject groups = new JSONObject("{status:1,result:'',data:{rows:[{id:'7',name:'g',addrtype:'1',auth:[{id:1,"
                + "doorId:'A',doorName:'n',addrtype:1,addr:'',note:'',sn:'',gs_mac:'',deviceId:3}]}]}}");
        assertNotNull(DoorPartListResponseJson.parse(groups));
        groups.getJSONObject("data").getJSONArray("rows").getJSONObject(0).getJSONArray("auth").getJSONObject(0)
                .remove("deviceId");
        assertNull(DoorPartListResponseJson.parse(groups));
    }

    // ---------------------------------------------------------------- helpers

    /** A new door id (16 hex digits) or gateway mac (12), unique on the server while it runs. */
    private static String id(int length) {
        // Formats the sum as 16 upper-case hex digits and keeps the last length of them; for
        // example length 12 drops the four high-order digits, and length 16 keeps all of them.
        String hex = String.format("%016X", System.nanoTime() + ++serial);
        return hex.substring(16 - length);
    }

    private static String sn() {
        // Taking the sum modulo 10^15 and zero-padding gives exactly 15 decimal digits, a length
        // that is neither a door id (16) nor a mac (12).
        return String.format("%015d", (System.nanoTime() + ++serial) % 1000000000000000L);
    }

    private void open() {
        // The main screen; the list is looked up once here and reused after tab switches.
        main = Host.launch(AdminFragmentActivity.class);
        list = main.findViewById(R.id.listView);
    }

    /** A row as collection stores it: BLE sets door id (and gateway mac, sn), a QR code only a gateway mac or an sn. */
    private void collected(String doorId, String gsMac, String sn, String name) {
        // Only rows with a door id get the BLE fields (mac, keys, sha1); QR-style rows carry just
        // the mac or the sn.
        CollMap door = new CollMap();
        if (doorId != null) {
            door.setMac("C01122334401");
            door.setDoorId(doorId);
            door.setDoorkey("00112233445566778899AABBCCDDEEFF");
            door.setBluetoothKey("FFEEDDCCBBAA99887766554433221100");
            door.setSha1("000102030405060708090A0B0C0D0E0F10111213");
        }
        // Null is passed through as given, so a null mac or sn stays null in the row.
        door.setGs_mac(gsMac);
        door.setSn(sn);
        door.setName(name);
        door.setAddr("一号路");
        door.setAddrType(1);
        CollHelper.insert(app, user, door, CollHelper.NOT_UP);
    }

    private void uploaded(String doorId, String gsMac, String sn) {
        // Sets only the id columns and the text fields; a null id argument is stored as given.
        UploadedMap door = new UploadedMap();
        door.setDoorId(doorId);
        door.setGsMac(gsMac);
        door.setSn(sn);
        door.setDoorName("n");
        door.setAddr("");
        door.setNote("");
        UploadedHelper.insert(app, user, door);
    }

    /**
     * The names in the given table for the current account, in the order the query returns them.
     */
    private List<String> stored(int upType) {
        List<String> names = new ArrayList<>();
        for (CollMap door : CollHelper.queryCollMaps(app, user, upType)) {
            names.add(door.getName());
        }
        return names;
    }

    /** A door uploaded from outside the app (another phone of that administrator). */
    private static void upload(String account, String doorId, String name) throws Exception {
        // One device per post, with address type given as the string "2".
        post(DOOR, new JSONObject().put("username", account).put("password", PASSWORD).put("devices", new JSONArray()
                .put(new JSONObject().put("doorId", doorId).put("name", name).put("addr", "二号路").put("addrType", "2"))));
    }

    /**
     * The current account's doors as the server lists them.
     */
    private JSONArray serverDoors() throws Exception {
        return post(DOOR + "/list", new JSONObject().put("username", user).put("password", PASSWORD))
                .getJSONObject("data").getJSONArray("rows");
    }

    /** Menu 采集 → 二维码采集, the camera sees the code, the form is filled in and confirmed. */
    private void scan(String code, String name) {
        // Menu item 4 starts the QR capture activity; the QrCamera shadow feeds it the code, which
        // opens the form dialog.
        shadowOf(main).clickMenuItem(4);
        Activity capture = Host.next(main);
        QrCamera.show(capture, code);
        Dialog form = ShadowDialog.getLatestDialog();
        form.findViewById(R.id.rb1).performClick();
        ((EditText) form.findViewById(R.id.et_address)).setText("一号路");
        ((EditText) form.findViewById(R.id.et_door_name)).setText(name);
        // Confirming must finish the capture screen; its result is then returned to the main
        // screen.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(capture.isFinishing());
        Host.returnResult(capture);
    }

    /** Menu 上传信息, then 确定. */
    private void upload() {
        // Menu item 2 asks first; only the positive button starts the upload.
        shadowOf(main).clickMenuItem(2);
        assertEquals("是否上传门禁信息？", message(ShadowDialog.getLatestDialog()));
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private void tab(int id) {
        // Idling lets the tab's fragment switch run before the list is read.
        main.findViewById(id).performClick();
        idle();
    }

    /** Names on the list's rows; position 0 is the pull-to-refresh header, the last the load-more footer. */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Skips position 0 and the last position, so an empty list gives an empty result.
        for (int position = 1; position < list.getAdapter().getCount() - 1; position++) {
            names.add(((TextView) row(position).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private View row(int position) {
        // Builds a fresh view from the adapter on each call, so assertions see the adapter's
        // current binding rather than a view held earlier.
        return list.getAdapter().getView(position, null, list);
    }

    private CheckBox box(int position) {
        return row(position).findViewById(R.id.rightCheckBox);
    }

    private void longPress(int position) {
        // Calls the listener directly with id equal to position instead of simulating a touch.
        list.getOnItemLongClickListener().onItemLongClick(list, row(position), position, position);
        idle();
    }

    /** Picks an entry of the long-press dialog's list (重命名, 授权). */
    private static void choose(int choice) {
        // The long-press dialog puts its list as the first child of the AlertDialog's custom
        // frame.
        ListView choices = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom)).getChildAt(0);
        choices.performItemClick(choices.getAdapter().getView(choice, null, choices), choice, choice);
        idle();
    }

    /** A finger pulling the list down from its top. */
    private void pull() {
        long t = SystemClock.uptimeMillis();
        // Down near the top at y=5, then eleven moves in 40-pixel steps from 45 to 445, then up at
        // 445, a drag of 440 pixels.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
        for (int y = 45; y <= 445; y += 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 445, 0));
        idle();
    }

    private static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    private static String message(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        // Null when the dialog has no message view, as in the long-press list dialog.
        return message == null ? null : message.getText().toString();
    }

    private static List<String> messages() {
        List<String> messages = new ArrayList<>();
        // Covers every dialog shown during the test, not only the one still open.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            messages.add(message(dialog));
        }
        return messages;
    }

    /** The grant form as CollFragment starts it. */
    private ApplyAuthActivity form(String doorId, int id) {
        // The lists hold one door, as if a single door had been ticked.
        Intent intent = new Intent(app, ApplyAuthActivity.class)
                .putStringArrayListExtra("doorIds", new ArrayList<>(Collections.singletonList(doorId)))
                .putIntegerArrayListExtra("ids", new ArrayList<>(Collections.singletonList(id)));
        // setup() takes the activity through create, start and resume, so its views are ready.
        return Robolectric.buildActivity(ApplyAuthActivity.class, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Today plus days, at 00:00. */
    private static Calendar day(int days) {
        Calendar now = Calendar.getInstance();
        Calendar day = Calendar.getInstance();
        // clear() zeroes the time fields, so the result is midnight; a lenient Calendar rolls an
        // overflowing day, e.g. day 25 plus 10 in a 30-day month becomes the 5th of the next
        // month.
        day.clear();
        day.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH) + days);
        return day;
    }

    private static String shown(Calendar day) {
        // The same pattern the form's date rows display.
        return new SimpleDateFormat("yyyy年MM月dd日").format(day.getTime());
    }

    /** Opens the date popup from a date row, sets the day and confirms. */
    private static void pick(Activity form, int row, Calendar day) {
        form.findViewById(row).performClick();
        // The date popup is the latest PopupWindow the application has shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        ((DatePicker) content.findViewById(R.id.datePicker))
                .updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // ok applies the picked date; the form then accepts it or refuses it with a toast.
        content.findViewById(R.id.ok).performClick();
        idle();
    }

    private static void idle() {
        // Runs all pending main-looper tasks, so dialogs, toasts and list updates exist before
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
