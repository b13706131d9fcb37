/*
 * Shows the list of route points in a navigation-drawer screen, with a PointsFragment placed in
 * the container and this activity acting as that fragment's listener for row actions. Driver
 * details from the default shared preferences fill the drawer header. Toolbar actions add an
 * unplanned counterparty to the active route list or record a customer refund, and row actions
 * move a point between pass statuses; each sends its request through SendMonitor and, on success,
 * refreshes PointsContent and the shared pointsAdapter. Shared preferences carry state between
 * screens: id_point_tmp, tab and active are written before ExeActivity starts, and id_point_active
 * marks the point in progress. myDirectionsApi requests a driving route and draws its first result
 * on a given map.
 */
package com.allenix.routelist;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.DirectionsApi;
import com.google.maps.PendingResult;
import com.google.maps.android.PolyUtil;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.TravelMode;
import com.allenix.routelist.db.DBHelper;
import com.allenix.routelist.db.DBHelperDate;
import com.allenix.routelist.db.DBHelperSignature;
import com.allenix.routelist.db.DBHelperStack;
import com.allenix.routelist.db.DBHelperTrack;
import com.allenix.routelist.db.DBRefund;

import java.util.Date;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.tinkoff.decoro.Mask;
import ru.tinkoff.decoro.MaskImpl;
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser;
import ru.tinkoff.decoro.slots.Slot;
import ru.tinkoff.decoro.watchers.FormatWatcher;
import ru.tinkoff.decoro.watchers.MaskFormatWatcher;

/**
 * Implements both the drawer's item listener and PointsFragment's row-action listener, so every
 * user action on this screen ends up in one of the handler methods below.
 */
public class PointsActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, PointsFragment.OnListFragmentInteractionListener {

    /**
     * Static so it stays reachable without an activity reference. It is overwritten by each new
     * instance in onCreate.
     */
    static FragmentManager platformFragmentManager;
    /**
     * The app's default shared preferences, assigned in onCreate. Every handler below reads and
     * writes screen-to-screen state through it, so it must be set before any menu or row action
     * runs.
     */
    static SharedPreferences sPref;
    /**
     * Copied from the launching intent's "fposactive" extra. It is true only when the screen was
     * opened from the active-point drawer item.
     */
    static boolean fposactive;
    /**
     * Shared holder for the intent most recently built in onListFragmentInteraction. Each case
     * overwrites it before calling startActivity.
     */
    static Intent intent;
    /**
     * Navigation target built by the routes row action (case 7) just before it starts the maps
     * intent.
     */
    Uri uri;

    /**
     * The activity itself, kept so the anonymous dialog listeners can build dialogs and
     * SendMonitor instances with it.
     */
    private Context context;
    private Resources resources;

