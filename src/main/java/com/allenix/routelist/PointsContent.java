/*
 * Keeps the route's points in static lists that the points screen and its adapter share. refresh
 * clears ITEMS, reads "id_route_tmp" from preferences, starts a SendMonitor task with "GET" and
 * "rout_positions/" plus that id, and reloads the points from DBHelper. It then recomputes
 * activePoint, posActive and firstWait. If the adapter already exists, it is told to redraw. The
 * adapter reads these fields while binding, so refresh must run before the list is drawn.
 */
package com.allenix.routelist;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.allenix.routelist.db.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Для Точек по маршруту
 */
class PointsContent {

    static final List<WayPoint> ITEMS = new ArrayList<>();

    private static final Map<String, WayPoint> ITEM_MAP = new HashMap<>();

    // Был ли активный пункт
    static Boolean activePoint = false;

    // позиция активной точки, если её нет то 1я ожидающая
    static int posActive = 0;

    // для того чтобы показывать карту только у первой ожидающей
    static int firstWait = -1;

    private static void addItem(WayPoint item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.id, item);
    }

    static void refresh(Context context) {
        refresh(context, true);
    }

    static void refresh(Context context, Boolean forcibly) {

        ITEMS.clear();

        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        String pid = sPref.getString("id_route_tmp", ""); // Для Разных путёвок
        new SendMonitor(context).execute("GET","rout_positions/" + pid, null, null);

        DBHelper dbHelper = new DBHelper(context);

        activePoint = dbHelper.checkActivePoint(pid);
        List<WayPoint> pList = dbHelper.pointList(pid);

        int i = 0;

        // Both values are reset before the scan. A status 0 point sets posActive only once, and
        // any status 3 point overrides it. For example, statuses [1,0,3] give posActive 2. If
        // nothing matches, posActive becomes 0.
        posActive = -1;
        firstWait = -1;

        for (WayPoint wp : pList) {
            addItem(wp);

            if (wp.point_pass_status == 0 && posActive == -1){
                posActive = i;
            }

            if (wp.point_pass_status == 3) {posActive = i;}

            i++;
        }

        if (posActive<0) posActive = 0;

        if (PointsFragment.pointsAdapter != null) {
            PointsFragment.pointsAdapter.notifyDataSetChanged();
        }

    }

}
