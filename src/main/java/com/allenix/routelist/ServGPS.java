/*
 * Runs as a foreground service that collects location fixes from the Play services fused location
 * client and records them locally. onCreate picks a fast or slow update profile from the
 * "show_move" preference, gathers device details and builds the client. onStartCommand connects
 * the client and posts the foreground notification, and onConnected then subscribes this object to
 * location updates. Each fix goes to onLocationChanged, which refreshes the notification, filters
 * early timestamps and saves the last position in SharedPreferences. When a "token" preference
 * exists, sendLatLng builds a JSON tracking record and hands it to DBHelperTrack.
 */
package com.allenix.routelist;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.allenix.routelist.db.DBHelper;
import com.allenix.routelist.db.DBHelperLog;
import com.allenix.routelist.db.DBHelperTrack;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives its own connection callbacks and location fixes, so one instance owns the client, the
 * notification builder and the preference handle.
 */
public class ServGPS extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener
{
    final String LOG_TAG = "--  ServGPS  --";

    /**
     * The same id is passed to every startForeground call, so each new notification replaces the
     * one already shown instead of adding another.
     */
    private static final int START_FOREGROUND_ID = 17654321;
    private Context context;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private SharedPreferences sPref;
    DBHelper dbHelper;
    String deviceIMEI;
    DBHelperLog dbHelperLog;
    String deviceInfo;
    /**
     * Both stay 0 when no WindowManager or display is available, and sendLatLng then reports
     * "Display 0х0".
     */
    int width = 0; int height = 0;
    DBHelperTrack dbHelperTrack;

    /**
     * Set only in onStartCommand. noti() rebuilds from this builder, so it needs onStartCommand to
     * have run first.
     */
    private Notification.Builder notifBuilder;

    @Override
    public void onCreate()
    {
        super.onCreate();
        context = getApplicationContext();
        dbHelper = new DBHelper(context);
        dbHelperLog = new DBHelperLog (context);
        dbHelperLog.log("<font color=\"green\">=ServGPS=</font>| onCreate");
        dbHelperTrack = new DBHelperTrack(context);

        Log.d(LOG_TAG, "onCreate   - ");
        sPref =  PreferenceManager.getDefaultSharedPreferences(this);
        if (Utils.SET_TOAST)  Toast.makeText(this, "1 -  onCreate   - ", Toast.LENGTH_LONG).show();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = null; if (wm != null)  display = wm.getDefaultDisplay();
        Point size = new Point();
        if (display != null)
        {   display.getSize(size); width = size.x;  height = size.y; }

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Without READ_PHONE_STATE a fixed placeholder string is used instead of the device id, so
        // deviceIMEI always holds some text.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
        { deviceIMEI = "не определен";}
        else { deviceIMEI = telephonyManager.getDeviceId(); }
        // Any failure is only printed, which leaves deviceInfo null. String concatenation in
        // sendLatLng then writes the text "null" in its place.
        try { deviceInfo = getDeviceInfo(); } catch (Throwable e) { e.printStackTrace();}
        Log.d(LOG_TAG,"devicIMEI   - "+deviceIMEI);

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        googleApiAvailability.isGooglePlayServicesAvailable(this);

        // "show_move" defaults to true. With it on, updates come every 5 s at high accuracy and
        // never faster than 3.75 s. With it off they come every 3 min at balanced power and never
        // faster than 1 min.
        mLocationRequest = LocationRequest.create();
        if (sPref.getBoolean("show_move", true)) {
            mLocationRequest.setInterval(5000L);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setFastestInterval(3750L); }
        else {
            mLocationRequest.setInterval(180000L);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            mLocationRequest.setFastestInterval(60000L);
        }

        // Missing permission is only logged here. The client is still built, and onConnected
        // checks the permission again before it asks for updates.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            dbHelperLog.log("<font color=\"red\">=ServGPS=</font>| onCreate - permission.ACCESS_FINE_LOCATION");
            Log.d(LOG_TAG, "Доступ к местоположению невозможен. Откройте разрешение.");
        }

