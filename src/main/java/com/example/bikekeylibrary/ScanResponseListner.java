package com.example.bikekeylibrary;

import android.bluetooth.le.ScanResult;

import java.util.List;

/**
 * <h>ScanResponseListner</h>
 * this interface is use to get scanned devices in callback method on each inittialized scan
 */
public interface ScanResponseListner {

    /**
     * when bluetooth scanner finds a device it return that device in arrayList
     * @param callbackType callback types describing how Bluetooth LE scan results are reported to the application
     * @param results List of picked BLE items
     */
    void ScanResponse(int callbackType, List<ScanResult> results);
}
