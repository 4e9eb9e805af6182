/*
 * Shows a saved parking spot on a styled Google map and offers navigation to it. Latitude and
 * longitude are stored as strings in SharedPref under the keys held by the latitude and longitude
 * fields. They are read in onMapReady to place a marker and again in the button handler to build a
 * navigation Uri. onCreate requests the map asynchronously, so the marker appears only once
 * onMapReady runs. If isConnected reports no network, a dialog is shown whose OK button also
 * closes the screen.
 */
package com.elsatec.bikekey.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.elsatec.bikekey.R;
import com.elsatec.bikekey.SharedPref;

public class ParkLocation extends FragmentActivity implements OnMapReadyCallback {

    private GoogleMap mMap;
    private SharedPref sharedPref;
    /**
     * Key names for the stored coordinates; both the click handler and onMapReady read these same
     * keys.
     */
    private final String latitude = "latitude";
    private final String longitude = "longitude";
    private Button btnNavigate;
    private Uri gmmIntentUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_park_location);

        sharedPref = new SharedPref(getApplicationContext());
        btnNavigate = findViewById(R.id.btnNavigate);
        getWindow().setNavigationBarColor(ContextCompat.getColor(ParkLocation.this, R.color.Black));
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // Registers this activity as the callback; onMapReady runs later, so mMap stays null until
        // then.
        mapFragment.getMapAsync(this);
        if (!isConnected(this)) {
            alertDialogNoInternet();
        }

        btnNavigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "0.00" is the fallback when no value is stored, and it doubles as the "nothing
                // saved" marker in the check below.
                String lati  = sharedPref.readValue(latitude, "0.00");
                String longi = sharedPref.readValue(longitude, "0.00");
                // Navigation starts only when both strings differ from "0.00" as text; a stored
                // "0.00" skips it, while "0.0" would pass.
                if (!lati.equals("0.00") && !longi.equals("0.00")) {
                    // The stored strings go into the Uri as they are, e.g.
                    // google.navigation:q=52.52,13.40, and setPackage limits the intent to the
                    // Google Maps app.
                    gmmIntentUri = Uri.parse("google.navigation:q=" + lati + "," + longi);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    startActivity(mapIntent);
                }
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        String lati  = sharedPref.readValue(latitude, "0.00");
        String longi = sharedPref.readValue(longitude, "0.00");

        mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style));

        // Double.parseDouble throws NumberFormatException for a non-numeric stored value; with
        // nothing stored, both defaults parse to 0.0 and the marker sits at 0,0.
        LatLng parkLocation = new LatLng(Double.parseDouble(lati), Double.parseDouble(longi));
        // Zoom level 15 is applied here; the later newLatLng move keeps that zoom and only
        // recentres on the same point.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(parkLocation, 15));
        mMap.addMarker(new MarkerOptions().position(parkLocation).title("Your Park Location").icon(getBitmapDescriptor(R.drawable.ic_marker)));
        mMap.moveCamera(CameraUpdateFactory.newLatLng(parkLocation));
    }

    /**
     * Returns true only when an active network exists and is connected or connecting, and the
     * Wi-Fi or mobile network info also reports connected or connecting. Every other case,
     * including a null active network, yields false.
     */
    public boolean isConnected(Context context) {
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMan.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            NetworkInfo wifi  = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mData = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if ((mData != null && mData.isConnectedOrConnecting()) || (wifi != null && wifi.isConnectedOrConnecting())) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Rasterises a drawable resource into a bitmap because the marker icon takes a
     * BitmapDescriptor. The bitmap uses the drawable's intrinsic size, so a 48x48 drawable gives a
     * 48x48 ARGB_8888 bitmap.
     */
    private BitmapDescriptor getBitmapDescriptor(int id) {
        Drawable vectorDrawable = getDrawable(id);
        int h = vectorDrawable.getIntrinsicHeight();
        int w = vectorDrawable.getIntrinsicWidth();
        // A drawable draws into its bounds, which start empty; without this the bitmap would stay
        // blank.
        vectorDrawable.setBounds(0, 0, w, h);
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        vectorDrawable.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(bm);
    }

    /**
     * Posts the dialog build to the UI thread so the method can be called from any thread. The
     * inflated custom layout supplies the title, message and button instead of the builder's own.
     */
    public void alertDialogNoInternet(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ParkLocation.this);
                LayoutInflater inflater = getLayoutInflater();    //inflater object
                View dialogview = inflater.inflate(R.layout.dialoge_nowifi, null);    //alertdialog layout
                TextView head = dialogview.findViewById(R.id.title_alert);
                head.setText("Internet Error");
                TextView description = dialogview.findViewById(R.id.discription);
                description.setText("No Internet Available!");
                Button okay = dialogview.findViewById(R.id.btn_oki); //Okay button
                okay.setText("OK");
                builder.setView(dialogview);
                final AlertDialog dialog = builder.create();
                // A transparent window background leaves only the inflated layout's own background
                // visible.
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.show();
                // The listener is attached after show(); tapping OK dismisses the dialog and
                // finish() closes the map screen as well.
                okay.setOnClickListener(new View.OnClickListener() { // Close the dialog and the screen
                    public void onClick(View v) {
                        dialog.dismiss();
                        finish();
                    }
                });
            }
        });
    }
}
