package com.elsatec.bikekey.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.elsatec.bikekey.R;

/**
 * Shows the firmware, device code and model that MainActivity read from the bike and passes as
 * extras.
 */
public class DeviceSettings extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_settings);
        initToolbar("Device Settings");

        TextView firmware = findViewById(R.id.tv_firmware);
        TextView deviceCode = findViewById(R.id.tv_deviceCode);
        TextView model = findViewById(R.id.tv_model);
        firmware.setText("Firmware: " + getIntent().getStringExtra("firmware"));
        deviceCode.setText("Device Code: " + getIntent().getStringExtra("deviceCode"));
        model.setText("Model: " + getIntent().getStringExtra("model"));
    }
}
