/*
 * Runs the main screen of a Bluetooth bike key: it finds and connects to a stored or new bike
 * device, shows each connection stage in a tappable status bar, and sends engine and security
 * commands to the device. Control starts in onCreate and init, which build the ElsatecBK instance
 * and the ConnectionHelper and call dataCollector once Bluetooth is on and the agreement is
 * accepted. The helper answers through connectionHelperCallback, which calls ConnectWithBK. The
 * library then reports through ConnectionResponse, where connecting checks the regular key and
 * connected records connectedWith and starts RSSI and battery monitoring, and through
 * OperationsResponse, whose codes drive the button states. Public static fields such as
 * connectedWith, deviceHolder and the tap flags hold connection state for the whole class. A
 * ForegroundService is bound in onStop while a bike is connected and unbound again in onResume.
 */
package com.elsatec.bikekey.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;

import com.example.bikekeylibrary.ConnectionResponseListener;
import com.example.bikekeylibrary.DeviceInfoDTO;
import com.example.bikekeylibrary.OperationsResponseListener;
import com.example.bikekeylibrary.ElsatecBK;
import com.example.bikekeylibrary.RssiResponseListner;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.orm.SugarContext;
import com.elsatec.bikekey.BatteryLevelAlertListener;
import com.elsatec.bikekey.BatteryLevelbroadcast;
import com.elsatec.bikekey.BikeDTO;
import com.elsatec.bikekey.BluetoothDistance;
import com.elsatec.bikekey.ConnectionHelper;
import com.elsatec.bikekey.ConnectionHelperListener;
import com.elsatec.bikekey.DeviceInstance;
import com.elsatec.bikekey.ForegroundService;
import com.elsatec.bikekey.NotificationModel;
import com.elsatec.bikekey.R;
import com.elsatec.bikekey.ServiceCommunication;
import com.elsatec.bikekey.SharedPref;

import java.util.List;

/**
 * Implements the library, helper, battery and service listener interfaces so that all of them can
 * call back into this activity; several of those callbacks may arrive off the UI thread, which is
 * why most handlers post their work with runOnUiThread.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        OperationsResponseListener, ConnectionResponseListener, ConnectionHelperListener, RssiResponseListner, BatteryLevelAlertListener, ServiceCommunication {

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * A device waiting to be connected. onResume and the disconnected branch of ConnectionResponse
     * hand it to decideForConnection and then set it back to null, so each value is used once.
     */
    public static BluetoothDevice deviceHolder;
    /**
     * Set in onResume when deviceHolder's MAC differs from the connected bike's. When the
     * following disconnect arrives, ConnectionResponse connects to deviceHolder instead of showing
     * the Disconnected status. A successful connection clears it.
     */
    private boolean isSwitching;
    private FusedLocationProviderClient mFusedLocationClient;
    private BluetoothDevice bleDevice;
    private String tag = "MainActivity";
    /**
     * reScan, multiCar and turnBluetoothOn choose what a tap on the status bar does.
     * setBottomBarStatus sets them and the tap handler resets them. isFirstOnce, together with the
     * stored agreement value, decides whether the agreement dialog blocks the first scan.
     */
    public static boolean reScan, multiCar, setMode, turnBluetoothOn, isFirstOnce;
    /**
     * isEngineKill and isSecurity mirror the device state reported by OperationsResponse, and the
     * button handlers send the opposite command. isInactive is true between onStop and onResume
     * and stops the Bluetooth receiver from prompting while the screen is hidden.
     */
    private boolean isEngineKill, isSecurity, isInactive;
    /**
     * The stored bike of the live connection. It is non-null only from ConnectionResponse code 2
     * until a disconnect, and menu items, key sharing, service binding and the signal icon all
     * test it.
     */
    public static BikeDTO connectedWith;

    /**
     * Bound by ButterKnife, then looked up again from the toolbar in onCreate before its click
     * listener is attached.
     */
    @BindView(R.id.btnSelectCar)
    ImageView settings;
    /**
     * The status bar view, looked up in init. Its text, colour and clickability together encode
     * the state chosen in setBottomBarStatus.
     */
    private TextView bleDeviceName;
    @BindView(R.id.btn_engineKill)
    Button btnEngineKill;
    @BindView(R.id.btn_Secure)
    Button btnSecurity;
    @BindView(R.id.btn_Sharekey)
    Button btnShareKey;
    @BindView(R.id.btn_park)
    Button btnPark;
    @BindView(R.id.signals)
    ImageView signals;
    private ElsatecBK bikeKey;
    /**
     * True once a connection is established and false after code 13. It picks the full or the
     * limited handling of navigation drawer items.
     */
    private boolean isNavListner;
    /**
     * True after onStop, so ConnectionResponse knows to bind or unbind the service when the
     * connection state changes while the screen is hidden.
     */
    private boolean isActivityStoped;
    /**
     * The bike of the current connection attempt. dialogRegularKey writes a newly entered key into
     * this record and saves it.
     */
    private BikeDTO makingConnectionWith;
    private boolean showConnecting;
    public static boolean isDrawerFirst;
    /**
     * Chooses, once connected, between getNewRegCar and getMakingConnectionWith to resolve
     * connectedWith, and triggers MKEngineDeadTimer(12) for a bike registered in this session.
     */
    private boolean isNewBike;
    /**
     * The key passed to CheckRegularKey when the library reports the connecting stage.
     */
    private String regularKey;
    private NavigationView navigationView;
    /**
     * isReceiverReg guards unregisterReceiver so the battery receiver is removed only if it was
     * registered. isNavigated marks a move to another screen of this app, and while it is set
     * startService does not bind the service.
     */
    private boolean isReceiverReg, isNavigated;
    private BroadcastReceiver mReceiver;
    private SharedPref sharedPref;

    /**
     * Signal thresholds from BluetoothDistance, compared in descending order by setRssi at indexes
     * 0 through 10.
     */
    private int[] ranges;
    /**
     * The last smoothed window average. It is kept between windows so a sharp drop can be damped
     * against the previous value.
     */
    private int average_rssi;

    /**
     * A buffer of 170 raw samples. rssi_count is the next free slot, and a full buffer produces
     * one average.
     */
    private int[] rssiValues;
    private int rssi_count;
    /**
     * outOfRangeCounter counts consecutive window averages below -90 and is reset by any stronger
     * average; reaching 300 forces a disconnect.
     */
    private int[] outOfRange;
    private int outOfRangeCounter;

    private ForegroundService foregroundService;
    private NotificationModel notificationModel;
    /**
     * True only between onServiceConnected and the next unbind, and every unbind path checks it
     * first.
     */
    private boolean bound = false;
    /**
     * Set to 0 on API 22 or lower and 1 above, and public static so it can be read outside this
     * class.
     */
    public static int api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ButterKnife.bind must follow setContentView so the @BindView buttons exist before init
        // and DisableClick touch them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        // Asks for location permission at startup, because getLocation needs it to store the
        // parked position.
        requestPermission();
        App.writeBugLogI(tag, Build.VERSION.SDK_INT + "");
        // LOLLIPOP_MR1 is API 22, so api is 0 up to Android 5.1 and 1 from Android 6.0 on.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            api = 0;
        } else {
            api = 1;
        }
        // set colors
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Colours the navigation and status bars on API 22 and above; the translucent flag is
            // cleared so the status bar colour takes effect.
            this.getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.ThemeColor));
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            this.getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.ThemeColor));
        }

        //--------------------toolbar top
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Opens bike selection. isNavigated is set so the onStop that follows does not bind the
        // foreground service for an in-app move.
        settings = toolbar.findViewById(R.id.btnSelectCar);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.writeBugLogI(tag, "SelectBike click");
                isNavigated = true;
                Intent i = new Intent(MainActivity.this, SelectBike.class);
                startActivity(i);
            }
        });

        setSupportActionBar(toolbar);

