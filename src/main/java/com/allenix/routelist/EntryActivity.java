/*
 * Runs sign-in by phone number. The user types a masked number, and sendAdmin checks it with the
 * server and asks for an SMS. The PIN dialog passes the typed code to sendPin, which stores the
 * returned token and calls sendActivate to load the profile and offer to open RoutesActivity. Each
 * request goes through Send, and get() waits for its result before the code branches on "code".
 * All steps share one SharedPreferences instance and one editor: the m_ values saved in sendAdmin
 * supply the phone for sendPin and the number dialled from error dialogs.
 */
package com.allenix.routelist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.ExecutionException;

import me.philio.pinentry.PinEntryView;

import org.json.JSONException;
import org.json.JSONObject;

import ru.tinkoff.decoro.MaskImpl;
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser;
import ru.tinkoff.decoro.slots.Slot;
import ru.tinkoff.decoro.watchers.FormatWatcher;
import ru.tinkoff.decoro.watchers.MaskFormatWatcher;

public class EntryActivity extends AppCompatActivity {

    /**
     * Holds this activity so the anonymous listeners and dialog builders below can use it as their
     * Context.
     */
    private Context context;
    private SharedPreferences sPref;
    /**
     * A single editor is created in onCreate and shared by sendAdmin, sendPin and sendActivate,
     * and each of them commits its own changes through it.
     */
    private SharedPreferences.Editor ed;
    /**
     * Keeps the number exactly as typed, with mask formatting, so the PIN dialog can show it back
     * to the user.
     */
    private String formNumber;

    private EditText etDrivePhone;
    private TextView etvCount;

