/*
 * Subscribes to notifications from one GATT characteristic of a connected BLE device. notifyBle
 * looks up the notify characteristic on the held service and checks that it supports
 * notifications. It then hands the characteristic to setCharacteristicNotification, which enables
 * local delivery and writes the client configuration descriptor so the remote device starts
 * sending. Both steps depend on the adapter, GATT and service fields held by the instance.
 */
package com.lansato.bleadmin.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.lansato.bleadmin.data.BleUUID;
import com.lansato.bleadmin.data.SampleGattAttributes;
import com.lansato.bleadmin.util.L;

import java.util.UUID;

public class BluetoothLeService extends Service {
    private final static String TAG = "BluetoothLeService";

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;

    private BluetoothGattService mBluetoothGattService;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        // Returning null means clients cannot bind to this service.
        return null;
    }

    /**
     * 对蓝牙进行订阅
     */
    private void notifyBle() {
        if (mBluetoothGattService != null) {

            BluetoothGattCharacteristic gc = mBluetoothGattService.getCharacteristic(BleUUID.CHAR_NOTIFY_UUID);

            int charaProp = gc.getProperties();
            // 是否可以订阅通知
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                setCharacteristicNotification(gc,true);
            }
        }
    }

    private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                               boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            L.w(TAG, "setCharacteristicNotification-->" +
                    "BluetoothAdapter not initialized");
        } else {
            // This call only enables local callbacks for the characteristic; the descriptor write
            // below is what makes the peripheral actually send.
            mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
            if (BleUUID.CHAR_NOTIFY_UUID.equals(characteristic.getUuid())) {
                BluetoothGattDescriptor descriptor = characteristic.
                        getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
                // Writing ENABLE_NOTIFICATION_VALUE to the client configuration descriptor
                // switches notifications on at the device; writeDescriptor is asynchronous and
                // reports its result through the GATT callback.
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mBluetoothGatt.writeDescriptor(descriptor);
                L.e(TAG, "订阅成功");
            }
        }
    }
}
