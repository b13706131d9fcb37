/*
 * Runs the screen where one route point is worked through: it loads the point whose id is stored
 * in preferences from the local database, derives its done flags the first time it is opened, and
 * shows address, contact, and optional goods, payment and task tabs in a pager. Fragments report
 * back through onFragmentInteraction with integer codes that move between tabs, fetch a PIN, start
 * an external card payment app, reject the point or dial the contact. After a step, allDone saves
 * the point, refreshes two fragments and, for an active route with goods, payment and tasks all
 * done, reports the point finished to the server. Static fields hold the point, its id, the
 * context and preferences so fragments and dialogs share one state, and onCreate must fill them
 * before the adapter builds any tab.
 */
package com.allenix.routelist;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.allenix.routelist.db.DBHelper;
import com.allenix.routelist.db.DBHelperDate;
import com.allenix.routelist.db.DBHelperSignature;
import com.allenix.routelist.db.DBHelperStack;
import com.allenix.routelist.db.DBHelperTrack;
import com.allenix.routelist.dto.PaymentDto;
import com.allenix.routelist.enums.TypeOperation;

import java.text.DecimalFormat;
import java.util.Date;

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

public class ExeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
        , ExeAdrFragment.OnFragmentInteractionListener, ExeContFragment.OnFragmentInteractionListener
        , ExeGoodsFragment.OnFragmentInteractionListener, ExePayFragment.OnFragmentInteractionListener
        , ExeTaskFragment.OnFragmentInteractionListener {
    private static final String TAG = "--ExeActivity-- ";
    static ProgressBar progressExe;
    /**
     * Label of the first unfinished step, checked in the order goods, payment, task; it stays
     * empty when every shown step is already done.
     */
    static String textButton;
    static Context context;
    static SharedPreferences sPref;
    /**
     * Point id read from the "id_point_tmp" preference; it builds the server paths
     * rout_position/<id>/ and is sent as create_id when the PIN is requested.
     */
    static String idpoi;
    /**
     * Copied from the "active" preference; allDone still saves the point when this is false, but
     * sends no completion to the server.
     */
    static Boolean active;
    /**
     * The point being worked on, loaded in onCreate; the pager adapter, the tab labels and allDone
     * all read its counts and done flags.
     */
    static WayPoint wayPoint;
    /**
     * Currency code worked out from the point's sum_pay_valute by Utils.getCodeCurr.
     */
    static int selectCurrency;
    static int selectPay;
    /**
     * Index of the tab that codes 12 and 22 select; it is reset to 2 on every onCreate, so by
     * default they jump to the goods tab, or to payment when the point has no goods.
     */
    static int nextTab = 2;
    /**
     * PIN returned by the server for code 33, compared verbatim with the text typed into the PIN
     * dialog.
     */
    String pinCode;
    // The customer's PIN was right: the goods tab may go on with the hand-over
    static boolean pinOk;
    private String ssPay;
    private String strPay;
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Static fields outlive any one activity instance, so each is reset here; without this,
        // values from a point opened earlier, such as pinOk or textButton, would carry over to
        // this one.
        context = this;
        sPref = PreferenceManager.getDefaultSharedPreferences(this);
        idpoi = sPref.getString("id_point_tmp", null);
        active = sPref.getBoolean("active", false);
        textButton = "";
        selectPay = 0;
        nextTab = 2;
        pinOk = false;

        DBHelper dbHelper = new DBHelper(context);
        // The point is loaded before super.onCreate, so wayPoint is already set when the framework
        // restores any fragments from saved state.
        wayPoint = dbHelper.getPoint(idpoi);

        this.setTitle(wayPoint.counterparty);
        selectCurrency = Utils.getCodeCurr(wayPoint.sum_pay_valute);

        // Flags are derived only on the first opening; ini is then saved as true, so later
        // openings keep whatever progress was stored. Example: a point with 0 products, 0 places
        // and tasks_count "0" starts with done_goods and done_tasks true, leaving only payment
        // open.
        if (!(wayPoint.ini)) {
            wayPoint.done_one = false;
            // A point with neither products nor places has nothing to hand over, so goods counts
            // as done; a flag already true stays true.
            wayPoint.done_goods = wayPoint.done_goods || ((wayPoint.products_length == 0) && (wayPoint.places_count == 0));

            // tasks_count is stored as text and parsed here; text that is not a number throws
            // NumberFormatException out of onCreate.
            wayPoint.done_tasks = wayPoint.done_tasks || Integer.parseInt(wayPoint.tasks_count) == 0;
            // A pay_fact longer than five characters counts as a payment already recorded, marking
            // payment done; an empty pay_fact leaves done_pay as it was.
            if (wayPoint.pay_fact.length() > 5) {
                wayPoint.done_one = true;
                wayPoint.done_pay = true;
            } else {
                wayPoint.done_one = false;
            }
            wayPoint.ini = true;
            // Writes the derived flags and ini back to the database so the next opening skips this
            // block.
            dbHelper.ini(wayPoint);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_exe);

        progressExe = findViewById(R.id.progressBar);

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
        // The active-route drawer item is shown only while the "route_in_work_result" preference
        // equals "opened".
        if (!((sPref.getString("route_in_work_result", "")).equals("opened")))
            nav_Menu.findItem(R.id.nav_active_route).setVisible(false);

        // Create the adapter that will return a fragment for each of the
        // sections of the activity.
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        ViewPager mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // Tabs are added by hand, so their number must equal the adapter's getCount: address,
        // contact, goods only with products or places, payment, and task only with tasks. Example:
        // 3 products and tasks_count "0" give four tabs: address, contact, goods, payment.
        tabLayout = findViewById(R.id.tabs);
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());
        if ((wayPoint.products_length > 0) || (wayPoint.places_count > 0)) {
            tabLayout.addTab(tabLayout.newTab());
            // Each later label is set only while textButton is still empty, which makes it name
            // the earliest unfinished step.
            if ("".equals(textButton) && !wayPoint.done_goods)
                textButton = getString(R.string.Issue_goods);
        }
        tabLayout.addTab(tabLayout.newTab());
        if ("".equals(textButton) && !wayPoint.done_pay)
            textButton = getString(R.string.Accept_payment);

        if (Integer.parseInt(wayPoint.tasks_count) > 0) {
            tabLayout.addTab(tabLayout.newTab());
            if ("".equals(textButton) && !wayPoint.done_tasks)
                textButton =  getString(R.string.Task);
        }

        // Every tab gets a custom view whose label follows the same position rules as the
        // adapter's fragments.
        for (int k = 0; k < tabLayout.getTabCount(); k++) {
            TabLayout.Tab tab = tabLayout.getTabAt(k);
            assert tab != null;
            tab.setCustomView(mSectionsPagerAdapter.getTabView(k));
        }

        // The two listeners keep pager and tabs in step both ways: swiping selects the tab, and
        // tapping a tab moves the pager.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));

        Log.d(TAG, " onCreate "+ wayPoint.done_goods + wayPoint.done_pay + wayPoint.done_tasks + " - " + wayPoint.done_one);

        Utils.checkGPS(this);
    }

    /**
     * Back first closes an open drawer; otherwise the activity finishes and the points list is
     * started, so back always leads to that list.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
            Intent intent = new Intent(this, PointsActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Besides inflating the menu, fills the drawer header with the user's organisation, name,
     * phone and avatar from preferences, runs allDone and restores the tab saved under "tab".
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.exe, menu);
        // A header view that cannot be found yields a NullPointerException, which is only logged,
        // so the menu still appears and allDone still runs.
        try {
            ((TextView) findViewById(R.id.tvDrv1)).setText(sPref.getString("d_organization", ""));
            ((TextView) findViewById(R.id.tvDrv2)).setText(sPref.getString("d_username", ""));
            // The phone mask is installed before the stored phone is set, so the number is shown
            // in the masked format.
            Slot[] slots = new UnderscoreDigitSlotsParser().parseSlots("+__ ___-___-__-__");
            Mask mask = MaskImpl.createTerminated(slots);
            FormatWatcher formatWatcher = new MaskFormatWatcher((MaskImpl) mask);
            formatWatcher.installOn((TextView) findViewById(R.id.tvDrv3));
            ((TextView) findViewById(R.id.tvDrv3)).setText(sPref.getString("d_phone", ""));

            // The avatar address is a base host, taken from the "dev" preference when present,
            // followed by the stored d_avatar path; the image is cropped to a circle.
            Glide.with(this)
                    .load(((sPref.contains("dev")) ? sPref.getString("dev", "https://server.example") : "https://server.example") + sPref.getString("d_avatar", ""))
                    .bitmapTransform(new CropCircleTransformation(Glide.get(this).getBitmapPool()))
                    .into(((ImageView) findViewById(R.id.ivDrv)));
        } catch (NullPointerException e) {
            Log.d(TAG, "NullPointerException (onCreateOptionsMenu)");
            e.printStackTrace();
        }
        // Running allDone here saves the point and, for an active route whose steps are all done,
        // reports completion as soon as the screen opens.
        allDone();

        // Tab 0 is selected by default, so only a non-zero saved index needs selecting; getTabAt
        // returns null for an index past the last tab, and nothing is selected then.
        int tabPosition = sPref.getInt("tab", 0);
        if (tabPosition != 0) {
            TabLayout.Tab tab = tabLayout.getTabAt(tabPosition);
            if (tab != null) {
                tab.select();
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Utils.checkGPS(this);

        // The unplanned-customer item searches the server for a client by the code typed in and,
        // on a match, adds a route point for it to the active route list.
        if (item.getItemId() == R.id.action_new_counterparty) {
            View subView = LayoutInflater.from(this).inflate(R.layout.dialog_text, null);
            final EditText subEditText = subView.findViewById(R.id.etTD);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.Unplanned_customer)
                    .setMessage(R.string.specify_the_counterparty_code)
                    .setView(subView)
                    .setPositiveButton(R.string.find, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // An empty code shows an error and sends no request.
                            if ("".equals(subEditText.getText().toString())) {
                                new AlertDialog.Builder(context)
                                        .setTitle(R.string.error)
                                        .setMessage(R.string.Filling_is_required)
                                        .setPositiveButton(R.string.ok, null)
                                        .create().show();
                            } else {
                                try {
                                    JSONObject post = new JSONObject();
                                    String ss = "clients/" + Utils.url_code(subEditText.getText().toString()) + "/search/";
                                    SendMonitor sendMonitor = new SendMonitor(context);
                                    // SendMonitor.execute hands back a JSON object whose "code"
                                    // holds the HTTP status and whose "data" holds the response
                                    // body as text.
                                    JSONObject resRout = sendMonitor.execute("GET", ss, null, null);
                                    if ((resRout.getInt("code")) == 200) {
                                        JSONObject jsonObject = new JSONObject(resRout.getString("data"));
                                        JSONArray jsonArray = new JSONArray(jsonObject.getString("clients"));
                                        // Only the first client in the search results is used.
                                        if (jsonArray.length() > 0) {
                                            JSONObject clientJSONObject = jsonArray.getJSONObject(0);
                                            // A missing "active_route_list_id" gives the empty
                                            // default, which fails to parse; that
                                            // NumberFormatException lands in the last catch below
                                            // and shows the no-active-route dialog.
                                            post.put("route_list", Integer.parseInt(sPref.getString("active_route_list_id", "")));
                                            post.put("counterparty", clientJSONObject.getString("name"));
                                            post.put("counterparty_code", clientJSONObject.getString("counterparty_code"));
                                            // An empty contact_manager is replaced by a fixed
                                            // placeholder text before the point is posted.
                                            post.put("contact_manager", (clientJSONObject.getString("contact_manager").length() > 0)
                                                    ? clientJSONObject.getString("contact_manager") : "Нет информации");
                                            post.put("contact_manager_phone", clientJSONObject.getString("contact_manager_phone"));
                                            String str = post.toString();
                                            resRout = new SendMonitor(context).execute("POST", "way_points/", str, null);
                                            // Status 201 means the point was created; the points
                                            // content and its list adapter are then refreshed so
                                            // the new point appears.
                                            if ((resRout.getInt("code")) == 201) {
                                                Log.d(TAG, " refresh "+resRout.getString("data"));

                                                PointsContent.refresh(context);
                                                PointsFragment.pointsAdapter.notifyDataSetChanged();
                                                new AlertDialog.Builder(context)
                                                        .setTitle(getString(R.string.New_client))
                                                        .setMessage(String.format(getString(R.string.Waypoint_created), clientJSONObject.getString("name")))
                                                        .setPositiveButton(R.string.ok, null)
                                                        .setCancelable(false)
                                                        .create().show();
                                            } else {
                                                Log.d(TAG, "Internet error (for done) " + resRout.getString("code"));
                                            }
                                        } else {
                                            new AlertDialog.Builder(context)
                                                    .setTitle(getString(R.string.Counterparty))
                                                    .setMessage(getString(R.string.Counterparty_not_found))
                                                    .setPositiveButton(R.string.ok, null)
                                                    .setCancelable(false)
                                                    .create().show();
                                        }
                                        Log.d(TAG, " refresh "+resRout.getString("data"));
                                    } else {
                                        // A failed search shows the numeric status code as the
                                        // error message.
                                        Log.d(TAG, "Internet error (for done) " + resRout.getString("code"));
                                        new AlertDialog.Builder(context)
                                                .setTitle(getString(R.string.error))
                                                .setMessage(String.valueOf(resRout.getInt("code")))
                                                .setPositiveButton(getString(R.string.ok), null)
                                                .setCancelable(false)
                                                .create().show();
                                    }

                                } catch (NullPointerException e) {
                                    Log.d(TAG, "NullPointerException (openTextDialog)");
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (NumberFormatException e) {
                                    // Нет активного маршрутного листа: точку добавить некуда
                                    new AlertDialog.Builder(context)
                                            .setTitle(R.string.Active_route)
                                            .setMessage(R.string.Active_route_not_selected)
                                            .setPositiveButton(R.string.ok, null)
                                            .create().show();
                                }
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.rejection), null)
                    .create().show();
        }
        // Any other item is passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        Utils.checkGPS(this);
        int id = item.getItemId();

        if (id == R.id.nav_admin) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_my_routes) {
            Intent intent = new Intent(this, RoutesActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_active_route) {
            // Without "id_route_active" there is no route to open, so a dialog says so instead.
            if (sPref.contains("id_route_active")) {
                // commit writes synchronously, so "id_route_tmp" is already stored when the points
                // list starts.
                sPref.edit().putString("id_route_tmp", sPref.getString("id_route_active", "")).commit();
                Intent intent = new Intent(this, PointsActivity.class);
                startActivity(intent);
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.Active_route)
                        .setMessage(R.string.Active_route_not_selected)
                        .setPositiveButton(R.string.ok, null)
                        .setCancelable(false)
                        .create().show();
            }

        } else if (id == R.id.nav_exit) {
            // Exit clears every preference, drops the five local tables, stops the GPS and timer
            // services, sets MainActivity.first and closes every activity of the task.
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

        // The drawer is closed after any item, including ones matching no branch above.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Asks for the customer's PIN as digits; in debug builds the field is prefilled with the
     * fetched PIN. The dialog closes on OK whether or not the PIN matched, so another attempt
     * needs a new PIN request.
     */
    private void openTextDialogGoodsPin() {
        View subView = LayoutInflater.from(this).inflate(R.layout.dialog_text, null);
        final EditText subEditText = subView.findViewById(R.id.etTD);
        if (Utils.SET_DEBUG)
            subEditText.setText(pinCode);
        subEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        new AlertDialog.Builder(this)
                .setTitle(R.string.Enter_pincode)
                .setMessage(R.string.client_pincode)
                .setView(subView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // pinCode is filled by code 33 before this dialog opens; the typed text
                        // must match it exactly.
                        if (pinCode.equals(subEditText.getText().toString())) {
                            ExeGoodsFragment.tvWrongCode.setVisibility(View.GONE);
                            // The goods tab's own issue button hands the goods over, as for a
                            // point without a PIN
                            pinOk = true;
                            findViewById(R.id.goods_bt2).performClick();
                        } else
                            ExeGoodsFragment.tvWrongCode.setVisibility(View.VISIBLE);
                    }
                })
                .create().show();

    }

    /**
     * Launches the external payment app's activity with the operation code, the payment JSON and
     * the exchange type as extras, in a fresh task; when that package is not installed, offers its
     * app store page instead.
     */
    private void startActivity(TypeOperation typeOperation, String json) {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        String packageName = SystemConst.packageName;
        ComponentName cn = new ComponentName((packageName.isEmpty() ? SystemConst.packageName : packageName), SystemConst.patchActivity);
        // The package is checked first because starting a component that is not installed would
        // throw ActivityNotFoundException.
        if (!isPackageInstalled(cn.getPackageName(), getPackageManager())) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.error))
                    .setMessage(R.string.MOSST_not_installed)
                    .setNegativeButton(R.string.sCancel, null)
                    .setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=" + SystemConst.packageName));
                            startActivity(intent);
                        }
                    })
                    .create().show();
        } else {
            intent.setComponent(cn);
            intent.putExtra(SystemConst.nameTypeOperation, typeOperation.getCode());
            intent.putExtra(SystemConst.nameJson, json);
            intent.putExtra(SystemConst.nameExchangeType, SystemConst.EXCHANGE_TYPE_PROVIDER);
            // NEW_TASK with CLEAR_TASK starts the payment app in its own task, clearing any
            // activities left in that task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which is
     * turned into false.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Codes 1 and 2 move on or recheck completion, 3 starts card payment, 33 fetches the PIN, 12
     * and 22 jump to nextTab, 11 and 21 reject the point, 13 and 23 dial the contact; any other
     * code does nothing.
     */
    @Override
    public void onFragmentInteraction(int code) {
        switch (code) {
            case 1:
                try {
                    // On the last tab the next index has no tab, so getTabAt returns null and
                    // nothing is selected. Example: four tabs with index 3 selected ask for index
                    // 4, get null, and still fall into the completion check.
                    TabLayout.Tab tab = tabLayout.getTabAt(tabLayout.getSelectedTabPosition() + 1);
                    if (tab != null) {
                        tab.select();
                    }
                } catch (IllegalStateException ie) {
                    ie.printStackTrace();
                }
                // после перехода на следующий таб проверяем выполнение точки
            case 2:
                allDone();
                break;

            case 3:
                try {
                    DecimalFormat df = new DecimalFormat("#0.00");
                    // The card sum comes from the "10" entry of ExePayFragment.payments, a JSON
                    // text whose "sum_payment" field holds the amount.
                    JSONObject jsonObject = new JSONObject(ExePayFragment.payments.getString("10"));

                    JsonBuilder jsonBuilder  = new JsonBuilder();
                    // An empty counterparty is replaced by a fixed placeholder; login and password
                    // come from two stored preferences.
                    PaymentDto paymentDto = new PaymentDto(wayPoint.counterparty.equals("") ? "Не определено": wayPoint.counterparty
                            , "1", df.format(Float.parseFloat(jsonObject.getString("sum_payment"))).replace(",", ".")
                            , "", sPref.getString("mosst_log", "")
                            , "",sPref.getString("mosst_pw", ""));

                    // Only a payment that passes isValid starts the external app; otherwise
                    // nothing happens.
                    if (paymentDto.isValid()) {
                        String json = jsonBuilder.createPaymentObject(paymentDto);
                        TypeOperation typeOperation = TypeOperation.CARD_PAYMENT;
                        startActivity(typeOperation, json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case 33:
                try {
                    JSONObject post = new JSONObject();
                    post.put("create_id", idpoi);
                    SendMonitor sendMonitor = new SendMonitor(context);
                    // The PIN is requested for this point by sending its id as create_id.
                    JSONObject resRout = sendMonitor.execute("POST", "get_pincod_ajax/", post.toString(), null);
                    if ((resRout.getInt("code")) == 200) {
                        Log.d(TAG, "goods - запрос пинкода");
                        // The PIN is the "result" field of the response data; the dialog opens
                        // only after it is stored.
                        pinCode = new JSONObject(resRout.getString("data")).getString("result");
                        openTextDialogGoodsPin();
                    } else {
                        // A status other than 200 is only logged, so no PIN dialog appears.
                        Log.d(TAG, "goods - запрос пинкода Internet error (for done) " + resRout.getString("code"));
                    }
                } catch (NullPointerException e) {
                    Log.d(TAG, "goods - запрос пинкода NullPointerException");
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case 12:
            case 22:
                // Идем на следующий таб
                Log.d(TAG, "Переход на goods================================ " + nextTab);
                // Example: with the default nextTab of 2 and no goods, index 2 is the payment tab;
                // an index past the last tab gives null and is skipped.
                TabLayout.Tab tab = tabLayout.getTabAt(nextTab);
                if (tab != null) {
                    tab.select();
                }
                allDone();
                break;

            case 11:
            case 21:
                // The rejection dialog offers the reasons from the spRejectPoint array; the chosen
                // reason's text is sent as the commentary.
                View subView = LayoutInflater.from(this).inflate(R.layout.dialog_reject, null);
                final Spinner spType = subView.findViewById(R.id.SpinnerType);
                final String[] rejectReasons = getResources().getStringArray(R.array.spRejectPoint);
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, rejectReasons);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spType.setAdapter(spinnerArrayAdapter);
                ((TextView) subView.findViewById(R.id.Title)).setText(R.string.Route_point_rejection);
                new AlertDialog.Builder(this)
                        .setView(subView)
                        .setNegativeButton(R.string.sCancel, null)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    JSONObject post = new JSONObject();
                                    // Status 2 marks the point as rejected on the server.
                                    post.put("point_pass_status", 2);
                                    post.put("point_pass_commentary", rejectReasons[spType.getSelectedItemPosition()]);
                                    SendMonitor sendMonitor = new SendMonitor(context);
                                    JSONObject resRout = sendMonitor.execute("PUT", "rout_position/" + idpoi + "/", post.toString(), null);

                                    // The active point is cleared whatever the response, but the
                                    // points list opens only on status 200.
                                    sPref.edit().remove("id_point_active").apply();
                                    if ((resRout.getInt("code")) == 200) {
                                        Log.d(TAG, resRout.getString("data"));
                                        startActivity(new Intent(context, PointsActivity.class));
                                    } else {
                                        Log.d(TAG, "Internet error (for done) " + resRout.getString("code"));
                                    }
                                } catch (NullPointerException e) {
                                    Log.d(TAG, "NullPointerException (openTextDialog)");
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setCancelable(false)
                        .create().show();
                break;

            case 13:
            case 23:
                // ACTION_DIAL opens the dialer with the number filled in without placing the call;
                // with no dialer app, ActivityNotFoundException is ignored.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + wayPoint.contact_person_phone));
                try { startActivity(intent); }
                catch (ActivityNotFoundException ignore) {}
                break;
        }
    }

    /**
     * Saves the point, refreshes the address and contact fragments and, for an active route with
     * goods, payment and tasks all done, marks the point done on the server. done_one is logged
     * but takes no part in the decision.
     */
    private void allDone() {
        Log.d("== allDone == ", "done_one   " + wayPoint.done_one);
        Log.d("== allDone == ", "done_goods " + wayPoint.done_goods);
        Log.d("== allDone == ", "done_pay   " + wayPoint.done_pay);
        Log.d("== allDone == ", "done_tasks " + wayPoint.done_tasks);
        Log.d("== allDone == ", "ExeActivity active=" + active);
        // Сохраняем точку в базу
        DBHelper dbHelper = new DBHelper(context);
        dbHelper.ini(wayPoint);
        // Надо обновить ExeAdrFragment
        try {
            // The fragments expose static state that is null until they have been created; a
            // NullPointerException here is only logged so the save and completion check still run.
            ExeAdrFragment.setSost();
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.d("===============", "NullPointerException (ExeAct ExeAdrFragment.setSost)");
        }

        // Надо обновить ExeContFragment
        try {
            ExeContFragment.setSost();
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.d("===============", "NullPointerException (ExeAct ExeContFragment.setSost)");
        }

        // For an inactive route the point is saved locally only.
        if (!active) return;

        if (wayPoint.done_goods && wayPoint.done_pay && wayPoint.done_tasks) {
            try {
                JSONObject post = new JSONObject();
                // Status 1 with point_done true marks the point completed, stamped with the local
                // time.
                post.put("point_pass_status", 1);
                post.put("point_done", true);
                post.put("point_done_time", String.valueOf(DateFormat.format("yyyy-MM-ddTkk:mm:ss", new Date())));
                String str = post.toString();
                String ss = "rout_position/" + idpoi + "/";

                SendMonitor sendMonitor = new SendMonitor(context);
                JSONObject resRout = sendMonitor.execute("PUT", ss, str, null);
                // Точка закрывается только когда запрос принят (или поставлен в очередь)
                if ((resRout.getInt("code")) != 200) {
                    new AlertDialog.Builder(context)
                            .setTitle(getString(R.string.error))
                            .setMessage(String.valueOf(resRout.getInt("code")))
                            .setPositiveButton(getString(R.string.ok), null)
                            .setCancelable(false)
                            .create().show();
                    // On failure id_point_active is kept and the point stays open, so the next
                    // allDone call sends the completion again.
                    return;
                }
                // Clearing id_point_active and refreshing the points list happen only after a 200
                // status.
                sPref.edit().remove("id_point_active").apply();
                PointsContent.refresh(context);
                PointsFragment.pointsAdapter.notifyDataSetChanged();

                // The dialog cannot be cancelled, so leaving it means pressing OK, which opens the
                // points list.
                new AlertDialog.Builder(context)
                        .setTitle(R.string.Tasks_point)
                        .setMessage(String.format(getString(R.string.All_fulfilled), wayPoint.counterparty))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(context, PointsActivity.class));
                            }
                        })
                        .setCancelable(false)
                        .create().show();
            } catch (NullPointerException e) {
                Log.d(TAG, "NullPointerException (Все задания на точке)");
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps pager positions to fragments for the tab layout built in onCreate: 0 address, 1
     * contact, 2 goods or payment, 3 payment or task, 4 task.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new ExeAdrFragment();

                case 1:
                    return new ExeContFragment();

                case 2:
                    // Position 2 is the goods tab only when the point has products or places;
                    // otherwise payment moves up to it.
                    if ((wayPoint.products_length > 0) || (wayPoint.places_count > 0))
                        return new ExeGoodsFragment();
                    else
                        return new ExePayFragment();

                case 3:
                    // With goods, position 3 is payment; without goods, it is the task tab when
                    // tasks exist.
                    if ((wayPoint.products_length > 0) || (wayPoint.places_count > 0))
                        return new ExePayFragment();
                    else if (Integer.parseInt(wayPoint.tasks_count) > 0)
                        return new ExeTaskFragment();
                    break;

                case 4:
                    return new ExeTaskFragment();
            }
            // Reached only for position 3 with neither goods nor tasks, but getCount is then 5 - 1
            // - 1 = 3, so position 3 is never asked for.
            return null;
        }

        @Override
        public int getCount() {
            // Five tabs at most, one fewer without goods and one fewer without tasks. Example: no
            // goods and tasks_count "2" give 4: address, contact, payment, task.
            int ret = 5;
            if ((wayPoint.products_length == 0) && (wayPoint.places_count == 0)) {
                ret--;
            }
            if (Integer.parseInt(wayPoint.tasks_count) == 0) {
                ret--;
            }
            return ret;
        }

        /**
         * Builds the custom tab view for a position, using the same goods and task rules as
         * getItem so each label matches its fragment.
         */
        View getTabView(int position) {
            View v = LayoutInflater.from(context).inflate(R.layout.custom_tab, null);
            TextView tv = v.findViewById(R.id.tv1);
            switch (position) {
                case 0:
                    tv.setText(R.string.adds);
                    break;

                case 1:
                    tv.setText(R.string.Contact);
                    // With all five tabs shown the contact label gets a smaller text size of 11.
                    if (getCount() == 5) {
                        tv.setTextSize(11);
                    }
                    break;

                case 2:
                    if ((wayPoint.products_length > 0) || (wayPoint.places_count > 0)) {
                        tv.setText(R.string.goods);
                    } else tv.setText(R.string.Payment);
                    break;

                case 3:
                    if ((wayPoint.products_length > 0) || (wayPoint.places_count > 0)) {
                        tv.setText(R.string.Payment);
                    } else if (Integer.parseInt(wayPoint.tasks_count) > 0) {
                        tv.setText(R.string.Task);
                    }
                    break;

                case 4:
                    tv.setText(R.string.Task);
                    break;

                // Positions outside 0 to 4 get the default label.
                default:
                    tv.setText(R.string.sDefault);
                    break;
            }
            return v;
        }
    }

}
