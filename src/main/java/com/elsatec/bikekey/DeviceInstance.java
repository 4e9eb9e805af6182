/*
 * Keeps one shared ElsatecBK, built on the first getInstance from the context the constructor
 * stored. DestroyInstance drops it, so the next call builds and initialises a new one.
 */
package com.elsatec.bikekey;

import android.content.Context;

import com.example.bikekeylibrary.ElsatecBK;

public class DeviceInstance {
    private static ElsatecBK ourInstance;
    private static Context context;


    public static ElsatecBK getInstance() {
        if (ourInstance==null){
            ourInstance=new ElsatecBK(context);
            ourInstance.initListener(context);
        }
        return ourInstance;
    }

    public DeviceInstance(Context context) {
        DeviceInstance.context=context;
    }
    public static void DestroyInstance(){
        ourInstance=null;
    }
}
