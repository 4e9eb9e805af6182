package com.example.bikekeylibrary;

/**
 * Model, firmware and device code as read from the device's info characteristics.
 */
public class DeviceInfoDTO {
  private String model;
  private String firmware;
  private String deviceCode;

  public String getModel() {
    return model;
  }

  public void setModel(String model) {
    this.model = model;
  }

  public String getFirmware() {
    return firmware;
  }

  public void setFirmware(String firmware) {
    this.firmware = firmware;
  }

  public String getDeviceCode() {
    return deviceCode;
  }

  public void setDeviceCode(String deviceCode) {
    this.deviceCode = deviceCode;
  }
}
