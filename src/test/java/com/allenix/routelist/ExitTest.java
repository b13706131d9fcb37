/*
 * Checks the exit item of the RoutesActivity drawer end to end. The test signs in, launches
 * MainActivity to reach RoutesActivity and fills each of the five SQLite tables. It then selects
 * nav_exit and expects empty default preferences, zero rows in every table, ServGPS then ServTimer
 * stopped, and the activity finishing. A fresh MainActivity launch still goes to RoutesActivity,
 * which now starts EntryActivity, and back finishes it.
 */
package com.allenix.routelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;

import com.allenix.routelist.db.DBHelper;
import com.allenix.routelist.db.DBHelperDate;
import com.allenix.routelist.db.DBHelperSignature;
import com.allenix.routelist.db.DBHelperStack;
import com.allenix.routelist.db.DBHelperTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import routesserver.RoutesServer;

/** Job 13: the drawer's exit clears the prefs and every table and stops both services; the icon then leads to sign-in. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {

    /**
     * Counts a table's rows with count(*) and closes the cursor. The table name is concatenated
     * into the SQL, so only the fixed names used below are passed.
     */
    private static int rows(SQLiteOpenHelper helper, String table) {
        Cursor c = helper.getReadableDatabase().rawQuery("SELECT count(*) FROM " + table, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void exitClearsPrefsAndTablesAndStopsServices() throws Exception {
        RoutesServer server = TestSupport.server();
        TestSupport.signIn(server);
        Application app = RuntimeEnvironment.getApplication();
        // Location, phone state, storage and camera permissions are granted before launch so setup
        // proceeds without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intent MainActivity started is the one used to build RoutesActivity.
        RoutesActivity activity = Robolectric.buildActivity(RoutesActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        TestSupport.idle();
        // The request and two saves put rows in Stack, Datesend, Track and Signature, and Points
        // already holds 5 rows, so every table is non-empty before exit.
        new SendMonitor(activity).execute("GET", "rout_positions/101");
        new DBHelperTrack(app).setTrack("{\"lat\": 50.45}");
        new DBHelperSignature(app).saveSignature("1002", "c2ln");
        assertEquals(5, rows(new DBHelper(app), "Points"));
        assertTrue(rows(new DBHelperStack(app), "Stack") > 0 && rows(new DBHelperDate(app), "Datesend") > 0
                && rows(new DBHelperTrack(app), "Track") > 0 && rows(new DBHelperSignature(app), "Signature") > 0);

        NavigationView drawer = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_exit));

        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getAll().isEmpty());
        assertEquals(0, rows(new DBHelper(app), "Points") + rows(new DBHelperStack(app), "Stack")
                + rows(new DBHelperDate(app), "Datesend") + rows(new DBHelperTrack(app), "Track")
                + rows(new DBHelperSignature(app), "Signature"));
        // Stopped services are read in order: ServGPS first, then ServTimer.
        assertEquals(ServGPS.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(ServTimer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Earlier starts are cleared so the next start read belongs to the new launch.
        shadowOf(app).clearNextStartedActivities();
        MainActivity icon = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent routes = shadowOf(icon).getNextStartedActivity();
        assertEquals(RoutesActivity.class.getName(), routes.getComponent().getClassName());
        RoutesActivity blank = Robolectric.buildActivity(RoutesActivity.class, routes).setup().get();
        // With no sign-in left, RoutesActivity starts EntryActivity, and pressing back then
        // finishes it.
        assertEquals(EntryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        blank.onBackPressed();
        assertTrue(blank.isFinishing());
    }
}
