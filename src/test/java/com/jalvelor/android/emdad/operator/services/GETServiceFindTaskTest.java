package com.jalvelor.android.emdad.operator.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.Message;
import android.os.Messenger;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvelor.android.emdad.operator.Host;

import app.home.MapFragment;
import app.order.Task;
import app.service.FindTaskThread;
import backend.Backend;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The task service, created as the Android host would create it. */
@RunWith(RobolectricTestRunner.class)
public class GETServiceFindTaskTest {
    private Backend backend;
    private ServiceController<GETServiceFindTask> service;
    private final List<String> told = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = Host.startBackend();
        Host.grantAllPermissions();
        Context app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.add(intent.getAction());
            }
        }, new IntentFilter("8092"));
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.add(intent.getAction());
            }
        }, new IntentFilter("8012"));
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        Host.stopBackend(backend);
    }

    private void reportFix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(location);
    }

    @Test
    public void reportsEachFixAndTurnsTheReplyIntoOffersWithTheAlert() {
        Host.saveCredentials("ali", "ali123");
        service = Robolectric.buildService(GETServiceFindTask.class).create();
        reportFix(35.7219, 51.3347);
        Host.waitFor(null, () -> told.contains("8092"));
        assertEquals(35.7219, backend.positionOf("ali")[0], 1e-9);
        assertEquals(4, MapFragment.searchResults.size());
        assertTrue(GETServiceFindTask.alertPlayer.isPlaying());

        GETServiceFindTask.alertPlayer.pause();
        told.clear();
        reportFix(35.7230, 51.3350);
        Host.waitFor(null, () -> backend.positionOf("ali")[0] == 35.7230);
        Host.waitFor(null, () -> true);
        assertEquals(4, MapFragment.searchResults.size());
        assertFalse(told.contains("8092"));
        assertFalse(GETServiceFindTask.alertPlayer.isPlaying());
    }

    @Test
    public void refusedServiceLoginTellsTheMainScreen() {
        Host.saveCredentials("ali", "wrong");
        service = Robolectric.buildService(GETServiceFindTask.class).create();
        Host.waitFor(null, () -> told.contains("8012"));
    }

    private static int heartbeats() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getClass().getName().startsWith(FindTaskThread.TaskHandler.class.getName())) count++;
        }
        return count;
    }

    @Test
    public void heartbeatStartsForTheTaskHandedOverAndStopsWithTheService() throws Exception {
        Host.saveCredentials("sara", "sara123");
        service = Robolectric.buildService(GETServiceFindTask.class).create();
        Task task = new Task();
        task.setTaskId("1005");
        Message message = Message.obtain();
        message.what = 55132;
        message.obj = task;
        int before = heartbeats();
        new Messenger(service.get().onBind(new Intent())).send(message);
        Host.waitFor(null, () -> FindTaskThread.polling);
        assertEquals(before + 1, heartbeats());
        service.destroy();
        service = null;
        assertFalse(FindTaskThread.polling);
    }
}
