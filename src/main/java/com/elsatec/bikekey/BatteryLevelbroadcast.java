package com.elsatec.bikekey;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * <h>BatteryLevelbroadcast</h>
 * This Class is responsible for getting warning alert from the system when phone battery is below 20%
 */
public class BatteryLevelbroadcast extends BroadcastReceiver {

    private BatteryLevelAlertListener batteryLevelAlertListener;
    private boolean under20;
    private boolean under10;

    @Override
    public void onReceive(Context context, Intent intent) {
        /*On receiving the intent it warns to batteryLevelAlertListener*/
        batteryLevelAlertListener = (BatteryLevelAlertListener) context;
        int rawlevel = intent.getIntExtra("level", 0);
        // Each alert fires at most once per receiver instance, because the flags are only ever set
        // to true. A level of exactly 10 or 20 raises neither alert.
        if ((rawlevel < 20) && (rawlevel > 10) && !under20) {
            batteryLevelAlertListener.batteryLevelAlert(0);
            under20 = true;
        }
        if ((rawlevel < 10) && !under10) {
            batteryLevelAlertListener.batteryLevelAlert(1);
            under10 = true;
        }
    }
}
