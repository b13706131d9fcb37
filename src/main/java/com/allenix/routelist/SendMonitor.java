/*
 * Sits between the screens and the network Send task. execute matches the URL against a fixed
 * chain of patterns and, for each pattern, decides whether to answer from SharedPreferences or the
 * database helpers, to call the server, or both. Each network call waits on Send's result, so
 * execute blocks its caller until the reply arrives. Successful reads refresh local copies and
 * their DBHelperDate stamps, and failed writes are queued in DBHelperStack as DBStack entries
 * holding method, url and body. Many fallbacks rewrite the reply to code 200, so callers treat
 * local data as a normal answer.
 */
package com.allenix.routelist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.allenix.routelist.db.DBHelper;
import com.allenix.routelist.db.DBHelperDate;
import com.allenix.routelist.db.DBHelperLog;
import com.allenix.routelist.db.DBHelperStack;
import com.allenix.routelist.db.DBStack;

import java.util.Date;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс для контроля + обработки запросов
 */

final class SendMonitor {
    private static final String LOG_TAG = "--SendMonitor--";
    private Context context;
    /**
     * Static, so each new SendMonitor rebinds it to the default preferences of its own context,
     * and all instances share the latest one.
     */
    private static SharedPreferences sPref;
    private DBHelperStack dbHelperStack;
    private DBHelper dbHelper;
    private DBHelperDate dbHelperDate;
    private DBHelperLog dbHelperLog;
    /**
     * Made anew on each call, so branches that only put keys into it, such as the cached contact
     * or blocked status replies, do not carry keys over from a previous call.
     */
    private JSONObject resp;
    /**
     * Static like sPref, so it is overwritten by every constructor call.
     */
    private static Resources resources;

    /**
     * The context is later cast to Activity when a routes dialog closes the app, so it must be an
     * Activity whenever the routs URL may be requested.
     */
    SendMonitor(Context cont) {
        context = cont;
        sPref = PreferenceManager.getDefaultSharedPreferences(context);
        resources = context.getResources();
        dbHelper = new DBHelper(context);
        dbHelperDate = new DBHelperDate(context);
        dbHelperStack = new DBHelperStack(context);
        dbHelperLog = new DBHelperLog(context);
        resp = new JSONObject();
    }

    /**
     * Passes no body and no param. The photo branch parses param as JSON, so photo requests need
     * the four-argument form.
     */
    JSONObject execute(String method, String url) {
        return execute(method, url, null, null);
    }

    JSONObject execute(String method, String url, String body) {
        return execute(method, url, body, null);
    }