//--------------------Navigation Panel
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer toggle overrides onDrawerOpened with an empty body, so opening the drawer
        // triggers nothing in this class.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
            }
        };

        drawer.addDrawerListener(toggle);
        toggle.syncState();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // On API 23 and above, BLE scans need location services on, so the user is sent to
                // location settings when the mode is off. A missing setting is only logged.
                if (Settings.Secure.getInt(this.getContentResolver(),
                        Settings.Secure.LOCATION_MODE) ==
                        Settings.Secure.LOCATION_MODE_OFF) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }

        // init must run here, before the status bar listener and the agreement check below,
        // because it assigns bleDeviceName and sharedPref.
        init();

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Watches adapter state changes so that switching Bluetooth off while the screen is
        // visible prompts the user to turn it on again.
        this.registerReceiver(mBluetoothReceiver, filter);
//--------------------------------------- Top/Bottom Status Bar

        bleDeviceName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each flag is reset before it acts, so one tap acts once. For example, after
                // status 2 sets reScan, a tap reconnects bleDevice with ConnectWithBK(bleDevice,
                // true) and shows "Re-Trying". Further taps do nothing until some status sets a
                // flag again.
                if (reScan) {
                    reScan = false;
                    if (mBluetoothAdapter.isEnabled()) {
                        if (bleDevice != null) {
                            setBottomBarStatus(10);
                            bikeKey.ConnectWithBK(bleDevice, true);
                        } else {
                            App.writeBugLogW(tag, "No Device to connect with.");
                        }
                    } else {
                        App.writeBugLogW(tag, "Bluetooth is Off");
                    }
                }
                if (multiCar) {
                    multiCar = false;
                    App.writeBugLogI(tag, "SelectBike click");
                    Intent i = new Intent(MainActivity.this, SelectBike.class);
                    startActivity(i);
                }
                // Request code 1 routes the user's answer to onActivityResult, which restarts data
                // collection or shows the Bluetooth-off status again.
                if (turnBluetoothOn) {
                    turnBluetoothOn = false;
                    Intent turnBTon = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(turnBTon, 1);
                }
            }
        });


        // The stored value defaults to "false", so the dialog appears on every launch until its OK
        // button writes "true".
        String BleAgreement = sharedPref.readValue("agreement", "false");
        if (isFirstOnce || BleAgreement.equals("false")) {
            Agreement();
        }
    }

    /**
     * Resets the class-wide static flags and the per-connection state, then builds the helpers.
     * When Bluetooth is already on and the agreement was accepted, it starts data collection.
     */
    void init() {
        reScan = false;
        multiCar = false;
        isEngineKill = false;
        isSecurity = false;
        setMode = false;
        turnBluetoothOn = false;
        isInactive = false;
        isFirstOnce = false;
        deviceHolder = null;
        connectedWith = null;
        isReceiverReg = false;
        notificationModel = new NotificationModel(this);
        makingConnectionWith = null;
        showConnecting = false;
        isDrawerFirst = false;

        // 170 raw samples make one RSSI average, and the 300 slots match the number of weak
        // averages that forces a disconnect in RssiResponse.
        rssiValues = new int[170];
        outOfRangeCounter = 0;
        outOfRange = new int[300];
        rssi_count = 0;
        mReceiver = new BatteryLevelbroadcast();
        // Sugar ORM must be initialised before any BikeDTO query or save, which happen in the
        // callbacks below.
        SugarContext.init(this);
        // The status bar view is assigned here, so onCreate can attach its click listener only
        // after calling init.
        bleDeviceName = findViewById(R.id.tv_Status);
        bleDeviceName.setClickable(false);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // DeviceInstance is constructed with this activity before getInstance supplies the
        // ElsatecBK object used for every device command in this class.
        new DeviceInstance(this);
        bikeKey = DeviceInstance.getInstance();
        connectionHelper = new ConnectionHelper(this);

        // The engine and security buttons stay unclickable until a connection calls EnableClick or
        // AfterConnectionEstablish.
        DisableClick();
        isNavListner = false;

        // Created before the readValue call below needs it. Keys used in this class include
        // "agreement", "lastConnected", "latitude" and "longitude".
        sharedPref = new SharedPref(this);
        DisableClick();

        ranges = new BluetoothDistance().getMaxRanges();

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        //ble connection start
        if (mBluetoothAdapter.isEnabled()) {
            // Collection starts here only when the agreement was already accepted. Otherwise the
            // agreement dialog's OK button starts it. When Bluetooth is off, onResume shows status
            // 5 instead.
            String BleAgreement = sharedPref.readValue("agreement", "false");
            if (!isFirstOnce && !BleAgreement.equals("false")) {
                connectionHelper.dataCollector();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == 1) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                App.writeBugLogI(tag, "Bluetooth req accepted");
                // The same agreement check as init, so accepting the Bluetooth prompt before the
                // agreement does not start a scan.
                if ( !isFirstOnce && !sharedPref.readValue("agreement", "false").equals("false")) {
                    connectionHelper.dataCollector();
                }
            } else if (resultCode == RESULT_CANCELED) {
                App.writeBugLogI(tag, "Bluetooth req declined");
                // Declining shows status 5, which sets turnBluetoothOn so a tap on the status bar
                // asks again.
                setBottomBarStatus(5);
            }
        }
    }


    @Override
    public void onBackPressed() {
        App.writeBugLogI(tag, "Back Pressed");
        // Moves the task to the background instead of finishing, so the activity and its Bluetooth
        // connection stay alive.
        moveTaskToBack(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both flags clear on return to the foreground, which re-enables the Bluetooth-off prompt
        // and the in-foreground branches of ConnectionResponse.
        isInactive = false;
        isActivityStoped = false;
        if (isNavigated) {
            isNavigated = false;
        }
        // The adapter is read again and status 5 is shown if Bluetooth went off while the screen
        // was hidden.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            setBottomBarStatus(5);
        }
        // When connected, this activity registers again as the library listener. A different
        // device chosen elsewhere triggers a switch: disconnect first, and the disconnect callback
        // connects to deviceHolder. Otherwise the security button is refreshed by feeding code 11
        // or 10 into OperationsResponse.
        if (connectedWith != null) {
            bikeKey.initListener(this);
            regularKey = connectedWith.getRK();
            if (deviceHolder != null && !deviceHolder.getAddress().equals(connectedWith.getMac())) {
                disconnectFromConnectedDevice();
                isSwitching = true;
            } else if (bikeKey.getSecurityValue()) {
                App.writeBugLogD(tag, "onResume getSecurityValue ok");
                OperationsResponse(11);
            } else {
                App.writeBugLogD(tag, "onResume getSecurityValue !ok");
                OperationsResponse(10);
            }
        } else if (deviceHolder != null) {
            showConnecting = true;
            bleDevice = deviceHolder;
            connectionHelper.decideForConnection(true, true, bleDevice);
            deviceHolder = null;
        }

        // The service is only wanted while the screen is hidden, so returning to the foreground
        // detaches its callbacks and unbinds it.
        if(bound) {
            foregroundService.setCallbacks(null);
            unbindService(serviceConnection);
            bound = false;
        }
        stopService();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        App.writeBugLogD(tag, "onStop");
        // Marks the screen hidden, saves the current location as the parked position, and binds
        // the service if a bike is connected.
        isActivityStoped = true;
        isInactive = true;
        getLocation();
        startService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bound) {
            foregroundService.setCallbacks(null);
            bound = false;
        }
        // Ends the whole process after destruction, which also drops the Bluetooth connection and
        // every static field.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    //----------------Engine Kill-----------
    @OnTouch(R.id.btn_engineKill)
    boolean onTouchEngineKill(View v, MotionEvent motionEvent) {
        App.writeBugLogI(tag, "Btn EngineKill click");
        // Acts only on ACTION_DOWN and sends the command opposite to isEngineKill. The drawable
        // changes right away, but isEngineKill changes only when OperationsResponse reports code 8
        // or 9. Returning false leaves the event unconsumed.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (isEngineKill) {
                btnEngineKill.setBackgroundResource(R.drawable.engine_deactive_disconnect);
                bikeKey.MKEngineDeadOff();
            } else {
                btnEngineKill.setBackgroundResource(R.drawable.engine_active_disconnect);
                bikeKey.MKEngineDeadOn();
            }
        }
        return false;
    }

    //----------------Security ----------------------------
    @OnClick(R.id.btn_Secure)
    void securityClick(){
        App.writeBugLogI(tag, "Btn Security Click");
        // Toggles the device's auto mode against isSecurity. The flag and the button image change
        // only when OperationsResponse reports code 10 or 11.
        if(isSecurity) {
            bikeKey.MKAutoEngineDeadOff();
        } else {
            bikeKey.MKAutoEngineDeadOn();
        }
    }

    //----------------ShareKey------------------------
    @OnClick(R.id.btn_Sharekey)
    void shareClick(){
        App.writeBugLogI(tag, "Btn ShareKey Click");
        // Sharing also makes the engine and security buttons clickable again when a bike is
        // connected.
        if (connectedWith != null) {
            EnableClick();
        }
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Bike Chabi Key Share");

        // "0.00" is the default for a position that was never saved. If either coordinate still
        // equals it, the shared text carries only the pairing line.
        String lat = sharedPref.readValue("latitude", "0.00");
        String lon = sharedPref.readValue("longitude", "0.00");

        if(!lat.equals("0.00") && !lon.equals("0.00")) {
            // The regular key comes from the live connection, or from the last connected bike when
            // none is live.
            if(connectedWith != null) {
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Pairing Pin: 123456 \n" +
                        "Regular Key: " + connectedWith.getRK() + "\n" +
                        "Parked Location: https://maps.google.com/maps?q=" + lat + "," + lon);
            }else {
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Pairing Pin: 123456 \n" +
                        "Regular Key: " + getLastConnectedRegularKey() + "\n" +
                        "Parked Location: https://maps.google.com/maps?q=" + lat + "," + lon);
            }
        } else {
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Pairing Pin: 123456");
        }
        startActivity(Intent.createChooser(sendIntent, "Roboat BikeChabi"));
    }

    /**
     * Finds the stored bike whose MAC equals the saved "lastConnected" value and returns its getRK
     * value. It returns "" when nothing was saved (the "0" default), the table is empty, or no MAC
     * matches.
     */
    private String getLastConnectedRegularKey(){
        String lastConnected = sharedPref.readValue("lastConnected", "0");
        String key = "";
        if(!lastConnected.equals("0")) {
            List<BikeDTO> list = BikeDTO.listAll(BikeDTO.class);
            if(!list.isEmpty()) {
                for(BikeDTO dto: list) {
                    if(dto.getMac().equals(lastConnected)) {
                        key = dto.getRK();
                        return key;
                    }
                }
            }
        }
        return key;
    }

    //------------------ParkLocation-----------------------
    @OnClick(R.id.btn_park)
    void parkClick(){
        App.writeBugLogI(tag, "Btn ParkLocation Click");
        // Enables the engine and security buttons before opening the parked-location screen.
        EnableClick();
        Intent i = new Intent(this, ParkLocation.class);
        startActivity(i);
    }

