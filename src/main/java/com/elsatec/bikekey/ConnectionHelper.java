package com.elsatec.bikekey;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.orm.SugarContext;
import com.elsatec.bikekey.activity.App;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * <h1>ConnectionHelper</h1>
 * This class is helping to make connection with specific Device
 *
 */
public  class  ConnectionHelper {
    private String tag="ConnectionHelper";
    private Context context;
    private SharedPref sharedPref;
    private List<BikeDTO>myBikes;
    private List<BluetoothDevice>pairedBikes;
    private BikeDTO makingConnectionWith;
    private boolean isNewDevice,isCarOwner;
    private BluetoothDevice device ;
    private ConnectionHelperListener connectionHelperListener;

    /**
     * Constructor
     * @param context
     */
    public  ConnectionHelper(Context context)
    {
        this.context=context;
        sharedPref=new SharedPref(context);
        // Sugar must be initialised before any BikeDTO query runs.
        SugarContext.init(context);
        isCarOwner =false;isNewDevice=false;makingConnectionWith=null;device=null;
        myBikes=new ArrayList<>();
        pairedBikes =new ArrayList<>();
        // The context must implement ConnectionHelperListener, or this cast throws
        // ClassCastException.
        connectionHelperListener = (ConnectionHelperListener) context;
    }

    /**
     * Use this method to fetch all the required data
     */
    public void dataCollector()
    {
        // Both lists must be loaded before decideForConnection, which reads them. Code 3 is sent
        // only after both have been refreshed.
        fetchAllCarsFromDb();
        getPairedMoboKey();
        connectionHelperListener.connectionHelperCallback(3,null, null, false, false);

    }


    /**
     *
     * Call this method to make connection, it requires Device instance as parameter if u are new Device
     *if you are Owner
     * Else Pass null, if you are not the Owner
     * and it will decide automatically that which device should be connected last
     * @param isNewDevice
     * @param isCarOwner
     * @param device
     */
    public void decideForConnection(boolean isNewDevice,boolean isCarOwner,BluetoothDevice device)
    {
        // A bonded device with the expected name counts as not new, whatever the caller passed.
        if (device!=null){
            for (BluetoothDevice d: pairedBikes ) {
                if (d.getAddress().equals(device.getAddress())){
                    isNewDevice=false;
                }
            }
            if (isNewDevice){
                App.writeBugLogI(tag,"Registering New Device");
                this.isNewDevice=isNewDevice;
                this.isCarOwner =isCarOwner;
                this.device=device;
                connectWithNewDeviceAsOwner();
            }
            if (!isNewDevice){
                App.writeBugLogI(tag,"Connect with master key");
                this.isNewDevice=isNewDevice;
                this.isCarOwner =isCarOwner;
                this.device=device;
                makingConnectionWith=getDataAgainstDevice(this.device.getAddress());
                // The device is bonded but has no row in the database, so it is handled as a new
                // registration with code 1.
                if (makingConnectionWith ==null){
                    connectWithNewDeviceAsOwner();

                }else {
                    connectWithOldDeviceAsOwner();
                }
            }
        }else {
            // With no device given, it falls back to the address last saved under "lastConnected".
            // Code 0 is sent when that device is not bonded or has no row.
            this.device=findLastConnectedPairedMK();
            if (this.device==null){
                // The flags reported here still hold the values from the previous call.
                connectionHelperListener.connectionHelperCallback(0,null, null, this.isNewDevice, this.isCarOwner);
            }else {
                makingConnectionWith=getDataAgainstDevice(this.device.getAddress());
                if (makingConnectionWith ==null){
                    connectionHelperListener.connectionHelperCallback(0,null, null, this.isNewDevice, this.isCarOwner);
                }else {
                    // A bike restored this way is always treated as owned and not new.
                    this.isCarOwner =true;
                    this.isNewDevice=false;
                    connectWithOldDeviceAsOwner();
                }
            }
        }
    }

