package com.elsatec.bikekey;

import android.content.Context;
import android.content.SharedPreferences;

import com.elsatec.bikekey.activity.MainActivity;

/**
 * Class providing methods for storing data into shared preferences.
 */
public class SharedPref {

    private SharedPreferences sharedPrefObj;
    private SharedPreferences.Editor editor;
    private Context prefContext;
    private String MyPrefName;
    private int preMode=Context.MODE_PRIVATE;
    private boolean isFirst;


    /**
     * Main Constructor for Preferences Manager.
     * This requires context to access methods of getSharedPreferences
     *
     * @param context context of the caller
     */

    public SharedPref(Context context) {
        this.prefContext = context;
        // The file is named after the DeviceName resource, the same one used to match bonded
        // devices. Renaming it leaves previously stored values behind.
        MyPrefName = prefContext.getString(R.string.DeviceName);
        sharedPrefObj = prefContext.getSharedPreferences(MyPrefName, preMode);
        editor = sharedPrefObj.edit();
        // Runs on every construction. isFirst belongs to the instance, so each new SharedPref
        // reads the stored flag again.
        isFirstTime();
        editor.commit();

    }
    private void isFirstTime(){
        if (!isFirst) {
            // A missing key defaults to true and so counts as a first run. The flag is then stored
            // as false, so this branch runs once until app data is cleared.
            isFirst = sharedPrefObj.getBoolean("firsttime", true);
        if (isFirst) {
            SharedPreferences.Editor editor = sharedPrefObj.edit();
            editor.putBoolean("firsttime", false);
            editor.putString("agreement", "false");
            editor.commit();
            MainActivity.isFirstOnce=true;
        }
        }
    }

    /**
     * Stores String value into SharedPreferences
     *
     * @param value value of the key/value pair that needs to be store
     * @param key   key associated with the value of key/value pair
     */

    public void writeValue(String key, String value) {
        editor = sharedPrefObj.edit();
        editor.putString(key, value);
        // commit writes synchronously before returning.
        editor.commit();
    }

    /**
     * Retrieves value of a key from SharedPreferences on the basis of file name and mode
     *
     * @param key key of which value is required
     * @param def default if the value of the key is unknown
     * @return value associated with the passed key.
     */
    public String readValue(String key, String def) {
        // Returns def when the key is absent.
        return sharedPrefObj.getString(key, def);
    }


}