    /**
     * Builds the toolbar and drawer, loads the points fragment and hides the active-point drawer
     * item when no point is active. Ends with a GPS check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;


        context = this;
        resources = context.getResources();

        // Defaults to false when the extra is absent, for example when the screen is opened from
        // the back-press path or from the routes drawer item.
        fposactive = getIntent().getBooleanExtra("fposactive", false);

        setContentView(R.layout.activity_points);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        final NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Must run before setTitle and before any handler, since all of them read sPref. The title
        // is the stored "name", or empty when none has been saved.
        sPref = PreferenceManager.getDefaultSharedPreferences(this);
        setTitle(sPref.getString("name", ""));

        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = new PointsFragment();
        // replace rather than add, so a re-created activity shows one PointsFragment rather than
        // stacked copies.
        fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();

        // Also keeps the platform (non-support) fragment manager, which is separate from the
        // support manager used just above.
        platformFragmentManager = getFragmentManager();

        Menu nav_Menu = navigationView.getMenu();
        // The active-point item is shown only while "id_point_active" exists. That key is written
        // when a point is started (row case 2) and removed on rejection or skip.
        if (!sPref.contains("id_point_active"))
            nav_Menu.findItem(R.id.nav_active_point).setVisible(false);


        Utils.checkGPS((this));

    }

    /**
     * Closes an open drawer first. Otherwise it finishes the normal back handling and then opens
     * RoutesActivity, so leaving this screen leads to the routes list.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
            startActivity(new Intent(this, RoutesActivity.class));
        }
    }

    /**
     * Inflates the toolbar menu and also fills the drawer header with driver details at this
     * point, because the header views are looked up by id on the activity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.points, menu);

        // информация о водителе вывод
        try {
            ((TextView) findViewById(R.id.tvDrv1)).setText(sPref.getString("d_organization", ""));
            ((TextView) findViewById(R.id.tvDrv2)).setText(sPref.getString("d_username", ""));
            // In the mask each underscore is one digit slot, so a stored number of 11 digits fills
            // "+__ ___-___-__-__" from left to right. A terminated mask accepts no characters
            // beyond the last slot.
            Slot[] slots = new UnderscoreDigitSlotsParser().parseSlots("+__ ___-___-__-__");
            Mask mask = MaskImpl.createTerminated(slots);
            FormatWatcher formatWatcher = new MaskFormatWatcher((MaskImpl) mask);
            // The watcher is installed before setText, so the stored phone string is shown already
            // formatted through the mask.
            formatWatcher.installOn((TextView) findViewById(R.id.tvDrv3));
            ((TextView) findViewById(R.id.tvDrv3)).setText(sPref.getString("d_phone", ""));
            // The avatar URL is the "dev" preference, when present, or the built-in base address,
            // followed by the stored "d_avatar" path. CropCircleTransformation crops the loaded
            // bitmap to a circle using Glide's bitmap pool.
            Glide.with(this)
                    .load((sPref.contains("dev") ? sPref.getString("dev", "https://routes.example") : "https://routes.example") + sPref.getString("d_avatar", ""))
                    .bitmapTransform(new CropCircleTransformation(Glide.get(this).getBitmapPool()))
                    .into((ImageView) findViewById(R.id.ivDrv));
        } catch (NullPointerException e) {
            // Reached when findViewById returns null for a header view that is not in the current
            // layout. The header is then left partly filled and the menu is still shown.
            Log.d("==============", "NullPointerException (MainAct onCreateOptionsMenu)");
            e.printStackTrace();
        }
        // Returning true makes the inflated menu visible whether or not the header could be
        // filled.
        return true;
    }

    /**
     * Handles the three toolbar actions: add an unplanned counterparty, record a refund, or open
     * the refund list. Any other id falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.

        Utils.checkGPS((this));

        int id = item.getItemId();

        // Unplanned counterparty: ask for a code, search for it on the server, create a way point
        // from the first match on the active route list, then store it locally and refresh the
        // list.
        if (id == R.id.action_new_counterparty) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View subView = inflater.inflate(R.layout.dialog_pw_num, null);
            final EditText subEditText = subView.findViewById(R.id.etTD);
            ((TextView) subView.findViewById(R.id.tvMsg)).setText(R.string.specify_the_counterparty_code);
            ((TextView) subView.findViewById(R.id.tvTitle)).setText(R.string.Unplanned_customer);

            // Plain text input, so the counterparty code may contain letters and not only digits.
            subEditText.setInputType(InputType.TYPE_CLASS_TEXT);

            // Cancelable is false, so the dialog closes only through Find or the rejection button.
            final AlertDialog pw_dialog = new AlertDialog.Builder(this)
                    .setView(subView)
                    .setPositiveButton(R.string.find, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // An empty code only shows an error dialog. No request is sent and the
                            // entry dialog has already closed.
                            if ("".equals(subEditText.getText().toString())) {
                                AlertDialog alertDialog = new AlertDialog.Builder(context)
                                        .setTitle(R.string.error)
                                        .setMessage(R.string.Filling_is_required)
                                        .setPositiveButton(resources.getString(R.string.ok), null)
                                        .create();
                                alertDialog.show();

                            } else {
                                JSONObject resRout;
                                try {
                                    // The code is passed through Utils.url_code before it is
                                    // placed in the path segment, so spaces or slashes in the
                                    // input do not break the URL.
                                    String ss = "clients/" + Utils.url_code(subEditText.getText().toString()) + "/search/";
                                    resRout = new SendMonitor(context).execute("GET", ss, null, null);
                                    // The SendMonitor result carries an int "code" and a string
                                    // "data". The search counts as successful only on 200, and
                                    // "data" holds a JSON object with a "clients" array in string
                                    // form.
                                    if (resRout.getInt("code") == 200) {

                                        JSONObject jsonObject = new JSONObject(resRout.getString("data"));
                                        JSONArray jsonArray = new JSONArray(jsonObject.getString("clients"));

                                        // Only the first client of the search result is used. When
                                        // several match, the rest are ignored; an empty array
                                        // shows the not-found dialog.
                                        if (jsonArray.length() > 0) {
                                            jsonObject = jsonArray.getJSONObject(0);

                                            JSONObject post = new JSONObject();
                                            // Integer.parseInt throws NumberFormatException when
                                            // active_route_list_id is missing ("") or not numeric;
                                            // the JSONException catch below takes it too, so
                                            // nothing is sent then.
                                            post.put("route_list", Integer.parseInt(sPref.getString("active_route_list_id", "")));
                                            // The body copies name, counterparty_code and the
                                            // manager fields from the found client. route_list
                                            // comes from the stored active route list id.
                                            post.put("counterparty", jsonObject.getString("name"));
                                            post.put("counterparty_code", jsonObject.getString("counterparty_code"));
                                            // An empty contact_manager is replaced by a fixed
                                            // placeholder text, so the field is never sent blank.
                                            post.put("contact_manager", jsonObject.getString("contact_manager").length() > 0 ? jsonObject.getString("contact_manager") : "Нет информации");
                                            post.put("contact_manager_phone", jsonObject.getString("contact_manager_phone"));


                                            String str = post.toString();
                                            // resRout is reused for the POST reply. Creation is
                                            // judged by 201, not the 200 used for the search.
                                            resRout = new SendMonitor(context).execute("POST", "way_points/", str, null);
                                            if (resRout.getInt("code") == 201) {

                                                JSONObject tmp = new JSONObject(resRout.getString("data"));
                                                // The new point is built from the server's reply
                                                // with "0.0" as both coordinate strings, since the
                                                // search result provides none.
                                                WayPoint newPoint = new WayPoint(tmp,"0.0","0.0");
                                                DBHelper dbHelper = new DBHelper(context);
                                                dbHelper.saveNewPoint(newPoint);

                                                DBHelperDate dbHelperDate = new DBHelperDate(context);
                                                // Records a time entry for the
                                                // "rout_positions/<route_list>" URL of the route the
                                                // server returned, using DBHelperDate.
                                                dbHelperDate.setTimeUrl("rout_positions/" + tmp.getString("route_list"));

                                                // Reloads the list data first, then tells the shared
                                                // adapter to redraw. In the other order the adapter
                                                // would redraw stale rows.
                                                PointsContent.refresh(context);
                                                PointsFragment.pointsAdapter.notifyDataSetChanged();
                                                new AlertDialog.Builder(context)
                                                        .setTitle(getString(R.string.Unplanned_point))
                                                        .setMessage(String.format(getString(R.string.added_to_route), jsonObject.getString("name")))
                                                        .setPositiveButton(getString(R.string.ok), null)
                                                        .setCancelable(false)
                                                        .create()
                                                        .show();


                                            } else {
                                                Log.d("==============", "Internet error (for done) " + resRout.getString("code"));
                                                new AlertDialog.Builder(context)
                                                        .setTitle(getString(R.string.error))
                                                        .setMessage(R.string.No_network_access)
                                                        .setPositiveButton(getString(R.string.ok), null)
                                                        .setCancelable(false)
                                                        .create()
                                                        .show();
                                            }

                                        } else {
                                            new AlertDialog.Builder(context)
                                                    .setMessage(R.string.Counterparty_not_found)
                                                    .setPositiveButton(getString(R.string.ok), null)
                                                    .setCancelable(false)
                                                    .create()
                                                    .show();
                                        }

                                        // When a client was found, resRout here is the POST reply.
                                        // When the clients array was empty, it is still the search
                                        // reply.
                                        Log.d("=====  =========", " refresh " + resRout.getString("data"));

                                    } else {
                                        // Any search status other than 200, including server
                                        // errors, is shown to the user as a network-access error.
                                        Log.d("==============", "Internet error (for done) " + resRout.getString("code"));
                                        new AlertDialog.Builder(context)
                                                .setTitle(getString(R.string.error))
                                                .setMessage(R.string.No_network_access)
                                                .setPositiveButton(resources.getString(R.string.ok), null)
                                                .setCancelable(false)
                                                .create()
                                                .show();
                                    }
                                } catch (NullPointerException e) {
                                    // A NullPointerException here is only logged and no dialog is
                                    // shown. The same holds for the JSON and number errors caught
                                    // below.
                                    Log.d("===============", "NullPointerException (openTextDialog)");
                                    e.printStackTrace();
                                } catch (JSONException | NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.rejection), null)
                    .setCancelable(false)
                    .create();
            pw_dialog.show();

        } else if (id == R.id.action_refund) {


            // Refund: ask for an application ID, post it with the active route list and the
            // current time, and on 200 record the refund locally.
            LayoutInflater inflater = LayoutInflater.from(this);
            View subView = inflater.inflate(R.layout.dialog_pw_num, null);
            final EditText subEditText = subView.findViewById(R.id.etTD);
            ((TextView) subView.findViewById(R.id.tvTitle)).setText(R.string.Customer_refund);
            ((TextView) subView.findViewById(R.id.tvMsg)).setText(getString(R.string.specify_application_ID));
            subEditText.setInputType(InputType.TYPE_CLASS_TEXT);

            final AlertDialog pw_dialog = new AlertDialog.Builder(this)
                    .setView(subView)
                    .setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // An empty ID only shows an error dialog and sends nothing.
                            if ("".equals(subEditText.getText().toString())) {
                                AlertDialog alertDialog = new AlertDialog.Builder(context)
                                        .setTitle(getString(R.string.error))
                                        .setMessage(R.string.Filling_ID_required)
                                        .setPositiveButton(resources.getString(R.string.ok), null)
                                        .create();
                                alertDialog.show();

                            } else {
                                JSONObject resRout;
                                try {
                                    JSONObject post = new JSONObject();
                                    Date date = new Date();

                                    // The bid is sent exactly as typed. It is not URL-encoded
                                    // because it travels in the JSON body, not in the path.
                                    post.put("bid", subEditText.getText().toString());
                                    post.put("route_list", Integer.parseInt(sPref.getString("active_route_list_id", "")));
                                    // The same Date instance is formatted twice: once here in the
                                    // request pattern, and once in a display pattern for the local
                                    // refund record. Both therefore show the same moment.
                                    post.put("date", String.valueOf(DateFormat.format("yyyy-MM-ddTkk:mm:ss", date)));
                                    String str = post.toString();

                                    // Like the points calls, this is judged by code 200.
                                    resRout = new SendMonitor(context).execute("POST", "get_back_goods/", str, null);

                                    // The list is refreshed and the adapter notified first. The
                                    // refund is then saved through DBHelper.setRefund with
                                    // route_list and bid read back from the body just sent.
                                    if (resRout.getInt("code") == 200) {
                                        Log.d("======  ========", " refresh " + resRout.getString("data"));
                                        PointsContent.refresh(context);
                                        PointsFragment.pointsAdapter.notifyDataSetChanged();

                                        DBHelper dbHelper = new DBHelper(context);
                                        // post.getString on the integer route_list gives its
                                        // decimal text. For example, a route list of 42 is stored
                                        // as "42".
                                        dbHelper.setRefund(new DBRefund(post.getString("route_list"), post.getString("bid"), String.valueOf(DateFormat.format("dd MMMM yyyyг. kk:mm", date))));

                                        new AlertDialog.Builder(context)
                                                .setTitle(R.string.Customer_refund)
                                                .setMessage(String.format(getString(R.string.s_returned), subEditText.getText().toString()))
                                                .setPositiveButton(resources.getString(R.string.ok), null)
                                                .setCancelable(false)
                                                .create()
                                                .show();
                                    } else {
                                        Log.d("==============", "Internet error (for done) " + resRout.getString("code"));
                                        // Unlike the counterparty flow, the error dialog shows the
                                        // returned status code itself as its message.
                                        new AlertDialog.Builder(context)
                                                .setTitle(getString(R.string.error))
                                                .setMessage(resRout.getString("code"))
                                                .setPositiveButton(resources.getString(R.string.ok), null)
                                                .setCancelable(false)
                                                .create()
                                                .show();
                                    }
                                } catch (NullPointerException e) {
                                    Log.d("===============", "NullPointerException (openTextDialog)");
                                    e.printStackTrace();
                                } catch (JSONException | NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.rejection), null)
                    .setCancelable(false)
                    .create();
            pw_dialog.show();

        } else if (id == R.id.action_list_refund){
            // Opens the list of stored refunds. This branch involves no dialog and no network
            // call.
            Intent intent = new Intent(this, RefundActivity.class);
            startActivity(intent);
        }

        // The superclass result is returned for every id, the handled ones included.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Drawer actions: open admin or routes screens, reopen this screen on the active point, or log
     * out. Every path closes the drawer and reports the item as handled.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.

        Utils.checkGPS((this));

        int id = item.getItemId();

        if (id == R.id.nav_admin) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_my_routes) {
            Intent intent = new Intent(this, RoutesActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_active_point) {
            // The menu item may still be reached while hidden state is stale, so the key is
            // checked again. Without it only an explanatory dialog appears.
            if (sPref.contains("id_point_active")) {
                // id_route_tmp is set to the active route before the new PointsActivity starts.
                // commit writes it synchronously, so the new screen can read it.
                sPref.edit().putString("id_route_tmp", sPref.getString("id_route_active", "")).commit();
                Intent intent = new Intent(this, PointsActivity.class);
                intent.putExtra("fposactive", true);
                startActivity(intent);
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.Active_point)
                        .setMessage(getString(R.string.Active_point_not_selected))
                        .setPositiveButton(resources.getString(R.string.ok), null)
                        .setCancelable(false)
                        .create()
                        .show();
            }

        } else if (id == R.id.nav_exit) {

            // Logout clears all preferences and drops the points, stack, track, date and signature
            // tables. That removes the stored points, the active-point markers and the cached
            // session data together.
            sPref.edit().clear().commit();
            DBHelper dbHelper = new DBHelper(this);
            dbHelper.dropTable();
            DBHelperStack dbHelperStack = new DBHelperStack(this);
            dbHelperStack.dropTable();
            DBHelperTrack dbHelperTrack = new DBHelperTrack(this);
            dbHelperTrack.dropTable();
            DBHelperDate dbHelperDate = new DBHelperDate(this);
            dbHelperDate.dropTable();
            DBHelperSignature dbHelperSignature = new DBHelperSignature(this);
            dbHelperSignature.dropTable();

            // Both background services are stopped so no location or timer work goes on after
            // logout.
            stopService(new Intent(this, ServGPS.class));
            stopService(new Intent(this, ServTimer.class));
            // Sets MainActivity's static first flag back to true before the app's task is closed.
            MainActivity.first = true;

            // finishAffinity closes this activity and every activity below it in the same task.
            finishAffinity();
        }

        // Runs after every branch, logout included, so the drawer is always closed before
        // returning.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Handles a row action from PointsFragment, where i picks the action: 0 details, 1 call, 2
     * start or reject, 4 skip, 5 done, 6 the tab-1 view, 7 navigation. Other values, such as 3, do
     * nothing.
     */
    @Override
    public void onListFragmentInteraction(final WayPoint item, int i, View view) {
        switch (i) {
            // Details open only for a point whose pass status is 3. For any other status a tap on
            // details does nothing.
            case 0:
                // Details
                if (item.point_pass_status == 3) {
                    intent = new Intent(this, ExeActivity.class);
                    // Inside this branch status is always 3, so "active" reduces to whether
                    // route_in_work_result is not "all_closed". For example, "all_closed" gives
                    // false and any other value gives true.
                    sPref.edit()
                            .putString("id_point_tmp", item.id)
                            .putInt("tab", 0)
                            .putBoolean("active", item.point_pass_status != 3 || sPref.getString("route_in_work_result", "").equals("all_closed") ? false : true)
                            .commit();
                    startActivity(intent);
                }
                break;
            // Opens the dialer with the contact's number filled in. Nothing is placed until the
            // user confirms in the dialer.
            case 1:
                // Call
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + item.contact_person_phone));
                startActivity(intent);
                break;
            // The same button either starts the point or rejects it, depending on its current
            // label.
            case 2:
                // Go or finish
                item.go = true;
                // The item and the local row are marked as gone before the branch, so this holds
                // for both start and rejection and whether or not the server accepts the change.
                DBHelper dbHelper = new DBHelper(context);
                dbHelper.setGo(item.id);