    /**
     * Use this method to update ArrayList of Cars paired with mobile
     */
    public void updateData()
    {
        fetchAllCarsFromDb();
        getPairedMoboKey();
    }

    /**
     * Call this method to check if the device is paired and saved in Car List
     * it take device address
     * @return if paired return bike object of that paired car
     */
    public BikeDTO getMakingConnectionWith(String address)
    {
        // makingConnectionWith starts null, and the result stays null until a call sets it.
        if(makingConnectionWith != null && makingConnectionWith.getMac().equals(address))
        return makingConnectionWith;
        else
            return  null;
    }
    /**
     * Call this method to check if the device is paired and saved in Car List
     * it take device address and search it in CarList
     * @return if device found with same address it return that bike object
     */
    public BikeDTO getNewRegCar(String address)
    {
        // Reloads the database so a bike saved moments ago is found. A match also becomes the
        // current connection target.
        fetchAllCarsFromDb();
        for (BikeDTO dto: myBikes) {
            if (dto.getMac().equals(address)){
                makingConnectionWith=dto;
                return dto;
            }
        }
        return null;
    }
    public BluetoothDevice getDevice()
    {
        return device;
    }
    public int listSize()
    {
        if (myBikes!=null && !myBikes.isEmpty())
            return myBikes.size();
        return 0;
    }
    private boolean fetchAllCarsFromDb()
    {
        // The list is reset first, so an empty read leaves no bikes from an earlier load.
        myBikes =new ArrayList<>();
        if (!BikeDTO.listAll(BikeDTO.class).isEmpty() && BikeDTO.listAll(BikeDTO.class)!=null) {
            myBikes = BikeDTO.listAll(BikeDTO.class);
            Log.i("BIKES: ",myBikes.size()+"");
            if(!myBikes.isEmpty()){
                App.writeBugLogI(tag,"Data found in DB");
                return true;
            }else{
                App.writeBugLogI(tag,"No bike in DB");
                return false;
            }
        }else {
            return false;
        }
    }



    private void getPairedMoboKey() {
        pairedBikes =new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        if (!devices.isEmpty()){
            for(BluetoothDevice device : devices){
                if (device.getName() != null && !device.getName().isEmpty()) {
                    // Only bonded devices whose name equals the DeviceName resource are kept. Null
                    // or empty names are skipped.
                    if (device.getName().equals(context.getString(R.string.DeviceName))){
                        pairedBikes.add(device);
                    }
                }
            }
        }else{
            App.writeBugLogI(tag,"No paired BCS found");
        }
    }
    /**
     * Matches the exact mac string against myBikes as last loaded. Returns null when there is no
     * match.
     */
    public BikeDTO getDataAgainstDevice(String address) {
        for (BikeDTO dto:myBikes) {
            if (dto.getMac().equals(address)){
                    return dto;
            }
        }
        return null;
    }

    private BluetoothDevice findLastConnectedPairedMK() {
        BluetoothDevice result =null;
        // "0" means no address has been saved. The bonded list is re-read because bonds can change
        // between calls.
        String lastConnected = sharedPref.readValue("lastConnected", "0");
        if (!lastConnected.equals("0")) {
            getPairedMoboKey();
            for (BluetoothDevice d: pairedBikes) {
                if (d.getAddress().equals(lastConnected)){
                    result=d;
                }
            }
        }
        return result;
    }

    /**
     * Code 1 carries no bike, only the device.
     */
    private void connectWithNewDeviceAsOwner() {
        connectionHelperListener.connectionHelperCallback(1, null, device, isNewDevice, isCarOwner);
    }
    /**
     * Code 2 is the only code that carries a bike.
     */
    private void connectWithOldDeviceAsOwner() {
        connectionHelperListener.connectionHelperCallback(2, makingConnectionWith, device, isNewDevice, isCarOwner);
    }

}
