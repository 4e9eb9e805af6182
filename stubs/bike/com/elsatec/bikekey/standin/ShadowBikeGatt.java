/*
 * Robolectric hook for the stand-in bike (Bike): hands each GATT call of the app to the bike and
 * delivers the answers posted to the main looper, later than the call, as a phone's GATT does.
 */
package com.elsatec.bikekey.standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;

@Implements(BluetoothGatt.class)
public class ShadowBikeGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;
    private boolean closed;

    private Bike bike() {
        return Bike.at(gatt.getDevice().getAddress());
    }

    private void deliver(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!closed) {
                callback.run();
            }
        });
    }

    void deliverState(int status, int state) {
        deliver(() -> getGattCallback().onConnectionStateChange(gatt, status, state));
    }

    private boolean linked() {
        Bike bike = bike();
        return bike != null && bike.isLinked(this);
    }

    @Implementation
    @Override
    protected boolean connect() {
        if (bike() != null) {
            bike().connect(this);
        }
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        if (bike() != null) {
            bike().disconnect(this);
        }
    }

    @Implementation
    @Override
    protected void close() {
        closed = true;
        if (bike() != null) {
            bike().close(this);
        }
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        if (!linked()) {
            return false;
        }
        deliver(() -> getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        return bike() == null ? new ArrayList<>() : bike().services;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Unlike Android's BluetoothGatt, which returns false for a characteristic without the
        // read property, this stub never looks at the characteristic's properties.
        if (!linked()) {
            return false;
        }
        Bike bike = bike();
        deliver(() -> {
            characteristic.setValue(bike.read(characteristic));
            getGattCallback().onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (!linked()) {
            return false;
        }
        // Only the first byte of the value reaches the bike, as 0 to 255, where Android's
        // BluetoothGatt sends the whole value and checks the write property first.
        bike().write(characteristic, characteristic.getValue()[0] & 0xFF);
        deliver(() -> getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation
    @Override
    protected boolean readRemoteRssi() {
        if (!linked()) {
            return false;
        }
        int rssi = bike().rssi;
        deliver(() -> getGattCallback().onReadRemoteRssi(gatt, rssi, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Resetter
    public static void reset() {
        Bike.forgetAll();
    }
}