    /**
     * Branches are tested in order and the first match wins, so order matters: "tasks/?way_point="
     * must come before the general "tasks/" test, and "rout_positions" before "rout_position/".
     * Only the sub-task and photo branches use param.
     */
    JSONObject execute(String method, String url, String body, String param) {
        Date date = new Date();
        resp = new JSONObject();
        Log.d(LOG_TAG, method + "->" + url);
        if (body != null) {
            Log.d(LOG_TAG, body);
        }
        Log.d(LOG_TAG, "DATE " + date.getTime());

        // These are the last stored route state. The activate branch writes them back from here
        // rather than reading anything from body.
        String route_in_work_result = sPref.getString("route_in_work_result", "");
        String active_route_list_id = sPref.getString("active_route_list_id", "");
        JSONObject route_in_work;
        //-----------Все маршруты
        if ("routs".equals(url)) {
            try {
                // When checkTimeUrl(url, 30) returns false, the cached list is used. The reply is
                // rebuilt from raw_routs_data with code 200 and no network call.
                if (!dbHelperDate.checkTimeUrl(url, 30)) {
                    resp = new JSONObject();
                    resp.put("code", 200);
                    resp.put("data", sPref.getString("raw_routs_data", ""));
                } else {
                    // get() blocks until Send finishes. If it throws, the catch below leaves resp
                    // as the empty object made at the top.
                    resp = new Send(context).execute(method, url, body).get();
                    if (resp.getInt("code") != 200) {
                        // The dialog is built on RoutesActivity's static context, not this
                        // monitor's. The code stays non-200 even when cached data is substituted,
                        // so callers see the error code alongside the sm_routs copy.
                        AlertDialog.Builder aDialog = new AlertDialog.Builder(RoutesActivity.context)
                            .setTitle(resources.getString(R.string.internetErr));

                        // With a cached sm_routs, the user may keep working from it or exit.
                        // Without one, the only button finishes every activity of the task.
                        if (sPref.contains("sm_routs")) {
                            resp.put("data", sPref.getString("sm_routs", "{\"routs\":[]}"));
                            aDialog
                                    .setMessage(resources.getString(R.string.restoreFromCache))
                                    .setPositiveButton(resources.getString(R.string.ok),
                                            null).setNegativeButton(R.string.Exit, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // finishAffinity needs an Activity, hence the cast of
                                            // the constructor's context.
                                            ActivityCompat.finishAffinity((Activity) context);
                                        }
                                    });
                        } else {
                            aDialog
                                    .setMessage(resources.getString(R.string.noCache) + "\n" + resources.getString(R.string.closeApp))
                                    .setPositiveButton(resources.getString(R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    ActivityCompat.finishAffinity((Activity) context);
                                                }
                                            });
                        }
                        // Not cancelable, so Back cannot dismiss it without choosing a button.
                        aDialog.setCancelable(false)
                                .create()
                                .show();
                    } else {
                        // raw_routs_data keeps the server text as received and feeds the cached
                        // path above. sm_routs, written below, keeps the parsed copy that the
                        // offline branches edit.
                        sPref.edit().putString("raw_routs_data", resp.getString("data")).apply();
                        //Сохраняем данные для работы routeItem в случае отсутствия интернета
                        String rawRoutsData = resp.getString("data");
                        JSONObject rawjson = new JSONObject(rawRoutsData);
                        route_in_work = rawjson.getJSONObject("route_in_work");
                        // A missing id is stored as "0" rather than keeping the previous value
                        // read from preferences.
                        if (route_in_work.has("active_route_list_id")) {
                            active_route_list_id = route_in_work.getString("active_route_list_id");
                        } else {
                            active_route_list_id = "0";
                        }
                        route_in_work_result = route_in_work.getString("result");
                        //Цепляем ключ гугл
                        Utils.google_api_key = rawjson.getString("google_api_key");
                        //Сохраняем данные для работы routeItem
                        sPref.edit().putString("active_route_list_id", active_route_list_id)
                                .putString("route_in_work_result", route_in_work_result)
                                .commit();
                        JSONArray routs = rawjson.getJSONArray("routs");
                        rawjson.put("routs", routs);
                        sPref.edit().putString("sm_routs", rawjson.toString()).apply();
                        resp.put("data", rawjson.toString());
                        // Queues a GET rout_positions/<id> for each route whose URL is not already
                        // in the stack, so repeated refreshes add no duplicates. For routes 3 and
                        // 7 with an existing entry for 3, only rout_positions/7 is added.
                        for (int i = 0; i < routs.length(); i++) {
                            JSONObject object = routs.getJSONObject(i);
                            if (dbHelperStack.checkNoStackUrl("rout_positions/" + object.getString("id"))) {
                                Log.d(LOG_TAG,"====   dbHelperLog.checkNoStackUrl setStack - "+"rout_positions/" + object.getString("id"));
                                dbHelperStack.setStack(new DBStack("GET", "rout_positions/" + object.getString("id"), null));
                            } else {
                                Log.d(LOG_TAG,"====   dbHelperLog.checkNoStackUrl Ignore - "+"rout_positions/" + object.getString("id"));
                            }
                        }
                        // Set only after the stack entries are written. The stamp on the next line
                        // starts a new freshness window for the routs URL.
                        ServTimer.semaphore = true;
                        dbHelperDate.setTimeUrl(url);
                    }
                }
            } catch (InterruptedException | ExecutionException | JSONException e) {
                e.printStackTrace();
            }
        }
        //-----------Маршрут в работе
        else if ("activate_route_list/".equals(url)) {
            Log.d(LOG_TAG,"==== url-" + url);
            try {
                resp = new Send(context).execute(method, url, body).get();
                // On any non-200 reply, the activation is queued and the offline copy is edited so
                // sm_routs names the route in route_in_work and lists it first.
                if (resp.getInt("code") != 200) {
                    dbHelperStack.setStack(new DBStack(method, url, body));
                    //Перестраиваем список маршрутов: активный маршрут помещаем на первое место.
                    String smRoutsRaw = sPref.getString("sm_routs", "");
                    JSONObject sm_routs = new JSONObject(smRoutsRaw);
                    route_in_work = sm_routs.getJSONObject("route_in_work");
                    route_in_work.put("active_route_list_id", active_route_list_id);
                    route_in_work.put("result", route_in_work_result);
                    sm_routs.put("route_in_work", route_in_work);
                    JSONArray rawRouts = sm_routs.getJSONArray("routs");
                    JSONArray reorderedRouts = new JSONArray();
                    // Two passes rebuild the list with the active route first and the rest in
                    // their original order: ids [3, 7, 9] with active 7 become [7, 3, 9]. The
                    // first pass stops at the first match and the second skips every match, so
                    // only one entry with the active id survives. With no match, the order is
                    // unchanged.
                    for (int i = 0; i < rawRouts.length(); i++) {
                        if (rawRouts.getJSONObject(i).getString("id").equals(active_route_list_id)) {
                            reorderedRouts.put(rawRouts.getJSONObject(i));
                            break;
                        }
                    }
                    for (int i = 0; i < rawRouts.length(); i++) {
                        if (!rawRouts.getJSONObject(i).getString("id").equals(active_route_list_id)) {
                            reorderedRouts.put(rawRouts.getJSONObject(i));
                        }
                    }
                    sm_routs.put("routs", reorderedRouts);
                    sPref.edit().putString("sm_routs", sm_routs.toString()).apply();

                    sPref.edit().putString("sm_routs", sm_routs.toString()).commit();
                }
                // Runs after both the accepted and the queued path, and is the only place
                // id_route_active is written.
                sPref.edit().putString("route_in_work_result", route_in_work_result)
                        .putString("active_route_list_id", active_route_list_id)
                        .putString("id_route_active", active_route_list_id)
                        .commit();
            } catch (InterruptedException | ExecutionException | JSONException e) {
                e.printStackTrace();
            }
        }
        //-----------Обработчик отмены маршрута
        else if ("deactivate_driver_route_lists/".equals(url)) {
            Log.d(LOG_TAG,"==== url-" + url);
            try {
                resp = new Send(context).execute(method, url, body).get();
                // Offline, the cached route_in_work loses its active id and its result becomes
                // "all_closed". These are the same values written to preferences below for both
                // outcomes.
                if (resp.getInt("code") != 200) {
                    dbHelperStack.setStack(new DBStack(method, url, body));
                    //Redraw routsArray
                    String smRoutsRaw = sPref.getString("sm_routs", "");
                    JSONObject sm_routs = new JSONObject(smRoutsRaw);
                    route_in_work = sm_routs.getJSONObject("route_in_work");
                    if (route_in_work.has("active_route_list_id")) {
                        route_in_work.remove("active_route_list_id");
                    }
                    route_in_work.put("result", "all_closed");
                    sm_routs.put("route_in_work", route_in_work);
                    sPref.edit().putString("sm_routs", sm_routs.toString()).commit();
                }
                sPref.edit().putString("route_in_work_result", "all_closed")
                        .putString("active_route_list_id", "")
                        .commit();
            } catch (InterruptedException | ExecutionException | JSONException e) {
                e.printStackTrace();
            }
        }
        //-----------Все точки
        else if (url.contains("rout_positions")) {
            // Points are fetched only when checkTimeUrl allows it and no route with this id is in
            // the database. If the route exists, the request is queued instead of sent. If the
            // window has not passed, nothing happens and resp stays empty.
            if (dbHelperDate.checkTimeUrl(url, 30)) {
                // Takes everything after the prefix, so "rout_positions/15" gives "15". The URL
                // must start with that prefix.
                if (!dbHelper.checkExistRoute(url.substring("rout_positions/".length()))) {
                    try {
                        resp = new Send(context).execute(method, url, body).get();
                        if (resp.getInt("code") < 300) {
                            String pointsRaw = resp.getString("data");
                            JSONObject pdata = new JSONObject(pointsRaw);
                            String waypointsRaw = pdata.getString("way_points");
                            JSONArray way_points = new JSONArray(waypointsRaw);
                            String startfinishRaw = pdata.getString("start_finish");
                            JSONObject start_finish = new JSONObject(startfinishRaw);
                            String onb_latp = start_finish.getString("start_latitude");
                            String onb_lngp = start_finish.getString("start_longitude");
                            //====================== Заносим точки =================
                            for (int j = 0; j < way_points.length(); j++) {
                                JSONObject point = way_points.getJSONObject(j);
                                WayPoint pt = new WayPoint(point, onb_latp, onb_lngp);
                                onb_latp = point.getString("geo_coords_latitude");
                                onb_lngp = point.getString("geo_coords_longitude");
                                dbHelper.saveNewPoint(pt);
                                dbHelperDate.setTimeUrl(url);
                            }
                        }
                    } catch (InterruptedException | ExecutionException | JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    dbHelperStack.setStack(new DBStack(method, url, body));
                }
            }
        }
        //-----------Все задачи
        else if (url.contains("tasks/?way_point=")) {
            Log.d(LOG_TAG,"==== url-" + url);
            try {
                resp = new Send(context).execute(method, url, body).get();
                // Codes above 300 fall back to the tasks stored for this way point and are
                // reported as 200. Any other code, including exactly 300, overwrites the stored
                // tasks with the reply.
                if (resp.getInt("code") > 300) {
                    //set from DB
                    resp.put("data", dbHelper.getTasks(url.substring("tasks/?way_point=".length())));
                    resp.put("code", 200);
                    Log.d(LOG_TAG,"=tasks data from DB-" + resp.getString("data"));
                } else {
                    //data to DB
                    Log.d(LOG_TAG,"=tasks data to   DB-" + resp.getString("data"));
                    dbHelper.updateTasks(url.substring("tasks/?way_point=".length()), resp.getString("data"));
                    Log.d(LOG_TAG,"=tasks body -" + body);
                }
            } catch (InterruptedException | ExecutionException | JSONException e) {
                e.printStackTrace();
            }
        }
        //-----------Задачи в точке
        else if (url.contains("tasks/") && body != null) {
            Log.d(LOG_TAG,"==== url-" + url);
            Log.d(LOG_TAG,"==== body-" + body);
            // The local sub-task update runs before the network call, so the change survives a
            // failed send. The id lies between "tasks/" and the trailing slash: "tasks/12/" gives
            // "12", so the URL must end with '/'.
            String newBody = dbHelper.updateSubTasks(param, url.substring("tasks/".length(), url.length() - 1), body); //   длина = 'tasks/'  и концевая '/'
            try {
                resp = new Send(context).execute(method, url, body).get();
                // On failure the original body is queued, but the reply carries newBody, the
                // updated copy returned by the database helper.
                if (resp.getInt("code") > 300) {
                    dbHelperStack.setStack(new DBStack(method, url, body));
                    Log.d(LOG_TAG,"==NEW body from DB-" + newBody);
                    resp.put("data", newBody);
                    resp.put("code", 200);
                }
                Log.d(LOG_TAG,"==data-" + resp.getString("data"));
            } catch (InterruptedException | ExecutionException | JSONException e) {
                e.printStackTrace();
            }
        }
        //-----------Список контактов
        else if (url.contains("contact_persons/")) {
            // Within the freshness window, the contact is read from the database with no network
            // call. Otherwise the server is asked and its data saved with a new stamp; on an error
            // code, the stored copy is served as 200.
            if (dbHelperDate.checkTimeUrl(url, 30)) {
                Log.d(LOG_TAG,"==== url-" + url);
                try {
                    resp = new Send(context).execute(method, url, body).get();
                    if (resp.getInt("code") < 300) {
                        // The id is cut between prefix and trailing slash: "contact_persons/42/"
                        // gives "42".
                        dbHelper.saveNewContact(url.substring("contact_persons/".length(), url.length() - 1), resp.getString("data"));
                        dbHelperDate.setTimeUrl(url);
                    } else {
                        resp.put("data", dbHelper.getContact(url.substring("contact_persons/".length(), url.length() - 1)));
                        resp.put("code", 200);
                    }
                } catch (InterruptedException | ExecutionException | JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    resp.put("data", dbHelper.getContact(url.substring("contact_persons/".length(), url.length() - 1)));
                    resp.put("code", 200);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        //-----------Статус точки пройдена/не пройдена
        else if (url.contains("rout_position/")) {
            Log.d(LOG_TAG,"==== url-" + url);
            Log.d(LOG_TAG,"==== body-" + body);
            try {
                // The status is stored locally and logged before sending. A reply above 300 leaves
                // the local status changed, queues the request and reports 200.
                JSONObject jBody = new JSONObject(body);
                dbHelper.setStatus(url.substring("rout_position/".length(), url.length() - 1), jBody.getString("point_pass_status"));
                dbHelperLog.log("<font color=\"purple\">=SendMonitor= " + method+" - "+url+" ("+body+")"+"</font>");
                resp = new Send(context).execute(method, url, body).get();
                if (resp.getInt("code") > 300 ) {
                    dbHelperStack.setStack(new DBStack(method, url, body));
                    resp.put("code", 200);
                }
            } catch (InterruptedException | ExecutionException | JSONException e) {
                e.printStackTrace();
            }
        } else if (url.contains("save_route_point_status/")) {
            // Never reaches the server. It replies 200 with a marker text in data.
            Log.d(LOG_TAG,"(ЗАБЛОКИРОВАНО)==== url-" + url);
            try {
                resp.put("code", 200);
                resp.put("data", "(ЗАБЛОКИРОВАНО)==== url-" + url);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        //-----------Фотограння
        else if (url.contains("photo_destination/")) {
            Log.d(LOG_TAG,"==== url-" + url);
            JSONObject params = null;
            try {
                // param must be JSON holding "type" and "dbid". "take" reads a photo, while "save"
                // and "del" change one.
                params = new JSONObject(param);
                // The && evaluates checkTimeUrl first for every type, but only a "take" within the
                // window is answered from the database.
                if (!dbHelperDate.checkTimeUrl(url, 30) && params.getString("type").equals("take")) {
                    resp.put("data", dbHelper.getPhoto(params.getString("dbid")));
                    resp.put("code", 200);
                } else {
                    resp = new Send(context).execute(method, url, body).get();
                    // Any other type value leaves Send's reply unchanged and queues nothing.
                    switch (params.getString("type")) {
                        case "save":
                        case "del":
                            if (resp.getInt("code") > 300) {
                                dbHelperStack.setStack(new DBStack(method, url, body));
                            }
                            break;
                        case "take":
                            if (resp.getInt("code") < 300) {
                                dbHelper.savePhoto(params.getString("dbid"), resp.getString("data"));
                            } else {
                                resp.put("data", dbHelper.getPhoto(params.getString("dbid")));
                                resp.put("code", 200);
                            }
                            break;
                    }
                }
            } catch (InterruptedException | ExecutionException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            // URLs matching no pattern are sent as they are and queued when the code is above 300.
            Log.d(LOG_TAG,"=== НЕ ОПИСАН ОБРАБОТЧИК ===================== else url-" + url);
            try {
                resp = new Send(context).execute(method, url, body).get();
                if (resp.getInt("code") > 300) {
                    dbHelperStack.setStack(new DBStack(method, url, body));
                }
            } catch (InterruptedException | ExecutionException | JSONException e) {
                e.printStackTrace();
            }
        }
        // If a branch throws before assigning, or does nothing, resp is the empty object from the
        // top, with no "code" key.
        return resp;
    }
}
