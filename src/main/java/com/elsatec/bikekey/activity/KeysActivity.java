/*
 * Changes one of the bike's two keys in two dialog rounds. A button stores which key in
 * keyToChange and asks for the master key. The bike's answer 3 then opens a second dialog for the
 * new key, and the answer to that change writes the new key into MainActivity.connectedWith and
 * saves it. keyToChange and newKey carry state from the clicks to the later answers, so every
 * change must begin with one of the two buttons.
 */
package com.elsatec.bikekey.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.example.bikekeylibrary.ConnectionResponseListener;
import com.example.bikekeylibrary.ElsatecBK;
import com.example.bikekeylibrary.OperationsResponseListener;
import com.example.bikekeylibrary.RssiResponseListner;
import com.elsatec.bikekey.DeviceInstance;
import com.elsatec.bikekey.R;

/**
 * Changes the regular or the master key of the connected bike. Each change starts with a master
 * key check; the bike's answers come back through OperationsResponse, off the UI thread.
 */
public class KeysActivity extends ToolbarActivity implements ConnectionResponseListener, OperationsResponseListener, RssiResponseListner {

    /**
     * The shared library instance; onCreate registers this screen as its listener through
     * initListener.
     */
    private ElsatecBK bikeKey;
    /**
     * "1" while the regular key is changed and "2" while the master key is, as
     * MKCheckMasterKeyForKeyChange takes it.
     */
    private String keyToChange;
    /**
     * Set when the new key is submitted and read back by answer 4 or 6, so the saved record gets
     * the key the bike accepted.
     */
    private String newKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keys);
        initToolbar("Keys");

        bikeKey = DeviceInstance.getInstance();
        bikeKey.initListener(KeysActivity.this);

        findViewById(R.id.btnChangeRegularKey).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyToChange = "1";
                dialogKey("Enter Master Key", false);
            }
        });
        findViewById(R.id.btnChangeMasterKey).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyToChange = "2";
                dialogKey("Enter Master Key", false);
            }
        });
    }

    /**
     * Asks for the master key to check, or, once it is checked, for the new key.
     */
    private void dialogKey(String title, final boolean isNewKey) {
        AlertDialog.Builder builder = new AlertDialog.Builder(KeysActivity.this);
        View mView = getLayoutInflater().inflate(R.layout.dialog_single_key, null);
        TextView titleView = mView.findViewById(R.id.title_singleKeyInput);
        titleView.setText(title);
        final EditText inputkey = mView.findViewById(R.id.et_singleKey);
        // The filter caps input at four characters, so the length check on submit only catches
        // shorter input such as "567". The number input type limits the keyboard to digits.
        inputkey.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
        inputkey.setInputType(InputType.TYPE_CLASS_NUMBER);
        Button submit = mView.findViewById(R.id.btnDone_singleKeyInput);
        Button cancel = mView.findViewById(R.id.btnCancle_singleKeyInput);

        builder.setView(mView);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String key = inputkey.getText().toString();
                // The dialog closes before the key is checked, so a wrong input ends this round
                // and the user must tap a change button again.
                dialog.dismiss();
                if (key.length() != 4) {
                    showMessage("Error: Wrong Key Input!");
                } else if (!isNewKey) {
                    // Master key check; the bike's verdict arrives later as answer 3 or 2 in
                    // OperationsResponse.
                    bikeKey.MKCheckMasterKeyForKeyChange(key, keyToChange);
                } else {
                    newKey = key;
                    // keyToChange still holds the value set by the button that began this round.
                    if (keyToChange.equals("1")) {
                        bikeKey.ChangeRegularKey(key);
                    } else {
                        bikeKey.ChangeMasterKey(key);
                    }
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void showMessage(String message) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void OperationsResponse(final int operation) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Codes outside the listed cases are ignored. For example, 3 while keyToChange is
                // "2" opens "Enter New Master Key".
                switch (operation) {
                    case 3:
                        dialogKey(keyToChange.equals("1") ? "Enter New Regular Key" : "Enter New Master Key", true);
                        break;
                    case 2:
                        showMessage("Invalid Master Key");
                        break;
                    case 4:
                        // The record is updated only after the bike confirms the change, so a
                        // failed change (5 or 7) leaves the stored key untouched; connectedWith
                        // must already be set by MainActivity when this answer arrives.
                        MainActivity.connectedWith.setRK(newKey);
                        MainActivity.connectedWith.save();
                        showMessage("Regular Key Changed");
                        break;
                    case 6:
                        MainActivity.connectedWith.setMK(newKey);
                        MainActivity.connectedWith.save();
                        showMessage("Master Key Changed");
                        break;
                    case 5:
                    case 7:
                        showMessage("Key Change Failed");
                        break;
                }
            }
        });
    }

    /**
     * Connection and RSSI reports are not used on this screen.
     */
    @Override
    public void ConnectionResponse(int status, String macAddress) {

    }

    @Override
    public void RssiResponse(int rssi) {

    }
}
