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
     * @param status 1 when devices were found, 0 when none was
     * @param results List of picked BLE items
     */
    void ScanResponse(int status, List<ScanResult> results);
}
