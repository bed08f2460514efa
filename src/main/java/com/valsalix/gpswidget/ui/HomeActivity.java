/*
 * Shows the location fix stored in ShareDatabase (latitude, longitude, altitude, accuracy, time
 * and address) and lets the user open it on a map or share it. On create it fills the database
 * from the last known GPS or network fix and then runs a chain of checks. First it requests
 * fine-location permission with code 1001. Once that is granted it checks that GPS is on, offering
 * the location settings screen with code 1003 and checking again on return. If permission is
 * permanently denied, the app settings screen is opened with code 1002; its result either resumes
 * the chain or closes the activity. The GPS listener service starts only while the database's
 * running flag is set.
 */
package com.valsalix.gpswidget.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.valsalix.gpswidget.R;
import com.valsalix.gpswidget.database.ShareDatabase;
import com.valsalix.gpswidget.menu.ActionBarAppActivity;
import com.valsalix.gpswidget.utility.GlobalVariables;
import com.valsalix.gpswidget.utility.Utility;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions callbacks so that results forwarded from
 * onRequestPermissionsResult arrive in the granted, denied and rationale methods below.
 */
public class HomeActivity extends ActionBarAppActivity implements EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {

    private static final String TAG = HomeActivity.class.getName();

    ImageButton btnViewMap;
    ImageButton btnShareLocation;
    TextView latitudeView;
    TextView longitudeView;
    TextView altitudeView;
    TextView accuracyView;
    TextView datetimeView;
    TextView addressView;

    Button btnAlertOk;
    Button btnAlertCancel;
    Button btnAlertShare;
    Dialog alertDialog;

    /**
     * Assigned in onCreate just before loadLastKnownLocation reads it.
     */
    LocationManager locationManager = null;

    private AdView adView;

    // Database
    ShareDatabase sharingDB = null;

    /**
     * EasyPermissions calls this once every permission requested with code 1001 is granted, and
     * onActivityResult calls it directly after the app settings screen. It checks permission again
     * through Utility before moving on to the GPS check.
     */
    @AfterPermissionGranted(1001)
    private void afterLocationPermissionGranted() {
        if (Utility.isLocationPermission(this)) {
            checkGpsAndStartService();
        }
    }

