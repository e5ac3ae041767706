/*
 * Stand-in for a Bluetooth door device (no real door can be had here). Configured with its
 * address, advertised name, signal strength, mac, door id, keys, sha1, sn, gateway mac, model
 * (96-byte reply with sn and gateway mac, or 64-byte without) and collection mode. On
 * Robolectric's Bluetooth shadows it advertises to the app's LeScanCallbacks, accepts the GATT
 * connection, and answers the frames the app writes (seen through DoorGatt) with the app's own
 * protocol classes, computing every reply from what the app wrote and from its own state.
 *
 * Frames (ProtocolAdapter): [head][whole length][command][data...]. Replies:
 *   SEND_GET_KEY_2 (16-character code)  -> SEND_GET_DATA: AES([crc 4][seed 4][door id 8]),
 *       crc = low 4 bytes of Math2B(code, KEY_2), seed fresh per handshake.
 *   SEND_GET_COLL (AES([Math3B check 4][12 zeros])) -> when the check is right: the data,
 *       AES-encrypted and sent in 16-byte pieces as 20-byte frames [index][16 bytes],
 *       SEND_GET_COLL1 0..5 (96-byte model) or SEND_GET_COLL 0..3 (64-byte model); one frame
 *       with index -1 when collection mode is off; nothing when the check is wrong.
 *   SEND_GET_KEY_3 (AES(check 4)) then SEND_GET_NAME (AES(16-byte UTF-8 name)) -> SEND_GET_NAME
 *       [0] renamed, or [1] when the KEY_3 check failed or was not sent.
 * Data: 0-5 mac, 6-21 door key, 22-37 bluetooth key, 38-57 sha1, 58-63 zero, then (96 only)
 *   64-78 sn as ASCII digits, 79-88 gateway mac, 89-95 zero.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lansato.bleadmin.coder.AESCoder;
import com.lansato.bleadmin.coder.WRTCoder;
import com.lansato.bleadmin.data.BleUUID;
import com.lansato.bleadmin.data.CmdID;
import com.lansato.bleadmin.data.Protocol;
import com.lansato.bleadmin.data.ProtocolAdapter;
import com.lansato.bleadmin.data.SampleGattAttributes;
import com.lansato.bleadmin.util.NumberByteUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;

public class Door {
    private static final String KEY_2 = "PLACEHOLDER_KEY_2";
    private static final String KEY_3 = "PLACEHOLDER_KEY_3";
    private static final Map<BluetoothGatt, Door> connected = new WeakHashMap<>();

    public final String address;
    private String name;
    private final int rssi;
    private byte[] mac = new byte[6];
    private byte[] doorId = new byte[8];
    private byte[] doorKey = new byte[16];
    private byte[] bluetoothKey = new byte[16];
    private byte[] sha1 = new byte[20];
    private String sn = "";
    private byte[] gatewayMac = new byte[10];
    private boolean longModel = true;
    private boolean collectionMode = true;

    private BluetoothGattCharacteristic notify;
    private boolean subscribed;
    private byte[] seed;
    private boolean key3Passed;

    public Door(String address, String name, int rssi) {
        this.address = address;
        this.name = name;
        this.rssi = rssi;
    }

    public Door mac(String hex) { mac = bytes(hex, 6); return this; }
    public Door doorId(String hex) { doorId = bytes(hex, 8); return this; }
    public Door doorKey(String hex) { doorKey = bytes(hex, 16); return this; }
    public Door bluetoothKey(String hex) { bluetoothKey = bytes(hex, 16); return this; }
    public Door sha1(String hex) { sha1 = bytes(hex, 20); return this; }
    public Door sn(String digits) {
        if (!digits.matches("[0-9]{15}")) throw new IllegalArgumentException("sn is 15 digits");
        sn = digits;
        return this;
    }
    public Door gatewayMac(String hex) { gatewayMac = bytes(hex, 10); return this; }
    /** true: the 96-byte reply with sn and gateway mac; false: the 64-byte reply without. */
    public Door longModel(boolean on) { longModel = on; return this; }
    public Door collectionMode(boolean on) { collectionMode = on; return this; }

    public String name() {
        return name;
    }

    /** Powers the door on: the app's connectGatt to its address now reaches it. */
    public Door install() {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(gatt -> accept(gatt));
        return this;
    }

    /** One advertising round: every LeScanCallback registered now (a running scan) gets the advert. */
    public void advertise() {
        BluetoothAdapter adapter = adapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, rssi, advert());
        }
    }

    /** AD structures: the complete list of 128-bit service UUIDs (least significant byte first), the complete local name. */
    byte[] advert() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[Math.max(62, 20 + nameBytes.length)];
        record[0] = 17;
        record[1] = 0x07;
        UUID uuid = BleUUID.WRT_SERVICE_UUID;
        for (int i = 0; i < 8; i++) {
            record[2 + i] = (byte) (uuid.getLeastSignificantBits() >>> (8 * i));
            record[10 + i] = (byte) (uuid.getMostSignificantBits() >>> (8 * i));
        }
        record[18] = (byte) (nameBytes.length + 1);
        record[19] = 0x09;
        System.arraycopy(nameBytes, 0, record, 20, nameBytes.length);
        return record;
    }

    private void accept(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(BleUUID.WRT_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(BleUUID.CHAR_NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BleUUID.CHAR_WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        subscribed = false;
        seed = null;
        key3Passed = false;
        connected.put(gatt, this);
        // connectGatt has not returned yet: the link comes up a moment later, as on a device.
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
    }

    static Door connectedTo(BluetoothGatt gatt) {
        return connected.get(gatt);
    }

    /** The app wrote the notify characteristic's configuration descriptor. */
    void descriptorWritten(BluetoothGattDescriptor descriptor) {
        if (descriptor.getCharacteristic() == notify) {
            subscribed = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
    }

    /** The app wrote a frame to the write characteristic. */
    void received(BluetoothGatt gatt, byte[] frame) {
        if (frame == null || frame.length < 3 || frame[1] != frame.length) {
            return;
        }
        byte command = frame[2];
        byte[] plain = AESCoder.desEncrypt(Arrays.copyOfRange(frame, 3, frame.length));
        if (plain == null) {
            return;
        }
        if (command == CmdID.SEND_GET_KEY_2[0]) {
            String code = new String(plain, StandardCharsets.UTF_8);
            seed = new byte[4];
            new SecureRandom().nextBytes(seed);
            key3Passed = false;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(low4(WRTCoder.Math2B(code, KEY_2)), 0, 4);
            body.write(seed, 0, 4);
            body.write(doorId, 0, 8);
            reply(gatt, CmdID.SEND_GET_DATA, AESCoder.encrypt(body.toByteArray()));
        } else if (command == CmdID.SEND_GET_KEY_3[0]) {
            key3Passed = thirdRoundPassed(plain);
        } else if (command == CmdID.SEND_GET_NAME[0]) {
            if (key3Passed) {
                int end = plain.length;
                while (end > 0 && plain[end - 1] == 0) {
                    end--;
                }
                name = new String(plain, 0, end, StandardCharsets.UTF_8);
            }
            reply(gatt, CmdID.SEND_GET_NAME, new byte[]{(byte) (key3Passed ? 0 : 1)});
            key3Passed = false;
        } else if (command == CmdID.SEND_GET_COLL[0]) {
            if (!thirdRoundPassed(plain)) {
                return;
            }
            byte[] dataCommand = longModel ? CmdID.SEND_GET_COLL1 : CmdID.SEND_GET_COLL;
            if (!collectionMode) {
                byte[] refused = new byte[17];
                refused[0] = -1;
                reply(gatt, dataCommand, refused);
                return;
            }
            byte[] encrypted = AESCoder.encrypt(data());
            for (int index = 0; index < encrypted.length / 16; index++) {
                byte[] piece = new byte[17];
                piece[0] = (byte) index;
                System.arraycopy(encrypted, index * 16, piece, 1, 16);
                reply(gatt, dataCommand, piece);
            }
        }
    }

    private boolean thirdRoundPassed(byte[] plain) {
        return seed != null && plain.length >= 4
                && Arrays.equals(Arrays.copyOf(plain, 4), low4(WRTCoder.Math3B(new String(seed), KEY_3)));
    }

    private byte[] data() {
        byte[] data = new byte[longModel ? 96 : 64];
        System.arraycopy(mac, 0, data, 0, 6);
        System.arraycopy(doorKey, 0, data, 6, 16);
        System.arraycopy(bluetoothKey, 0, data, 22, 16);
        System.arraycopy(sha1, 0, data, 38, 20);
        if (longModel) {
            byte[] snBytes = sn.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(snBytes, 0, data, 64, snBytes.length);
            System.arraycopy(gatewayMac, 0, data, 79, 10);
        }
        return data;
    }

    /** A notification on the notify characteristic, delivered as the Bluetooth stack would: later, and only when subscribed. */
    private void reply(final BluetoothGatt gatt, byte[] command, byte[] datas) {
        if (!subscribed) {
            return;
        }
        Protocol protocol = new Protocol();
        protocol.setCommand(command);
        protocol.setDatas(datas);
        final byte[] frame = ProtocolAdapter.buildDatas(protocol);
        new Handler(Looper.getMainLooper()).post(() -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            if (shadow.isConnected()) {
                notify.setValue(frame);
                shadow.getGattCallback().onCharacteristicChanged(gatt, notify);
            }
        });
    }

    private static byte[] low4(long crc32) {
        return Arrays.copyOfRange(NumberByteUtil.longToBytes(crc32), 4, 8);
    }

    private static byte[] bytes(String hex, int length) {
        if (hex.length() != length * 2) throw new IllegalArgumentException(hex + " is not " + length + " bytes");
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }
}
