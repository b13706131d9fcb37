/*
 * Shows the driver's route lists on a screen with a navigation drawer, and turns drawer picks and
 * list clicks into screen changes, preference updates and server requests. Startup depends on a
 * saved "token" preference: with it the layout, drawer and RoutesFragment are set up, and without
 * it EntryActivity is started instead. The preference keys route_in_work_result, id_route_active,
 * id_point_active and id_route_tmp are state shared with RoutesContent, which reads and rewrites
 * the first three while building list items. Static fields expose the context, preferences and
 * progress views beyond this instance.
 */
package com.allenix.routelist;

import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.DirectionsApi;
import com.google.maps.PendingResult;
import com.google.maps.android.PolyUtil;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.TravelMode;
import com.allenix.routelist.db.DBHelper;
import com.allenix.routelist.db.DBHelperDate;
import com.allenix.routelist.db.DBHelperLog;
import com.allenix.routelist.db.DBHelperSignature;
import com.allenix.routelist.db.DBHelperStack;
import com.allenix.routelist.db.DBHelperTrack;

import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import ru.tinkoff.decoro.Mask;
import ru.tinkoff.decoro.MaskImpl;
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser;
import ru.tinkoff.decoro.slots.Slot;
import ru.tinkoff.decoro.watchers.FormatWatcher;
import ru.tinkoff.decoro.watchers.MaskFormatWatcher;

public class RoutesActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        RoutesFragment.OnListFragmentInteractionListener
{

    private static final String TAG = "--RoutesActivity-- ";
    Intent intent;
    /**
     * Static and assigned in onCreate, so it is null until an instance has been created.
     */
    static SharedPreferences sPref;
    Fragment fragment;
    static FragmentManager platformFragmentManager;
    /**
     * Static reference to the current activity. RoutesContent builds its preferences and
     * SendMonitor from it, so a refresh needs onCreate to have run first.
     */
    static Context context;
    /**
     * Progress overlay views, looked up only when the update action is chosen, and null until
     * then.
     */
    static LinearLayout progressBack;
    static ImageView progressGif;
    /**
     * Created only on the token branch of onCreate.
     */
    private DBHelperLog dbHelperLog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.e(TAG, "=================================onCreate(Bundle savedInstanceState)");

        // Assigned before the token check, so it is set whichever branch runs.
        context = this;

        sPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The saved token decides the branch. Only with it is a content view set. Otherwise the
        // activity has no layout and hands over to EntryActivity.
        if (sPref.contains("token")) {

            dbHelperLog = new DBHelperLog(this);
            setContentView(R.layout.activity_routes);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();

            NavigationView navigationView = findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);
            Menu nav_Menu = navigationView.getMenu();
            // Unless route_in_work_result is "opened", both the active-route and active-point
            // items are hidden. When it is opened, only the active-point item is hidden, and only
            // if no id_point_active is stored.
            if (!sPref.getString("route_in_work_result", "").equals("opened")) {
                nav_Menu.findItem(R.id.nav_active_route).setVisible(false);
                nav_Menu.findItem(R.id.nav_active_point).setVisible(false);
            } else if (!sPref.contains("id_point_active"))
                nav_Menu.findItem(R.id.nav_active_point).setVisible(false);

