/*
 * Robolectric checks of how the app starts and of the admin log screen. The first MainActivity
 * start must start ServTimer and then ServGPS, and then open RoutesActivity, which sends a user
 * who has not signed in on to EntryActivity. Any later MainActivity start, whether from the
 * launcher or from the drawer, must start no service. The ServGPS foreground notification and the
 * drawer's admin item both lead to MainActivity. Its log view is polled until the service's
 * onStartCommand line appears, and it must show plain text.
 */
package com.allenix.routelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import routesserver.RoutesServer;

/** Job 11: the launcher start, and the admin screen with the local log (drawer and the services' notification). */
@RunWith(RobolectricTestRunner.class)
public class AdminTest {

    /**
     * A fresh test server for each case; only the notification case signs in against it.
     */
    private RoutesServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
        // The grants are made on the application's shadow, so every activity and service built
        // later in the case sees them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /**
     * Returns the class name of the intent's target. This works only for an explicit intent,
     * because getComponent() is null for an implicit one and the call would throw.
     */
    private static String started(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void launcherStartsBothServicesAndSendsANewUserThroughRoutesToEntry() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getNextStartedService removes each entry it returns, so these two lines fix the order:
        // ServTimer must be started first and ServGPS second.
        assertEquals(ServTimer.class.getName(), started(shadowOf(main).getNextStartedService()));
        assertEquals(ServGPS.class.getName(), started(shadowOf(main).getNextStartedService()));
        Intent routes = shadowOf(main).getNextStartedActivity();
        assertEquals(RoutesActivity.class.getName(), started(routes));

        // The activity is built from the intent the launcher sent, so any extras in it arrive too.
        // Nobody has signed in here, so it must go on to EntryActivity.
        RoutesActivity routesActivity = Robolectric.buildActivity(RoutesActivity.class, routes).setup().get();
        assertEquals(EntryActivity.class.getName(), started(shadowOf(routesActivity).getNextStartedActivity()));
    }

    @Test
    public void openingTheLogAgainDoesNotStartTheServicesAgain() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The recorded starts are cleared, so the assertion below sees only what the second
        // MainActivity does.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        MainActivity admin = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(admin).getNextStartedService());

        MainActivity.first = true;   // as "Закрыть все" leaves it: the log from the drawer goes on to the routes
        ActivityController<MainActivity> fromDrawer = Robolectric.buildActivity(MainActivity.class);
        // Marking the activity as not the task root before setup makes it look like a start from
        // inside the app, as from the drawer, and not a start from the launcher.
        shadowOf(fromDrawer.get()).setIsTaskRoot(false);
        fromDrawer.setup();
        assertNull(shadowOf(fromDrawer.get()).getNextStartedService());
    }

    @Test
    public void drawerAndNotificationOpenTheLogOfTheServices() throws Exception {
        // The sign-in comes first. In the first case an unsigned RoutesActivity goes straight to
        // EntryActivity, and here it has to stay open for the drawer.
        TestSupport.signIn(server);
        ServGPS gps = Robolectric.buildService(ServGPS.class).create().startCommand(0, 0).get();
        // Unwraps the PendingIntent of the last foreground notification to get the Intent it was
        // made from.
        Intent fromNotification = shadowOf(shadowOf(gps).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), started(fromNotification));

        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        RoutesActivity routes = Robolectric.buildActivity(RoutesActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        // The nav_admin item is selected directly, with no drawer UI involved.
        routes.onNavigationItemSelected(new RoboMenuItem(R.id.nav_admin));
        Intent fromDrawer = shadowOf(routes).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started(fromDrawer));

        MainActivity admin = Robolectric.buildActivity(MainActivity.class, fromDrawer).setup().get();
        // An admin MainActivity built from the drawer's intent must open no further screen.
        assertNull(shadowOf(admin).getNextStartedActivity());
        TextView log = admin.findViewById(R.id.tvlog);
        // The log fills in asynchronously. The loop polls for up to 10 seconds, sleeping 20 ms and
        // draining posted work on each pass, until onStartCommand shows up.
        long end = System.currentTimeMillis() + 10000;
        while (!log.getText().toString().contains("onStartCommand") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            TestSupport.idle();
        }
        String text = log.getText().toString();
        // The whole log text is the failure message, so a failed check shows what was logged.
        assertTrue(text, text.contains("=ServGPS=| onCreate") && text.contains("=ServGPS=| onStartCommand"));
        // The log must be shown as rendered text, not as raw font markup.
        assertFalse(text.contains("<font"));
    }
}