    /**
     * The suppression covers keeping the editor in a field without committing it at once.
     */
    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_entry);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        ed = sPref.edit();
        // Only an existing value equal to the dev address is kept. A missing key or any other
        // stored value is overwritten with the production address, so the key always holds one of
        // the two addresses after this block.
        if(sPref.contains("dev") && sPref.getString("dev", "https://routes.example").equals("https://dev.routes.example")) {
            sPref.edit().putString("dev", "https://dev.routes.example").commit();
            setTitle(R.string.AuthorizationDev);
        } else {
            sPref.edit().putString("dev", "https://routes.example").commit();
            setTitle(R.string.Authorization);
        }
        // Logs the server address now stored under "dev" for debugging.
        Log.d("AAAAAAAAAAAA", sPref.getString("dev", "----------------"));
        // tapping the toolbar switches between the production and the dev server
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title doubles as the record of which server is active, so it must stay in
                // step with the "dev" preference. Each branch writes the preference and sets the
                // title together.
                if (getTitle().equals(getString(R.string.Authorization))) {
                    // Moving to the dev server needs confirmation. Moving back to production
                    // happens at once, with no dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(R.string.Are_you_sure_dev)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // commit() writes synchronously, so the new address is stored
                                    // before the title changes.
                                    sPref.edit().putString("dev", "https://dev.routes.example").commit();
                                    setTitle(R.string.AuthorizationDev);
                                    Log.d("AAAAAAAAAAAA", sPref.getString("dev", "----------------"));
                                }
                            })
                            .setNegativeButton(R.string.sCancel, null)
                            .setCancelable(false)
                            .create()
                            .show();
                } else {
                    sPref.edit().putString("dev", "https://routes.example").commit();
                    setTitle(R.string.Authorization);
                }
            }
        });
        etDrivePhone = findViewById(R.id.editText);
        UnderscoreDigitSlotsParser underscoreDigitSlotsParser = new UnderscoreDigitSlotsParser();
        // Each underscore is one digit slot, and the other characters are fixed formatting that
        // the mask inserts as the user types.
        Slot[] slots = underscoreDigitSlotsParser.parseSlots("+__ ___-___-____");
        // A terminated mask accepts input only up to its last slot, so the field cannot hold more
        // digits than the pattern has.
        MaskImpl mask = MaskImpl.createTerminated(slots);
        FormatWatcher formatWatcher = new MaskFormatWatcher(mask);
        formatWatcher.installOn(etDrivePhone);
        etDrivePhone.setText("");
        // counter of typed digits against the expected length; numbers starting with 48 are one digit shorter
        final String[] of = {"/13"};
        etvCount = findViewById(R.id.etvCount);
        // The regex removes a leading plus and every non-digit, and the label shows that digit
        // count plus one. For example, "+4" gives the digits "4" and the label "2/13".
        etvCount.setText(etDrivePhone.getText().toString().replaceAll("^(\\+)|\\D+", "").length() + 1 + of[0]);
        etDrivePhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                String digits = etDrivePhone.getText().toString().replaceAll("^(\\+)|\\D+", "");
                // The suffix is chosen only at the moment exactly two digits are present. It then
                // stays fixed as more digits are typed, and it is chosen again only if the text is
                // cut back to two digits.
                if(digits.length() == 2) {
                    // Example: typing "+48" gives the digits "48", so the suffix becomes "/12" and
                    // the label reads "3/12"; "+49" would give "3/13".
                    if(digits.substring(0, 2).equals("48")) {
                        of[0] = "/12";
                    } else {
                        of[0] = "/13";
                    }
                }
                etvCount.setText(digits.length() + 1 + of[0]);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finishAffinity also finishes the activities below this one in the same task, so going
        // back from sign-in leaves the app rather than returning to an earlier screen.
        this.finishAffinity();
    }

    /**
     * Sends only the digits of the number together with send_sms=true. For example, "+48
     * 123-456-789" becomes "check_phone/48123456789/?send_sms=true". The reply's "data" field is
     * itself a JSON string and is parsed a second time.
     */
    public void sendAdmin(View view) {
        try {
            JSONObject jo;
            formNumber = etDrivePhone.getText().toString();
            // get() blocks until Send delivers its result, so the rest of the method runs with the
            // reply already in hand.
            jo = new Send(EntryActivity.this).execute("GET", "check_phone/" + etDrivePhone.getText().toString().replaceAll("^(\\+)|\\D+", "") + "/?send_sms=true", null).get();
            // Any code other than 200 leads to the generic error dialog in the else branch. A 200
            // reply whose data has no "result" shows nothing at all.
            if (jo.getInt("code") == 200) {
                jo = new JSONObject(jo.getString("data"));
                if (jo.has("result")) {
                    // The exact "result" text marks an unknown number. Any other "result" value is
                    // treated as success, and the manager fields are read from the same object.
                    if ("Phone does not exist.".equals(jo.getString("result"))) {
                        View subView = LayoutInflater.from(context).inflate(R.layout.dialog_num_wrong, null);
                        ((TextView) subView.findViewById(R.id.tvMsg)).setText(String.format("%s%s%s", getText(R.string.Phone_number), etDrivePhone.getText().toString(), getText(R.string.Not_registered)));
                        new android.app.AlertDialog.Builder(this)
                                .setView(subView)
                                .setNegativeButton(R.string.sCancel, new DialogInterface.OnClickListener() {
                                    // Cancelling clears any saved token and ends the whole
                                    // process, not just this activity.
                                    public void onClick(DialogInterface dialog, int id) { ed.remove("token").commit(); System.exit(0); } })
                                .setPositiveButton(R.string.sCall, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) { Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+00 (000) 555 01 23"));
                                        startActivity(intent);
                                    } })
                                .setCancelable(false)
                                .create()
                                .show();
                    } else {
                        // These m_ values must be stored before sendPin runs, because sendPin
                        // reads m_driver_phone for its request body. The error dialogs also dial
                        // m_manager_phone.
                        ed.putString("m_last_name", jo.getString("last_name"))
                                .putString("m_avatar", jo.getString("avatar"))
                                .putString("m_driver_phone", jo.getString("driver_phone"))
                                .putString("m_manager_phone", jo.getString("manager_phone"))
                                .putString("m_first_name", jo.getString("first_name"))
                                .commit();
                        final View subView = LayoutInflater.from(this).inflate(R.layout.dialog_pin_code, null);
                        ((TextView) subView.findViewById(R.id.tvTitle)).setText(getString(R.string.Enter_pincode));
                        ((TextView) subView.findViewById(R.id.tvMsg)).setText(getString(R.string.Send_SMS_enter1) + " " + formNumber + getString(R.string.Send_SMS_enter2));
                        final PinEntryView pinEntryView = subView.findViewById(R.id.pin_entry_border);
                        new AlertDialog.Builder(this)
                                .setView(subView)
                                .setPositiveButton(R.string.entry, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The PIN is read when the button is pressed, so it holds
                                        // whatever the PinEntryView contains at that moment,
                                        // complete or not.
                                        sendPin(pinEntryView.getText().toString());
                                    } })
                                .setNegativeButton(R.string.sCancel, null)
                                .setCancelable(false)
                                .create()
                                .show();
                    }
                }
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.error))
                        .setMessage(R.string.No_inet_call)
                        .setPositiveButton(R.string.sCall, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) { Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"));
                                startActivity(intent);
                            } })
                        .setNegativeButton(R.string.sCancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) { System.exit(0); } })
                        .setCancelable(false)
                        .create()
                        .show();
            }
        } catch (InterruptedException | ExecutionException | JSONException e) {
            // On an interrupted wait, a failed task or a missing JSON key, the stack trace is
            // printed and no dialog appears.
            e.printStackTrace();
        }
    }

    @SuppressLint("InflateParams")
    public void sendActivate() {
        try {
            // Checks the session through Send; the token stored just before in sendPin has already
            // been committed. Code 200 leads to the profile, 401 to a forced sign-out, and any
            // other code to the error dialog.
            JSONObject jo = new Send(this).execute("GET", "check_authentication", null).get();
            switch(jo.getInt("code")) {
                case 200:
                    // As in the other replies, "data" is a JSON string that is parsed into its own
                    // object.
                    jo = new JSONObject(jo.getString("data"));
                    final View subView = LayoutInflater.from(context).inflate(R.layout.dialog_act_ok, null);
                    ((TextView) subView.findViewById(R.id.tvMsg)).setText(String.format("%s %s", jo.getString("first_name"), jo.getString("last_name")));
                    AlertDialog myDialog = new AlertDialog.Builder(this)
                            .setView(subView)
                            .setPositiveButton(R.string.Begin, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Pressing Begin only starts RoutesActivity; it does not
                                    // finish this activity.
                                    startActivity(new Intent(context, RoutesActivity.class));
                                }
                            })
                            .setNegativeButton(R.string.instruction, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=WixGjEefqI0")));
                                }
                            })
                            .setCancelable(false)
                            .create();
                    // show() returns at once, so the profile values below are saved while the
                    // dialog is still on screen. The commit runs only if every key read in the
                    // chain is present.
                    myDialog.show();
                    // The d_ values hold the signed-in user's profile. d_username joins the first
                    // and last name with one space, for example "Anna" and "Smith" give "Anna
                    // Smith".
                    ed.putString("d_phone", jo.getString("phone"))
                            .putString("d_avatar", jo.getString("avatar"))
                            .putString("d_username", jo.getString("first_name") + " " + jo.getString("last_name"))
                            .putString("d_organization", jo.getString("organization"))
                            .putString("d_user_id", jo.getString("user_id"))
                            .putBoolean("show_move", jo.getBoolean("show_move"))
                            .commit();
                    break;
                case 401:
                    View wrongView = getLayoutInflater().inflate(R.layout.dialog_act_wrong, null);
                    AlertDialog wrongDialog = new AlertDialog.Builder(this)
                            .setView(wrongView)
                            .setPositiveButton(R.string.Continue, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // A 401 reply discards the stored token and exits, so the next
                                    // launch starts without one.
                                    ed.remove("token").commit();
                                    System.exit(0);
                                }
                            })
                            .setCancelable(false)
                            .create();
                    wrongDialog.show();
                    break;
                default:
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.error))
                            .setMessage(R.string.No_inet_call)
                            .setPositiveButton(R.string.sCall, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Dials the manager number saved by sendAdmin, read when the
                                    // button is pressed.
                                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + sPref.getString("m_manager_phone", "")));
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(R.string.sCancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    System.exit(0);
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                    break;
            }
        } catch (InterruptedException | ExecutionException | JSONException e) {
            // Failures here print the stack trace and show nothing, which includes a missing
            // profile key after the success dialog has already appeared.
            e.printStackTrace();
        }
    }

    @SuppressLint("InflateParams")
    public void sendPin(String pin) {
        // The PIN is sent as a JSON string, so leading zeros are kept and an empty PIN still gives
        // a valid body.
        String body = "{\"phone\": \"" + sPref.getString("m_driver_phone", "") + "\"" + ", " + "\"pin\": \"" + pin + "\"}";
        try {
            // Sends the driver phone saved by sendAdmin, so sendAdmin's success branch must
            // already have run for the body to hold the right number.
            JSONObject jo = new Send(EntryActivity.this).execute("POST", "check_pin_auth/", body).get();
            switch(jo.getInt("code")) {
                case 200:
                    jo = new JSONObject(jo.getString("data"));
                    // A missing token is only logged, and the commit and the call to sendActivate
                    // below still run either way.
                    try {
                        ed.putString("token", jo.getString("token"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ed.commit();
                    // Called only after the commit, so the token is stored before the
                    // authentication check is made.
                    sendActivate();
                    break;
                // A 400 reply, such as a rejected PIN, clears any token and ends the process, so
                // the user must start again from the phone number.
                case 400:
                    View subView = getLayoutInflater().inflate(R.layout.dialog_act_wrong, null);
                    AlertDialog myDialog = new AlertDialog.Builder(this)
                            .setView(subView)
                            .setPositiveButton(R.string.Continue, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ed.remove("token").commit();
                                    System.exit(0);
                                }
                            })
                            .setCancelable(false)
                            .create();
                    myDialog.show();
                    break;
                default:
                    // Any other code offers to call the manager number saved earlier or to exit
                    // the process.
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.error))
                            .setMessage(R.string.No_inet_call)
                            .setCancelable(false)
                            .setPositiveButton(R.string.sCall, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + sPref.getString("m_manager_phone", "")));
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(R.string.sCancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    System.exit(0);
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                    break;
            }
        } catch (InterruptedException | ExecutionException | JSONException e) {
            // Interrupted waits, failed tasks and a missing "code" or "data" are only logged, and
            // no dialog is shown.
            e.printStackTrace();
        }
    }
}
