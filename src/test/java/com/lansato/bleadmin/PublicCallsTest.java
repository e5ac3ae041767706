/*
 * Robolectric tests that call public classes directly, with no screen in between: JSON request
 * bodies, answer parsing, two byte-packet structs, AuthHelper's database rows,
 * BluetoothLeService's start and InfoActivity's closing through ActivityCollector. Each test
 * builds its input by hand and checks the result field by field or byte by byte.
 */
package com.lansato.bleadmin;

import android.app.Application;
import android.content.Intent;

import com.lansato.bleadmin.json.ModifyPassJson;
import com.lansato.bleadmin.json.SetDeviceIDJson;
import com.lansato.bleadmin.json.SetDeviceIDResponseJson;
import com.lansato.bleadmin.service.BluetoothLeService;
import com.lansato.bleadmin.sql.AuthHelper;
import com.lansato.bleadmin.sql.DatabaseHelper;
import com.lansato.bleadmin.sql.map.AuthMap;
import com.lansato.bleadmin.struct.Struct_reg_state;
import com.lansato.bleadmin.struct.Struct_wrt_sub_pub_event_info;
import com.lansato.bleadmin.ui.ActivityCollector;
import com.lansato.bleadmin.ui.InfoActivity;
import com.lansato.bleadmin.util.NumberByteUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Public calls that no screen uses: they still work as calls. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    @Test
    public void requestBodiesPutEachFieldAndEmptyForNull() throws Exception {
        ModifyPassJson modify = new ModifyPassJson();
        modify.setUsername("a@example.com");
        modify.setNewpwd("new1");
        JSONObject body = modify.getJson();
        assertEquals("a@example.com", body.getString("username"));
        // The password was never set, so the body holds an empty string for it.
        assertEquals("", body.getString("password"));
        assertEquals("new1", body.getString("newpwd"));

        SetDeviceIDJson device = new SetDeviceIDJson();
        device.setUsername("a@example.com");
        device.setDeviceID("SN0001");
        body = device.getJson();
        assertEquals("SN0001", body.getString("deviceID"));
        assertEquals("", body.getString("verificationCode"));
        // Exactly three keys: username, deviceID and the empty verificationCode.
        assertEquals(3, body.length());
    }

    @Test
    public void setDeviceIdAnswerParsesOrGivesNull() throws Exception {
        // A negative status with a result parses into both fields.
        SetDeviceIDResponseJson answer = SetDeviceIDResponseJson.parse(new JSONObject("{\"status\":-2,\"result\":\"已存在\"}"));
        assertEquals(-2, answer.getStatus());
        assertEquals("已存在", answer.getResult());
        // Status 0 without a result gives null, and so does a null object.
        assertNull(SetDeviceIDResponseJson.parse(new JSONObject("{\"status\":0}")));
        assertNull(SetDeviceIDResponseJson.parse(null));
    }

    @Test
    public void regStateParsesExactly68Bytes() throws Exception {
        // Layout: a 64-byte domain padded with zeros, then the 4-byte result at offset 64, 68
        // bytes in all.
        byte[] packet = new byte[68];
        byte[] domain = "door.example".getBytes(StandardCharsets.UTF_8);
        System.arraycopy(domain, 0, packet, 0, domain.length);
        System.arraycopy(NumberByteUtil.int2bs(Struct_reg_state.TYPE_REGISTER_BUSY), 0, packet, 64, 4);
        Struct_reg_state state = Struct_reg_state.parse(packet);
        assertEquals("door.example", state.getDomain());
        assertEquals(Struct_reg_state.TYPE_REGISTER_BUSY, state.getRes());
        // One byte short, 67, gives null.
        assertNull(Struct_reg_state.parse(Arrays.copyOf(packet, 67)));
    }

    /** Four 64-byte text fields, expires, contentsize (+1 for the \0), then the content. */
    @Test
    public void eventInfoBytesRoundTrip() {
        Struct_wrt_sub_pub_event_info info = new Struct_wrt_sub_pub_event_info();
        info.setPresentity("alice");
        info.setEventname("presence");
        info.setType("application");
        info.setSubtype("pidf+xml");
        info.setExpires(3600);
        info.setContentsize(3);
        info.setContent("abc");
        byte[] bytes = info.toBytes();
        // 268 bytes: 256 for the four text fields, then expires, contentsize and 4 bytes of
        // content.
        assertEquals(64 * 4 + 4 + 4 + 4, bytes.length);
        String[] fields = new String[4];
        for (int i = 0; i < 4; i++) {
            // trim drops the zero padding after each text.
            fields[i] = new String(bytes, 64 * i, 64, StandardCharsets.UTF_8).trim();
        }
        assertArrayEquals(new String[]{"alice", "presence", "application", "pidf+xml"}, fields);
        assertEquals(3600, NumberByteUtil.bs2int(Arrays.copyOfRange(bytes, 256, 260)));
        // contentsize was set to 3 but is written as 4 to count the trailing \0.
        assertEquals(4, NumberByteUtil.bs2int(Arrays.copyOfRange(bytes, 260, 264)));
        assertArrayEquals("abc\0".getBytes(StandardCharsets.UTF_8), Arrays.copyOfRange(bytes, 264, 268));
    }

    @Test
    public void authHelperStoresListsNewestFirstAndFindsBySerial() {
        // Resets the helper's static instance so this test opens a new database.
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        Application app = RuntimeEnvironment.getApplication();
        AuthHelper.insert(app, "acct@example.com", map("AB12", 1000L));
        AuthHelper.insert(app, "acct@example.com", map("CD34", 2000L));
        // A null map stores nothing, so the account has 2 rows.
        AuthHelper.insert(app, "acct@example.com", null);
        ArrayList<AuthMap> maps = AuthHelper.queryAuthMaps(app, "acct@example.com");
        assertEquals(2, maps.size());
        // CD34, inserted second and with the later end, comes first.
        assertEquals("CD34", maps.get(0).getSerialNumber());
        assertEquals(2000L, maps.get(0).getEndTime());
        assertEquals("owner@example.com", maps.get(1).getOwnerUsername());
        assertEquals(1, maps.get(1).getStatus());
        // The lower-case "ab12" finds AB12, so the serial match ignores case.
        assertTrue(AuthHelper.queryAuthMsgBySeri(app, "acct@example.com", "ab12"));
        assertFalse(AuthHelper.queryAuthMsgBySeri(app, "acct@example.com", "EF56"));
        // Rows are kept per account; another account sees none.
        assertTrue(AuthHelper.queryAuthMaps(app, "other@example.com").isEmpty());
    }

    private static AuthMap map(String serial, long end) {
        AuthMap map = new AuthMap();
        map.setSerialNumber(serial);
        map.setDoorId("0A1B2C3D4E5F6071");
        // Every row starts 500 ms before its end, for door 0A1B2C3D4E5F6071 with status 1.
        map.setStartTime(end - 500);
        map.setEndTime(end);
        map.setOwnerUsername("owner@example.com");
        map.setStatus(1);
        return map;
    }

    /** Declared in the manifest, it starts; it offers no binding. */
    @Test
    public void bluetoothLeServiceStartsAndOffersNoBinding() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, BluetoothLeService.class);
        // A resolved service means the manifest declares it.
        assertNotNull(app.getPackageManager().resolveService(intent, 0));
        ServiceController<BluetoothLeService> service =
                Robolectric.buildService(BluetoothLeService.class, intent).create().startCommand(0, 1);
        assertNull(service.get().onBind(intent));
        service.destroy();
    }

    @Test
    public void infoActivityStartsAndFinishesWithTheOthers() {
        // setup() runs the activity up to resumed.
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertFalse(info.isFinishing());
        // finishAll marks the activity as finishing.
        ActivityCollector.finishAll();
        assertTrue(info.isFinishing());
    }
}
