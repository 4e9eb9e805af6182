/*
 * Runs one timed Bluetooth LE scan. ScanMKDevice clears the map, starts the scan, and posts a
 * main-looper task that stops it after timePeriod milliseconds and reports what the callback
 * collected. The callback and that task share the results map.
 */
package com.example.bikekeylibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Scans for bike keys, the devices named R.string.DeviceName, for a fixed time. The context must
 * implement ScanResponseListner, which gets 1 with one result per address, or 0 with an empty
 * list when none was found.
 */
public class ScanBK {

  private Context context;
  private ScanResponseListner scanResponseListner;
  /**
   * Keyed by device address: a later result for an address replaces the earlier one, while the
   * LinkedHashMap keeps devices in the order first seen.
   */
  private Map<String, ScanResult> results;

  public ScanBK(Context context) {
    this.context = context;
    // The cast throws ClassCastException when the context does not implement ScanResponseListner.
    scanResponseListner = (ScanResponseListner) context;
    results = new LinkedHashMap<>();
  }

  public void ScanMKDevice(int timePeriod) {
    final BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    results.clear();
    scanner.startScan(scanCallback);
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
      @Override
      public void run() {
        scanner.stopScan(scanCallback);
        if (results.isEmpty()) {
          scanResponseListner.ScanResponse(0, new ArrayList<ScanResult>());
        } else {
          scanResponseListner.ScanResponse(1, new ArrayList<>(results.values()));
        }
      }
    }, timePeriod);
  }

  private ScanCallback scanCallback = new ScanCallback() {
    @Override
    public void onScanResult(int callbackType, ScanResult result) {
      // The known name is the receiver of equals, so a device with no name (null) is skipped.
      if (context.getString(R.string.DeviceName).equals(result.getDevice().getName())) {
        results.put(result.getDevice().getAddress(), result);
      }
    }
  };
}
