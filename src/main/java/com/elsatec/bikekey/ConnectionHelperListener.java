package com.elsatec.bikekey;

import android.bluetooth.BluetoothDevice;

public interface ConnectionHelperListener {
    /**
     * bike is non-null only for code 2. device is null for codes 0 and 3.
     */
    void connectionHelperCallback(int code, BikeDTO bike, BluetoothDevice device, boolean isNewDevice, boolean isCarOwner);
}

//0 no data
//1 bike is unregistered
//2 bike is registered
//3 on data collected
