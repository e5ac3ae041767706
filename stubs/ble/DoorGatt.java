/*
 * Stand-in wiring for the door device: Robolectric's BluetoothGatt shadow, extended so that the
 * door (Door) sees what the app writes. Robolectric 4.18.1 lets a client's writes reach no GATT
 * server, so this shadow hands each write to the connected Door. Name it in the run's
 * @Config(shadows = DoorGatt.class).
 */
package ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.lansato.bleadmin.data.BleUUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class DoorGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        boolean written = super.writeDescriptor(descriptor);
        Door door = Door.connectedTo(gatt);
        if (written && door != null && isConnected()) {
            door.descriptorWritten(descriptor);
        }
        return written;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean written = super.writeCharacteristic(characteristic);
        Door door = Door.connectedTo(gatt);
        if (written && door != null && isConnected() && BleUUID.CHAR_WRITE_UUID.equals(characteristic.getUuid())) {
            door.received(gatt, characteristic.getValue());
        }
        return written;
    }
}
