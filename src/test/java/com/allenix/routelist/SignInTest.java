/*
 * Walks EntryActivity's sign-in against the seeded RoutesServer. Typing a phone and calling
 * sendAdmin opens either a PIN dialog or an error dialog. Confirming a PIN then either stores a
 * token and shows a welcome, or shows a retry dialog. The tests read the PIN from the server's SMS
 * outbox through lastPin. They run the main looper after each click so replies and dialogs have
 * arrived before asserting.
 */
package com.allenix.routelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import me.philio.pinentry.PinEntryView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import routesserver.RoutesServer;

/** Job 1: sign in with phone and SMS PIN, and its error dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private RoutesServer server;
    private EntryActivity entry;

    @Before
    public void setUp() {
        server = TestSupport.server();
        entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
    }

    /**
     * Types the phone, starts the check with sendAdmin(null) and runs the looper. It returns
     * whatever dialog showed last: a PIN dialog for a known phone, otherwise a message dialog.
     */
    private android.app.Dialog askPin(String phone) {
        ((EditText) entry.findViewById(R.id.editText)).setText(phone);
        entry.sendAdmin(null);
        TestSupport.idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void rightPinGivesTokenWelcomeAndRoutes() {
        // Asking for the PIN had the server put an SMS for this phone in its outbox, so lastPin
        // returns the PIN to type.
        AlertDialog pin = (AlertDialog) askPin(TestSupport.PHONE);
        assertEquals("13/13", ((TextView) entry.findViewById(R.id.etvCount)).getText().toString());
        ((PinEntryView) pin.findViewById(R.id.pin_entry_border)).setText(server.lastPin(TestSupport.PHONE));
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        // The welcome dialog shows the driver's first and last name from the seed, and the token
        // from check_pin_auth is already saved.
        AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Сергей Коваленко", ((TextView) welcome.findViewById(R.id.tvMsg)).getText().toString());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(entry).contains("token"));
        // Its OK button is what starts RoutesActivity.
        welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(RoutesActivity.class.getName(),
                shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pinWithALeadingZeroSignsIn() throws Exception {
        AlertDialog pin = (AlertDialog) askPin(TestSupport.PHONE);
        // Adds a second SMS for this phone. Because lastPin takes the last match, the server now
        // expects 0123, and signing in proves the leading zero was not lost on the way.
        server.state().getJSONArray("sms").put(new JSONObject().put("phone", TestSupport.PHONE).put("pin", "0123"));
        ((PinEntryView) pin.findViewById(R.id.pin_entry_border)).setText("0123");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(entry).contains("token"));
    }

    @Test
    public void unknownPhoneAndWrongPinShowTheirDialogs() {
        // A phone the seed does not know gets the Not_registered message, not a PIN dialog.
        android.app.Dialog unknown = askPin("380990000000");
        assertNotNull(unknown.findViewById(R.id.tvMsg));
        assertTrue(((TextView) unknown.findViewById(R.id.tvMsg)).getText().toString()
                .contains(entry.getString(R.string.Not_registered).trim()));

        AlertDialog pin = (AlertDialog) askPin(TestSupport.PHONE);
        // Picks a PIN surely different from the real one: 2222 when the real one is 1111, and 1111
        // otherwise.
        String right = server.lastPin(TestSupport.PHONE);
        ((PinEntryView) pin.findViewById(R.id.pin_entry_border)).setText(right.equals("1111") ? "2222" : "1111");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // A wrong PIN opens a new dialog that is showing and has a Continue button, and no token
        // is stored.
        AlertDialog wrong = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(wrong != pin && wrong.isShowing());
        assertEquals(entry.getString(R.string.Continue), wrong.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertTrue(!PreferenceManager.getDefaultSharedPreferences(entry).contains("token"));
    }
}
