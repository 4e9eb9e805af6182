/*
 * Callback receiving a connection status code and the device's MAC address.
 */
package com.example.bikekeylibrary;

public interface ConnectionResponseListener {
  void ConnectionResponse(int status,String macAddress);
}
