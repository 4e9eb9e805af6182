package com.example.bikekeylibrary;

/**
 * <h>RssiResponseListner</h>
 * this interface is use to get rssi in callback method on each connection
 */
public interface RssiResponseListner {
    /**
     *
     * @param rssi is value of current Rssi of moboKey
     */
    void RssiResponse(int rssi);
}
