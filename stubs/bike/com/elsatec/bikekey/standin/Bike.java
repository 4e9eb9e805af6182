/*
 * Stand-in for the bike's Bluetooth LE key controller, a device that these machines lack. It is a
 * named, bonded device that advertises and answers the GATT protocol that ElsatecBK's code and
 * comments define, computing each answer from the keys and state it holds. ShadowBikeGatt hands
 * it the app's GATT calls under Robolectric.
 */
package com.elsatec.bikekey.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.elsatec.bikekey.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Each Bike registers itself by address in a shared static map, which also rebuilds the adapter's
 * bonded set, and builds four primary services whose characteristics read and write find by their
 * index in the info and control lists. A connection request is held as waiting while out of range
 * and becomes the single link once in range, and setInRange drops or completes it. Writing a
 * command to control characteristic 2 sets step, and each key half written to characteristic 0 or
 * 1 advances step or clears it, leaving a code in answer for the next read of characteristic 2. A
 * key half is the two-digit number in characters 0–1 or 2–3 of the key, so key "1234" expects 12
 * and then 34, and a new key is rebuilt from two zero-padded halves.
 */
public class Bike {
    private static final Map<String, Bike> bikes = new HashMap<>();

    public final BluetoothDevice device;
    public String regularKey;
    public String masterKey;
    public boolean engineKill;
    /** Lowest bit security, next bit mode, high hex digit the timer. */
    public int modeByte = 0x10;
    public int rssi = -50;
    public final String model = "BK-1";
    public final String deviceCode = "0042";
    public final String firmware = "2.1";
    /** How many links the phone has made. */
    public int links;

    final List<BluetoothGattService> services = new ArrayList<>();
    private final List<BluetoothGattCharacteristic> info = new ArrayList<>();
    private final List<BluetoothGattCharacteristic> control = new ArrayList<>();
    private boolean inRange = true;
    private ShadowBikeGatt link;
    private ShadowBikeGatt waiting;
    /** The key step that the next key half answers, such as "RK1"; null when none is expected. */
    private String step;
    private int command;
    private int answer;
    private int newKeyHalf;