//----------------Navigation Bar--------------------
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // When the connection is live, device-specific items still check connectedWith before
        // opening. When it is not, only About, Select Bike, Buy, Website and Contact respond, and
        // every other item shows a "not connected" Snackbar.
        if (isNavListner) {
            if (id == R.id.nav_keys) {
                if (connectedWith != null) {
                    isNavigated = true;
                    Intent k = new Intent(this, KeysActivity.class);
                    startActivity(k);
                }
            } else if (id == R.id.nav_scurity) {
                if (connectedWith != null) {
                    isNavigated = true;
                    Intent intent = new Intent(this, Security.class);
                    startActivity(intent);
                }
            } else if (id == R.id.nav_about) {
                Intent g = new Intent(this, AboutUs.class);
                startActivity(g);
            } else if (id == R.id.nav_selectBike) {
                isNavigated = true;
                Intent n = new Intent(this, SelectBike.class);
                startActivity(n);
            } else if (id == R.id.nav_settings) {
                if (connectedWith != null) {
                    isNavigated = true;
                    // The device info from the library is passed on as firmware, device code and
                    // model extras for the settings screen.
                    DeviceInfoDTO devInfo = bikeKey.getDeviceInfo();
                    Intent i = new Intent(this, DeviceSettings.class);
                    i.putExtra("firmware", devInfo.getFirmware());
                    i.putExtra("deviceCode", devInfo.getDeviceCode());
                    i.putExtra("model", devInfo.getModel());
                    startActivity(i);
                }
            } else if (id == R.id.nav_buy) {
                buyDevice();
            } else if (id == R.id.nav_website) {
                visitPage();
            } else if (id == R.id.nav_contact) {
                contactUs();
            }
        } else {
            if (id == R.id.nav_about) {
                Intent g = new Intent(this, AboutUs.class);
                startActivity(g);
            } else if (id == R.id.nav_selectBike) {
                Intent nn = new Intent(this, SelectBike.class);
                startActivity(nn);
            } else if (id == R.id.nav_buy) {
                buyDevice();
            } else if (id == R.id.nav_website) {
                visitPage();
            } else if (id == R.id.nav_contact) {
                contactUs();
            } else {
                Snackbar.make(findViewById(android.R.id.content), "You're not connected with any device!", Snackbar.LENGTH_LONG).show();
            }
        }
        // Checking menu_none and returning false keep any item from staying highlighted after the
        // drawer closes.
        navigationView.setCheckedItem(R.id.menu_none);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return false;
    }

    /**
     * Only clickability changes here. Enabled state is handled separately in setBottomBarStatus,
     * so a button can be enabled yet unclickable.
     */
    public void DisableClick(){
        btnEngineKill.setClickable(false);
        btnSecurity.setClickable(false);
    }
    public void EnableClick(){
        btnEngineKill.setClickable(true);
        btnSecurity.setClickable(true);
    }

    /**
     * Called from the connected branch of ConnectionResponse. It opens the full drawer menu,
     * enables the buttons and records the location at connection time.
     */
    public void AfterConnectionEstablish() {
        setMode = false;
        isDrawerFirst = false;
        isNavListner = true;
        btnEngineKill.setClickable(true);
        btnSecurity.setClickable(true);
        getLocation();

    }

    /**
     * Asks the library to disconnect with false and shows "Switching Device". The switch finishes
     * when ConnectionResponse code 0 finds isSwitching set.
     */
    private void disconnectFromConnectedDevice() {
        if(connectedWith != null) {
            bikeKey.Disconnect(false);
            setBottomBarStatus(11);
        }
    }

    /**
     * Maps a status code to the status bar and button state, always on the UI thread because
     * library callbacks call it. Codes are 0 searching, 1 connected, 2 disconnected, 3 connecting,
     * 4 none found, 5 Bluetooth off, 6 several bikes, 7 verifying, 8 invalid key, 9 previous bike,
     * 10 retrying, 11 switching. Any other code changes nothing.
     */
    public void setBottomBarStatus(int status) {
        switch (status) {
            case 0:
                //scanning
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnEngineKill.setEnabled(false);
                        bleDeviceName.setClickable(false);
                        bleDeviceName.setBackgroundColor(getResources().getColor(R.color.grey_400));
                        bleDeviceName.setText("Searching...");
                    }
                });
                break;
            case 1:
                //connected
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnEngineKill.setEnabled(true);
                        bleDeviceName.setClickable(false);
                        EnableClick();
                        bleDeviceName.setBackgroundColor(getResources().getColor(R.color.connected_color));
                        bleDeviceName.setText("Connected");
                    }
                });
                break;
            case 2:
                //disconnected
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Setting reScan makes the next tap on the status bar reconnect to
                        // bleDevice.
                        reScan = true;
                        DisableClick();
                        bleDeviceName.setClickable(true);
                        signals.setImageDrawable(getResources().getDrawable(R.drawable.btn_indicators_disconnect));
                        bleDeviceName.setBackgroundColor(getResources().getColor(R.color.searching_disconnected));
                        bleDeviceName.setText("Disconnected! Tap to try again.");
                        btnSecurity.setBackground(getResources().getDrawable(R.drawable.ic_security_unpress));
                        btnEngineKill.setBackgroundResource(R.drawable.engine_deactive_disconnect);
                    }
                });
                break;
            case 3:
                //connecting
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bleDeviceName.setClickable(false);
                        bleDeviceName.setBackgroundColor(getResources().getColor(R.color.Gray));
                        bleDeviceName.setText("Connecting...");
                    }
                });
                break;
            case 4:
                //no device found
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Same retry as the disconnected case, but the buttons' click state and
                        // the signal icon are left as they are.
                        reScan = true;
                        btnEngineKill.setEnabled(false);
                        bleDeviceName.setClickable(true);
                        bleDeviceName.setBackgroundColor(getResources().getColor(R.color.FireBrick));
                        bleDeviceName.setText("No Device Found! Tap to scan again.");
                    }
                });
                break;
            case 5:
                //Bluetooth is off
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clears the other tap flags so the next tap only asks to enable
                        // Bluetooth.
                        turnBluetoothOn = true;
                        reScan = false;
                        multiCar = false;
                        btnEngineKill.setEnabled(false);
                        bleDeviceName.setClickable(true);
                        bleDeviceName.setBackgroundColor(getResources().getColor(R.color.FireBrick));
                        bleDeviceName.setText("Bluetooth is Off. Tap to turn it On");
                    }
                });
                break;
            case 6:
                //multiple Cars Found
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnEngineKill.setEnabled(false);
                        bleDeviceName.setClickable(true);
                        // The next tap opens bike selection.
                        multiCar = true;
                        bleDeviceName.setBackgroundColor(getResources().getColor(R.color.loginBtn));
                        bleDeviceName.setText("Multiple Cars Found! Tap to Select");
                    }
                });
                break;
            case 7:
                //verifying connection
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bleDeviceName.setBackgroundColor(getResources().getColor(R.color.DodgerBlue));
                        bleDeviceName.setText("Verifying Connection...");
                    }
                });
                break;
            case 8:
                //Regular Key Is Invalid
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bleDeviceName.setBackgroundColor(getResources().getColor(R.color.FireBrick));
                        bleDeviceName.setText("Regular Key Invalid");
                    }
                });
                break;
            case 9:
                //Connecting With Previous Bike
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bleDeviceName.setBackgroundColor(getResources().getColor(R.color.DodgerBlue));
                        bleDeviceName.setText("Connecting with previous bike");
                    }
                });
                break;
            case 10:
                //Re-Trying Connection
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bleDeviceName.setBackgroundColor(getResources().getColor(R.color.DodgerBlue));
                        bleDeviceName.setText("Re-Trying");
                    }
                });
                break;
            case 11:
                //Switching Connection
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Like the disconnected case, but the status bar stays unclickable and
                        // reScan is not set, because the reconnect happens automatically.
                        DisableClick();
                        bleDeviceName.setClickable(false);
                        signals.setImageDrawable(getResources().getDrawable(R.drawable.btn_indicators_disconnect));
                        bleDeviceName.setBackgroundColor(getResources().getColor(R.color.DodgerBlue));
                        bleDeviceName.setText("Switching Device.");
                        btnSecurity.setBackground(getResources().getDrawable(R.drawable.ic_security_unpress));
                        btnEngineKill.setBackgroundResource(R.drawable.engine_deactive_disconnect);
                    }
                });
                break;
        }

    }

    /**
     * Required by ServiceCommunication; the foreground service can call it, but it does nothing
     * here.
     */
    @Override
    public void performOperation(int op) {

    }

    //--------------------Get Permission-----------------------------
    public void getLocation() {
        // With fine location granted, the last known position is saved as text in sharedPref for
        // sharing. A null location leaves the saved values as they are. Without permission, it
        // requests fine location with code 99 instead.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // Got last known location. In some rare situations this can be null.
                            if (location != null) {
                                App.writeBugLogI("Location: ", location.getLatitude() + ", " + location.getLongitude());
                                sharedPref.writeValue("latitude", String.valueOf(location.getLatitude()));
                                sharedPref.writeValue("longitude", String.valueOf(location.getLongitude()));
                            }
                        }
                    });
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
        }
    }

    public boolean requestPermission() {
        // Asks for fine location only when both fine and coarse are missing, and returns true when
        // a request was made.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                    1);
            return true;
        }
        return false;
    }
