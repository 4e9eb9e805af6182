/*
 * Connects over Android BLE GATT to a device whose name equals the DeviceName string resource,
 * then turns key checks, key changes and setting commands into one-byte characteristic writes.
 * After each write, onCharacteristicWrite reads back either characteristic 2, where the device
 * answers during a key flow, or the written characteristic 3 or 4. onCharacteristicRead then
 * advances whichever flow flag is set, writing the next key half or reporting a result code.
 * Results go to the Context, which must implement the connection, operations and RSSI listeners.
 * Commands need connection status 1 first, since the characteristic lists fill only on service
 * discovery, and flows share one read path, so the code expects one flow at a time.
 */
package com.example.bikekeylibrary;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ElsatecBK {

  private BluetoothGatt bluetoothGatt;
  /**
   * Characteristics of service index 2; indexes 1, 2 and 3 are read as model, device code and
   * firmware strings.
   */
  private List<BluetoothGattCharacteristic> infoCharacteristicList;
  /**
   * Characteristics of service index 3. Index 0 takes MK halves, 1 takes RK halves, 2 takes the
   * command that starts key checks and holds the device reply, 3 holds the value behind
   * isEngineKill, and 4 holds the settings byte whose low bits give security and mode.
   */
  private List<CharacteristicsModel> characteristicList;
  private BluetoothDevice bleDevice;
  private DeviceInfoDTO deviceInfoDTO;

  private List<BluetoothGattCharacteristic> ReadQueue;
  private boolean readStates;
  /**
   * Entry whose read is in flight; each finished read removes it and decrements the index, so -1
   * means the queue is done.
   */
  private int ReadQueueIndex;

  /**
   * Set just before reading back characteristic 3 or 4 after a command write, so that read reports
   * engine and security state.
   */
  private boolean OperationFeedback;
  private boolean CheckMK;
  private boolean ChangeMK;
  /**
   * Set only when a master check ends on reply [14]; ChangeRegularKey and ChangeMasterKey refuse
   * to run without it.
   */
  private boolean isValidRk;
  private boolean CheckRK;
  private boolean ChangeRK;
  private boolean ReadRssi;

  /**
   * Two-digit halves of each four-digit key, sent one byte at a time.
   */
  private String MK1, MK2;
  private String RK1, RK2;
  /**
   * Digit of the first master-check reply, e.g. "3" from "[3]".
   */
  private String KeyChange;
  private String newMK1, newMK2;
  private String newRK1, newRK2;

  private boolean isSecurity;
  private boolean isEngineKill;
  private boolean dummyConnection;
  /**
   * True after a regular-key check ends on [12], false after any other ending.
   */
  private boolean isConnectionStatusValid;

  private Context context;
  /**
   * Read on disconnect: when true, the callback reconnects once and clears it.
   */
  private boolean reconnect;
  private boolean autoConnect;

  /**
   * Single-thread RSSI scheduler, replaced by each RegisterRssi and shut down by Disconnect.
   */
  private ScheduledExecutorService rssiPoller;
  /**
   * Minutes sent by FunctionalityOper(8); MKEngineDeadTimer only stores values from 10 to 19.
   */
  private int engineDeadTimer;

  private ConnectionResponseListener connectionResponseListener;
  private OperationsResponseListener operationsResponseListener;
  private RssiResponseListner rssiResponseListner;

  /**
   * The Context must implement all three listener interfaces, or the casts in initListener throw
   * ClassCastException.
   */
  public ElsatecBK(Context context) {
    this.context = context;
    init();
    initListener(context);
  }

  /**
   * Resets flags, index and timer and replaces all lists, dropping discovered characteristics
   * until the next discovery; stored key halves and listeners are kept.
   */
  private void init() {
    engineDeadTimer = 0;
    ReadQueueIndex = 0;
    autoConnect = false;
    readStates = false;
    ReadRssi = false;
    isEngineKill = false;
    isSecurity = false;
    CheckRK = false;
    dummyConnection = false;
    ChangeRK = false;
    reconnect = false;
    ChangeMK = false;
    isValidRk = false;
    OperationFeedback = false;
    CheckMK = false;
    isConnectionStatusValid = false;

    deviceInfoDTO = new DeviceInfoDTO();
    ReadQueue = new ArrayList<>();
    infoCharacteristicList = new ArrayList<>();
    characteristicList = new ArrayList<>();
  }

  /**
   * Can be called again to send results to another Context, under the same cast rule.
   */
  public void initListener(Context context) {
    this.context = context;
    connectionResponseListener = (ConnectionResponseListener) context;
    operationsResponseListener = (OperationsResponseListener) context;
    rssiResponseListner = (RssiResponseListner) context;
  }

  private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      super.onConnectionStateChange(gatt, status, newState);
      if (newState == BluetoothGatt.STATE_DISCONNECTED) {
        // When reconnect is set, it reconnects once and resets local state; otherwise the GATT
        // client is closed. Status 0 is still reported either way.
        if (reconnect) {    //Internal Reconnection Call
          reconnect = false;
          gatt.connect();
          init();
        } else {
          gatt.close();
        }
        connectionResponseListener.ConnectionResponse(0, gatt.getDevice().getAddress());
      } else if (newState == BluetoothGatt.STATE_CONNECTED) {
        // Keep the live GATT object and start discovery; the characteristic lists fill only in
        // onServicesDiscovered.
        bleDevice = gatt.getDevice();
        bluetoothGatt = gatt;
        bluetoothGatt.discoverServices();
      }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      super.onServicesDiscovered(gatt, status);
      characteristicList.clear();
      // Service positions are fixed: index 3 gives the command characteristics, index 2 the info
      // ones; each wrapper starts with feedback "0" and subIndex 0.
      for (BluetoothGattCharacteristic characteristic : gatt.getServices().get(3).getCharacteristics()) {
        characteristicList.add(new CharacteristicsModel(false, characteristic, "0", 0));
      }

      for (BluetoothGattCharacteristic characteristic : gatt.getServices().get(2).getCharacteristics()) {
        infoCharacteristicList.add(characteristic);
      }

      // Status 1 tells the listener the characteristics are ready, so checks and commands can
      // start.
      connectionResponseListener.ConnectionResponse(1, gatt.getDevice().getAddress());
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      super.onCharacteristicRead(gatt, characteristic, status);
      // Bracketed form of the bytes, e.g. a single byte 12 gives "[12]"; the flow branches below
      // compare whole replies in this form.
      String returnValue = Arrays.toString(characteristic.getValue());

      // Queued status read: match the UUID, store the result, then move to the next entry.
      if (readStates) {
        if (characteristic.getUuid().equals(infoCharacteristicList.get(1).getUuid())) {
          byte[] rawValue = characteristic.getValue();
          try {
            String value = new String(rawValue, "UTF-8");
            deviceInfoDTO.setModel(value);
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
        } else if (characteristic.getUuid().equals(infoCharacteristicList.get(3).getUuid())) {
          byte[] rawValue = characteristic.getValue();
          try {
            String value = new String(rawValue, "UTF-8");
            deviceInfoDTO.setFirmware(value);
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
        } else if (characteristic.getUuid().equals(infoCharacteristicList.get(2).getUuid())) {
          byte[] rawValue = characteristic.getValue();
          try {
            String value = new String(rawValue, "UTF-8");
            deviceInfoDTO.setDeviceCode(value);
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
        } else if (characteristic.getUuid().equals(characteristicList.get(3).getBluetoothGattCharacteristic().getUuid())) {
          // Byte 0x30 gives "30", which sets isEngineKill and reports 8; "40" clears it and
          // reports 9; any other value only updates the stored feedback.
          String ret = bytesToHex(characteristic.getValue());
          if (ret.equals("30")) {
            isEngineKill = true;
            operationsResponseListener.OperationsResponse(8);
          } else if (ret.equals("40")) {
            isEngineKill = false;
            operationsResponseListener.OperationsResponse(9);
          }
          characteristicList.get(3).setFeedBackValue(ret);
        } else if (characteristic.getUuid().equals(characteristicList.get(4).getBluetoothGattCharacteristic().getUuid())) {
          String ret = bytesToHex(characteristic.getValue());
          characteristicList.get(4).setFeedBackValue(ret);
          // Copies the bytes onto the stored characteristic so getSecurityValue and getModeValue
          // can read them later.
          characteristicList.get(4).getBluetoothGattCharacteristic().setValue(characteristic.getValue());

          // toBinary puts the most significant bit first, so position 7 is the lowest bit: 0x01
          // gives "00000001", security on, report 11.
          String bits = toBinary(characteristic.getValue());
          if (bits.substring(7, 8).equals("0")) {
            isSecurity = false;
            operationsResponseListener.OperationsResponse(10);
          } else if (bits.substring(7, 8).equals("1")) {
            isSecurity = true;
            operationsResponseListener.OperationsResponse(11);
          }
        }
        // Reading from the end keeps the index valid after removal: with five entries, entry 4 is
        // read and removed, leaving four and index 3.
        ReadQueue.remove(ReadQueue.get(ReadQueueIndex));
        if (ReadQueue.size() >= 0) {
          ReadQueueIndex--;
          // After the fifth read the index hits -1: queueing stops, reconnect is armed for the
          // next disconnect, and status 2 says deviceInfoDTO and the flags are filled.
          if (ReadQueueIndex == -1) {
            readStates = false;
            reconnect = true;
            connectionResponseListener.ConnectionResponse(2, gatt.getDevice().getAddress());
          } else {
            readNextQueued();
          }
        }
      }

      // Regular-key check: reply [1] asks for RK1, [11] for RK2, [12] ends with code 1; any other
      // reply ends with code 0.
      if (CheckRK) {
        if (returnValue.equals("[1]")) {
          writeToCharacteristic(1, RK1);
        } else if (returnValue.equals("[11]")) {
          writeToCharacteristic(1, RK2);
        } else if (returnValue.equals("[12]")) {
          CheckRK = false;
          isConnectionStatusValid = true;
          operationsResponseListener.OperationsResponse(1);
        } else
        {
          CheckRK = false;
          isConnectionStatusValid = false;
          operationsResponseListener.OperationsResponse(0);
        }
      }

      // Cleared before handling, so only the read that follows a command write is reported here.
      if (OperationFeedback) {
        OperationFeedback = false;
        if (characteristic.getUuid().equals(characteristicList.get(3).getBluetoothGattCharacteristic().getUuid())) {
          String ret = bytesToHex(characteristic.getValue());
          if (ret.equals("30")) {
            isEngineKill = true;
            operationsResponseListener.OperationsResponse(8);
          } else if (ret.equals("40")) {
            isEngineKill = false;
            operationsResponseListener.OperationsResponse(9);
          }
          characteristicList.get(3).setFeedBackValue(ret);
        } else if (characteristic.getUuid().equals(characteristicList.get(4).getBluetoothGattCharacteristic().getUuid())) {
          String ret = bytesToHex(characteristic.getValue());
          characteristicList.get(4).setFeedBackValue(ret);
          characteristicList.get(4).getBluetoothGattCharacteristic().setValue(characteristic.getValue());

          String bits = toBinary(characteristic.getValue());
          if (bits.substring(7, 8).equals("0")) {
            isSecurity = false;
            operationsResponseListener.OperationsResponse(10);
          } else if (bits.substring(7, 8).equals("1")) {
            isSecurity = true;
            operationsResponseListener.OperationsResponse(11);
          }

          if (bits.substring(6, 7).equals("0")) {
          } else if (bits.substring(6, 7).equals("1")) {

          }
        }
      }

      // After newRK1 is written, [15] asks for newRK2 and [16] confirms with code 4; only then are
      // RK1 and RK2 replaced, so a failed change (code 5) keeps the old halves.
      if (ChangeRK) {
        if (returnValue.equals("[15]")) {
          writeToCharacteristic(1, newRK2);
        } else if (returnValue.equals("[16]")) {
          ChangeRK = false;
          RK1 = newRK1;
          RK2 = newRK2;
          operationsResponseListener.OperationsResponse(4);
        } else {
          ChangeRK = false;
          operationsResponseListener.OperationsResponse(5);
        }
      }

      // [17] asks for newMK2 and [18] confirms with code 6, other replies give 7; MK1 and MK2 stay
      // as they were, since each master check takes the key as an argument.
      if (ChangeMK) {
        if (returnValue.equals("[17]")) {
          writeToCharacteristic(0, newMK2);
        } else if (returnValue.equals("[18]")) {
          ChangeMK = false;
          operationsResponseListener.OperationsResponse(6);
        } else {
          ChangeMK = false;
          operationsResponseListener.OperationsResponse(7);
        }
      }

      // The first reply echoes the command from sendMasterKeyCheck, then [13] asks for MK2 and
      // [14] ends the check.
      if (CheckMK) {
        if (returnValue.equals("[3]") || returnValue.equals("[2]") || returnValue.equals("[4]")) {
          // substring(1, 2) of "[3]" is "3".
          KeyChange = returnValue.substring(1, 2);
          writeToCharacteristic(0, MK1);
        } else if (returnValue.equals("[13]")) {
          writeToCharacteristic(0, MK2);
        } else if (returnValue.equals("[14]")) {
          CheckMK = false;
          if (KeyChange.equals("2") || KeyChange.equals("3") || KeyChange.equals("4")) {
            isValidRk = true;
            operationsResponseListener.OperationsResponse(3);
          }
        } else {
          // An unexpected reply clears isValidRk, so key changes are refused until a new
          // successful check.
          isValidRk = false;
          CheckMK = false;
          operationsResponseListener.OperationsResponse(2);
        }
      }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      super.onCharacteristicWrite(gatt, characteristic, status);
      // During a key flow each write is followed by a read of characteristic 2, where the device
      // puts its reply; otherwise a write to 3 or 4 is read back as feedback.
      if (CheckRK || ChangeRK || CheckMK || ChangeMK) {
        readCharacteristicAt(2);
      } else {
        if (characteristic.getUuid().equals(characteristicList.get(3).getBluetoothGattCharacteristic().getUuid())) {
          OperationFeedback = true;
          readCharacteristicAt(3);
        } else if (characteristic.getUuid().equals(characteristicList.get(4).getBluetoothGattCharacteristic().getUuid())) {
          OperationFeedback = true;
          readCharacteristicAt(4);
        }
      }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
      super.onReadRemoteRssi(gatt, rssi, status);
      // Values are passed on only while polling is registered; Disconnect clears this.
      if (ReadRssi) {
        rssiResponseListner.RssiResponse(rssi);
      }
    }
  };

  /*#################### Internal writing Order #######################*/
  private void writeToCharacteristic(int characteristicIndex, String value) {
    // Sends the number as one byte, e.g. "17" is written as 0x11 and values over 255 keep only
    // their low 8 bits; non-digit strings throw NumberFormatException, and nothing is sent before
    // discovery fills the list.
    if (!characteristicList.isEmpty()) {
      characteristicList.get(characteristicIndex).setOperation(true);
      characteristicList.get(characteristicIndex).setSubIndex(Integer.parseInt(value));
      byte[] keyBytes =  new byte[]{ (byte) (Integer.parseInt(value) & 0xFF) };
      characteristicList.get(characteristicIndex).getBluetoothGattCharacteristic().setValue(keyBytes);
      bluetoothGatt.writeCharacteristic(characteristicList.get(characteristicIndex).getBluetoothGattCharacteristic());
    }
  }

  private void readCharacteristicAt(int characteristicIndex) {
    // The value arrives in onCharacteristicRead, which the current flow flag interprets.
    bluetoothGatt.readCharacteristic(characteristicList.get(characteristicIndex).getBluetoothGattCharacteristic());
  }

  /*##################### Utility Functions ############################*/
  private String bytesToHex(byte[] bytes) {
    // Two lowercase hex digits per byte, e.g. {0x0A, 0x30} gives "0a30"; a negative byte such as
    // -1 gives "ff".
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    for (byte b : bytes)
      sb.append(String.format("%02x", b));
    return sb.toString();
  }

  private String toBinary(byte[] bytes) {
    // Eight characters per byte, most significant bit first, e.g. 0x05 gives "00000101".
    StringBuilder sb = new StringBuilder(bytes.length * Byte.SIZE);
    for (int i = 0; i < Byte.SIZE * bytes.length; i++)
      sb.append((bytes[i / Byte.SIZE] << i % Byte.SIZE & 0x80) == 0 ? '0' : '1');

    return sb.toString();
  }

  private void readNextQueued() {
    // The read callback removes this entry and calls here again until the index passes 0.
    readStates = true;
    bluetoothGatt.readCharacteristic(ReadQueue.get(ReadQueueIndex));
  }

  /*##################### External Module Call ###############################*/

  public boolean ConnectWithBK(BluetoothDevice bleDevice, boolean autoConnect) {
    // Returns true only when a first connection starts; switching from an existing connection
    // returns false even when connectGatt is called.
    return connect(bleDevice, autoConnect);
  }

  private boolean connect(BluetoothDevice bleDevice, boolean autoConnect) {
    // First connection: connects directly (autoConnect false) only when the advertised name equals
    // the DeviceName resource, and arms one internal reconnect.
    if (bluetoothGatt == null) {
      this.autoConnect = autoConnect;
      if (bleDevice != null && context.getResources().getString(R.string.DeviceName).equals(bleDevice.getName())) {
        this.bleDevice = bleDevice;
        bluetoothGatt = bleDevice.connectGatt(context, false, gattCallback);
        reconnect = true;
        return true;
      }
    } else {
      // Existing connection: reset state and tear down the old GATT object before connecting to
      // the new device with the caller's autoConnect.
      this.autoConnect = autoConnect;
      init();
      bluetoothGatt.disconnect();
      bluetoothGatt.close();
      this.bleDevice = null;
      bluetoothGatt = null;
      this.bleDevice = bleDevice;
      if (bleDevice != null && context.getResources().getString(R.string.DeviceName).equals(bleDevice.getName())) {
        bluetoothGatt = bleDevice.connectGatt(context, autoConnect, gattCallback);
      }
    }
    return false;
  }

  public void BKStatus() {
    // Needs connection status 1, since the lists are empty before discovery; results come as codes
    // 8 to 11 and connection status 2.
    queueStatusReads();
  }

  // Queued reads are consumed from the last index down to 0
  private void queueStatusReads() {
    // Read in reverse: the device code, firmware and model come first, then characteristic 3, then
    // the settings byte last.
    ReadQueue.add(characteristicList.get(4).bluetoothGattCharacteristic);
    ReadQueue.add(characteristicList.get(3).bluetoothGattCharacteristic);

    ReadQueue.add(infoCharacteristicList.get(1));
    ReadQueue.add(infoCharacteristicList.get(3));
    ReadQueue.add(infoCharacteristicList.get(2));

    ReadQueueIndex = 4;
    readNextQueued();
  }

  public boolean CheckRegularKey(String regularKey) {
    // Accepts exactly four digits, e.g. "0712" gives RK1 "07" and RK2 "12"; otherwise returns
    // false without writing, and the outcome arrives later as code 1 or 0.
    return checkRegularKey(regularKey);
  }

  private boolean checkRegularKey(String regularKey) {
    if (regularKey != null && regularKey.length() == 4 && regularKey.matches("[0-9]+")) {
      RK1 = regularKey.substring(0, 2);
      RK2 = regularKey.substring(2, 4);
      CheckRK = true;
      // Command 1 on characteristic 2 starts the check; the device reply is read back from the
      // write callback.
      writeToCharacteristic(2, "1");
    } else {
      return false;
    }
    return true;
  }

  public void MKCheckMasterKeyForKeyChange(String masterKey, String checkforKey) {
    // masterKey needs at least four characters or substring throws; checkforKey "1" sends command
    // 2, "2" sends 3, and other values send nothing.
    MK1 = masterKey.substring(0, 2);
    MK2 = masterKey.substring(2, 4);

    if (checkforKey.equals("1")) {
      sendMasterKeyCheck("2");
    } else if (checkforKey.equals("2")) {
      sendMasterKeyCheck("3");
    }
  }

  public void MKCheckMasterKeyForConnection(String masterKey) {
    MK1 = masterKey.substring(0, 2);
    MK2 = masterKey.substring(2, 4);

    // Success reports code 3 and sets isValidRk; any other ending reports code 2.
    sendMasterKeyCheck("4");
  }

  private void sendMasterKeyCheck(String command) {
    CheckMK = true;
    writeToCharacteristic(2, command);
  }

  public boolean ChangeRegularKey(String regularKey) {
    return changeRegularKey(regularKey);
  }

  private boolean changeRegularKey(String regularKey) {
    // Needs a prior successful master check; the outcome arrives as code 4 or 5.
    if (isValidRk && regularKey != null && regularKey.length() == 4 && regularKey.matches("[0-9]+")) {
      newRK1 = regularKey.substring(0, 2);
      newRK2 = regularKey.substring(2, 4);

      ChangeRK = true;
      writeToCharacteristic(1, newRK1);
    } else {
      return false;
    }
    return true;
  }

  public boolean ChangeMasterKey(String masterKey) {
    return changeMasterKey(masterKey);
  }

  private boolean changeMasterKey(String masterKey) {
    // Same guard as the regular-key change; the halves go to characteristic 0 and the outcome
    // arrives as code 6 or 7.
    if (isValidRk && masterKey != null && masterKey.length() == 4 && masterKey.matches("[0-9]+"))
    {
      newMK1 = masterKey.substring(0, 2);
      newMK2 = masterKey.substring(2, 4);

      ChangeMK = true;
      writeToCharacteristic(0, newMK1);
    } else {
      return false;
    }
    return true;
  }

  public void MKEngineDeadOn() {
    // Writes 10 to characteristic 3; the read-back reports 8 or 9 by the resulting value.
    FunctionalityOper(0);
  }

  public void MKEngineDeadOff() {
    FunctionalityOper(1);
  }

  public void MKAutoEngineDeadOn() {
    // Writes 5 to characteristic 4; the read-back reports security as 10 or 11.
    FunctionalityOper(4);
  }

  public void MKAutoEngineDeadOff() {
    FunctionalityOper(5);
  }

  public void MKEngineDeadTimer(int timerMin) {
    // Only 10 to 19 minutes are sent, e.g. 15 goes out as byte 0x0F; other values are ignored with
    // no callback.
    if (timerMin > 9 && timerMin < 20)
    {
      engineDeadTimer = timerMin;
      FunctionalityOper(8);
    }
  }

  public String MKGetTimer(int i) {
    return ProvideTimer(i);
  }

  private String ProvideTimer(int i) {
    // For i == 1, the first character of the stored settings hex times 10: "a5" maps "a" to 10 and
    // gives "100", "35" gives "30", the initial "0" gives "0"; any other i or an empty list gives
    // "".
    String ret = "";
    if (i == 1) {
      if (characteristicList != null && !characteristicList.isEmpty()) {
        String feedBack = characteristicList.get(4).getFeedBackValue().substring(0, 1);
        if (feedBack.equals("a")) {
          feedBack = "10";
        }
        ret = "" + (Integer.parseInt(feedBack) * 10);
      }
    }
    return ret;
  }

  private void FunctionalityOper(int reqType) {
    // Types 0 and 1 write to characteristic 3 and the rest to 4; types without a case, such as 2,
    // send nothing.
    switch (reqType) {
      case 0:
        String DeadOn = "10";
        writeToCharacteristic(3, DeadOn);
        break;
      case 1:
        String DeadOff = "20";
        writeToCharacteristic(3, DeadOff);
        break;
      case 4:
        String AutoDeadOn = "5";
        writeToCharacteristic(4, AutoDeadOn);
        break;
      case 5:
        String AutoDeadOff = "6";
        writeToCharacteristic(4, AutoDeadOff);
        break;
      case 8:
        // The timer minutes themselves are the command byte.
        String DeadTimer = "" + engineDeadTimer;
        writeToCharacteristic(4, DeadTimer);
        break;
      case 9:
        String NormalMode = "7";
        writeToCharacteristic(4, NormalMode);
        break;
      case 10:
        String RestrictedMode = "8";
        writeToCharacteristic(4, RestrictedMode);
        break;
    }
  }

  public boolean getSecurityValue() {
    // Uses the value last set on characteristic 4, by a command write or a copied settings read;
    // bit 7 is the lowest bit of the first byte, and no value gives false.
    if (!characteristicList.isEmpty()) {
      if (characteristicList != null && characteristicList.get(4).getBluetoothGattCharacteristic().getValue() != null) {
        String bits = toBinary(characteristicList.get(4).getBluetoothGattCharacteristic().getValue());
        if (bits.substring(7, 8).equals("1"))
          return true;
        else if (bits.substring(7, 8).equals("0"))
          return false;
      }
    }
    return false;
  }

  public boolean getModeValue() {
    if (!characteristicList.isEmpty()) {
      if (characteristicList != null && characteristicList.get(4).getBluetoothGattCharacteristic().getValue() != null) {
        // Bit 6 is the second-lowest bit, e.g. 0x02 gives true.
        String bits = toBinary(characteristicList.get(4).getBluetoothGattCharacteristic().getValue());
        if (bits.substring(6, 7).equals("1"))
          return true;
        else if (bits.substring(6, 7).equals("0"))
          return false;
      }
    }
    return false;
  }

  public DeviceInfoDTO getDeviceInfo() {
    // Filled only by the BKStatus reads; init replaces it on reconnect and on switching devices.
    return deviceInfoDTO;
  }

  public void RegisterRssi() {
    // Replaces any running poller and requests RSSI every 3 ms from the start; each value arrives
    // through onReadRemoteRssi.
    ReadRssi = true;
    if (rssiPoller != null) {
      rssiPoller.shutdown();
    }
    rssiPoller = Executors.newScheduledThreadPool(1);
    rssiPoller.scheduleAtFixedRate(new Runnable() {
      public void run() {
        bluetoothGatt.readRemoteRssi();
      }
    }, 0, 3, TimeUnit.MILLISECONDS);
  }

  public void setMode(int mode) {
    // Mode 1 writes 7 and mode 2 writes 8 to characteristic 4; other modes, or no discovered
    // characteristics, send nothing.
    if (!characteristicList.isEmpty()) {
      if (mode == 1) {
        FunctionalityOper(9);
      } else if (mode == 2) {
        FunctionalityOper(10);
      }
    }
  }

  /**
   * Stops RSSI polling and sets whether the disconnect callback reconnects once. Without a
   * reconnect, that callback closes the GATT object.
   */
  public void Disconnect(boolean reconnect) {
    // Does nothing when no GATT object exists.
    if (bluetoothGatt != null) {
      ReadRssi = false;
      this.reconnect = reconnect;
      if (rssiPoller != null) {
        rssiPoller.shutdown();
      }
      bluetoothGatt.disconnect();
    }
  }

  /**
   * Wraps one command characteristic with the last number written, a written flag and the last
   * read-back hex; the outer class also reads its fields directly.
   */
  private class CharacteristicsModel {
    int subIndex;
    boolean operation;
    BluetoothGattCharacteristic bluetoothGattCharacteristic;
    /**
     * Starts as "0"; ProvideTimer parses its first character.
     */
    String FeedBackValue;

    private CharacteristicsModel(boolean operation, BluetoothGattCharacteristic bluetoothGattCharacteristic, String FeedBackValue, int subIndex) {
      this.subIndex = subIndex;
      this.operation = operation;
      this.FeedBackValue = FeedBackValue;
      this.bluetoothGattCharacteristic = bluetoothGattCharacteristic;
    }

    private int getSubIndex() {
      return subIndex;
    }

    private void setSubIndex(int subIndex) {
      this.subIndex = subIndex;
    }

    private boolean getOperation() {
      return operation;
    }

    private void setOperation(boolean operation) {
      this.operation = operation;
    }

    private BluetoothGattCharacteristic getBluetoothGattCharacteristic() {
      return bluetoothGattCharacteristic;
    }

    private void setBluetoothGattCharacteristic(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
      this.bluetoothGattCharacteristic = bluetoothGattCharacteristic;
    }

    private String getFeedBackValue() {
      return FeedBackValue;
    }

    private void setFeedBackValue(String FeedBackValue) {
      this.FeedBackValue = FeedBackValue;
    }
  }
}
