/*
 * Serves as a Context for code that casts its context to the library and helper listener
 * interfaces. Each callback appends its code to its own list, so a test can compare the whole
 * sequence with Arrays.asList.
 */
package com.elsatec.bikekey;

import android.bluetooth.BluetoothDevice;
import android.content.ContextWrapper;

import com.example.bikekeylibrary.ConnectionResponseListener;
import com.example.bikekeylibrary.OperationsResponseListener;
import com.example.bikekeylibrary.RssiResponseListner;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A context that records what the library and ConnectionHelper report to it. */
public class Responses extends ContextWrapper implements ConnectionResponseListener, OperationsResponseListener,
        RssiResponseListner, ConnectionHelperListener, BatteryLevelAlertListener {
    public final List<Integer> connection = new ArrayList<>();
    public final List<Integer> operations = new ArrayList<>();
    public final List<Integer> helper = new ArrayList<>();
    public final List<Integer> battery = new ArrayList<>();

    public Responses() {
        // Wraps the Robolectric application, so resources and preferences resolve as they do for
        // the app.
        super(RuntimeEnvironment.getApplication());
    }

    @Override
    public void ConnectionResponse(int status, String macAddress) {
        connection.add(status);
    }

    @Override
    public void OperationsResponse(int operation) {
        operations.add(operation);
    }

    /**
     * RSSI readings are not recorded.
     */
    @Override
    public void RssiResponse(int rssi) {
    }

    @Override
    public void connectionHelperCallback(int code, BikeDTO bike, BluetoothDevice device, boolean isNewDevice, boolean isCarOwner) {
        // Only the code is kept; the bike, the device and the two flags are dropped.
        helper.add(code);
    }

    @Override
    public void batteryLevelAlert(int alertType) {
        battery.add(alertType);
    }
}
