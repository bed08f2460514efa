/*
 * Exercises HomeActivity: what it shows from the last known position and from the store, the
 * permission and GPS prompts with request codes 1001, 1002 and 1003, when it starts the location
 * service, and its map, share, rating and back paths.
 */
package com.valsalix.gpswidget.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.valsalix.gpswidget.AppTest;
import com.valsalix.gpswidget.R;
import com.valsalix.gpswidget.utility.GlobalVariables;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

public class HomeActivityTest extends AppTest {
    /**
     * The one permission the screen asks for, in the array form that onRequestPermissionsResult
     * takes.
     */
    private static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};

    private HomeActivity open() {
        // setup() takes the activity through create, start and resume, so everything the screen
        // does on opening has happened before this returns.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Permission granted and GPS on: the screen opens with no prompt. */
    private HomeActivity openReady() {
        grantLocation();
        gps(true);
        HomeActivity home = open();
        // Drains the service start that opening triggers, so later checks of started services see
        // only new starts.
        nextStartedService();
        return home;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertServiceStarted() {
        assertService(GlobalVariables.START_ACTION, nextStartedService());
    }

    /** A comma locale: the seeded coordinates still take a decimal point. */
    @Test
    @Config(qualifiers = "de-rDE")
    public void seedsLastKnownFixAndShowsStoredValues() {
        grantLocation();
        gps(true);
        // The last known GPS position is shown with up to five decimals: 48.8583701 as "48.85837°"
        // and -2.5 as "-2.5°". Both keep a decimal point in the German locale.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8583701);
        fix.setLongitude(-2.5);
        locationManager().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Altitude, accuracy and address are read from the store, not from the position; the two
        // lengths are shown with " m".
        store().setAltitude("35");
        store().setAccuracy("7");
        store().setAddress("Champ de Mars, Paris");

        HomeActivity home = open();
        assertEquals("48.85837°", text(home, R.id.layout_latitute_value));
        assertEquals("-2.5°", text(home, R.id.layout_longitude_value));
        assertEquals("35 m", text(home, R.id.layout_altitude_value));
        assertEquals("7 m", text(home, R.id.layout_accuracy_value));
        // Opening writes a date and time to the store, and the screen shows that same value.
        assertEquals(store().getDatetime(), text(home, R.id.layout_datetime_value));
        assertFalse(store().getDatetime().isEmpty());
        assertEquals("Champ de Mars, Paris", text(home, R.id.layout_address_value));
    }

    @Test
    public void withGpsOffSeedsFromTheNetworkProvider() {
        grantLocation();
        gps(false);
        // With GPS off, the network provider's last known position is used, so 51.5 is shown as
        // "51.5°".
        locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        locationManager().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        assertEquals("51.5°", text(open(), R.id.layout_latitute_value));
    }

    @Test
    public void withoutPermissionNothingIsSeededAndPermissionIsAsked() {
        // Without permission, the GPS position at latitude 10 is ignored and the stored default
        // shows as "0.0°".
        gps(true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(10);
        locationManager().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        HomeActivity home = open();
        assertEquals("0.0°", text(home, R.id.layout_latitute_value));
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // The permission request uses code 1001, which the result call below repeats.
        assertEquals(1001, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        grantLocation();
        // Granted, with GPS on, the result starts the service.
        home.onRequestPermissionsResult(1001, FINE, new int[] {PackageManager.PERMISSION_GRANTED});
        assertServiceStarted();
    }

    @Test
    public void deniedPermissionIsAskedAgainAndARefusedRationaleFinishes() {
        gps(true);
        HomeActivity home = open();
        // When a rationale is due, a denial shows the rationale dialog instead of giving up.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(FINE[0], true);
        home.onRequestPermissionsResult(1001, FINE, new int[] {PackageManager.PERMISSION_DENIED});
        // The dialog fragment is only added once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(home.isFinishing());
        Fragment rationale = home.getSupportFragmentManager().getFragments().get(0);
        Dialog dialog = ((DialogFragment) rationale).getDialog();
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void permanentlyDeniedOpensAppSettingsAndComesBack() {
        gps(true);
        HomeActivity home = open();
        // When no rationale is due, the denial opens the app settings screen for result 1002.
        home.onRequestPermissionsResult(1001, FINE, new int[] {PackageManager.PERMISSION_DENIED});
        ShadowActivity.IntentForResult settings = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(AppSettingsDialogHolderActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(1002, settings.requestCode);

        grantLocation();
        // Coming back with the permission held starts the service and keeps the screen open.
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertServiceStarted();
        assertFalse(home.isFinishing());

        HomeActivity refused = open();
        refused.onRequestPermissionsResult(1001, FINE, new int[] {PackageManager.PERMISSION_DENIED});
        // If the permission is still denied on return, here with a cancelled result, the screen
        // finishes.
        shadowOf(app).denyPermissions(FINE);
        shadowOf(refused).receiveResult(shadowOf(refused).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(refused.isFinishing());
    }

    @Test
    public void gpsOffPromptEnablesGpsOrFinishes() {
        grantLocation();
        gps(false);
        HomeActivity home = open();
        Dialog prompt = ShadowDialog.getLatestDialog();
        // With GPS off a prompt appears; its enable button opens location settings for result 1003
        // and does not start the service yet.
        prompt.findViewById(R.id.btnEnable).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(1003, settings.requestCode);
        assertNull(nextStartedService());

        gps(true);
        // On return with GPS on, the service is started.
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertServiceStarted();

        gps(false);
        HomeActivity cancelled = open();
        // Cancel on the prompt finishes the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void gpsOnStartsTheServiceOnlyWhenRunning() {
        grantLocation();
        gps(true);
        // A fresh store reads as running, so the first open starts the service; once the flag is
        // off, opening starts nothing.
        open();
        assertServiceStarted();
        store().setRunning(false);
        open();
        assertNull(nextStartedService());
    }

    @Test
    public void viewMapOpensTheStoredCoordinatesOrAsksToInstallMaps() {
        HomeActivity home = openReady();
        store().setLatitude("48.8584");
        store().setLongitude("2.2945");
        home.findViewById(R.id.homebtn_viewmap).performClick();
        Intent map = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map intent carries the stored values in a geo URI at zoom 17 and targets the Google
        // Maps package.
        assertEquals("geo:48.8584,2.2945?z=17", map.getDataString());
        assertEquals("com.google.android.apps.maps", map.getComponent().getPackageName());

        // Makes Robolectric resolve started activities, so the maps intent finds no app and the
        // screen shows a toast asking to install maps instead.
        shadowOf(app).checkActivities(true);
        home.findViewById(R.id.homebtn_viewmap).performClick();
        assertEquals(app.getString(R.string.utility_installmap), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareLocationSharesStoredValuesOrRefusesAnEmptyLocation() {
        HomeActivity home = openReady();
        // With no stored location nothing is shared, and a toast says why.
        home.findViewById(R.id.homebtn_sharelocation).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(app.getString(R.string.home_emptylocation), ShadowToast.getTextOfLatestToast());

        store().setLatitude("48.8584");
        store().setLongitude("2.2945");
        store().setDateTime("12/17/2026 6:49 PM");
        home.findViewById(R.id.homebtn_sharelocation).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        String newline = System.getProperty("line.separator");
        // The shared text is the date label, a colon and the stored date, then the link label,
        // then a maps link with ll=latitude,longitude, with lines joined by the platform line
        // separator.
        assertEquals(app.getString(R.string.home_datetime) + ":12/17/2026 6:49 PM" + newline
                + app.getString(R.string.locationshare_weblink) + newline
                + "http://maps.google.com/maps?ll=48.8584,2.2945", text);
    }

    private static void back(HomeActivity home) {
        // Only the key-down of back is sent.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backAsksForARatingUntilAnswered() {
        HomeActivity home = openReady();
        // The first back shows the rating dialog instead of finishing.
        back(home);
        assertFalse(home.isFinishing());
        // Rating opens the app's page and keeps the screen open.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alertrate_ok).performClick();
        assertEquals(GlobalVariables.strAppURL, shadowOf(home).getNextStartedActivity().getDataString());
        assertFalse(home.isFinishing());
        Dialog answered = ShadowDialog.getLatestDialog();
        back(home);
        // Once the dialog is answered, back finishes the screen with no new dialog.
        assertTrue(answered == ShadowDialog.getLatestDialog() && home.isFinishing());
    }

    @Test
    public void rateDialogShareSharesTheAppAndCancelFinishes() {
        HomeActivity home = openReady();
        back(home);
        // Sharing from the rating dialog sends the share message and keeps the screen open.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alertrate_share).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(app.getString(R.string.share_message),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(home.isFinishing());

        // Clears the answered flag so the next back shows the dialog again; its cancel button then
        // finishes the screen.
        store().setRateButtonClick(false);
        back(home);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alertrate_cancel).performClick();
        assertTrue(home.isFinishing());
    }
}