//------------------Agreement Dialog Box Show
    public void Agreement(){
        // Shows a dialog that cannot be cancelled. Its OK button stores the agreement, clears
        // isFirstOnce and starts data collection, which is the only starting point the first time
        // the agreement is accepted.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                View mView = getLayoutInflater().inflate(R.layout.alert_dialog_ble, null);
                TextView bleMessage = mView.findViewById(R.id.tv_alert);
                Button submit = mView.findViewById(R.id.ok_btn);
                builder.setCancelable(false);
                builder.setView(mView);
                final AlertDialog dialog = builder.create();
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.show();

                submit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sharedPref.writeValue("agreement", "true");
                            isFirstOnce = false;
                            dialog.dismiss();
                            connectionHelper.dataCollector();
                        }
                });
            }
        });
    }

    //------------------Connection Helper-------------------
    private ConnectionHelper connectionHelper;
    @Override
    public void connectionHelperCallback(int status, BikeDTO bike, BluetoothDevice selectedDevice, boolean isNewDevice, boolean isCarOwner) {
        // Status codes from the helper: 4 error, 2 connect to a stored bike, 0 let the user
        // choose, 1 register and connect a new bike, 3 retry. The isNewDevice and isCarOwner
        // arguments are not read here.
        switch (status) {
            case 4:
                // error
                Toast.makeText(this, "Error> ConnectionHelper", Toast.LENGTH_SHORT).show();
                break;
            case 2:
                // connect with a known bike
                setBottomBarStatus(3);
                // A stored bike without a key falls back to "1010", the same value new bikes are
                // registered with.
                regularKey = bike.getRK();
                if(regularKey == null) {
                    regularKey = "1010";
                }
                makingConnectionWith = bike;
                isNewBike = false;
                bleDevice = selectedDevice;
                bikeKey.ConnectWithBK(bleDevice, false);
                break;
            case 0:
                // let the user select a bike
                startActivity(new Intent(this, SelectBike.class));
                break;
            case 1:
                // register and connect a new bike
                BikeDTO newDev = new BikeDTO(selectedDevice.getAddress(), selectedDevice.getName(), "1010", "1010", "true");
                newDev.save();
                showConnecting = true;
                makingConnectionWith = newDev;
                isNewBike = true;
                bleDevice = selectedDevice;
                regularKey = newDev.getRK();
                bikeKey.ConnectWithBK(bleDevice, false);
                break;
            case 3:
                // retry
                connectionHelper.decideForConnection(false, false, null);
                break;
        }
    }

    //-------------------- General Response From Adapter--------------------------------------
    @Override
    public void OperationsResponse(int requestID) {
        // Runs each library result on the UI thread. Codes 1 and 3 request BKStatus, 2 is ignored,
        // 0 means the regular key was rejected, 13 resets the state after a disconnect, 8 and 9
        // set the engine-kill state, 16 clears both states, and 11 and 10 set security. onResume
        // also calls this directly with 10 or 11.
        switch (requestID) {
            case 1:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bikeKey.BKStatus();
                    }
                });
                break;

            case 3:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bikeKey.BKStatus();
                    }
                });
                break;

            case 2:
                break;

            case 0:
                // regular key not verified
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setBottomBarStatus(8);
                        // Shows "Regular Key Invalid", then asks for a new key. A valid entry
                        // re-runs CheckRegularKey.
                        dialogRegularKey();
                    }
                });
                break;

            case 13:
                // disconnected
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing connectedWith and isNavListner limits the drawer again and
                        // stops signal icon updates until the next connection.
                        connectedWith = null;
                        isEngineKill = false;
                        isSecurity = false;
                        btnEngineKill.setBackgroundResource(R.drawable.engine_deactive);
                        signals.setBackgroundResource(R.drawable.btn_indicators_disconnect);
                        btnSecurity.setBackgroundResource(R.drawable.ic_security_unpress);
                        isNavListner = false;
                        DisableClick();
                    }
                });
                break;

            case 8:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnEngineKill.setBackgroundResource(R.drawable.engine_deactive);
                        // Code 8 means the engine is killed; the next touch on the engine button
                        // sends MKEngineDeadOff.
                        isEngineKill = true;
                    }
                });
                break;

            case 9:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnEngineKill.setBackgroundResource(R.drawable.engine_active);
                        isEngineKill = false;
                    }
                });
                break;

            case 16:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnEngineKill.setBackgroundResource(R.drawable.engine_deactive);
                        btnSecurity.setBackgroundResource(R.drawable.ic_security_unpress);
                        signals.setBackgroundResource(R.drawable.btn_indicators_disconnect);
                        isSecurity = false;
                        isEngineKill = false;
                    }
                });
                break;

            case 11:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnSecurity.setBackgroundResource(R.drawable.ic_security_press);
                        isSecurity = true;
                    }
                });
                break;

            case 10:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnSecurity.setBackgroundResource(R.drawable.ic_security_unpress);
                        isSecurity = false;
                    }
                });
                break;

        }
    }

    @Override
    public void ConnectionResponse(int status, String macAddress) {
        // Status codes from the library: 2 connected, 1 connecting, 0 disconnected. Each branch
        // runs on the UI thread.
        switch (status) {
            case 2:
                // connected
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isSwitching = false;
                        // Saves the MAC so sharing can find this bike's key after a disconnect.
                        sharedPref.writeValue("lastConnected", macAddress);
                        if (isNewBike) {
                            connectedWith = connectionHelper.getNewRegCar(macAddress);
                            bikeKey.MKEngineDeadTimer(12);
                        } else {
                            connectedWith = connectionHelper.getMakingConnectionWith(macAddress);
                        }
                        // When both engine kill and security are on at reconnection, the engine
                        // kill is switched off on the device.
                        if(isEngineKill && isSecurity) {
                            bikeKey.MKEngineDeadOff();
                        }
                        AfterConnectionEstablish();
                        btnEngineKill.setEnabled(true);
                        bleDeviceName.setClickable(false);
                        EnableClick();
                        isReceiverReg = true;
                        // isReceiverReg is set with the registration so the disconnect branch
                        // unregisters only a receiver that exists.
                        registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                        // Starts the stream of RssiResponse calls that feeds the signal icon and
                        // the out-of-range disconnect.
                        bikeKey.RegisterRssi();
                        // If the screen was already hidden, onStop ran while connectedWith was
                        // null and did not bind the service, so binding happens now.
                        if(isActivityStoped) {
                            startService();
                        }
                        setBottomBarStatus(1);
                    }
                });
                break;
            case 1:
                // connecting
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (showConnecting) {
                            setBottomBarStatus(3);
                        } else {
                            setBottomBarStatus(3);
                        }
                        // regularKey was set by connectionHelperCallback, by onResume from
                        // connectedWith, or by the key dialog, before this point.
                        bikeKey.CheckRegularKey(regularKey);
                    }
                });
                break;

            case 0:
                // disconnected
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The engine button image reflects the last kill state, in its
                        // disconnected variant.
                        if (isEngineKill) {
                            btnEngineKill.setBackgroundResource(R.drawable.engine_active_disconnect);
                        } else {
                            btnEngineKill.setBackgroundResource(R.drawable.engine_deactive_disconnect);
                        }
                        // stopService runs while connectedWith is still set, before it is cleared
                        // below.
                        if(isActivityStoped) {
                            stopService();
                        }
                        // The location at disconnect becomes the saved parked position.
                        getLocation();
                        connectedWith = null;
                        if (isReceiverReg) {
                            isReceiverReg = false;
                            unregisterReceiver(mReceiver);
                        }
                        // A pending switch connects straight to the chosen device. Otherwise the
                        // status shows Disconnected and a tap can reconnect.
                        if (isSwitching) {
                            bleDevice = deviceHolder;
                            connectionHelper.decideForConnection(true, true, bleDevice);
                            deviceHolder = null;
                        } else {
                            setBottomBarStatus(2);
                        }
                    }
                });
                break;

        }
    }

    //-----------------setting Reg Key--------------------------------
    public void dialogRegularKey() {
        // Builds a key dialog limited to four numeric digits.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                View mView = getLayoutInflater().inflate(R.layout.dialog_single_key, null);
                TextView title = mView.findViewById(R.id.title_singleKeyInput);
                title.setText("Enter Regular Key");
                final EditText inputkey = mView.findViewById(R.id.et_singleKey);
                inputkey.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
                inputkey.setInputType(InputType.TYPE_CLASS_NUMBER);
                inputkey.setHint("Regular Key");
                Button submit = mView.findViewById(R.id.btnDone_singleKeyInput);
                Button cancel = mView.findViewById(R.id.btnCancle_singleKeyInput);

                builder.setView(mView);
                final AlertDialog dialog = builder.create();
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.show();

                submit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String key = inputkey.getText().toString();
                        // Only a four-digit entry is accepted. It is saved into
                        // makingConnectionWith's record so later connections use it, and then
                        // checked against the device again. Any other input, or Cancel, just
                        // closes the dialog and leaves the status at "Regular Key Invalid".
                        if (!key.equals("") && key.length() == 4) {
                            regularKey = key;
                            makingConnectionWith.setRK(regularKey);
                            makingConnectionWith.save();
                            bikeKey.CheckRegularKey(regularKey);
                            dialog.dismiss();
                        } else {
                            Snackbar.make(findViewById(android.R.id.content), "Error: Wrong Key Input!", Snackbar.LENGTH_LONG).show();
                            dialog.dismiss();
                        }
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Snackbar.make(findViewById(android.R.id.content), "Error: Key not inserted", Snackbar.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    //--------------RSSI LOGIC------------------------
    @Override
    public void RssiResponse(int rssi) {
        // While outOfRange[0] is still 0, the sample is written there and the counter moves on, so
        // normally only the first reading lands in this slot.
        if (outOfRange[0] == 0) {
            outOfRange[outOfRangeCounter++] = rssi;
        }
        // Samples fill the 170-slot buffer. The 171st call finds rssi_count at 170, computes the
        // mean, starts a new window with its own sample, and so yields one average per 170
        // readings.
        if (rssi_count < 170) {
            rssiValues[rssi_count++] = rssi;
        } else if (rssi_count == 170) {
            int last = average_rssi;
            int sum = 0;
            for ( int i = 0; i < rssi_count; i++) {
                sum += rssiValues[i];
            }
            // Integer division truncates toward zero; for example, a sum of -10205 gives an
            // average of -60 rather than -60.03.
            average_rssi = sum / 170;
            // With no earlier average, as in the first window, last equals the new average, so no
            // damping is applied.
            if (last == 0) {
                last = average_rssi;
            }

            // Damps sharp weakening: a drop of more than 9 is halved. For example, last -60 and
            // new -72 give a diff of 12, so the average becomes -72 + 6 = -66. Rises are never
            // damped.
            if( last > average_rssi) {
                int diff = average_rssi - last;
                if(diff < 0) {
                    diff = diff*-1;
                }
                if(diff > 9) {
                    diff = diff / 2;
                    average_rssi = average_rssi + diff;
                }
            }
            rssi_count = 0;
            setRssi(average_rssi);
            Log.i("RSSI", average_rssi + " , " + rssi);
            // Each average below -90 adds one to the count, and any stronger average resets it.
            // When the count reaches 300, the library disconnects with true and counting starts
            // over.
            if (average_rssi < -90) {
                outOfRange[outOfRangeCounter++] = average_rssi;
                if (outOfRangeCounter == 300) {
                    outOfRangeCounter = 0;
                    bikeKey.Disconnect(true);
                }
            } else {
                outOfRangeCounter = 0;
            }
            rssiValues[rssi_count++] = rssi;
        }
    }

    public void setRssi(final int rssiValue) {
        // Updates the icon only while connected. The first threshold that the value meets picks
        // the icon, and thresholds come in pairs per level: 0–1 five bars, 2–3 four, 4–5 three,
        // 6–7 two, 8–9 one, 10 disconnected. For example, a value below ranges[1] but at least
        // ranges[2] shows four bars. A value below ranges[10] leaves the icon unchanged.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connectedWith != null) {
                    if (rssiValue > ranges[0]) {
                        signals.setImageDrawable(getResources().getDrawable(R.drawable.btn_indicators_five));
                    } else if (rssiValue >= ranges[1]) {
                        signals.setImageDrawable(getResources().getDrawable(R.drawable.btn_indicators_five));
                    } else if (rssiValue >= ranges[2]) {
                        signals.setImageDrawable(getResources().getDrawable(R.drawable.btn_indicators_four));
                    } else if (rssiValue >= ranges[3]) {
                        signals.setImageDrawable(getResources().getDrawable(R.drawable.btn_indicators_four));
                    } else if (rssiValue >= ranges[4]) {
                        signals.setImageDrawable(getResources().getDrawable(R.drawable.btn_indicators_three));
                    } else if (rssiValue >= ranges[5]) {
                        signals.setImageDrawable(getResources().getDrawable(R.drawable.btn_indicators_three));
                    } else if (rssiValue >= ranges[6]) {
                        signals.setImageDrawable(getResources().getDrawable(R.drawable.btn_indicators_two));
                    } else if (rssiValue >= ranges[7]) {
                        signals.setImageDrawable(getResources().getDrawable(R.drawable.btn_indicators_two));
                    } else if (rssiValue >= ranges[8]) {
                        signals.setImageDrawable(getResources().getDrawable(R.drawable.btn_indicators_one));
                    } else if (rssiValue >= ranges[9]) {
                        signals.setImageDrawable(getResources().getDrawable(R.drawable.btn_indicators_one));
                    } else if (rssiValue >= ranges[10]) {
                        signals.setImageDrawable(getResources().getDrawable(R.drawable.btn_indicators_disconnect));
                    }
                }
            }
        });
    }

    //------------------------------------Contact US-----------------------------------
    private void contactUs() {
        // Shows a contact dialog with four buttons, each starting its own intent. The email intent
        // starts only if some app can handle it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View mView = getLayoutInflater().inflate(R.layout.dialoge_contact, null);
        Button email = mView.findViewById(R.id.btnEmail);
        Button call = mView.findViewById(R.id.btnCall);
        Button whatsapp = mView.findViewById(R.id.btnWhatsapp);
        Button msg = mView.findViewById(R.id.btnMsg);

        builder.setView(mView);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@vendor.example"});
                if (emailIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(emailIntent);
                }
            }
        });
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "+925550100100", null));
                startActivity(callIntent);

            }
        });
        // Sends an SMS-style intent limited to one messaging app's package.
        whatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("smsto: +925550100100");
                Intent i = new Intent(Intent.ACTION_SENDTO, uri);
                i.putExtra("sms_body", "BikeChabi Security");
                i.setPackage("com.whatsapp");
                startActivity(i);
            }
        });
        msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = "05550100100";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setType("vnd.android-dir/mms-sms");
                i.putExtra("address", number);
                startActivity(i);
            }
        });
    }

    /**
     * Opens the vendor page in the browser; buyDevice below adds a fragment for the order section.
     */
    private void visitPage() {
        String url = "http://vendor.example/";
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void buyDevice() {
        String url = "http://vendor.example/#Order%20Now";
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
    @Override
    public void batteryLevelAlert(int level) {
        // Acts only while connected with security on. A level of 0 posts only a warning
        // notification. Any other level turns the auto mode off on the device and posts a
        // notification saying so.
        if(level == 0) {
            if(connectedWith != null && isSecurity) {
                notificationModel.createNotification("Battery level is less then 20%. And auto Engine Deactive on Disconnect is on.");
            }
        } else {
            if(connectedWith != null && isSecurity) {
                bikeKey.MKAutoEngineDeadOff();
                notificationModel.createNotification("Turning Engine Deactive on Disconnect OFF, to avoid trouble.");
            }
        }
    }


    /**
     * When Bluetooth turns off while the screen is visible, the status shows Bluetooth off and the
     * user is asked at once to enable it. While hidden nothing happens, and onResume shows the
     * status later.
     */
    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_OFF) {
                    App.writeBugLogW(tag, "Bluetooth is Off");
                    if(!isInactive) {
                        setBottomBarStatus(5);
                        Intent turnBTon = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(turnBTon, 1);
                    }
                }
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The local binder hands over the service instance, and this activity registers as its
            // callback so the service can call performOperation.
            ForegroundService.LocalBinder binder = (ForegroundService.LocalBinder) service;
            foregroundService = binder.getService();
            bound = true;
            foregroundService.setCallbacks(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name){
            // Only the flag is cleared; foregroundService keeps its last reference.
            bound = false;
        }
    };

    /**
     * Binds with BIND_AUTO_CREATE only when a bike is connected, no binding exists, and the screen
     * was not left for another screen of this app.
     */
    private void startService() {
        if(connectedWith != null) {
            if(!bound && !isNavigated) {
                Intent intent = new Intent(this, ForegroundService.class);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Both branches do the same thing: clear the service's callbacks before unbinding, so the
     * service holds no reference to this activity afterwards.
     */
    private void stopService() {
        if(connectedWith != null) {
            if (bound) {
                foregroundService.setCallbacks(null);
                unbindService(serviceConnection);
                bound = false;
            }
        } else {
            if (bound) {
                foregroundService.setCallbacks(null);
                unbindService(serviceConnection);
                bound = false;
            }
        }
    }
}
