/*
 * Starts the app as a user would, here under Robolectric: Bluetooth on, the stand-in bike bonded
 * and in range, its record saved and the agreement given, then MainActivity, the launcher. Prints
 * the main screen's status and saves a picture of the screen to target/main-screen.png.
 */
package com.elsatec.bikekey.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elsatec.bikekey.BikeDTO;
import com.elsatec.bikekey.R;
import com.elsatec.bikekey.SharedPref;
import com.elsatec.bikekey.activity.MainActivity;
import com.orm.SugarContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** Bluetooth on and a bike that the phone knows: bonded, saved with its keys, and last connected. */
    public static Bike knownBike(String address, String regularKey, String masterKey) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Bike bike = new Bike(address, regularKey, masterKey);
        Context app = RuntimeEnvironment.getApplication();
        SugarContext.init(app);
        new BikeDTO(address, bike.device.getName(), regularKey, masterKey, "true").save();
        SharedPref sharedPref = new SharedPref(app);
        sharedPref.writeValue("agreement", "true");
        sharedPref.writeValue("lastConnected", address);
        return bike;
    }

    @Test
    public void start() throws Exception {
        knownBike("00:11:22:33:44:55", "1234", "5678");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Main screen status: " + ((TextView) activity.findViewById(R.id.tv_Status)).getText());

        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