        // The client is only built here. It connects in onStartCommand, and the result arrives at
        // onConnected or onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    public void onDestroy()
    {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy");
        dbHelperLog.log("<font color=\"red\">=ServGPS=</font>| onDestroy");
        if (Utils.SET_TOAST) Toast.makeText(this, "4 - onDestroy   - ", Toast.LENGTH_LONG).show();
        // Updates are removed and the client disconnected, so the stopped service no longer keeps
        // the location listener or the GPS.
        if (mGoogleApiClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        mGoogleApiClient.disconnect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = getApplicationContext();
        // Runs on every start command, including the restart the system makes for a START_STICKY
        // service.
        mGoogleApiClient.connect();
        dbHelperLog.log("<font color=\"green\">=ServGPS=</font>| onStartCommand");
        Log.d(LOG_TAG, "onStartCommand"); if (Utils.SET_TOAST) Toast.makeText(this, "5 -    onStartCommand   - ", Toast.LENGTH_LONG).show();


        //---------- Нотификейшен  ---------------------------------------

        String CHANNEL_ONE_ID = "com.allenix.routelist";
        String CHANNEL_ONE_NAME = "Channel GPS";
        // Android 8 and later require a notification channel before a foreground notification can
        // be posted. The channel is given no sound, so the frequent updates from noti() stay
        // silent.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setSound(null, null);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) manager.createNotificationChannel(notificationChannel);
        }
        Bitmap icon = BitmapFactory.decodeResource(getResources(),    R.mipmap.ic_launcher);
        notifBuilder = new Notification.Builder(getApplicationContext());
        if (Build.VERSION.SDK_INT >= 26) notifBuilder.setChannelId(CHANNEL_ONE_ID);
        notifBuilder .setContentTitle("8move")    //Данные уведомления
                .setContentText("ServGPS")
                .setSmallIcon(R.drawable.ic_noti3)// иконка уведомления
                .setLargeIcon(icon); // большая иконка
        Notification notification = notifBuilder.build();
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 and an equal intent are used here and in noti(), so both build matching
        // PendingIntents that open MainActivity.
        PendingIntent resultIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
        notification.contentIntent = resultIntent;

        startForeground(START_FOREGROUND_ID, notification);

        // START_STICKY asks the system to recreate the service after it is killed, which runs this
        // method again and reconnects the client.
        return START_STICKY;
    }

    /**
     * Changes only the content text, then posts the rebuilt notification under START_FOREGROUND_ID
     * so that it replaces the visible one.
     */
    private void noti(String txt)
    {
        notifBuilder.setContentText(txt);
        Notification notification = notifBuilder.build();
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
        notification.contentIntent = resultIntent; // устанавливаем
        startForeground(START_FOREGROUND_ID, notification);
    }

