/*
 * Scans for BLE door-access devices whose advertising data carries BleUUID.WRT_SERVICE_UUID and
 * lists them with the strongest signal first. A tap or long press then runs an encrypted challenge
 * exchange with the chosen device, either to collect its credentials into a local record or to
 * rename it. A click sets randomCode2 and booModifyName, arms the 8-second watchdog and calls
 * connect; the connection callback starts service discovery, onServicesDiscovered enables
 * notifications and sends the SEND_GET_KEY_2 frame, and every later step is driven by the device's
 * replies in onCharacteristicChanged. Those steps share deviceName, address, doorId, randomCode2
 * and collInfoByteArray as fields, so a second exchange started meanwhile would overwrite them.
 * GATT callbacks arrive off the main thread, so dialogs and toasts are posted through mHandler,
 * mToastHandler or runOnUiThread.
 */
package com.lansato.bleadmin.ui;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lansato.bleadmin.R;
import com.lansato.bleadmin.coder.AESCoder;
import com.lansato.bleadmin.coder.StringRandom;
import com.lansato.bleadmin.coder.WRTCoder;
import com.lansato.bleadmin.config.CloudConfig;
import com.lansato.bleadmin.data.BleUUID;
import com.lansato.bleadmin.data.CmdID;
import com.lansato.bleadmin.data.Protocol;
import com.lansato.bleadmin.data.ProtocolAdapter;
import com.lansato.bleadmin.data.SampleGattAttributes;
import com.lansato.bleadmin.sql.CollHelper;
import com.lansato.bleadmin.sql.UploadedHelper;
import com.lansato.bleadmin.sql.map.CollMap;
import com.lansato.bleadmin.util.L;
import com.lansato.bleadmin.util.NumberByteUtil;
import com.lansato.bleadmin.util.ScannerServiceParser;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Pattern;

public class CollBleInfoActivity extends BaseActivity {
    private final static String TAG = "CollBleInfoActivity";

