/*
 * Checks that the Security screen shows the bike's mode byte and writes each change back to it;
 * Bike keeps security in the lowest bit, mode in the next bit and the timer in the high hex digit.
 */
package com.elsatec.bikekey.activity;

import static com.elsatec.bikekey.Screens.drawer;
import static com.elsatec.bikekey.Screens.idle;
import static com.elsatec.bikekey.Screens.launchMain;
import static com.elsatec.bikekey.Screens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.elsatec.bikekey.R;
import com.elsatec.bikekey.standin.Bike;
import com.elsatec.bikekey.standin.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    @Test
    public void showsAndChangesWhatTheBikeHolds() {
        Bike bike = Start.knownBike("00:11:22:33:44:55", "1234", "5678");
        // 0x33 sets both low bits and holds timer digit 3, so the screen should show both switches
        // on and the bar at 30, the digit times ten.
        bike.modeByte = 0x33;
        MainActivity main = launchMain().get();
        drawer(main, R.id.nav_scurity);
        Security screen = next(main, Security.class);

        CompoundButton security = screen.findViewById(R.id.switch_security);
        CompoundButton mode = screen.findViewById(R.id.switch_security_mode);
        SeekBar timer = screen.findViewById(R.id.SecurityTimmer);
        assertTrue(security.isChecked());
        assertTrue(mode.isChecked());
        assertEquals(30, timer.getProgress());

        security.performClick();
        idle();
        assertEquals(0x32, bike.modeByte);
        mode.performClick();
        idle();
        assertEquals(0x30, bike.modeByte);
        // The user drags the bar to 50 and lets go.
        timer.setProgress(50);
        shadowOf(timer).getOnSeekBarChangeListener().onStopTrackingTouch(timer);
        idle();
        // Progress 50 is stored as high digit 5; both low bits were already cleared by the switch
        // clicks above.
        assertEquals(0x50, bike.modeByte);
    }
}
