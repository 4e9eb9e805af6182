/*
 * Lets the user change a bike's engine security settings: the security switch, the mode switch and
 * the engine kill timer. initializeWidgets binds the views and registers this activity through
 * initListener. It then calls restoreState, which reads the current security flag, mode and timer
 * back into the controls. onCreate attaches the change listeners only after that, so restoring
 * values sends nothing back to the device.
 */
package com.elsatec.bikekey.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.example.bikekeylibrary.ConnectionResponseListener;
import com.example.bikekeylibrary.OperationsResponseListener;
import com.example.bikekeylibrary.ElsatecBK;
import com.example.bikekeylibrary.RssiResponseListner;
import com.kyleduo.switchbutton.SwitchButton;
import com.elsatec.bikekey.DeviceInstance;
import com.elsatec.bikekey.R;
import com.elsatec.bikekey.SharedPref;
import com.xw.repo.BubbleSeekBar;

/**
 * Security settings screen. Each control sends its change straight to the shared ElsatecBK from
 * DeviceInstance. The connection, operation and RSSI callbacks do nothing here.
 */
public class Security extends AppCompatActivity implements ConnectionResponseListener, OperationsResponseListener, RssiResponseListner {

    private ElsatecBK bikeKey;
    private SwitchButton switchSecurity, switchSecurityMode;
    TextView toolbarTitle;
    String tag = "Security";
    private Context context;
    SharedPref sharedPref;
    BubbleSeekBar seekBarEngineKillTimer;
    /**
     * Holds the seek bar progress divided by 10. It is set when the finger lifts and read when the
     * seek bar reports its final value, and it starts at 0.
     */
    private int EngineKillTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scurity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
            getWindow().setNavigationBarColor(ContextCompat.getColor(Security.this, R.color.ThemeColor));
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(Security.this, R.color.ThemeColor));
        }

        initializeWidgets();

        switchSecurity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Fires on every change, including setChecked calls made after this listener is
                // attached, and sends the matching command right away.
                if(isChecked){
                    bikeKey.MKAutoEngineDeadOn();
                }else {
                    bikeKey.MKAutoEngineDeadOff();
                }
            }
        });

        seekBarEngineKillTimer.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int i, float v) {

            }

            @Override
            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int i, float v) {
                // Integer division drops the remainder: progress 35 gives 3 and 9 gives 0.
                EngineKillTimer = (i / 10);
            }

            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int i, float v) {
                // Sends the stored value plus 9, so 3 becomes 12 and 0 becomes 9.
                bikeKey.MKEngineDeadTimer((EngineKillTimer - 1) + 10);
            }
        });

        switchSecurityMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked sends mode 1 and unchecked sends mode 2; no other mode value is sent
                // from this screen.
                if(isChecked){
                    bikeKey.setMode(1);
                }else {
                    bikeKey.setMode(2);
                }
            }
        });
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
    public void ConnectionResponse(int status, String macAddress) {

    }

    @Override
    public void OperationsResponse(int operation) {

    }

    @Override
    public void RssiResponse(int rssi) {

    }

    private void initializeWidgets(){
        toolbarTitle = findViewById(R.id.toolbar_title);
        seekBarEngineKillTimer = findViewById(R.id.SecurityTimmer);
        EngineKillTimer = 0;

        context = getApplicationContext();
        sharedPref = new SharedPref(context);

        Toolbar toolbar = findViewById(R.id.Toolbar_Top);
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText("Security");

        switchSecurityMode = findViewById(R.id.switch_security_mode);
        switchSecurity = findViewById(R.id.switch_security);

        // Uses the single ElsatecBK held by DeviceInstance; initListener passes this activity to
        // it as the listener, and its callbacks do nothing here.
        bikeKey = DeviceInstance.getInstance();
        bikeKey.initListener(Security.this);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        // Must run after bikeKey and the views are assigned above, and before onCreate attaches
        // the change listeners.
        restoreState();
    }

    private void restoreState(){
        // The timer arrives as a String and goes to Float.parseFloat, which throws
        // NumberFormatException if it is not numeric. The parsed value becomes the seek bar
        // progress as it is.
        String time = bikeKey.MKGetTimer(1);
        boolean modeValue = bikeKey.getModeValue();

        switchSecurityMode.setChecked(modeValue);
        seekBarEngineKillTimer.setProgress(Float.parseFloat(time));
        App.writeBugLogD(tag, "Time value: "+time);

        // No listener is attached yet, so setting the switch here does not call MKAutoEngineDeadOn
        // or MKAutoEngineDeadOff.
        if(bikeKey.getSecurityValue()){
            switchSecurity.setChecked(true);
        }else {
            switchSecurity.setChecked(false);
        }
    }
}