    /**
     * The pending 8-second watchdog armed by dilogTimer; both fields are null whenever no watchdog
     * is scheduled.
     */
    private TimerTask task;
    private Timer timer;
    private boolean booTimer;//true为正在进入连接状态
    /**
     * Reset to false by the collect click and read only by the watchdog handler, together with
     * booUp, to choose which hint to show.
     */
    private boolean booColl;//采集已完成
    private boolean booUp;//上传已完成
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Assigned by the runnable that connect posts to mHandler, so right after connect returns it
     * still holds null or the previous client.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Address of the last connect request; the disconnect callback clears it, so the next connect
     * builds a new client instead of reusing the closed one.
     */
    private String mBluetoothDeviceAddress;
    private BluetoothManager mBluetoothManager;
    /**
     * Looked up after service discovery; notifyBle and writeData do nothing while it is null.
     */
    private BluetoothGattService mBluetoothGattService;
    /**
     * True between startScanDevice and stopScanDevice; scan results that arrive while it is false
     * are dropped.
     */
    private boolean mScanning;
    private Handler mHandler;
    /**
     * Milliseconds the scan runs before scanTimeout stops it.
     */
    private static final int SCAN_PERIOD = 2000;
    /**
     * Message codes that the GATT callback sends to mToastHandler after a rename reply.
     */
    private static final int RE_NAME_SUCCESS = 0;
    private static final int RE_NAME_FAILED = 1;
    /**
     * Static, so it outlives any one activity instance; DoorAdapter holds this same list, which is
     * why adding to it and then calling notifyDataSetChanged updates the screen. startScanDevice
     * clears it.
     */
    private static ArrayList<ScanInfo> mScanResults = new ArrayList<ScanInfo>();
    /**
     * A fresh random code for each exchange. It is encrypted into the SEND_GET_KEY_2 frame and
     * used again to check the device's SEND_GET_DATA reply.
     */
    private String randomCode2;
    private DoorAdapter doorAdapter;
    private ProgressDialog refreshProgressDialog;
    private ProgressDialog scanProgressDialog;
    private ListView list;
    /**
     * For a collection, the tapped entry's scanned name, later prefilled in the form; for a
     * rename, the new name that is sent and then written into the list.
     */
    private String deviceName;
    //重命名中
    private boolean booModifyName;
    /**
     * MAC of the device being renamed, matched case-insensitively against the list when the rename
     * succeeds.
     */
    private String address;
    /**
     * Set from bytes 8 to 15 of the verified SEND_GET_DATA reply; read when checking upload status
     * and when storing the collected record.
     */
    private String doorId;
    /**
     * Reassembles the 16-byte chunks of a collection reply; chunk 0 resets it.
     */
    private ByteArrayOutputStream collInfoByteArray = new ByteArrayOutputStream();
    /**
     * Created on the main thread in showToast, so messages sent from the GATT callback thread show
     * their toasts on the main thread.
     */
    private Handler mToastHandler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coll_info);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("采集");

        list = findViewById(R.id.list);
        doorAdapter = new DoorAdapter(this, mScanResults);
        list.setAdapter(doorAdapter);
        showToast();
        list.setOnItemClickListener(listOnItemClickListener);
        list.setOnItemLongClickListener(listOnItemLongClickListener);
        mHandler = new Handler();
        initialize(this);
        refreshProgressDialog = new ProgressDialog(this);
        scanProgressDialog = new ProgressDialog(this);
        startScanDevice();
    }

    /**
     * 连接到BLE设备。结果异步报告通过
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * .回调。
     *
     * @param address
     *          远程设备的硬件MAC地址
     *
     * @return 如果连接开始成功返回真，其他假。
     */
    public boolean connect(String address) {
        // Returning false here starts no connection, but a click handler has already shown the
        // progress dialog; the watchdog then ends the attempt after 8 seconds.
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // 先前连接的设备。尝试重新连接。
        if (mBluetoothDeviceAddress != null
                && address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            Log.d(TAG,
                    "Trying to use an existing mBluetoothGatt for connection.");
            if (mBluetoothGatt.connect()) {
                return true;
            } else {
                return false;
            }
        }
        final BluetoothDevice device = mBluetoothAdapter
                .getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }

        // connectGatt runs later on mHandler's thread with autoConnect false, which makes a direct
        // attempt; its result arrives in mGattCallback.onConnectionStateChange.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mBluetoothGatt = device.connectGatt(CollBleInfoActivity.this, false, mGattCallback);
            }
        });
        Log.d(TAG, "Trying to create a new connection.");
        // Recorded at once, before the posted connectGatt has created the client.
        mBluetoothDeviceAddress = address;
        return true;
    }

    /**
     * Stops the scan first so that scan results no longer reach a destroyed activity, then clears
     * pending posts and releases the GATT client.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mScanning) {
            stopScanDevice();
        }
        // Writes and connects still waiting on mHandler would find the client released by close.
        mHandler.removeCallbacksAndMessages(null);
        close();

    }

    /**
     * 关闭客户端
     */
    public void close() {
        // The watchdog is stopped first so that it cannot later show a dialog or disconnect on a
        // closed client; the field is then nulled so that disconnect and
        // setCharacteristicNotification return early.
        stopTimer();
        disconnect();
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Uses reflection on the grandparent class of the dialog, which for this support AlertDialog
     * is android.app.Dialog, to set its mShowing flag. Dialog's dismiss returns early while
     * mShowing is false, so a button press leaves the dialog open. Passing true restores normal
     * closing. If the field cannot be found, the exception is printed and the dialog closes as
     * usual.
     */
    public static void closeDialog(DialogInterface dialog, boolean booClose) {
        try {
            final Field field = dialog.getClass()
                    .getSuperclass().getSuperclass()
                    .getDeclaredField("mShowing");
            field.setAccessible(true);
            // 设置mShowing变量，false时点击按钮后对话框不关闭
            field.set(dialog, booClose);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from the GATT callback thread. Stopping the timer keeps the watchdog from adding a
     * second hint, and the hint dialog is posted to mHandler because it must be shown on the main
     * thread.
     */
    private void collFailed() {
        stopTimer();
        disconnect();
        refreshProgressDialog.cancel();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                hintDialog("采集失败");
            }
        });

    }

    AdapterView.OnItemClickListener listOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // Asks for confirmation first; the tapped position is read again from mScanResults
            // when OK is pressed.
            final AlertDialog alertDialog = new AlertDialog.Builder(CollBleInfoActivity.this)
                    .setMessage("是否采集蓝牙门禁信息?")
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            refreshProgressDialog.setMessage("正在采集...");
                            refreshProgressDialog.setCanceledOnTouchOutside(false);
                            refreshProgressDialog.show();
                            // Clearing the flags makes a reply handled in onCharacteristicChanged
                            // follow the collection branch rather than the rename branch.
                            booColl = false;
                            booUp = false;
                            booModifyName = false;//关闭重命名传输
                            deviceName = mScanResults.get(position).getName();
                            // The watchdog is armed before connect, so an attempt that never
                            // reaches the device still ends after 8 seconds.
                            dilogTimer();
                            // A new code for each attempt; setCharacteristicNotification reads it
                            // once notifications are on.
                            randomCode2 = StringRandom.getStringRandom();
                            connect(mScanResults.get(position).getAddress());
                        }
                    })
                    .setNegativeButton(R.string.cancel, null).create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }
    };
    AdapterView.OnItemLongClickListener listOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Captured now so that the OK handler renames the entry that was long-pressed, even if
            // the list changes while the dialog is open.
            final ScanInfo scanInfo = mScanResults.get(position);
            View rootView = LayoutInflater.from(CollBleInfoActivity.this).inflate(R.layout.editview_only_one, null);
            final EditText editText = rootView.findViewById(R.id.editText1);
            // Caps the new name at 12 UTF-8 bytes, which keeps it within the 16-byte field that
            // encode builds; the wrapped watcher does nothing.
            ByteLimitWatcher mTextWatcher = new ByteLimitWatcher(editText, new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            }, 12) {
            };

            editText.addTextChangedListener(mTextWatcher);
            new AlertDialog.Builder(CollBleInfoActivity.this)
                    .setTitle("重命名")
                    .setMessage("自定义门禁名称:")
                    .setView(rootView)
                    .setIcon(R.mipmap.rename)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Trimmed, so leading and trailing spaces are neither sent nor checked
                            // for emptiness.
                            deviceName = editText.getText().toString().trim();
                            if (TextUtils.isEmpty(deviceName)) {
                                Toast.makeText(CollBleInfoActivity.this, "名字不能为空", Toast.LENGTH_SHORT).show();
                            } else {
                                refreshProgressDialog.setMessage("重命名正在进行...");
                                refreshProgressDialog.setCanceledOnTouchOutside(false);
                                refreshProgressDialog.show();
                                // Stored so that the rename reply can find the list entries to
                                // update.
                                address = scanInfo.getAddress();
                                booModifyName = true;//启动重命名传输
                                dilogTimer();
                                randomCode2 = StringRandom.getStringRandom();
                                connect(scanInfo.getAddress());
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create().show();
            return true;
        }
    };
    /**
     * These callbacks run on a Bluetooth binder thread, not the main thread, so every dialog or
     * toast they trigger is posted.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] data = characteristic.getValue();
            // A reply frame carries its total length in index 1 and the command in index 2; the
            // payload starts at index 3. Index 0 is not read.
            if (data == null || data.length < 3) {
                return;
            }
            L.e(TAG, "收到数据 " + NumberByteUtil.bytesPrintString(data));
            // data[1] is a signed byte, so a stated length above 127 reads as negative and the
            // frame is ignored. Example: a 20-byte notification with data[1] = 19 gives a 16-byte
            // payload from index 3 to 18, and index 19 is not used.
            final int len = data[1];
            if (len >= 3 && len <= data.length) {
                Log.e(TAG, "data[2]:" + data[2]);
                if (data[2] == CmdID.SEND_GET_DATA[0]) {
                    byte[] src = new byte[len - 3];
                    System.arraycopy(data, 3, src, 0, len - 3);
                    byte[] real = AESCoder.desEncrypt(src);
                    // At least 16 bytes are needed because the door ID is read from index 8 up to
                    // 16 of the decrypted reply.
                    if (real == null || real.length < 16) {
                        collFailed();
                        return;
                    }
                    // The first 4 decrypted bytes are the device's answer to the randomCode2
                    // challenge.
                    byte[] real2 = new byte[4];
                    System.arraycopy(real, 0, real2, 0, 4);
                    // The check uses the bytes from index 4 to the end of the value derived from
                    // randomCode2. That is the same code the SEND_GET_KEY_2 frame sent, so
                    // randomCode2 must not change between that write and this reply.
                    long crc32 = WRTCoder.Math2B(randomCode2, "PLACEHOLDER_KEY_2");
                    byte[] crc32Bytes = NumberByteUtil.longToBytes(crc32);
                    byte[] crc32BytesTail = Arrays.copyOfRange(crc32Bytes, 4, crc32Bytes.length);
                    if (NumberByteUtil.compare(crc32BytesTail, real2)) {
                        L.e(TAG, "收到结果二正确");
                        // Bytes 8 to 15 of the decrypted reply hold the door ID, which is kept in
                        // a field for the collection step.
                        byte[] doorIdBytes = new byte[8];
                        System.arraycopy(real, 8, doorIdBytes, 0, 8);
                        try {
                            doorId = NumberByteUtil.bytes2string(doorIdBytes);
                        } catch (Exception e) {
                            e.printStackTrace();
                            collFailed();
                        }
                        // Bytes 4 to 7 form the third challenge. new String uses the platform
                        // default charset, which is UTF-8 on Android, and its tail bytes become
                        // the answer sent back.
                        byte[] ram3 = new byte[4];
                        System.arraycopy(real, 4, ram3, 0, 4);
                        long resultThird = WRTCoder.Math3B(new String(ram3), "PLACEHOLDER_KEY_3");
                        byte[] resultThirdBytes = NumberByteUtil.longToBytes(resultThird);
                        byte[] result3Bytes = Arrays.copyOfRange(resultThirdBytes, 4, resultThirdBytes.length);

                        if (booModifyName) {
                            //重命名发送第三轮验证数据
                            Protocol protocol = new Protocol();
                            protocol.setCommand(CmdID.SEND_GET_KEY_3);
                            protocol.setDatas(AESCoder.encrypt(result3Bytes));
                            byte[] result = ProtocolAdapter.buildDatas(protocol);
                            writeData(result);
                            // The name frame is queued by a separate Timer 250 ms after the key-3
                            // write was posted, and writeData adds its own 250 ms. The key-3 write
                            // therefore runs about 250 ms after this point and the name write
                            // about 500 ms after, which keeps them in that order.
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    //重命名发送门禁名称

                                    Protocol nameProtocol = new Protocol();
                                    nameProtocol.setCommand(CmdID.SEND_GET_NAME);
                                    // encode turns the name into the fixed 16-byte field before
                                    // encryption.
                                    nameProtocol.setDatas(AESCoder.encrypt(encode(deviceName,"UTF-8")));
                                    byte[] nameResult = ProtocolAdapter.buildDatas(nameProtocol);
                                    Log.e("wrtshenzhen","发送重命名数据");
                                    writeData(nameResult);

                                }
                            }, 250);
                        } else {
                            //采集发送第三轮验证数据
                            byte[] collInfo = new byte[16];
                            byte[] tempBytes = new byte[10];
                            System.arraycopy(result3Bytes, 0, collInfo, 0, 4);
                            System.arraycopy(tempBytes, 0, collInfo, 4, 10);
                            Log.e(TAG, "爷爷的我进入采集了");
                            Protocol protocol = new Protocol();
                            protocol.setCommand(CmdID.SEND_GET_COLL);
                            protocol.setDatas(AESCoder.encrypt(collInfo));
                            byte[] result = ProtocolAdapter.buildDatas(protocol);
                            writeData(result);
                        }
                    } else {
                        L.e(TAG, "收到结果二错误");
                        collFailed();
                    }

                } else if (data[2] == CmdID.SEND_GET_NAME[0]) {
                    //重命名返回数据
                    byte[] src = new byte[len - 3];
                    System.arraycopy(data, 3, src, 0, len - 3);

                    L.e("重命名应答", NumberByteUtil.bytes2string(src));
                    // The timer is stopped here because the exchange is over; otherwise the
                    // watchdog would later disconnect again.
                    stopTimer();
                    refreshProgressDialog.cancel();
                    if (src.length > 0 && src[0] == 0) {
                        Log.e("wrtshenzhen","重命名成功");
                        //重命名成功
                        Message message = new Message();
                        message.what = RE_NAME_SUCCESS;
                        mToastHandler.sendMessage(message);
                        // Every entry whose MAC matches, in any letter case, takes the new name.
                        for (ScanInfo scanInfo : mScanResults) {
                            L.e("-->",scanInfo.getAddress()+" "+address);
                            if (scanInfo.getAddress().equalsIgnoreCase(address)) {
                                scanInfo.setName(deviceName);
                            }
                        }
                    } else if (src.length > 0 && src[0] == 1) {
                        Log.e("wrtshenzhen","重命名失败");
                        //重命名失败
                        Message message = new Message();
                        message.what = RE_NAME_FAILED;
                        mToastHandler.sendMessage(message);
                    }
                    disconnect();
                } else if (data[2] == CmdID.SEND_GET_COLL1[0]) {
                    // data[3] is read next, so frames shorter than 4 bytes end the collection.
                    if (data.length < 4) {
                        collFailed();
                        return;
                    }
                    Log.e(TAG, "CmdID.SEND_GET_COLL[0]轻轻地我来了:" + CmdID.SEND_GET_COLL1[0]);
                    Log.e(TAG, "采集信息data[3]:" + data[3]);
                    Log.e(TAG, "采集信息data:" + NumberByteUtil.bytes2string(data));
                    // A sequence value of -1 is the device refusing; per the hint text, the door
                    // has to be put into collection mode first.
                    if (data[3] == -1) {
                        //采集失败
                        stopTimer();
                        disconnect();
                        refreshProgressDialog.cancel();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hintDialog("采集失败，门禁需进入采集模式");
                            }
                        });
                    } else if (data.length < 20) {
                        collFailed();
                    } else if (data[3] == 0) {
                        // Chunk 0 discards anything left from an earlier attempt. Chunks are
                        // appended in arrival order; only 0 resets, only 5 decrypts, and sequence
                        // values above 5 are ignored.
                        collInfoByteArray.reset();
                        collInfoByteArray.write(data, 4, 16);
                    } else if (data[3] == 1) {
                        collInfoByteArray.write(data, 4, 16);
                    } else if (data[3] == 2) {
                        collInfoByteArray.write(data, 4, 16);
                    } else if (data[3] == 3) {
                        collInfoByteArray.write(data, 4, 16);
                    } else if (data[3] == 4) {
                        collInfoByteArray.write(data, 4, 16);
                    } else if (data[3] == 5) {
                        // With chunks 0 to 5 each received once, the buffer holds 6 × 16 = 96
                        // bytes before decryption.
                        collInfoByteArray.write(data, 4, 16);
                        //解密
                        byte[] result = AESCoder.desEncrypt(collInfoByteArray.toByteArray());
                        if (result == null) {
                            collFailed();
                            return;
                        }
                        L.e(TAG, "数据长度 " + result.length);
                        L.e(TAG, "0x05-----" + "");
                        // Layout of the 96 decrypted bytes: MAC 0–5, door key 6–21, Bluetooth key
                        // 22–37, SHA-1 38–57, serial 64–78, gateway MAC 79–88. Bytes 58–63 and
                        // 89–95 are not read.
                        if (result.length == 96) {
                            //需要去掉后面的校验值
                            try {
                                String mac = NumberByteUtil.bytes2string(Arrays.copyOfRange(result, 0, 6));
                                String doorKey = NumberByteUtil.bytes2string(Arrays.copyOfRange(result, 6, 22));
                                String bluetoothKey = NumberByteUtil.bytes2string(Arrays.copyOfRange(result, 22, 38));
                                String sha1 = NumberByteUtil.bytes2string(Arrays.copyOfRange(result, 38, 58));
                            String sn = NumberByteUtil.bytes2string(Arrays.copyOfRange(result, 64, 79));
                            String sbMac = NumberByteUtil.bytes2string(Arrays.copyOfRange(result, 79, 89));
                                L.e(TAG, "mac " + mac);
                                L.e(TAG, "sha1 " + sha1);
                                L.e(TAG, "doorid " + doorId);
                                L.e(TAG, "sn " + sn);
                                L.e(TAG, "sbMac " + sbMac);
                                //采集完成
                                disconnect();
                                refreshProgressDialog.cancel();
                                // The stored username scopes both the upload check and the local
                                // insert.
                                String username = CloudConfig.getCloudConfig().getString(CollBleInfoActivity.this, "key_username");
                                // A door already uploaded for this user is only reported, and
                                // nothing is stored.
                                boolean booHad = UploadedHelper.hadDoor(CollBleInfoActivity.this, username, doorId);
                                if (booHad) {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(CollBleInfoActivity.this, "该门禁已上传，无需重新采集", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                } else {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Built inside the posted runnable because views and
                                            // dialogs must be created on the main thread; the
                                            // parsed strings are captured as effectively final
                                            // locals.
                                            View view = LayoutInflater.from(CollBleInfoActivity.this).inflate(R.layout.dialog_coll_info, null);
                                            final RadioButton rb1 = view.findViewById(R.id.rb1);
                                            final RadioButton rb2 = view.findViewById(R.id.rb2);
                                            final RadioButton rb3 = view.findViewById(R.id.rb3);
                                            final EditText etAddress = view.findViewById(R.id.et_address);
                                            final EditText etDoorname = view.findViewById(R.id.et_door_name);
                                            final EditText etNote = view.findViewById(R.id.et_note);

                                            // Prefilled with the name from the scan, which the
                                            // user may edit.
                                            etDoorname.setText(deviceName);
                                            AlertDialog.Builder builder = new AlertDialog.Builder(CollBleInfoActivity.this);
                                            builder
                                                    .setTitle("注意(请填写完整下列信息)")
                                                    .setView(view)
                                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // The non-short-circuit | evaluates all three
                                                            // isChecked calls, and at least one button must be
                                                            // checked.
                                                            if (!(rb1.isChecked() | rb2.isChecked() | rb3.isChecked())) {
                                                                Toast.makeText(CollBleInfoActivity.this, "请勾选地址类型", Toast.LENGTH_SHORT).show();
                                                                // Keeping the dialog open lets the user complete the
                                                                // form; the next OK press checks the fields again.
                                                                closeDialog(dialog, false);
                                                            } else if (TextUtils.isEmpty(etAddress.getText())) {
                                                                Toast.makeText(CollBleInfoActivity.this, "请填写地址", Toast.LENGTH_SHORT).show();
                                                                closeDialog(dialog, false);
                                                            } else if (TextUtils.isEmpty(etDoorname.getText())) {
                                                                Toast.makeText(CollBleInfoActivity.this, "请填写门禁名称", Toast.LENGTH_SHORT).show();
                                                                closeDialog(dialog, false);
                                                            } else {
                                                                CollMap collMap = new CollMap();
                                                                collMap.setMac(mac);
                                                             collMap.setDoorId(doorId);
                                                                collMap.setDoorkey(doorKey);
                                                                collMap.setBluetoothKey(bluetoothKey);
                                                                collMap.setNote(etNote.getText().toString());
                                                                collMap.setName(etDoorname.getText().toString());
                                                                collMap.setAddr(etAddress.getText().toString());
                                                                collMap.setSha1(sha1);
                                                                // The gateway MAC is the first 12 characters of the
                                                                // string built from bytes 79 to 88.
                                                                collMap.setGs_mac(sbMac.substring(0, 12));

                                                                // The serial is kept only as exactly 15 digits. For
                                                                // example "123456789012345" is stored, while 14
                                                                // digits or "12345678901234A" are stored as "".
                                                                // isNumeric also accepts an empty string, but the
                                                                // length test rules that out.
                                                                String sn1 = NumberByteUtil.hexString2String(sn);
                                                            if (sn1 != null && isNumeric(sn1) && sn1.length() == 15) {
                                                                    collMap.setSn(sn1);
                                                                } else {
                                                                    collMap.setSn("");
                                                                }
                                                                Log.e("wrtshenzhen", "NumberByteUtil.hexString2String(sn):" + NumberByteUtil.hexString2String(sn));

                                                                // Validation above ensured that one button is
                                                                // checked, so the else means rb3 and gives type 3.
                                                                if (rb1.isChecked()) {
                                                                    collMap.setAddrType(1);
                                                                } else if (rb2.isChecked()) {
                                                                    collMap.setAddrType(2);
                                                                } else {
                                                                    collMap.setAddrType(3);
                                                                }
                                                                // NOT_UP marks the record as not yet uploaded.
                                                                CollHelper.insert(CollBleInfoActivity.this, username, collMap, CollHelper.NOT_UP);
                                                                // Restores mShowing so the dialog closes after this
                                                                // successful save.
                                                                closeDialog(dialog, true);
                                                                Toast.makeText(CollBleInfoActivity.this, "采集成功", Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    })
                                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Also needed after a failed validation has set
                                                            // mShowing to false; without it, Cancel could not
                                                            // close the dialog.
                                                            closeDialog(dialog, true);
                                                        }
                                                    });
                                            AlertDialog dialog = builder.create();
                                            dialog.setCanceledOnTouchOutside(false);
                                            dialog.show();
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                collFailed();
                            }
                        } else {
                            collFailed();
                        }
                    }
                } else if (data[2] == CmdID.SEND_GET_COLL[0]) {
                    if (data.length < 4) {
                        collFailed();
                        return;
                    }
                    Log.e(TAG, "采集信息data[3]:" + data[3]);
                    Log.e(TAG, "采集信息data:" + NumberByteUtil.bytes2string(data));
                    if (data[3] == -1) {
                        //采集失败
                        stopTimer();
                        disconnect();
                        refreshProgressDialog.cancel();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hintDialog("采集失败，门禁需进入采集模式");
                            }
                        });
                    } else if (data.length < 20) {
                        collFailed();
                    } else if (data[3] == 0) {
                        collInfoByteArray.reset();
                        collInfoByteArray.write(data, 4, 16);
                    } else if (data[3] == 1) {
                        collInfoByteArray.write(data, 4, 16);
                    } else if (data[3] == 2) {
                        collInfoByteArray.write(data, 4, 16);
                    } else if (data[3] == 3) {
                        // With chunks 0 to 3 each received once, the buffer holds 4 × 16 = 64
                        // bytes.
                        collInfoByteArray.write(data, 4, 16);
                        //解密
                        byte[] result = AESCoder.desEncrypt(collInfoByteArray.toByteArray());
                        if (result == null) {
                            collFailed();
                            return;
                        }
                        L.e(TAG, "数据长度 " + result.length);
                        // Same field offsets as the 96-byte layout up to the SHA-1; bytes 58–63
                        // are not read, and there is no serial or gateway MAC.
                        if (result.length == 64) {
                            //需要去掉后面的校验值
                            try {
                                String mac = NumberByteUtil.bytes2string(Arrays.copyOfRange(result, 0, 6));
                            String doorKey = NumberByteUtil.bytes2string(Arrays.copyOfRange(result, 6, 22));
                            String bluetoothKey = NumberByteUtil.bytes2string(Arrays.copyOfRange(result, 22, 38));
                            String sha1 = NumberByteUtil.bytes2string(Arrays.copyOfRange(result, 38, 58));
                                L.e(TAG, "mac " + mac);
                                L.e(TAG, "sha1 " + sha1);
                                L.e(TAG, "doorid " + doorId);
                                //采集完成
                                disconnect();
                                refreshProgressDialog.cancel();
                                String username = CloudConfig.getCloudConfig().getString(CollBleInfoActivity.this, "key_username");
                                boolean booHad = UploadedHelper.hadDoor(CollBleInfoActivity.this, username, doorId);
                                if (booHad) {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(CollBleInfoActivity.this, "该门禁已上传，无需重新采集", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                } else {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            View view = LayoutInflater.from(CollBleInfoActivity.this).inflate(R.layout.dialog_coll_info, null);
                                            final RadioButton rb1 = view.findViewById(R.id.rb1);
                                            final RadioButton rb2 = view.findViewById(R.id.rb2);
                                            final RadioButton rb3 = view.findViewById(R.id.rb3);
                                            final EditText etAddress = view.findViewById(R.id.et_address);
                                            final EditText etDoorname = view.findViewById(R.id.et_door_name);
                                            final EditText etNote = view.findViewById(R.id.et_note);

                                            etDoorname.setText(deviceName);
                                            AlertDialog.Builder builder = new AlertDialog.Builder(CollBleInfoActivity.this);
                                            builder
                                                    .setTitle("注意(请填写完整下列信息)")
                                                    .setView(view)
                                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            if (!(rb1.isChecked() | rb2.isChecked() | rb3.isChecked())) {
                                                                Toast.makeText(CollBleInfoActivity.this, "请勾选地址类型", Toast.LENGTH_SHORT).show();
                                                                closeDialog(dialog, false);
                                                            } else if (TextUtils.isEmpty(etAddress.getText())) {
                                                                Toast.makeText(CollBleInfoActivity.this, "请填写地址", Toast.LENGTH_SHORT).show();
                                                                closeDialog(dialog, false);
                                                            } else if (TextUtils.isEmpty(etDoorname.getText())) {
                                                                Toast.makeText(CollBleInfoActivity.this, "请填写门禁名称", Toast.LENGTH_SHORT).show();
                                                                closeDialog(dialog, false);
                                                            } else {
                                                                // The record from this reply has no serial and no
                                                                // gateway MAC.
                                                                CollMap collMap = new CollMap();
                                                                collMap.setMac(mac);
                                                                collMap.setDoorId(doorId);
                                                                collMap.setDoorkey(doorKey);
                                                                collMap.setBluetoothKey(bluetoothKey);
                                                                collMap.setNote(etNote.getText().toString());
                                                                collMap.setName(etDoorname.getText().toString());
                                                                collMap.setAddr(etAddress.getText().toString());
                                                                collMap.setSha1(sha1);
                                                                if (rb1.isChecked()) {
                                                                    collMap.setAddrType(1);
                                                                } else if (rb2.isChecked()) {
                                                                    collMap.setAddrType(2);
                                                                } else {
                                                                    collMap.setAddrType(3);
                                                                }
                                                                CollHelper.insert(CollBleInfoActivity.this, username, collMap, CollHelper.NOT_UP);
                                                                closeDialog(dialog, true);
                                                                Toast.makeText(CollBleInfoActivity.this, "采集成功", Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    })
                                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            closeDialog(dialog, true);
                                                        }
                                                    });
                                            AlertDialog dialog = builder.create();
                                            dialog.setCanceledOnTouchOutside(false);
                                            dialog.show();
                                        }
                                    });

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                collFailed();
                            }
                        } else {
                            collFailed();
                        }
                    }
                }
            }
        }
        // Compiles the pattern on every call; the * quantifier means an empty string also returns
        // true.
        public boolean isNumeric(String str) {
            Pattern pattern = Pattern.compile("[0-9]*");
            return pattern.matcher(str).matches();
        }
        // On success, looks up the vendor service and enables notifications, which in turn sends
        // the first challenge. A failed discovery is only logged, and the watchdog ends the
        // attempt.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                L.e(TAG, "发现服务");
                mBluetoothGattService = getCustomGattService(BleUUID.WRT_SERVICE_UUID);
                notifyBle();
            } else {
                L.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        // Any state other than connected is treated as a disconnect. Service discovery runs on the
        // mBluetoothGatt field rather than on the gatt parameter, so it relies on connect's posted
        // runnable having already assigned the field.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            L.e(TAG, "status " + status + ", newState " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                L.e(TAG, "STATE_CONNECTED");
                mBluetoothGatt.discoverServices();
            } else {
                L.e(TAG, "STATE_DISCONNECTED");
                Log.i(TAG, "Disconnected from GATT server.");
                // Stopping the timer here is what ends the watchdog after a normal collection or
                // rename, since those paths only call disconnect.
                stopTimer();
                refreshProgressDialog.dismiss();
                // Forgetting the address makes the next connect call connectGatt again instead of
                // reusing this client, which is closed next.
                mBluetoothDeviceAddress = null;
                mBluetoothGatt.close();
                mBluetoothGatt.disconnect();
            }
        }
    };
    /**
     * The callback thread is not specified, so list changes are moved to the UI thread, where
     * DoorAdapter reads the same list.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi,
                             final byte[] scanRecord) {
            device.getName();
            Log.e(TAG, "回调 address " + device.getAddress() + ",rssi " + rssi);
            // Only devices that advertise the vendor service are considered, and only while
            // scanning is on.
            if (haveServiceUUID(scanRecord) && mScanning) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String address = device.getAddress();
                        // Entries are deduplicated by MAC in any letter case; the first RSSI seen
                        // is kept, and repeat results do not update it.
                        if (!containsMac(mScanResults, address)) {
                            String deviceName = ScannerServiceParser.decodeDeviceName(scanRecord, "UTF-8");
                            // Devices whose advertising data yields an empty name are skipped.
                            if (!"".equals(deviceName)) {
                                ScanInfo scanResult = new ScanInfo(deviceName, address, rssi);
                                mScanResults.add(scanResult);
                                // compareTo puts the strongest RSSI first, so the list stays
                                // ordered after each insert.
                                Collections.sort(mScanResults);
                                doorAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Turns on notifications for the notify characteristic of the vendor service; nothing happens
     * if discovery did not find that service.
     */
    private void notifyBle() {
        if (mBluetoothGattService != null) {
            BluetoothGattCharacteristic characteristic = mBluetoothGattService
                    .getCharacteristic(BleUUID.CHAR_NOTIFY_UUID);
            int charaProp = characteristic.getProperties();
            if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                setCharacteristicNotification(characteristic, true);
            }
        }
    }

    /**
     * 打开或关闭给定特征的通知，订阅后发送第二轮验证数据。
     *
     * @param characteristic
     *          指定的特征
     * @param enabled
     *          如果真，启用通知。假定禁用。
     */
    private void setCharacteristicNotification(
            BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Android needs both the local setCharacteristicNotification and a write of
        // ENABLE_NOTIFICATION_VALUE to the client configuration descriptor before the device sends
        // notifications.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            L.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        if (BleUUID.CHAR_NOTIFY_UUID.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic
                    .getDescriptor(UUID
                            .fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            descriptor
                    .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
            L.e("", "订阅成功");
            // Frame contents: the SEND_GET_KEY_2 command and randomCode2 encrypted; the device's
            // reply comes back as a SEND_GET_DATA notification.
            Protocol protocol = new Protocol();
            protocol.setCommand(CmdID.SEND_GET_KEY_2);
            // randomCode2 must already be set when notifications are enabled. Both click
            // handlers set it before calling connect.
            protocol.setDatas(AESCoder.encrypt(randomCode2.getBytes()));
            byte[] result = ProtocolAdapter.buildDatas(protocol);
            // writeData defers the write by 250 ms, so the descriptor write is issued before this
            // frame.
            writeData(result);
        }
    }

    /**
     * Writes only when the service is known and the write characteristic allows writes with or
     * without response; otherwise the frame is silently dropped.
     */
    private void writeData(byte[] data) {
        if (mBluetoothGattService != null) {
            final BluetoothGattCharacteristic characteristic = mBluetoothGattService
                    .getCharacteristic(BleUUID.CHAR_WRITE_UUID);
            int charaProp = characteristic.getProperties();
            if (((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)
                    || ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0)) {
                // Each frame is posted to mHandler 250 ms later, and onDestroy removes frames
                // still waiting.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        writeCharacteristic(characteristic, data);
                        Log.e(TAG,"发送数据 "+NumberByteUtil.bytesPrintString(data));
                    }
                }, 250);
            }
        }
    }

    /**
     * 写数据
     *
     * @param characteristic
     *          指定的特征
     * @param data
     *          要写的数据
     */
    private void writeCharacteristic(BluetoothGattCharacteristic characteristic,
                                     byte[] data) {
        // mBluetoothGatt is read when the posted write runs, not when writeData was called.
        characteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Returns null before a client exists or when the device does not offer the service.
     */
    private BluetoothGattService getCustomGattService(UUID uuid) {
        if (mBluetoothGatt == null)
            return null;
        return mBluetoothGatt.getService(uuid);
    }

    private Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread through mHandler SCAN_PERIOD ms after the scan starts; the
            // toast only appears if nothing was found in that window.
            stopScanDevice();
            scanProgressDialog.cancel();
            if (mScanResults.size()==0) {
                Toast.makeText(CollBleInfoActivity.this, "未搜索到门禁，请重新搜索.", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * 断开与远程设备的连接，结果通过
     * {@code BluetoothGattCallback#onConnectionStateChange} 异步回调。
     */
    public void disconnect() {
        // Only requests the disconnect; the client stays assigned until onConnectionStateChange or
        // close releases it.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            L.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        mBluetoothGatt.disconnect();

    }

    /**
     * Obtains the BluetoothManager once and fetches the adapter again on each call; false means
     * Bluetooth is not available, and mBluetoothAdapter is then null.
     */
    public boolean initialize(Context context) {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                L.w(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            L.w(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * The watchdog message is handled on the main looper because the Timer's own thread cannot
     * touch dialogs.
     */
    private void dilogTimer() {
        booTimer = true;
        // Cancels any earlier watchdog, so only one is pending and re-arming restarts the full 8
        // seconds.
        stopTimer();
        Handler handler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // 此方法在主线程中执行
                switch (msg.what) {
                    case 1:
                        if (refreshProgressDialog != null) {
                            refreshProgressDialog.dismiss();
                        }
                        // booTimer is still true only if no earlier firing cleared it; it is
                        // checked and cleared on the main thread.
                        if (booTimer) {
                            booTimer = false;
                            // 断开与远程设备的连接。结果
                            // 在回调中交付异步
                            // BluetoothGattCallback # onConnectionStateChange（）。
                            disconnect();
                            // Renames only dismiss the dialog and disconnect. For collections,
                            // booColl false shows the failure hint, booColl true with booUp false
                            // shows the upload hint, and both true show nothing.
                            if (!booModifyName) {
                                if (booColl) {
                                    if (!booUp) {
                                        hintDialog("采集成功，但是上传失败，请检查网络。");
                                    }
                                } else {
                                    hintDialog("采集失败");
                                }
                            }
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };
        task = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        };
        timer = new Timer();
        // The exchange has 8000 ms to finish before the watchdog fires.
        timer.schedule(task, 8000);
    }

    private void stopTimer() {
        // Timer.cancel discards the scheduled task and ends the timer thread, so no watchdog
        // message is sent after this.
        if (timer != null) {
            timer.cancel();
            task = null;
            timer = null;
        }
    }

    /**
     * 开始扫描设备
     */
    private void startScanDevice() {
        L.e(TAG, "开始搜索");
        // The list is cleared and redrawn before scanning, so the user sees only devices found by
        // this scan.
        scanProgressDialog.setMessage("门禁设备搜索中...");
        scanProgressDialog.setCanceledOnTouchOutside(false);
        scanProgressDialog.show();
        clearScanResults();
        doorAdapter.notifyDataSetChanged();
        mScanning = true;
        // The timeout is posted before the scan starts, so a scan always stops after SCAN_PERIOD
        // even if nothing is found.
        mHandler.postDelayed(scanTimeout, SCAN_PERIOD);
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    /**
     * 停止扫描设备
     */
    private void stopScanDevice() {
        L.e("", "停止搜索");
        // Clearing mScanning and removing the timeout keep a scan stopped early, from onDestroy or
        // a new refresh, from being stopped again or reporting a second time.
        mScanning = false;
        mHandler.removeCallbacks(scanTimeout);
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    /**
     * 检查地址是否已在扫描结果中
     *
     * @param scanResults
     * @param mac
     * @return true代表存在；false代表不存在
     */
    private boolean containsMac(ArrayList<ScanInfo> scanResults, String mac) {
        // A linear search, which is enough for the short scan list.
        for (ScanInfo scanInfo : scanResults) {
            if (scanInfo.getAddress().equalsIgnoreCase(mac)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the advertising record lists the vendor service UUID.
     */
    private boolean haveServiceUUID(byte[] data) {
        return ScannerServiceParser.decodeDeviceAdvData(data,
                BleUUID.WRT_SERVICE_UUID);
    }

    private void clearScanResults() {
        mScanResults.clear();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem qrCodeMenuItem = menu.add(Menu.NONE, 1, Menu.NONE,
                R.string.scan);
        qrCodeMenuItem.setIcon(R.mipmap.refresh_normal);
        MenuItemCompat.setShowAsAction(qrCodeMenuItem,
                MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Refresh restarts the scan and clears the list; the home arrow acts as Back.
        switch (item.getItemId()) {
            case 1:
                L.e(TAG, "刷新");
                startScanDevice();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 存储扫描设备相关信息
     */
    private class ScanInfo implements Comparable<ScanInfo> {
        /**
         * The fields are public and also used through getters; setName is the only one changed
         * after creation, by a successful rename.
         */
        public String name;
        public String address;
        public int rssi;

        public ScanInfo(String name, String address, int rssi) {
            this.name = name;
            this.address = address;
            this.rssi = rssi;
        }

        /**
         * Sorts in descending RSSI. Example: comparing -40 with -70 returns -1, so -40 comes
         * first.
         */
        @Override
        public int compareTo(ScanInfo another) {
            int flag = 0;
            if (this.rssi == another.rssi) {
                flag = 0;
            } else if (this.rssi < another.rssi) {
                flag = 1;
            } else if (this.rssi > another.rssi) {
                flag = -1;
            }
            return flag;
        }

        public int getRssi() {
            return rssi;
        }

        public void setRssi(int rssi) {
            this.rssi = rssi;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }

    }

    /**
     * Reads the shared mScanResults list directly, so it must only be changed on the main thread
     * before notifyDataSetChanged is called.
     */
    private class DoorAdapter extends BaseAdapter {
        private ArrayList<ScanInfo> scanInfos;
        private Context context;

        public DoorAdapter(Context context, ArrayList<ScanInfo> scanInfos) {
            this.context = context;
            this.scanInfos = scanInfos;
        }

        @Override
        public int getCount() {
            return scanInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return scanInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled rows through ViewHolder. The address view is hidden but still filled.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.adapter_item_get_card_modify_name, null);
                holder.icDoor = convertView
                        .findViewById(R.id.imageView);
                holder.tvName = convertView.findViewById(R.id.name);
                holder.tvAddress = convertView.findViewById(R.id.address);
                holder.ivType = convertView.findViewById(R.id.ic_type);
                holder.tvAddress.setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ScanInfo scanInfo = scanInfos.get(position);
            // Negates RSSI into buckets of 10: -45 gives 45 and five bars, -65 gives 65 and three
            // bars, and -95 gives 95, which falls to the grey, zero-bar branch. A positive RSSI
            // gives a negative value and shows five bars.
            int value = 0 - scanInfo.getRssi();
            holder.tvName.setTextColor(Color.parseColor("#000000"));
            if (value < 50) {
                holder.ivType.setImageResource(R.mipmap.ic_ble_5);
            } else if (value >= 50 && value < 60) {
                holder.ivType.setImageResource(R.mipmap.ic_ble_4);
            } else if (value >= 60 && value < 70) {
                holder.ivType.setImageResource(R.mipmap.ic_ble_3);
            } else if (value >= 70 && value < 80) {
                holder.ivType.setImageResource(R.mipmap.ic_ble_2);
            } else if (value >= 80 && value < 90) {
                holder.ivType.setImageResource(R.mipmap.ic_ble_1);
            } else {
                //信号微弱变灰色
                holder.tvName.setTextColor(Color.parseColor("#666666"));
                holder.ivType.setImageResource(R.mipmap.ic_ble_0);
            }
            holder.tvName.setText(scanInfo.getName());
            holder.tvAddress.setText(scanInfo.getAddress());
            return convertView;
        }

        class ViewHolder {
            ImageView ivType;
            TextView tvName;
            TextView tvAddress;
            ImageView icDoor;
        }
    }

    /**
     * Must run on the main thread; callers on the GATT thread post to mHandler. The OK button just
     * closes the dialog.
     */
    private void hintDialog(String note) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.hint)
                .setMessage(note)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }
/**
 * Builds the fixed 16-byte name field. A shorter name is copied to the front and the rest stays
 * zero; for example, "东门" is 6 UTF-8 bytes followed by 10 zero bytes. Exactly 16 bytes are used as
 * they are, and an unknown charset returns all zeros. The 12-byte limit in the rename dialog keeps
 * UTF-8 names within the copy.
 */
private byte[] encode(String name,  String charsetName) {
    byte[] param = new byte[16];
    try {
        byte[] nameBytes = name.getBytes(charsetName);
        if (nameBytes.length != 16) {
            System.arraycopy(nameBytes, 0, param, 0, nameBytes.length);
        } else {
            param = nameBytes;
        }
    } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
    }

    return param;
}
    /**
     * Must be called on the main thread, as onCreate does, because the Handler binds to the
     * calling thread's looper.
     */
    private void showToast() {
        mToastHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == RE_NAME_SUCCESS) {
                    Toast.makeText(CollBleInfoActivity.this, "重命名成功", Toast.LENGTH_SHORT).show();
                    doorAdapter.notifyDataSetChanged();
                } else if (msg.what == RE_NAME_FAILED) {
                    Toast.makeText(CollBleInfoActivity.this, "重命名失败", Toast.LENGTH_SHORT).show();
                }

            }
        };
    }

    /**
     * Wraps another TextWatcher and, after each insertion, drops trailing inserted characters
     * until the UTF-8 length fits byteLength.
     */
    public class ByteLimitWatcher implements TextWatcher {

        private EditText editText;
        private int byteLength;
        private TextWatcher watcher;

        public ByteLimitWatcher(EditText editText, TextWatcher watcher,
                                int byteLength) {
            this.editText = editText;
            this.watcher = watcher;
            // Negative limits become 0, and a limit of 0 turns the trimming off.
            this.byteLength = byteLength <= 0 ? 0 : byteLength;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            if (this.watcher != null) {
                this.watcher.beforeTextChanged(s, start, count, after);
            }
        }

        /**
         * Example with limit 12, text "东门东门" (12 bytes) and "a" typed at the end: start 4, count
         * 1. Keeping 1 new character gives 13 bytes, so fcount drops to 0; "东门东门" fits at 12
         * bytes, so the text is reset and the cursor is placed at 4.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            byte[] bytes;
            try {
                if (s != null && s.toString() != null && s.toString().length() > 0 && count > 0) {
                    if (this.byteLength > 0) {
                        // 逐个减少新输入的字符，直到字节数不超过限制
                        int fcount = count;
                        int selection;
                        String temp;
                        while (true) {
                            // Keeps the first fcount inserted characters and everything after the
                            // inserted range.
                            temp = s.toString().substring(0, start + fcount)
                                    + s.toString().substring(start + count);
                            bytes = temp.getBytes("utf-8");
                            if (bytes.length <= byteLength) {
                                selection = fcount;
                                break;
                            }
                            selection = fcount - 1;
                            if (fcount > 0) {
                                fcount--;
                                continue;
                            }
                            break;
                        }
                        String str = s.toString();
                        // setText fires this method again with the trimmed text; that text already
                        // fits, so temp equals it and the recursion stops after one level.
                        if (!temp.equals(str)) {
                            editText.setText(temp);
                            editText.setSelection(start + selection);
                        }
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The wrapped watcher always gets the original arguments, even when the text was just
            // trimmed.
            if (this.watcher != null) {
                this.watcher.onTextChanged(s, start, before, count);
            }
        }


        @Override
        public void afterTextChanged(Editable s) {
            if (this.watcher != null) {
                this.watcher.afterTextChanged(s);
            }
        }
    }
}
