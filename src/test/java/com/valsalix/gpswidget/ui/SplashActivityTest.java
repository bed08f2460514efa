package com.valsalix.gpswidget.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;

import com.valsalix.gpswidget.AppTest;
import com.valsalix.gpswidget.service.LocationListener;
import com.valsalix.gpswidget.utility.GlobalVariables;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

public class SplashActivityTest extends AppTest {

    /** Starts the launcher activity named by the manifest, as the launcher does. */
    private Activity launch() throws Exception {
        // The activity is found through the manifest's launcher intent, so the test also fails if
        // the splash screen is not the launcher entry. The class is loaded by reflection because
        // only its name is known here.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, launcher).setup().get();
    }

    @Test
    public void launchShowsSplashThenStartsServiceAndOpensHome() throws Exception {
        grantLocation();
        gps(true);
        Activity splash = launch();
        ViewGroup content = splash.findViewById(android.R.id.content);
        // The first child of the content frame carries the splash background, the opaque colour
        // 0xFF1565C0.
        assertEquals(0xFF1565C0, ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());
        // A MobileAds log entry shows that ad initialisation already ran during setup().
        assertFalse(ShadowLog.getLogsForTag("MobileAds").isEmpty());

        // 2400 ms of looper time must not yet finish the splash, while 100 ms more, 2500 ms in
        // all, must; together the two idles bound the delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(splash::isFinishing);

        Intent service = nextStartedService();
        assertEquals(LocationListener.class.getName(), service.getComponent().getClassName());
        assertEquals(GlobalVariables.START_ACTION, service.getAction());
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Only printed to the test output; nothing is asserted on it.
        System.out.println(splash.getClass().getName() + " opened " + home.getComponent().getClassName());
    }

    @Test
    public void launchWithoutPermissionOpensHomeWithoutService() throws Exception {
        gps(true);
        Activity splash = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        waitFor(splash::isFinishing);
        // Without grantLocation() no service start is expected, yet home still opens. endsWith
        // matches the class name without depending on the package prefix.
        assertNull(nextStartedService());
        assertTrue(shadowOf(splash).getNextStartedActivity().getComponent().getClassName()
                .endsWith(".ui.HomeActivity"));
    }

    @Test
    public void leavingTheSplashEarlyOpensNothing() throws Exception {
        grantLocation();
        gps(true);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash is torn down before its delay. The looper then runs past 3 s of looper time,
        // a real 300 ms sleep gives any other thread time to post back, and a final idle runs such
        // posts. None of them may open an activity or start the service.
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        assertNull(nextStartedService());
    }
}