    public Bike(String address, String regularKey, String masterKey) {
        this.regularKey = regularKey;
        this.masterKey = masterKey;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        String name = RuntimeEnvironment.getApplication().getString(R.string.DeviceName);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> ((ShadowBikeGatt) Shadow.extract(gatt)).connect());
        addService(0x1800, 1, null);
        addService(0x1801, 0, null);
        addService(0x180A, 4, info);
        addService(0xFFE0, 5, control);
        bikes.put(address, this);
        HashSet<BluetoothDevice> bonded = new HashSet<>();
        for (Bike bike : bikes.values()) {
            bonded.add(bike.device);
        }
        shadowOf(adapter).setBondedDevices(bonded);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] advertisement = Arrays.copyOf(new byte[] {2, 0x01, 0x06, (byte) (nameBytes.length + 1), 0x09}, 5 + nameBytes.length);
        System.arraycopy(nameBytes, 0, advertisement, 5, nameBytes.length);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(advertisement), rssi, 0));
    }

    private void addService(int uuid, int characteristics, List<BluetoothGattCharacteristic> list) {
        BluetoothGattService service = new BluetoothGattService(uuid(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < characteristics; i++) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(uuid + 1 + i),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            service.addCharacteristic(characteristic);
            if (list != null) {
                list.add(characteristic);
            }
        }
        services.add(service);
    }

    private static UUID uuid(int shortUuid) {
        return new UUID(0x1000L | ((long) shortUuid << 32), 0x800000805f9b34fbL);
    }

    static Bike at(String address) {
        return bikes.get(address);
    }

    static void forgetAll() {
        bikes.clear();
    }

    /** Out of range the link drops; back in range a waiting connection is made. */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
        if (!inRange && link != null) {
            ShadowBikeGatt dropped = link;
            link = null;
            dropped.deliverState(8, BluetoothProfile.STATE_DISCONNECTED);
        } else if (inRange && waiting != null) {
            connect(waiting);
        }
    }

    void connect(ShadowBikeGatt gatt) {
        if (!inRange) {
            waiting = gatt;
            return;
        }
        waiting = null;
        link = gatt;
        links++;
        step = null;
        gatt.deliverState(0, BluetoothProfile.STATE_CONNECTED);
    }

    /** Like close, but a link that was up reports its end. */
    void disconnect(ShadowBikeGatt gatt) {
        boolean linked = link == gatt;
        close(gatt);
        if (linked) {
            gatt.deliverState(0, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    void close(ShadowBikeGatt gatt) {
        if (waiting == gatt) {
            waiting = null;
        }
        if (link == gatt) {
            link = null;
        }
    }

    boolean isLinked(ShadowBikeGatt gatt) {
        return link == gatt;
    }

    byte[] read(BluetoothGattCharacteristic characteristic) {
        switch (info.indexOf(characteristic)) {
            case 1:
                return model.getBytes(StandardCharsets.UTF_8);
            case 2:
                return deviceCode.getBytes(StandardCharsets.UTF_8);
            case 3:
                return firmware.getBytes(StandardCharsets.UTF_8);
        }
        switch (control.indexOf(characteristic)) {
            case 2:
                return new byte[] {(byte) answer};
            case 3:
                return new byte[] {(byte) (engineKill ? 0x30 : 0x40)};
            case 4:
                return new byte[] {(byte) modeByte};
        }
        return new byte[] {0};
    }

    void write(BluetoothGattCharacteristic characteristic, int value) {
        int index = control.indexOf(characteristic);
        if (index == 2) {
            // Command 1 starts the regular key check; 2, 3 and 4 a master key check, for a new
            // regular key, a new master key or the connection.
            command = value;
            answer = value >= 1 && value <= 4 ? value : 0;
            step = value == 1 ? "RK1" : value >= 2 && value <= 4 ? "MK1" : null;
        } else if (index == 0 || index == 1) {
            keyHalf(index, value);
        } else if (index == 3) {
            if (value == 10) {
                engineKill = true;
            } else if (value == 20) {
                engineKill = false;
            }
        } else if (index == 4) {
            if (value == 5) {
                modeByte |= 1;
            } else if (value == 6) {
                modeByte &= ~1;
            } else if (value == 7) {
                modeByte |= 2;
            } else if (value == 8) {
                modeByte &= ~2;
            } else if (value >= 10 && value <= 19) {
                modeByte = (value - 9) << 4 | (modeByte & 0x0F);
            }
        }
    }

    /** Regular key halves come on characteristic 1, master key halves on 0. */
    private void keyHalf(int index, int value) {
        String expected = step;
        step = null;
        answer = 0;
        if (expected == null || (index == 1) != (expected.contains("RK"))) {
            return;
        }
        switch (expected) {
            case "RK1":
            case "MK1":
                if (value == half(expected.equals("RK1") ? regularKey : masterKey, 0)) {
                    step = expected.replace('1', '2');
                    answer = expected.equals("RK1") ? 11 : 13;
                }
                break;
            case "RK2":
                if (value == half(regularKey, 2)) {
                    answer = 12;
                }
                break;
            case "MK2":
                if (value == half(masterKey, 2)) {
                    step = command == 2 ? "NEW_RK1" : command == 3 ? "NEW_MK1" : null;
                    answer = 14;
                }
                break;
            case "NEW_RK1":
            case "NEW_MK1":
                newKeyHalf = value;
                step = expected.replace('1', '2');
                answer = expected.equals("NEW_RK1") ? 15 : 17;
                break;
            default:
                String key = String.format("%02d%02d", newKeyHalf, value);
                if (expected.equals("NEW_RK2")) {
                    regularKey = key;
                    answer = 16;
                } else {
                    masterKey = key;
                    answer = 18;
                }
        }
    }

    private static int half(String key, int start) {
        return Integer.parseInt(key.substring(start, start + 2));
    }
}
