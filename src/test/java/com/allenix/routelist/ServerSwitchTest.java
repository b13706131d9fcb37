/*
 * Checks how EntryActivity keeps pref dev and its title in step. A toolbar click while on
 * production asks for confirmation and switches to the dev URL, and a click while on dev switches
 * back with no dialog. Each start keeps the dev URL but resets any other value to production.
 * Every activity is built fresh after TestSupport.server(), and preference changes are committed
 * before building so the activity setup sees them.
 */
package com.allenix.routelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 2: tapping the sign-in toolbar switches pref dev between the production and the dev server. */
@RunWith(RobolectricTestRunner.class)
public class ServerSwitchTest {

    private static final String PROD = "https://routes.example";
    private static final String DEV = "https://dev.routes.example";

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestSupport.server();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Clicks the toolbar and runs the main looper so the click's work is done. It then returns the
     * newest dialog, which is null if none was shown since the last ShadowDialog.reset().
     */
    private AlertDialog tapToolbar(EntryActivity entry) {
        entry.findViewById(R.id.toolbar).performClick();
        TestSupport.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void toolbarSwitchesToDevAfterConfirmAndBackAtOnce() {
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        // A fresh start shows production and the plain Authorization title.
        assertEquals(PROD, prefs.getString("dev", ""));
        assertEquals(entry.getString(R.string.Authorization), entry.getTitle().toString());

        // Confirming switches pref dev to the dev URL and the title to AuthorizationDev.
        tapToolbar(entry).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(DEV, prefs.getString("dev", ""));
        assertEquals(entry.getString(R.string.AuthorizationDev), entry.getTitle().toString());

        // Forgets earlier dialogs, so the null below proves that no dialog opened.
        ShadowDialog.reset();
        // Going back to production happens on the click itself, with no confirmation.
        assertNull(tapToolbar(entry));
        assertEquals(PROD, prefs.getString("dev", ""));
        assertEquals(entry.getString(R.string.Authorization), entry.getTitle().toString());
    }

    @Test
    public void cancelKeepsProductionAndAStartKeepsOnlyTheDevUrl() {
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        // Cancelling leaves production in place.
        tapToolbar(entry).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertEquals(PROD, prefs.getString("dev", ""));

        // A start with the dev URL already saved keeps it and shows the dev title.
        prefs.edit().putString("dev", DEV).commit();
        entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        assertEquals(entry.getString(R.string.AuthorizationDev), entry.getTitle().toString());
        assertEquals(DEV, prefs.getString("dev", ""));

        // Any other URL, here one on port 1, is replaced by production at start.
        prefs.edit().putString("dev", "https://routes.example:1").commit();
        entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        assertEquals(entry.getString(R.string.Authorization), entry.getTitle().toString());
        assertEquals(PROD, prefs.getString("dev", ""));
    }
}
