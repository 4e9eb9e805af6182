/*
 * Scans for nearby bike devices over Bluetooth LE and lets the user pick one, passing the chosen
 * device back through MainActivity.deviceHolder before closing. ScanBK runs each scan and reports
 * through ScanResponse, which stores the results and calls showScanResults. That fills two lists:
 * the device in MainActivity.connectedWith and the scanned devices. Display names come from
 * SharedPref keys made of a MAC address plus "_Name", with a fallback label. The refresh button
 * either switches Bluetooth on, or clears the lists and starts a new scan and stays unclickable
 * until the response arrives.
 */
package com.elsatec.bikekey.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.bikekeylibrary.ScanBK;
import com.example.bikekeylibrary.ScanResponseListner;
import com.elsatec.bikekey.R;
import com.elsatec.bikekey.SharedPref;

import java.util.ArrayList;
import java.util.List;

public class SelectBike extends AppCompatActivity implements ScanResponseListner {

    BluetoothAdapter adapter;
    /**
     * Holds the latest scan results in the same order as the rows of scanList, so a tapped row
     * index selects the matching device.
     */
    List<ScanResult> DeviceList;
    List<String> scanList, connectedList;
    LinearLayout layoutScan, layoutConnected;
    ArrayAdapter<String> scanAdapter, connectedAdapter;
    Button RefreshList;
    ListView scanView, connectedView;
    TextView toolbarTitle;
    SharedPref sharedPref;
    ScanBK scanBikeKey;
    String tag = "SelectBike";
    /**
     * Scan period passed to ScanMKDevice on every scan, both the first one and each refresh.
     */
    final int TIME_PERIOD = 2500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // The result is ignored; init and the first scan go ahead whether or not a permission
        // request was made.
        requestPermission();
        init();
        // The first scan runs on freshly created empty lists, so no reset is needed. When
        // Bluetooth is off, the button text becomes the prompt that the click listener acts on.
        if(adapter.isEnabled()) {
            scanBikeKey.ScanMKDevice(TIME_PERIOD);
        }else {
            App.writeBugLogI(tag, "Bluetooth is off");
            RefreshList.setText("Bluetooth is off. Tap here to turn On");
        }
        RefreshList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With Bluetooth off, a tap only asks the adapter to enable and relabels the
                // button; a second tap starts the scan.
                if(!adapter.isEnabled()){
                    adapter.enable();
                    RefreshList.setText("Scan Bikes");
                }else {
                    RefreshList.setText("Scanning...");
                    RefreshList.setClickable(false);
                    // showScanResults only appends rows, so the lists are emptied first to keep
                    // the previous scan's rows from repeating.
                    resetList();
                    scanBikeKey.ScanMKDevice(TIME_PERIOD);
                }

            }
        });

        scanView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Row i maps to DeviceList.get(i) because showScanResults adds one row per result
                // in list order. The chosen device goes into the static MainActivity.deviceHolder,
                // and finish() returns to the previous screen.
                if (DeviceList != null && !DeviceList.isEmpty()) {
                    MainActivity.deviceHolder = DeviceList.get(i).getDevice();
                    finish();
                }else {
                    App.writeBugLogE(tag, "DeviceList is Empty!");
                }
            }
        });
    }

    private void init(){
        scanView = findViewById(R.id.devicesList);
        connectedView = findViewById(R.id.connectedList);
        layoutScan = findViewById(R.id.layoutScan);
        layoutConnected = findViewById(R.id.layoutConnected);

        Toolbar toolbar = findViewById(R.id.Toolbar_Top);
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText("Select Bike");
        // On API 22 and up, this black navigation bar colour is replaced by ThemeColor a few lines
        // below.
        getWindow().setNavigationBarColor(ContextCompat.getColor(SelectBike.this, R.color.Black));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
            getWindow().setNavigationBarColor(ContextCompat.getColor(SelectBike.this, R.color.ThemeColor));
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(SelectBike.this, R.color.ThemeColor));
        }
        adapter = BluetoothAdapter.getDefaultAdapter();
        sharedPref = new SharedPref(SelectBike.this);
        RefreshList = findViewById(R.id.refresh_list);
        scanList = new ArrayList<String>();
        connectedList = new ArrayList<String>();
        DeviceList = new ArrayList<ScanResult>();
        DeviceList.clear();
        scanBikeKey = new ScanBK(this);

        scanAdapter = new ArrayAdapter<String>(SelectBike.this, R.layout.simple_list_item, scanList);
        connectedAdapter = new ArrayAdapter<String>(SelectBike.this, R.layout.simple_list_item, connectedList);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void ScanResponse(int status, List<ScanResult> results) {
        // Status 0 means nothing was found: the button becomes usable again, and showScanResults
        // still runs so the connected device, if any, is listed. Status 1 replaces DeviceList with
        // the returned list. Any other status changes nothing here.
        if(status == 0){
            App.writeBugLogI(tag, "No BCS found.");
            RefreshList.setText("Scan Bikes");
            RefreshList.setClickable(true);
            showScanResults();
            Snackbar.make(findViewById(android.R.id.content), "No Bike Found!", Snackbar.LENGTH_SHORT).show();
        }else if(status == 1){
            App.writeBugLogI(tag, "BCS Found.");
            RefreshList.setText("Scan Bikes");
            RefreshList.setClickable(true);
            DeviceList = results;
            showScanResults();
        }
    }

    private void showScanResults() {
        // Adds one connected row per call. With a saved name "Red" and MAC AA:BB the row reads
        // "Red   AA:BB". "0" is the default that means no name is saved, and then the device's own
        // name is used.
        if(MainActivity.connectedWith != null){
            String name = sharedPref.readValue(MainActivity.connectedWith.getMac()+"_Name", "0");

            if(!name.equals("0")){
                connectedList.add(name+"   "+MainActivity.connectedWith.getMac());
            }else {
                connectedList.add(MainActivity.connectedWith.getName()+"   "+MainActivity.connectedWith.getMac());
            }
            connectedView.setAdapter(connectedAdapter);
            connectedAdapter.notifyDataSetChanged();
            layoutConnected.setVisibility(View.VISIBLE);
        }

        // Each result gets a row of its saved name, or the fixed label, followed by its address.
        // The adapter is set and the section shown only when at least one result exists.
        if(!DeviceList.isEmpty()) {
            for (ScanResult result : DeviceList) {
                String name = sharedPref.readValue(result.getDevice().getAddress()+"_Name", "0");
                if(!name.equals("0")){
                    scanList.add(name+"   "+result.getDevice().getAddress());
                }else {
                    scanList.add("BikeChabi S"+"   "+result.getDevice().getAddress());
                }
            }

            scanView.setAdapter(scanAdapter);
            scanAdapter.notifyDataSetChanged();
            layoutScan.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides both sections and empties the row lists and DeviceList so the next scan starts from
     * nothing.
     */
    private void resetList(){
        layoutScan.setVisibility(View.GONE);
        layoutConnected.setVisibility(View.GONE);
        scanList.clear();
        connectedList.clear();
        DeviceList.clear();
    }

    /**
     * Requests fine location with request code 1 only when neither fine nor coarse location is
     * granted; holding either one skips the request. Returns true when a request was issued,
     * otherwise false. The user's answer arrives later, after init and the first scan have already
     * started.
     */
    public boolean requestPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);

            return true;
        }
        return false;
    }
}