    /**
     * Copies a cached fix into sharingDB, writing only latitude, longitude and time. Altitude,
     * accuracy and address are left as they were. If no provider is enabled, there is no cached
     * fix, or no permission is held, nothing is written and onResume shows the stored values. It
     * needs sharingDB and locationManager assigned first, which onCreate does.
     */
    private void loadLastKnownLocation() {
        boolean gps_enabled = false;
        boolean network_enabled = false;

        gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // prefer the GPS provider, fall back to the network provider
        if (gps_enabled) {
            if (locationManager != null) {
                // location permission check
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Either fine or coarse permission lets the read go ahead; only when both are
                    // missing does it return without writing.
                    return;
                }
                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location != null) {
                    // At most six decimals, trailing zeros dropped: 12.3456789 becomes "12.345679"
                    // and 12.5 stays "12.5". Locale.US keeps the decimal point in every locale.
                    DecimalFormat dformat = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.US));
                    sharingDB.setLatitude(dformat.format(location.getLatitude()));
                    sharingDB.setLongitude(dformat.format(location.getLongitude()));
                    // The time comes from the device clock through Utility, not from the fix, so
                    // an old cached fix is stamped as current.
                    sharingDB.setDateTime(Utility.getCurrentDatetime());
                }
            }
        } else if (network_enabled) {
            if (locationManager != null) {
                // location permission check
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    DecimalFormat dformat = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.US));
                    sharingDB.setLatitude(dformat.format(location.getLatitude()));
                    sharingDB.setLongitude(dformat.format(location.getLongitude()));
                    sharingDB.setDateTime(Utility.getCurrentDatetime());
                }
            }
        }

    }

    /**
     * Only fine location counts here, so a coarse-only grant still leads onCreate to request
     * permission.
     */
    private boolean hasLocationPermission(Context mContext) {
        return EasyPermissions.hasPermissions(mContext, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * When GPS is off, shows a dialog: Enable opens the system location settings with code 1003,
     * and onActivityResult then calls this method again. This repeats until GPS is on or the user
     * presses Cancel, which closes the activity. When GPS is on, the service starts only if the
     * running flag is set.
     */
    private void checkGpsAndStartService() {
        if (!Utility.isGPSEnabled(this)) {

            final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
            dialog.setContentView(R.layout.dialog_enable_gps);
            // Back and outside taps cannot dismiss it, so the user has to choose one of the two
            // buttons.
            dialog.setCancelable(false);
            Button btnEnable = dialog.findViewById(R.id.btnEnable);
            Button btnCancel = dialog.findViewById(R.id.btnCancel);

            btnEnable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1003);
                    dialog.dismiss();
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    finish();
                }
            });

            dialog.show();
        } else if (ShareDatabase.getInstance(this).getRunning()) {
            //start service only if user has enabled the quick access through settings and there is location permission.
            if (Utility.isLocationPermission(this) && Utility.isGPSEnabled(this)) {
                Utility.startGpsListenerService(this);
            }
        }
    }

    /**
     * Loads a default ad request into the banner view declared in the layout.
     */
    private void loadAdView() {
        adView = new AdView(this);
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Code 1001 links the result to afterLocationPermissionGranted and to the check in
     * onRationaleDenied.
     */
    private void requestLocationPermission() {
        EasyPermissions.requestPermissions(this,
                getString(R.string.permission_location_message),
                1001, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Rate-us dialog shown on back. Every button sets the rate flag, so later back presses in
     * onKeyDown finish directly. The dialog is cancelable, so dismissing it with back or an
     * outside tap sets no flag, and it appears again on the next back press.
     */
    public void AlertOnExit() {
        alertDialog = new Dialog(this, R.style.FullHeightDialog);
        alertDialog.setContentView(R.layout.ui_rateus);
        alertDialog.setCancelable(true);

        btnAlertOk = alertDialog.findViewById(R.id.btn_alertrate_ok);
        btnAlertCancel = alertDialog.findViewById(R.id.btn_alertrate_cancel);
        btnAlertShare = alertDialog.findViewById(R.id.btn_alertrate_share);

        btnAlertOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sharingDB.setRateButtonClick(true);
                // Opens the app address from GlobalVariables in whatever app handles the view
                // intent.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalVariables.strAppURL));
                startActivity(intent);

                alertDialog.dismiss();
            }
        });

        btnAlertCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel closes the whole activity, while the rate and share buttons leave it
                // open.
                sharingDB.setRateButtonClick(true);
                alertDialog.dismiss();
                finish();
            }
        });

        btnAlertShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
                sharingDB.setRateButtonClick(true);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_message));
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_email_subject));
                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent, getResources().getText(R.string.share_via)));
            }
        });
        alertDialog.show();
    }

    /**
     * Code 1002 comes back from the AppSettingsDialog and 1003 from the GPS settings screen opened
     * in checkGpsAndStartService.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1002) {
            if (hasLocationPermission(this)) {
                afterLocationPermissionGranted();
            } else {
                finish();
            }
        } else if (requestCode == 1003) {
            checkGpsAndStartService();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_main_activity);

        // An intent with EXIT set to true closes the activity before ads, the database or any view
        // is set up.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }

        loadAdView();

        //Instantiate Database
        sharingDB = ShareDatabase.getInstance(this);

        btnViewMap = findViewById(R.id.homebtn_viewmap);
        btnViewMap.setOnClickListener(viewMapClickListener);

        btnShareLocation = findViewById(R.id.homebtn_sharelocation);
        btnShareLocation.setOnClickListener(shareLocationClickListener);

        //Set TextView
        latitudeView = findViewById(R.id.layout_latitute_value);
        longitudeView = findViewById(R.id.layout_longitude_value);
        altitudeView = findViewById(R.id.layout_altitude_value);
        accuracyView = findViewById(R.id.layout_accuracy_value);
        datetimeView = findViewById(R.id.layout_datetime_value);
        addressView = findViewById(R.id.layout_address_value);

        locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        // Runs before any permission request, so on a first start without permission it returns
        // early and the views show whatever is already stored.
        loadLastKnownLocation();

        // Below Android 6 permissions are granted at install, so it goes straight to the GPS
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasLocationPermission(this)) {
                requestLocationPermission();
            } else {
                checkGpsAndStartService();
            }
        } else {
            checkGpsAndStartService();
        }

    }

    private View.OnClickListener viewMapClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes the stored latitude and longitude strings as they are.
            Utility.openGpsMap(HomeActivity.this, sharingDB.getLatitude(), sharingDB.getLongitude());//open map
        }
    };

    /*
     * Share the current location
     */
    private View.OnClickListener shareLocationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A stored value equal to the exact string "0.0" means there is no fix yet, so a toast
            // is shown instead of sharing.
            if ((sharingDB.getLatitude().equals("0.0")) || (sharingDB.getLongitude().equals("0.0"))) {
                Toast.makeText(HomeActivity.this, getString(R.string.home_emptylocation), Toast.LENGTH_LONG).show();
            } else {
                Utility.shareLocation(HomeActivity.this);//sharelocation
            }
        }
    };

    /**
     * Returning true consumes the back key, so the default handling does not also close the
     * activity while the dialog is showing.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //create OK,Cancel for Rate us dialog
            if (!sharingDB.getRateButtonClick()) {
                AlertOnExit();
            } else {
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key opens the same popup as the settings icon, by passing that icon view to
            // the inherited handler.
            onClickTitleOpenPopMenu(findViewById(R.id.imgHomeScreenSettings));
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Reads every field again on each resume, including the first one after onCreate. Values
     * written elsewhere while the activity was hidden show up when the user returns. Degrees are
     * appended to the coordinates and the metre unit string to altitude and accuracy.
     */
    @Override
    protected void onResume() {
        super.onResume();

        latitudeView.setText(sharingDB.getLatitude() + "°");
        longitudeView.setText(sharingDB.getLongitude() + "°");
        altitudeView.setText(sharingDB.getAltitude() + getString(R.string.distance_meter));
        accuracyView.setText(sharingDB.getAccuracy() + getString(R.string.distance_meter));
        datetimeView.setText(sharingDB.getDatetime());
        addressView.setText(sharingDB.getAddress());
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Some permissions have been granted
        Log.d(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Some permissions have been denied
        Log.d(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());
        // A permanent denial opens the app settings screen with code 1002, and its result arrives
        // in onActivityResult. Otherwise the request is made again at once, so the prompt repeats
        // until permission is granted, permanently denied, or the rationale is declined.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .setRequestCode(1002)
                    .setTitle(R.string.note)
                    .setRationale(R.string.rationale_ask_gps)
                    .build()
                    .show();
        } else {
            if (EasyPermissions.somePermissionDenied(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestLocationPermission();
            }
        }
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
        // Rationale accepted by user:
        Log.d(TAG, "onRationaleAccepted:" + requestCode);
    }

    @Override
    public void onRationaleDenied(int requestCode) {
        // Rationale denied by user.
        Log.d(TAG, "onRationaleDenied:" + requestCode);
        // Declining the rationale for the location request closes the activity.
        if (requestCode == 1001) finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // This forwarding is what makes EasyPermissions dispatch to the callbacks above and to the
        // @AfterPermissionGranted method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