    /**
     * Returning null means clients cannot bind. The service is used only in its started form.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        context = getApplicationContext();
        if (Utils.SET_TOAST) Toast.makeText(this, "6 -    onBind   - ", Toast.LENGTH_LONG).show();
        dbHelperLog.log("<font color=\"green\">=ServGPS=</font>| onBind");
        return null;
    }

    @Override
    public void onConnected(Bundle bundle)
    {   context = getApplicationContext();
        dbHelperLog.log("<font color=\"green\">=ServGPS=</font>| onConnected");
        if (Utils.SET_TOAST) Toast.makeText(this, "7-    onConnected   - ", Toast.LENGTH_LONG).show();

        // If neither permission is granted, no updates are requested. The service then stays in
        // the foreground without receiving any fixes.
        if (ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(
                        this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            dbHelperLog.log("<font color=\"red\">=ServGPS=</font>| onConnected - onConnectionFailed permission.ACCESS_FINE_LOCATION");
            Log.d(LOG_TAG, "__________Доступ к местоположению невозможен. Откройте разрешение.");
        }
        else{
        // Passing this object as the listener routes every fix to onLocationChanged.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        Log.d(LOG_TAG, "onConnected");
        noti("ServGPS onConnected"); } }

    @Override
    public void onConnectionSuspended(int i)
    {Log.d(LOG_TAG,"onConnectionSuspended"); dbHelperLog.log("<font color=\"red\">=ServGPS=</font>| onConnectionSuspended");
        noti("ServGPS onConnectionSuspended");
        mGoogleApiClient.connect();
        if (Utils.SET_TOAST) Toast.makeText(this, "9-" + i + "  -  onConnectionSuspended   - \n Доступ к местоположению невозможен. Откройте разрешение в настройках телефона.", Toast.LENGTH_LONG).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mGoogleApiClient.connect();
                Log.d(LOG_TAG,"onConnectionSuspended - new connect");
                dbHelperLog.log("<font color=\"red\">=ServGPS=| onConnectionSuspended  - new connect </font>");
            }
        }, 1000);

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
    {
        Log.d(LOG_TAG, "onConnectionFailed");
        dbHelperLog.log("<font color=\"red\">=ServGPS=</font>| onConnectionFailed");
        noti("ServGPS onConnectionFailed");
        if (Utils.SET_TOAST) Toast.makeText(this, "10-    onConnectionFailed   - ", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onLocationChanged (Location loc)
    {
        // The notification is refreshed before the time filter, so even rejected fixes show their
        // time in the notification.
        noti("ServGPS "+ DateFormat.format("dd/MM kk:mm:ss", loc.getTime()));

        // Fixes whose time is below 180000000 ms are dropped before anything is stored or
        // recorded.
        if (loc.getTime()<180000000L) {         // не выбрано время с нетворка GPS  -  ложный вызов
           Log.d(LOG_TAG, "==== onLocationChanged ==== еще нет времени, ложный вызов");
           return;
        }

        // SharedPreferences has no double type, so each coordinate is stored as its raw IEEE bits
        // in a long. Double.longBitsToDouble in sendLatLng restores the exact value, for example
        // 55.75 and back to 55.75.
        sPref.edit()
                .putLong("set_loc_lat",  Double.doubleToRawLongBits(loc.getLatitude()))
                .putLong("set_loc_lng", Double.doubleToRawLongBits(loc.getLongitude()))
                .putLong("set_loc_time", loc.getTime()).apply();

            // The JSON record is built only when a "token" preference is present. Otherwise the
            // fix is just written to the log with its coordinates.
            if (sPref.contains("token")) {
                dbHelperLog.log("<font color=\"green\">=ServGPS=</font>| " +  loc.getTime()/1000);
                 sendLatLng(loc);
            }
            else{  dbHelperLog.log("<font color=\"red\">=ServGPS= (no token) </font>| " + loc.getTime()/1000 + "| lat:" + loc.getLatitude()+ "| lng:" + loc.getLongitude());}
    }

    /**
     * Builds the tracking record as JSON and stores the user-agent text and accuracy in
     * preferences. The record is added to the local track table only when "show_move" is on.
     */
    void sendLatLng (Location loc) {
        String acc = "";
        // getAccuracy is in metres and is truncated to an int. 12.7 gives "12", while 0.6 gets the
        // "0" prefix plus (int) 0, which gives "00".
        if (loc.getAccuracy()< 1) acc = "0";
        acc += (int) loc.getAccuracy();
        Location oldLoc = new Location(loc);
        oldLoc.setLatitude(Double.longBitsToDouble(sPref.getLong("set_loc_lat", 0)));
        oldLoc.setLongitude(Double.longBitsToDouble(sPref.getLong("set_loc_lng", 0)));

        JSONObject post = new JSONObject();
        try {
            post.put("latitude", loc.getLatitude());
            post.put("longitude", loc.getLongitude());
            post.put("user_agent","IMEI " + deviceIMEI + "; Android " + deviceInfo + "Display " + width + "х" + height + ";");
            // This is the device clock at the moment the record is built. unix_timestamp is the
            // fix time in whole seconds, so 1234567890123 ms becomes 1234567890.
            post.put("time_client",  String.valueOf(DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date())));
            post.put("accuracy", acc);
            post.put("unix_timestamp",loc.getTime()/1000);
            post.put("event_type","трекинг");
            // When the active route or point preference is absent, JSONObject.NULL writes JSON
            // null instead of an empty string.
            post.put("route_list_id", sPref.contains("id_route_active") ? sPref.getString("id_route_active", "") : JSONObject.NULL);
            post.put("route_list_point", sPref.contains("id_point_active") ? sPref.getString("id_point_active","") : JSONObject.NULL);
            String locstr = post.toString();
            Log.d(LOG_TAG, locstr);

            // The same user-agent text and accuracy string are kept in preferences, so other code
            // can read the last values without the JSON.
            sPref.edit()
                .putString("set_user_agent", "IMEI "+deviceIMEI + "; Android "+ deviceInfo + "Display " + width + "х" + height + ";")
                .putString("set_accuracy", acc).apply();

            // "show_move" again defaults to true. When it is off, the JSON is built and logged but
            // no track row is added.
            if (sPref.getBoolean("show_move", true)) dbHelperTrack.setTrack(locstr);

        } catch (JSONException e) {e.printStackTrace();}
    }

        /**
         * Every field ends with "; ", so the caller can append "Display" directly after it.
         */
        String getDeviceInfo () {
        return "RELEASE " + Build.VERSION.RELEASE + "; " +
                "DEVICE " + Build.DEVICE + "; " +
                "MODEL " + Build.MODEL + "; " +
                "MANUFACTURER " + Build.MANUFACTURER + "; ";}

}
