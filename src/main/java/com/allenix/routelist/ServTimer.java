/*
 * Runs a sticky foreground service whose single Timer task fires 10 s after the first start
 * command and then every 60 s. Each run checks how fresh the GPS time is and whether permissions
 * are granted, then works through a database-backed request stack through Send and stores the
 * replies. It then uploads stored track points and, now and then, the accumulated log. onCreate
 * opens the DB helpers and preferences that the task reads, and onStartCommand builds the
 * notification builder that noti reuses on every run. A route-positions reply pushes follow-up GET
 * requests back onto the same stack, so one route fetch fans out over later iterations. onDestroy
 * cancels the timer.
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
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.allenix.routelist.db.DBHelper;
import com.allenix.routelist.db.DBHelperDate;
import com.allenix.routelist.db.DBHelperLog;
import com.allenix.routelist.db.DBHelperStack;
import com.allenix.routelist.db.DBHelperTrack;
import com.allenix.routelist.db.DBStack;
import com.allenix.routelist.db.DBTrack;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class ServTimer extends Service {
    private static final String LOG_TAG = "== ServTimer ==";
    /**
     * The same ID is used in onStartCommand and noti, so each call replaces the one foreground
     * notification instead of adding another.
     */
    private static final int START_FOREGROUND_ID = 17654321;
    /**
     * With scheduleAtFixedRate, a run that overruns this period makes the next runs fire back to
     * back to catch up; the 50 s limits inside run help keep each run within it.
     */
    private final int INTERVAL = 60000; //Интервал в мс
    private final int STARTINTERVAL = 10000; //Интервал в мс
    private DBHelper dbHelper;
    private DBHelperLog dbHelperLog;
    private DBHelperStack dbHelperStack;
    private DBHelperDate dbHelperDate;
    private Context context;
    private Notification.Builder notifBuilder;
    /**
     * The Timer owns one background thread that runs every scheduled task in turn, so two runs
     * never overlap.
     */
    private Timer timer = new Timer();
    private SharedPreferences sPref;
    /**
     * Holds the time of the last successful log upload, or null before the first one. Being
     * static, it outlives a recreated service instance in the same process.
     */
    private static Long timeLog = null;
    // Set once the periodic task is scheduled, so a repeated start command adds no second task.
    private boolean scheduled = false;

    static Boolean semaphore = false;

    /**
     * Sets new text on the shared builder and reposts the notification through startForeground
     * under the same ID. notifBuilder must already exist, which holds because onStartCommand sets
     * it before scheduling the task that calls this.
     */
    private void noti(String txt) {
        notifBuilder.setContentText(txt);
        Notification notification = notifBuilder.build();
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        notification.contentIntent = PendingIntent.getActivity(
                getApplicationContext(), 0, notificationIntent, 0);
        startForeground(START_FOREGROUND_ID,
                notification);
    }

    /**
     * The Handler is created while the service is constructed, so it is bound to that thread's
     * Looper. The timer thread posts send failures here so the Toast is shown from that thread,
     * with the reply code in arg1.
     */
    private Handler errorSend = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            Toast.makeText(context, "RouteList: errorSend Code=" + msg.arg1, Toast.LENGTH_LONG).show();
            dbHelperLog.log("<font color=\"red\">=ServTimer= errorSend Code=" + msg.arg1 + "</font>");
        }
    };

    private Handler errorPerm = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            Toast.makeText(context, getString(R.string.no_required_permissions), Toast.LENGTH_LONG).show();
            Log.d(LOG_TAG, "8move не имеет необходимых разрешений!");
            dbHelperLog.log("<font color=\"red\">=ServTimer= NO PERMISSION GRANTED!</font>");
        }
    };

    private Handler stoppedGPS = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            dbHelperLog.log("<font color=\"red\">=ServTimer= GPS Service stopped</font>");
        }
    };

    public ServTimer() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // Resetting the flag here means a sync that was flagged before the service was recreated
        // does not start the pack update.
        semaphore = false;
        dbHelper = new DBHelper(context);
        dbHelperLog = new DBHelperLog(context);
        dbHelperStack = new DBHelperStack(context);
        dbHelperDate = new DBHelperDate(context);
        sPref = PreferenceManager.getDefaultSharedPreferences(context);
        Log.d(LOG_TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "onStartCommand");
        String CHANNEL_ONE_ID = "com.allenix.routelist";
        String CHANNEL_ONE_NAME = "Channel One";
        // Notification channels exist only from API 26, and the builder below gets a channel ID
        // only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setSound(null, null);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(notificationChannel);
            }
        }

        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_launcher);

        // The builder is kept in a field so noti can swap only the text on each timer run.
        notifBuilder = new Notification.Builder(getApplicationContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifBuilder.setChannelId(CHANNEL_ONE_ID);
        }
        notifBuilder.setContentTitle("8move")
                .setContentText("ServTimer")
                .setSmallIcon(R.drawable.ic_noti3)
                .setLargeIcon(icon);

        Notification notification = notifBuilder.build();
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity to the front instead
        // of stacking a new copy when the notification is tapped.
        notification.contentIntent = PendingIntent.getActivity(
                getApplicationContext(), 0, notificationIntent, 0);
        startForeground(START_FOREGROUND_ID,
                notification);

        dbHelperLog.log("<font color=\"purple\">=ServTimer= onStartCommand</font>");
        if (scheduled) {
            return START_STICKY;
        }
        scheduled = true;
        // First run after STARTINTERVAL (10 s), then every INTERVAL (60 s), measured from the
        // planned start times.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                //Ищем уровень зряда аккумулятора
                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // Passing a null receiver for the sticky battery broadcast returns the last
                // battery intent directly without subscribing. The level falls back to 0 if the
                // extra is missing.
                Intent batteryStatus = context.registerReceiver(null, ifilter);
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                Log.d(LOG_TAG, "Run " + level);
                dbHelperLog.log("<font color=\"green\">=ServTimer= Run = Battery " + level + "%</font>");

                // set_loc_time is read as epoch milliseconds. For example, a value of 12:00:00
                // with now at 12:05:01 gives a delta of 301000, which is more than 300000, so
                // Utils.checkGPS runs. A missing key triggers it as well.
                if (sPref.contains("set_loc_time")) {
                    Long now = new DateTime().getMillis();
                    Long delta = now - sPref.getLong("set_loc_time", 0);
                    if (delta > 300000) {
                        dbHelperLog.log("<font color=\"red\">=ServTimer=</font>| stopped GPS > 300000");
                        Log.e(LOG_TAG, "stopped GPS > 300000");
                        Utils.checkGPS(context);
                    }
                } else {
                    dbHelperLog.log("<font color=\"red\">=ServTimer=</font>| stopped GPS");
                    Log.e(LOG_TAG, "stopped GPS");
                    Utils.checkGPS(context);
                }

                noti("ServTimer Run");

                // startTime marks the start of the run; the stack loop, the track loop and the log
                // step all measure elapsed time against it.
                Date startTime = new Date();

                // Missing permissions are only logged, and the run goes on anyway.
                if (
                        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PERMISSION_GRANTED) {
                    dbHelperLog.log("<font color=\"red\">=ServTimer=</font>| Permission(s) != PERMISSION_GRANTED");
                    Log.e(LOG_TAG, "Permission(s) != PERMISSION_GRANTED");
                }

                // Without a stored token there are no stack, track or log uploads this run,
                // although the GPS check and notification update above have already happened.
                if (!sPref.contains("token")) {
                    Log.d(LOG_TAG, "Нет токена");
                    return;
                }

                //Обрабатываем очередь стека
                int tries = 0;

                try {
                    while (true) {
                        DBStack dbStack = dbHelperStack.getStack();
                        // A null method means the stack is empty. semaphore is a static flag that
                        // other code sets before a sync. The first run that finds the stack empty
                        // clears it and starts the "pack" update exactly once.
                        if (dbStack.method == null) {
                            Log.d(LOG_TAG, "dbStack == null " + semaphore);
                            if (semaphore) {
                                semaphore = false;
                                dbHelperLog.log("<font color=\"green\">=ServTimer= Sync complete</font>");
                                dbHelperLog.log("<font color=\"green\">=ServTimer= Start pack</font>");
                                Log.d(LOG_TAG, "Start pack");
                                new UpdateData(context).execute("pack");
                            }
                            break;
                        }
                        long stackDbid = dbStack.dbid;
                        String stackUrl = dbStack.url;
                        Log.d(LOG_TAG, "ServTimer == " + String.valueOf(stackUrl) + " # " + String.valueOf(stackDbid));
                        dbHelperLog.log("== ServTimer == " + String.valueOf(stackUrl) + " # " + String.valueOf(stackDbid));
                        Send send = new Send(context);
                        // get() blocks this timer thread until Send delivers its JSONObject, whose
                        // code and data fields are read below.
                        JSONObject resp = send.execute(dbStack.method, dbStack.url, dbStack.body).get();

                        // Codes of 300 and above count as failures. 999 ends the loop at once and
                        // leaves the entry for a later run without counting a try.
                        if (resp.getInt("code") >= 300) {
                            if (resp.getInt("code") == 999) {
                                //Интернет пропал
                                break;
                            }
                            Message msg = new Message();
                            msg.arg1 = resp.getInt("code");
                            errorSend.sendMessage(msg);

                            dbHelperLog.log("<font color=\"red\">=ServTimer=</font>| Send error (" + resp.getInt("code") + ") " + dbStack.url);
                            // 502, 503 and 504 mean the server is briefly unavailable: the loop
                            // exits without counting a try, and the entry stays for the next run.
                            if (resp.getInt("code") >= 502 && resp.getInt("code") <= 504) {
                                break;
                            }
                            if (tries++ > 5) {
                                tries = 0;
                                dbHelperStack.deleteStack(dbStack.dbid);
                            }
                        } else {
                            // On success the entry is removed before the reply is handled, so a
                            // parse failure below still drops it.
                            tries = 0;
                            dbHelperStack.deleteStack(dbStack.dbid);

                            // The reply's data is a JSON string whose way_points array and
                            // start_finish object are themselves JSON strings, which is why each
                            // level is parsed separately.
                            if (dbStack.url.contains("rout_positions")) {
                                JSONObject pdata = new JSONObject(resp.getString("data"));
                                JSONArray way_points = new JSONArray(pdata.getString("way_points"));
                                JSONObject start_finish = new JSONObject(pdata.getString("start_finish"));

                                // Each WayPoint receives the previous point's coordinates. Point 0
                                // gets start_latitude and start_longitude, point 1 gets point 0's
                                // geo_coords, and so on down the list.
                                String onb_latp = start_finish.getString("start_latitude");
                                String onb_lngp = start_finish.getString("start_longitude");

                                for (int j = 0; j < way_points.length(); j++) {
                                    JSONObject tmp = way_points.getJSONObject(j);

                                    WayPoint way = new WayPoint(tmp, onb_latp, onb_lngp);

                                    onb_latp = tmp.getString("geo_coords_latitude");
                                    onb_lngp = tmp.getString("geo_coords_longitude");
                                    dbHelper.saveNewPoint(way);

                                    //задачи
                                    String url = "tasks/?way_point=" + tmp.getString("id");
                                    // A follow-up GET is queued only if the URL is not already on
                                    // the stack and checkTimeUrl(url, 30) passes, which keeps
                                    // repeated route fetches from adding duplicates. Later
                                    // iterations of this loop pick the new entries up while time
                                    // remains.
                                    if (dbHelperStack.checkNoStackUrl(url) && dbHelperDate.checkTimeUrl(url, 30)) {
                                        Log.d(LOG_TAG, "====  setStack - " + url);
                                        dbHelperStack.setStack(new DBStack("GET", url, null));
                                    } else {
                                        Log.d(LOG_TAG, "====  Ignore   - " + url);
                                    }

                                    //контактники
                                    if (!tmp.getString("id_contact_person").equals("null")) {
                                        url = "contact_persons/" + tmp.getString("id_contact_person") + "/";
                                        if (dbHelperStack.checkNoStackUrl(url) && dbHelperDate.checkTimeUrl(url, 30)) {
                                            Log.d(LOG_TAG, "====  setStack - " + url);
                                            dbHelperStack.setStack(new DBStack("GET", url, null));
                                        } else {
                                            Log.d(LOG_TAG, "====  Ignore   - " + url);
                                        }
                                    }
                                }
                            } else {
                                if (dbStack.url.contains("tasks/?way_point=")) {
                                    // The way-point ID is the rest of the URL after the prefix;
                                    // for example, tasks/?way_point=42 gives 42.
                                    dbHelper.updateTasks(dbStack.url.substring("tasks/?way_point=".length()), resp.getString("data"));
                                } else if (dbStack.url.contains("contact_persons/")) {
                                    // Cuts off both the prefix and the trailing slash; for
                                    // example, contact_persons/17/ gives 17.
                                    dbHelper.saveNewContact(dbStack.url.substring("contact_persons/".length(), dbStack.url.length() - 1), resp.getString("data"));
                                } else {
                                    // Any other URL has already been removed from the stack, and
                                    // its reply is only logged.
                                    Log.e(LOG_TAG, "=== НЕ ОПИСАН ОБРАБОТЧИК ===================== else url-" + dbStack.url);
                                }
                            }
                        }

                        // Следующий элемент стека, пока не прошло 50 с
                        if (new Date().getTime() - startTime.getTime() >= 50000) {
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                // Track upload runs unless the show_move preference has been set to false.
                if (sPref.getBoolean("show_move", true)) {

                    //GPS
                    DBHelperTrack dbHelperTrack = new DBHelperTrack(context);
                    try {
                        Send send;
                        // The do-while makes at least one track attempt even when the stack loop
                        // has used up the 50 s.
                        do {
                            DBTrack dbTrack = dbHelperTrack.getTrack();
                            Log.d(LOG_TAG, "tracking dbid " + dbTrack.dbid);
                            // A dbid of 0 from getTrack means no stored points are left.
                            if (dbTrack.dbid == 0) {
                                break;
                            }
                            Log.d(LOG_TAG, dbTrack.data);
                            send = new Send(context);
                            JSONObject resp = send.execute("POST", "send_tracking/", dbTrack.data).get();

                            // The stored body is parsed only for the log lines. If it is not valid
                            // JSON, the run ends before the point is deleted.
                            JSONObject post = new JSONObject(dbTrack.data);
                            if (resp.getInt("code") == 201) {
                                dbHelperLog.log("=POST=send_tracking= (" + resp.getString("code") + ")" + String.valueOf(dbTrack.dbid) + "|" + post.getString("unix_timestamp"));
                            } else {
                                dbHelperLog.log("<font color=\"red\">=POST=send_tracking= (" + resp.getString("code") + ") </font>" + String.valueOf(dbTrack.dbid) + "|" + post.getString("time_client") + "| " + post.getString("unix_timestamp") + "| lat:" + post.getString("latitude") + "| lng:" + post.getString("longitude"));
                            }

                            // On 999 or 502 the point stays for a later run. Any other code,
                            // success or not, deletes it; a 400 reply, for example, discards that
                            // point.
                            if (resp.getInt("code") == 999 || resp.getInt("code") == 502) {
                                //Канкретная беда (999 - нет интернеты, 502 - ошибка сервера)
                                break;
                            }

                            dbHelperTrack.deleteTrack(dbTrack.dbid);
                        } while (new Date().getTime() - startTime.getTime() < 50000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                }

                try {
                    //LOG
                    if (new Date().getTime() - startTime.getTime() < 10000) {
                        if (timeLog == null || (new Date().getTime() - timeLog) > (30 * 60 * 1000)) {
                            Log.d("======LOG========", "timeLog Send = " + String.valueOf((new Date().getTime() - (timeLog == null ? 0 : timeLog)) / 1000));

                            String log = dbHelperLog.getLog();
                            Log.d("=============send_log ", "log length " + String.valueOf(log.length()));
                            // Keeps only the last 15900000 characters, dropping the start of the
                            // string.
                            if (log.length() > 15900000) {
                                //отрезание хвостов 15.9M
                                log = log.substring(log.length() - 15900000);
                            }

                            JSONObject param = new JSONObject();
                            param.put("log_level", "info");
                            param.put("category", "android traking log");
                            param.put("message", log);
                            String body = param.toString();
                            String ss = "send_log/";
                            Log.d("===========send_log ", "старт отправки " + String.valueOf(log.length()));
                            Send sdResLog = new Send(context);
                            JSONObject resRout = sdResLog.execute("POST", ss, body).get();
                            Log.d("======LOG========", resRout.getInt("code") + "/" + resRout.getString("data"));
                            // Only a success clears the stored log and restarts the 30-minute
                            // wait; after a failure the next run that qualifies tries again.
                            if (resRout.getInt("code") < 300) {
                                Log.d("======LOG========", "clearLog");
                                dbHelperLog.clearLog();
                                timeLog = new Date().getTime();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        }, STARTINTERVAL, INTERVAL);

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        dbHelperLog.log("<font color=\"red\">=ServTimer= onDestroy</font>");
        Log.e(LOG_TAG, "onDestroy");
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }
}
