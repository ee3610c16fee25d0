package net.taldatec.wet.easyapartment.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;

import net.taldatec.wet.easyapartment.AppTest;
import net.taldatec.wet.easyapartment.ui.loading.ActivityLoading;
import net.taldatec.wet.easyapartment.util.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

public class LocationServiceTest extends AppTest {

    /**
     * Sets the GPS last-known location, stamped with the current time.
     */
    private static void fix(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** A remembered login as LoginActivity stores it, then the app is started from its icon. */
    private static void startApp(String phone, String userType) {
        // Stores a remembered login the way the login screen does. userType "0" is the landlord
        // here, "1" the tenant.
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferencesHelper spf = new SharedPreferencesHelper(app);
        spf.putValue("phone", phone);
        spf.putValue("pwd", "123456");
        spf.putValue("rememberpwd", true);
        spf.putValue("userType", userType);
        ActivityLoading loading = Robolectric.buildActivity(ActivityLoading.class).setup().get();
        Robolectric.buildActivity(net.taldatec.wet.easyapartment.ui.main.MainActivity.class,
                shadowOf(loading).getNextStartedActivity()).setup();
        // MainActivity starts LocationService, but Robolectric only records it, so the test
        // creates it and delivers a start command.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(LocationService.class, service).create().startCommand(0, 1);
    }

    private static void minutes(double n) {
        // Advances the main looper clock. Example: 1.9 minutes is 114 seconds; fractions of a
        // second are dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds((long) (n * 60)));
    }

    @Test
    public void landlordReportsThePositionEveryTwoMinutes() throws Exception {
        fix(36.0671, 120.3826);
        startApp("13800000001", "0");
        waitFor(() -> StubServer.position("13800000001") != null);
        assertEquals("36.0671", StubServer.position("13800000001").getString("latitude"));
        assertEquals("120.3826", StubServer.position("13800000001").getString("longitude"));
        assertEquals("0", StubServer.position("13800000001").getString("type"));
        fix(36.1073, 120.4686);
        // At 1.9 minutes the first position is still stored. Another 0.1 reaches 2 minutes, and
        // the new fix is sent.
        minutes(1.9);
        settle();
        assertEquals("36.0671", StubServer.position("13800000001").getString("latitude"));
        minutes(0.1);
        waitFor(() -> "36.1073".equals(StubServer.position("13800000001").getString("latitude")));
    }

    @Test
    public void landlordWithNoFixReportsOnceAFixIsKnown() throws Exception {
        startApp("13800000001", "0");
        settle();
        assertNull(StubServer.position("13800000001"));
        fix(36.0671, 120.3826);
        // Nothing is sent without a fix. The next two-minute report picks up the fix set since.
        minutes(2);
        waitFor(() -> StubServer.position("13800000001") != null);
        assertEquals("36.0671", StubServer.position("13800000001").getString("latitude"));
    }

    @Test
    public void tenantReportsNothing() throws Exception {
        fix(36.0671, 120.3826);
        startApp("13800000002", "1");
        // After a full two-minute period, still nothing is stored for the tenant.
        minutes(2);
        settle();
        assertNull(StubServer.position("13800000002"));
    }
}