            android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
            // The platform manager is kept in a static field, while the list itself is shown
            // through the support manager.
            platformFragmentManager = getFragmentManager();
            fragment = new RoutesFragment();
            FragmentTransaction fTrans = fragmentManager.beginTransaction();
            // replace puts a fresh RoutesFragment into the container each time onCreate runs,
            // including after the activity is recreated.
            fTrans.replace(R.id.container, fragment).commit();

        } else {
            Intent intent = new Intent(this, EntryActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Without a token no layout was set and there is no drawer to close.
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
            // finishAffinity also finishes the activities below this one in the task, so back from
            // this screen leaves the app instead of returning to earlier screens.
            finishAffinity();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        //Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.routes, menu);

        // If any header view is missing, the NullPointerException stops filling the rest of the
        // header, but the menu is still returned and shown.
        try {
            ((TextView) findViewById(R.id.tvDrv1)).setText(sPref.getString("d_organization", ""));
            ((TextView) findViewById(R.id.tvDrv2)).setText(sPref.getString("d_username", ""));

            // Each underscore is a digit slot. For example, the digits 123456789012 display as +12
            // 345-678-90-12. The watcher is installed before setText so the stored number passes
            // through the mask.
            Slot[] slots = new UnderscoreDigitSlotsParser().parseSlots("+__ ___-___-__-__");
            Mask mask = MaskImpl.createTerminated(slots);
            FormatWatcher formatWatcher = new MaskFormatWatcher((MaskImpl) mask);
            formatWatcher.installOn(((TextView) findViewById(R.id.tvDrv3)));

            ((TextView) findViewById(R.id.tvDrv3)).setText(sPref.getString("d_phone", ""));

            // The avatar address is the "dev" preference when one is stored, else the fixed
            // service address, followed by the stored d_avatar path. With no d_avatar, only the
            // base address is loaded.
            Glide.with(this).load((sPref.contains("dev") ? sPref.getString("dev", "https://service.example") : "https://service.example") + sPref.getString("d_avatar", "")).
                    bitmapTransform(new CropCircleTransformation(Glide.get(this).getBitmapPool())).into(((ImageView) findViewById(R.id.ivDrv)));

        } catch (NullPointerException e) {
            Log.d("==============", "NullPointerException (MainAct onCreateOptionsMenu)");
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        Log.e(TAG, "onOptionsItemSelecte " + id);
        // The update action starts UpdateData for "all" and shows the progress overlay with an
        // animated image cropped to a circle.
        if (id == R.id.action_update) {
            new UpdateData(this).execute("all");
            progressGif = findViewById(R.id.progressGif);
            progressGif.setVisibility(View.VISIBLE);
            progressBack = findViewById(R.id.progressBack);
            progressBack.setVisibility(View.VISIBLE);

            Glide.with(this).load(R.drawable.progress).
                    bitmapTransform(new MyCropCircleTransformation(this)).
                    diskCacheStrategy(DiskCacheStrategy.SOURCE).crossFade().into(progressGif);
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        // Handle navigation view item clicks here.

        int id = item.getItemId();
        // GPS is checked on every drawer selection, before the chosen item is handled.
        Utils.checkGPS(this);

        if (id == R.id.nav_admin) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_active_route) {
            // id_route_tmp is set to the active route before PointsActivity opens. commit writes
            // synchronously, so the value is stored before the new activity starts.
            if (sPref.contains("id_route_active")) {
                sPref.edit().putString("id_route_tmp",
                        sPref.getString("id_route_active", "")).commit();
                Intent intent = new Intent(this, PointsActivity.class);
                startActivity(intent);
            } else {
                // Without an active route, only an informational dialog appears. Its OK listener
                // does nothing beyond closing it.
                final AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
                aDialog.setTitle(R.string.Active_route);
                aDialog.setMessage(R.string.Active_route_not_selected);
                aDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                aDialog.create();
                aDialog.show();
            }
        } else if (id == R.id.nav_active_point) {
            // Opens the same activity for the active route, adding the extra fposactive=true.
            if (sPref.contains("id_point_active")){
                sPref.edit().putString("id_route_tmp",
                        sPref.getString("id_route_active", "")).commit();
                Intent intent = new Intent(this, PointsActivity.class);
                intent.putExtra("fposactive", true);
                startActivity(intent);
            } else {
                // This dialog cannot be dismissed by back or by an outside touch; only OK closes
                // it.
                new android.app.AlertDialog.Builder(this).
                        setTitle(R.string.Active_point).setMessage(R.string.Active_point_not_selected).
                        setPositiveButton("OK", null).setCancelable(false).create().
                        show();
            }
        } else if (id == R.id.nav_exit) {    // Выход и очистка
            // Exit clears every preference, including the token, then drops the local tables,
            // stops both services and resets MainActivity.first. Because the token is gone, the
            // next onCreate goes to EntryActivity.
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

            stopService(new Intent(this, ServGPS.class));
            stopService(new Intent(this, ServTimer.class));
            MainActivity.first = true;
            finishAffinity();
        }

        // The drawer is closed after every choice, exit included.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onListFragmentInteraction(RoutesContent.DummyItem item, int v) {

        Utils.checkGPS(this);

        // v selects the action: 1 activates the item's route, 2 deactivates all of the driver's
        // routes, and 3 only opens the route's points. Any other value does nothing.
        switch (v) {
            case 1:     // Active route
                // The route is marked opened in the preferences, which createDummyItem reads to
                // mark the matching list entry active.
                sPref.edit().putString("route_in_work_result", "opened")
                        .putString("active_route_list_id", item.idPoints).commit();
                // The body is built by concatenation, so idPoints "42" gives {"route_list_id":42},
                // with the id inserted unquoted.
                new SendMonitor(context).execute("POST",
                        "activate_route_list/", "{" + "\"route_list_id\":" + item.idPoints + "}",
                        null);
                sPref.edit()
                        .putString("id_route_active", item.idPoints)
                        .putString("id_route_tmp", item.idPoints)
                        .putString("name", item.name)
                        .commit();
                intent = new Intent(this, PointsActivity.class);
                startActivity(intent);
                break;
            case 2:     // Close all routes
                // The driver id is inserted the same unquoted way. route_in_work_result is left
                // unchanged here.
                new SendMonitor(context).execute("POST",
                        "deactivate_driver_route_lists/",
                        "{" + "\"driver_id\":" + sPref.getString("d_user_id", "") + "}", null);
                MainActivity.first = true;
                // apply writes in the background, but the in-memory values change at once, so the
                // restarted activity already sees both keys removed.
                sPref.edit().remove("id_route_active").remove("id_point_active").apply();
                startActivity(new Intent(this, RoutesActivity.class));
                break;
            case 3:     // View points
                // Viewing points sets only id_route_tmp and name, leaving the active route
                // unchanged.
                sPref.edit()
                        .putString("id_route_tmp", item.idPoints)
                        .putString("name", item.name)
                        .apply();
                intent = new Intent(this, PointsActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Requests a driving route between the two points and draws it on the map. The result arrives
     * asynchronously through the callback, and the drawing is posted to the UI thread.
     */
    void myDirectionsApi(final GoogleMap mMap, Double oLat, Double oLng, Double dLat, Double dLng) {

        DirectionsApi.newRequest(Utils.getGeoContext())
                .origin(new com.google.maps.model.LatLng(oLat, oLng))
                .destination(new com.google.maps.model.LatLng(dLat, dLng)).mode(TravelMode.DRIVING)
                .setCallback(new PendingResult.Callback<DirectionsResult>() {
                    @Override
                    public void onResult(DirectionsResult result) {
                        // Only the first route is used. With no route found nothing is drawn.
                        if (result.routes.length == 0) return;
                        // The overview polyline is decoded into map LatLng points before switching
                        // threads.
                        final List<LatLng> decodedPath = PolyUtil.decode(result.routes[0].overviewPolyline.getEncodedPath());
                        RoutesActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Width 2 is applied to the polyline object that addPolyline
                                // returns.
                                mMap.addPolyline(new PolylineOptions().addAll(decodedPath)).setWidth(2);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        // A failure is only logged, and nothing is drawn.
                        Log.d("==========", "public void onFailure(Throwable e)");
                    }
                });
    }

}
