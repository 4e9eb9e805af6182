/*
 * Holds one bike record that Sugar ORM stores as a table row: a MAC address, a name, the RK and MK
 * strings and an owner. ConnectionHelper loads every row with listAll and matches a record to a
 * Bluetooth device by comparing getMac with the device address.
 */
package com.elsatec.bikekey;

import com.orm.SugarRecord;

/**
 * Bike Record DTO
 */

public class BikeDTO extends SugarRecord{
    String mac;
    String name;
    String RK;
    String MK;
    String owner;

    /**
     * Sugar ORM needs this empty constructor to build records when it loads rows.
     */
    public BikeDTO() {

    }

    public BikeDTO(String mac, String name, String RK, String MK, String owner) {
        this.mac = mac;
        this.name = name;
        this.RK = RK;
        this.MK = MK;
        this.owner = owner;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRK() {
        return RK;
    }

    public void setRK(String RK) {
        this.RK = RK;
    }

    public String getMK() {
        return MK;
    }

    public void setMK(String MK) {
        this.MK = MK;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }
}
