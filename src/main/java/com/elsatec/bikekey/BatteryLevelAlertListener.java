package com.elsatec.bikekey;

/**
 * <h>BatteryLevelAlertListener</h>
 * This interface is use to send battery level warnings
 */
public interface BatteryLevelAlertListener {
    /**
     * Receives 0 when the level is 11 to 19, and 1 when it is below 10.
     */
    void batteryLevelAlert(int alertType);
}
