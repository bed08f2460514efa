/*
 * Covers the background receivers. Boot work sets the keep-alive alarm and starts the location
 * service when permission is held. That alarm registers a single configuration listener, which
 * redraws the widget. Network changes stop or restart the service.
 */
package com.valsalix.gpswidget.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.valsalix.gpswidget.AppTest;
import com.valsalix.gpswidget.R;
import com.valsalix.gpswidget.service.BootJobIntentService;
import com.valsalix.gpswidget.service.BootWork;
import com.valsalix.gpswidget.utility.GlobalVariables;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

public class BackgroundTest extends AppTest {

    /**
     * Broadcasts are delivered on the main looper, so each send is followed by an idle; receivers
     * have run by the time the method returns.
     */
    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootSetsTheKeepAliveAlarmWhichStartsTheServiceAndRefreshesTheWidget() throws Exception {
        grantLocation();
        int widget = placeWidget();
        // BootReceiver only enqueues work, and the job stays pending in Robolectric's
        // JobScheduler, so the test runs that work itself through BootWork.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(BootJobIntentService.class.getName(),
                shadowOf(jobs).getPendingJob(GlobalVariables.JOBID_BootReceiver).getService().getClassName());

        BootWork.handle(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertService(GlobalVariables.START_ACTION, nextStartedService());
        ShadowAlarmManager.ScheduledAlarm keepAlive =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // 300000 ms is a five-minute repeat.
        assertEquals(300000, keepAlive.interval);

        // The alarm is fired twice, yet only one configuration receiver is registered afterwards,
        // so repeated keep-alives do not stack listeners.
        keepAlive.operation.send();
        keepAlive.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertService(GlobalVariables.START_ACTION, nextStartedService());
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_CONFIGURATION_CHANGED)).size());
        // The stored latitude reaches the widget only through the redraw that the configuration
        // broadcast triggers.
        store().setLatitude("51.5007");
        broadcast(Intent.ACTION_CONFIGURATION_CHANGED);
        assertEquals("51.5007°", widgetText(widget, R.id.layout_latitude_value));
    }

    @Test
    public void bootWithoutPermissionLeavesTheServiceAlone() {
        // No permission has been granted: the keep-alive alarm is still set, but no service start
        // is asked for.
        BootWork.handle(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertNull(nextStartedService());
    }

    /**
     * A negative type means no active network; any other value gives a connected network of that
     * type.
     */
    private void network(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Test
    public void networkChangesStopOrRestartTheService() {
        // With no connection the service is stopped and not started again.
        network(-1);
        assertService(GlobalVariables.STOP_ACTION, shadowOf(app).getNextStoppedService());
        assertNull(nextStartedService());

        // Wi-Fi and mobile data each both stop the service and start it again.
        network(ConnectivityManager.TYPE_WIFI);
        assertService(GlobalVariables.STOP_ACTION, shadowOf(app).getNextStoppedService());
        assertService(GlobalVariables.START_ACTION, nextStartedService());
        network(ConnectivityManager.TYPE_MOBILE);
        assertService(GlobalVariables.STOP_ACTION, shadowOf(app).getNextStoppedService());
        assertService(GlobalVariables.START_ACTION, nextStartedService());

        // With the flag off, a new Wi-Fi connection leaves the service alone; ethernet, which
        // NetworkUtil reports by its type name, gives no stop either.
        store().setRunning(false);
        network(ConnectivityManager.TYPE_WIFI);
        assertNull(shadowOf(app).getNextStoppedService());
        assertNull(nextStartedService());
        network(ConnectivityManager.TYPE_ETHERNET);
        assertNull(shadowOf(app).getNextStoppedService());
    }
}