                final Button p_go = view.findViewById(R.id.p_go);
                // The button's current label decides the action. When it matches R.string.go the
                // point is started; with any other label the rejection dialog opens.
                if (getString(R.string.go).contentEquals(p_go.getText())) {
                    try {
                        JSONObject post = new JSONObject();
                        // Status 3 marks a started point. The in-memory item is set at once,
                        // before the server replies.
                        post.put("point_pass_status", 3);
                        item.point_pass_status = 3;
                        String str = post.toString();
                        JSONObject resRout = new SendMonitor(context).execute("PUT", "rout_position/" + item.id + "/", str, null);

                        // Only on 200 is the list refreshed and the point stored as active,
                        // including id_point_tmp, tab 0 and active true. A failed PUT only logs,
                        // so id_point_active is not set.
                        if (resRout.getInt("code") == 200) {
                            Log.d("======  ========", " refresh " + resRout.getString("data"));
                            PointsContent.refresh(context);
                            PointsFragment.pointsAdapter.notifyDataSetChanged();
                            sPref.edit()
                                    .putString("id_point_active", item.id)
                                    .putString("id_point_tmp", item.id)
                                    .putInt("tab", 0)
                                    .putBoolean("active", true)
                                    .commit();

                        } else {
                            Log.d("==============", "Internet error (for done) " + resRout.getString("code"));
                        }
                    } catch (NullPointerException e) {
                        Log.d("===============", "NullPointerException (openTextDialog)");
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Rejection asks for a reason chosen from the spRejectPoint array before
                    // anything is sent.
                    LayoutInflater inflater = LayoutInflater.from(this);
                    View subView = inflater.inflate(R.layout.dialog_reject, null);
                    final Spinner spType = subView.findViewById(R.id.SpinnerType);
                    // The array is final so the dialog's listener can map the spinner's selected
                    // position back to the reason text sent to the server.
                    final String[] rejectReasons = getResources().getStringArray(R.array.spRejectPoint);

                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, rejectReasons);
                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spType.setAdapter(spinnerArrayAdapter);

                    ((TextView) subView.findViewById(R.id.Title)).setText(R.string.Route_point_rejection);

                    new AlertDialog.Builder(this)
                            .setView(subView)
                            .setNegativeButton(R.string.sCancel, null)
                            .setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    JSONObject resRout;
                                    try {
                                        JSONObject post = new JSONObject();
                                        // Status 2 marks a rejected point and is set on the item
                                        // before the request.
                                        post.put("point_pass_status", 2);
                                        item.point_pass_status = 2;
                                        // The selected spinner position indexes rejectReasons
                                        // directly. For example, position 1 sends the array's
                                        // second entry as point_pass_commentary.
                                        post.put("point_pass_commentary", rejectReasons[spType.getSelectedItemPosition()]);
                                        String str = post.toString();

                                        String ss = "rout_position/" + item.id + "/";
                                        Log.e("rout_position/", "updateTasks " + item.id + " -=- " + item.point_pass_status);
                                        resRout = new SendMonitor(context).execute("PUT", ss, str, null);

                                        // The active-point key is removed whether or not the PUT
                                        // succeeds. A network failure therefore still clears the
                                        // local active point.
                                        sPref.edit().remove("id_point_active").apply();

                                        if (resRout.getInt("code") == 200) {
                                            Log.d("=====  =========", " refresh " + resRout.getString("data"));
                                            PointsContent.refresh(context);
                                            PointsFragment.pointsAdapter.notifyDataSetChanged();
                                        } else {

                                            Log.d("==============", "Internet error (for done) " + resRout.getString("code"));
                                        }

                                    } catch (NullPointerException e) {
                                        Log.d("===============", "NullPointerException (openTextDialog)");
                                        e.printStackTrace();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setCancelable(false).create().show();
                }
                break;

            // Skip sends status 0 with a fixed commentary text and no dialog.
            case 4:
                // Skip
                try {
                    JSONObject post = new JSONObject();
                    // The request is built and sent first. Only after that is the in-memory status
                    // set to 0.
                    post.put("point_pass_status", 0);
                    post.put("point_pass_commentary", "Пропускали");
                    String str = post.toString();

                    String ss = "rout_position/" + item.id + "/";
                    JSONObject resRout = new SendMonitor(context).execute("PUT", ss, str, null);
                    item.point_pass_status = 0;

                    // As with rejection, the active point is cleared regardless of the server's
                    // reply code.
                    sPref.edit().remove("id_point_active").apply();

                    if (resRout.getInt("code") == 200) {
                        Log.d("=====  =========", " refresh " + resRout.getString("data"));
                        PointsContent.refresh(context);
                        PointsFragment.pointsAdapter.notifyDataSetChanged();
                    } else {
                        Log.d("==============", "Internet error (for done) " + resRout.getString("code"));
                    }
                } catch (NullPointerException e) {
                    Log.d("===============", "NullPointerException (openTextDialog)");
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            // Opens ExeActivity on tab 0 for any status. For example, status 2 gives active false,
            // and status 3 gives true unless route_in_work_result is "all_closed".
            case 5:
                // Done
                intent = new Intent(this, ExeActivity.class);
                // commit rather than apply, so the keys are written before ExeActivity starts and
                // reads them.
                sPref.edit()
                        .putString("id_point_tmp", item.id)
                        .putInt("tab", 0)
                        .putBoolean("active", item.point_pass_status != 3 || sPref.getString("route_in_work_result", "").equals("all_closed") ? false : true)
                        .commit();
                startActivity(intent);

                break;
            // Opens ExeActivity on tab 1 with active false for any status, so that view is always
            // read-only.
            case 6:
                // Refkon
                intent = new Intent(this, ExeActivity.class);
                // Same keys as the done case, but tab 1 and a fixed false for active.
                sPref.edit()
                        .putString("id_point_tmp", item.id)
                        .putInt("tab", 1)
                        .putBoolean("active", false)
                        .commit();
                startActivity(intent);
                break;
            // Builds a google.navigation URI for the point. Positive latitude uses coordinates;
            // zero or negative latitude falls back to the address text.
            case 7:
                // Routes

                if (item.geo_coords_latitude > 0) {
                    // For example, latitude 55.75 and longitude 37.62 give
                    // "google.navigation:q=55.75,37.62".
                    uri = Uri.parse("google.navigation:q=" + item.geo_coords_latitude + "," + item.geo_coords_longitude);
                } else {
                    uri = Uri.parse("google.navigation:q=" + item.address);
                }

                // The package is fixed to the Google Maps app, so the intent is not offered to
                // other apps that handle the same URI.
                intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                intent.setPackage("com.google.android.apps.maps");
                startActivity(intent);
                break;
        }
    }


