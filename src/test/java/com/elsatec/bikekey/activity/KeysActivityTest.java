/*
 * Drives KeysActivity as a user would against a connected bike whose regular key is "1234" and
 * master key "5678". It checks the snackbar, the bike's keys and the first saved BikeDTO. openKeys
 * reaches the keys screen through the main screen's drawer before each test.
 */
package com.elsatec.bikekey.activity;

import static com.elsatec.bikekey.Screens.answerKeyDialog;
import static com.elsatec.bikekey.Screens.drawer;
import static com.elsatec.bikekey.Screens.idle;
import static com.elsatec.bikekey.Screens.launchMain;
import static com.elsatec.bikekey.Screens.next;
import static com.elsatec.bikekey.Screens.snackbar;
import static com.elsatec.bikekey.Screens.status;
import static org.junit.Assert.assertEquals;

import com.elsatec.bikekey.BikeDTO;
import com.elsatec.bikekey.R;
import com.elsatec.bikekey.standin.Bike;
import com.elsatec.bikekey.standin.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class KeysActivityTest {
    private Bike bike;
    private ActivityController<MainActivity> main;
    private KeysActivity screen;

    @Before
    public void openKeys() {
        bike = Start.knownBike("00:11:22:33:44:55", "1234", "5678");
        main = launchMain();
        drawer(main.get(), R.id.nav_keys);
        screen = next(main.get(), KeysActivity.class);
    }

    /**
     * Taps a change button and answers the master key dialog. It answers the new key dialog only
     * when newKey is not null, since a refused master key opens none.
     */
    private void change(int button, String masterKey, String newKey) {
        screen.findViewById(button).performClick();
        answerKeyDialog(masterKey, R.id.btnDone_singleKeyInput);
        if (newKey != null) {
            answerKeyDialog(newKey, R.id.btnDone_singleKeyInput);
        }
    }

    private static BikeDTO record() {
        return BikeDTO.listAll(BikeDTO.class).get(0);
    }

    @Test
    public void changesTheRegularKeyAndARetryUsesIt() {
        change(R.id.btnChangeRegularKey, "5678", "4321");

        assertEquals("Regular Key Changed", snackbar(screen));
        assertEquals("4321", bike.regularKey);
        assertEquals("4321", record().getRK());

        // After the change the keys screen closes and the main screen resumes. A forced disconnect
        // and a tap on the status then retry the connection, which must succeed with the new
        // regular key "4321".
        screen.finish();
        main.pause().resume();
        bike.setInRange(false);
        idle();
        main.get().findViewById(R.id.tv_Status).performClick();
        bike.setInRange(true);
        idle();
        assertEquals("Connected", status(main.get()));
    }

    @Test
    public void changesTheMasterKey() {
        change(R.id.btnChangeMasterKey, "5678", "8765");

        assertEquals("Master Key Changed", snackbar(screen));
        assertEquals("8765", bike.masterKey);
        assertEquals("8765", record().getMK());
    }

    @Test
    public void aWrongMasterKeyOrAShortKeyChangesNothing() {
        change(R.id.btnChangeRegularKey, "5679", null);
        assertEquals("Invalid Master Key", snackbar(screen));

        // "567" fails the four-digit check on submit, so nothing is sent to the bike and neither
        // key nor the record changes.
        change(R.id.btnChangeMasterKey, "567", null);
        assertEquals("Error: Wrong Key Input!", snackbar(screen));

        assertEquals("1234", bike.regularKey);
        assertEquals("5678", bike.masterKey);
        assertEquals("1234", record().getRK());
    }
}