    /**
     * Asks the Directions API for a driving route from origin to destination and draws it on mMap.
     * The call returns at once; drawing happens later in the callback, and failures are only
     * logged.
     */
    void myDirectionsApi(final GoogleMap mMap, Double oLat, Double oLng, Double dLat, Double dLng){

                // Utils.getGeoContext provides the API context. The Double arguments are unboxed
                // into the request's LatLng, so a null coordinate would throw here.
                DirectionsApi.newRequest(Utils.getGeoContext())
                        .origin(new com.google.maps.model.LatLng(oLat, oLng))
                        .destination(new com.google.maps.model.LatLng(dLat, dLng))
                        .mode(TravelMode.DRIVING)
                        .setCallback(new PendingResult.Callback<DirectionsResult>() {
                            @Override
                            public void onResult(DirectionsResult result) {
                                // Only the first route is used. With no route found nothing is
                                // drawn.
                                if (result.routes.length == 0) return;
                                // The route's overview polyline comes as an encoded string.
                                // PolyUtil.decode turns it into the map LatLng list that
                                // PolylineOptions takes.
                                final List<LatLng> decodedPath = PolyUtil.decode(result.routes[0].overviewPolyline.getEncodedPath());

                                // The callback may arrive on a non-UI thread, so the polyline is
                                // added through runOnUiThread, since map objects are changed on
                                // the main thread.
                                PointsActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Polyline polyline = mMap.addPolyline(new PolylineOptions().addAll(decodedPath));
                                        polyline.setWidth(8);
                                        // The colour is ARGB. The leading ff makes the line fully
                                        // opaque, and the width of 8 is in screen pixels.
                                        polyline.setColor(0xff8FA8E1);
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Throwable e) {
                                // On failure nothing is drawn and the map is left unchanged. The
                                // error is only written to the debug log.
                                Log.d("==========", "DirectionsApiRequest Points public void onFailure(Throwable e)="+e);
                            }
                        });


    }


}
