/*
 * Builds the in-memory route list from the server's "routs" response. refresh clears the list,
 * fetches data through SendMonitor using RoutesActivity.context, and turns each JSON entry into a
 * DummyItem whose fields are mostly preformatted text. While each entry is built, the route-state
 * preferences are read and updated, so the stored active route id and name follow the server data.
 * The field readers return placeholder text when a key is missing.
 */
package com.allenix.routelist;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RoutesContent {

    /**
     * Package-visible list of items in response order.
     */
    static final List<DummyItem> ITEMS = new ArrayList<>();
    /**
     * Keyed by idPoints, so a duplicate id replaces the map entry while ITEMS keeps both. refresh
     * clears only ITEMS, so entries here build up across refreshes.
     */
    private static final Map<String, DummyItem> ITEM_MAP = new HashMap<>();
    /**
     * Array from the last refresh. Every field reader indexes into it, so they work only after
     * refresh has assigned it.
     */
    private static JSONArray json;

    private static void addItem(DummyItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.idPoints, item);
    }

    /**
     * The state starts as all_closed. When route_in_work_result is "opened", every route is
     * passive except the one matching active_route_list_id, which becomes active and has its id
     * and name saved as the active route. When the value is "all_closed", the active route and
     * point are removed. These preference writes repeat for every item.
     */
    private static RoutesContent.DummyItem createDummyItem(int position) {

        String id = getJson("id", position);
        String sost = "all_closed";

        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(RoutesActivity.context);
        if ("opened".equals(sPref.getString("route_in_work_result", ""))) {
            sost = "passive";
            if (id.equals(sPref.getString("active_route_list_id",""))){
                sost = "active";
                sPref.edit().putString("id_route_active", getJson("id", position))
                        .putString("name", getJson("name", position)).apply();
            }
        } else if ("all_closed".equals(sPref.getString("route_in_work_result",""))) {
            sPref.edit().remove("id_route_active").remove("id_point_active").apply();
        }

        return new RoutesContent.DummyItem(
                id,
                getJson("name", position),
                getJson("points_total", position),
                getJson("places_total", position),
                sumTotal(position),
                getJson("task_total", position),
                routTime("start", position),
                routDate("start", position),
                routTime("finish", position),
                routTime("duration_accum_text", position),
                distance(position),
                sost,
                getJson("positions", position),
                getJson("start_latitude", position),
                getJson("start_longitude", position),
                getJson("end_latitude", position),
                getJson("end_longitude", position),

                makeDetails(position));
    }

    /**
     * sum_total and its currency arrive as JSON text, so each is parsed again. The result is
     * Utils.df of total_sum, a space, and the currency representation. Any missing key leaves
     * "######".
     */
    private static String sumTotal(int position) {
        String ret = "######";
        try {
            JSONObject tmp = json.getJSONObject(position);
            JSONObject sum = new JSONObject(tmp.getString("sum_total"));
            JSONObject currency = new JSONObject(sum.getString("currency"));
            ret = Utils.df(sum.getDouble("total_sum")) + " " + currency.getString("representation");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Expects "number unit", for example "12.3456 km" gives "12.35  km". The two spaces come from
     * unit keeping its leading space. Text without a space throws StringIndexOutOfBoundsException,
     * which is not caught.
     */
    private static String distance(int position) {
        String ret = "######";
        // The pattern keeps at least one integer digit and exactly two decimals, so 0.5 becomes
        // 0.50. The decimal separator follows the default locale.
        DecimalFormat df = new DecimalFormat("#0.00");
        try {
            JSONObject tmp = json.getJSONObject(position);
            JSONObject routDateJson = new JSONObject(tmp.getString("rout_date"));
            if (routDateJson.has("distance_accum_text")) {
                String text = routDateJson.getString("distance_accum_text");
                String number = text.substring(0, text.indexOf(" "));
                String formatted = df.format(Double.parseDouble(number));
                String unit = text.substring(text.indexOf(" "));
                ret = formatted + " " + unit;
            } else
                Log.e("===RoutesContent===", "missing distance_accum_text");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * A value shaped like YYYY-MM-DDThh:mm:ss is longer than 16 characters, so characters 11 to 15
     * (hh:mm) are kept. Shorter text, such as a duration, passes through unchanged. A missing key
     * leaves "? ? ?".
     */
    private static String routTime(String name, int position) {
        String ret = "? ? ?";
        try {
            JSONObject tmp = json.getJSONObject(position);
            ret = new JSONObject(tmp.getString("rout_date")).getString(name);
            if (ret.length() > 16) ret = ret.substring(11,16);
        } catch (JSONException ignored) {
        }
        return ret;
    }

    /**
     * For a full timestamp, the first ten characters YYYY-MM-DD are kept with dashes turned into
     * slashes, giving YYYY/MM/DD. Shorter text is returned as is.
     */
    private static String routDate(String name, int position) {
        String ret = "? ? ?";
        try {
            JSONObject tmp = json.getJSONObject(position);
            ret = new JSONObject(tmp.getString("rout_date")).getString(name);
            if (ret.length() > 16) ret = ret.substring(0,10).replaceAll("-", "/");
        } catch (JSONException ignored) {
        }
        return ret;
    }

    /**
     * Every value is read as a string, so a numeric points_total of 5 gives "5". A missing key or
     * index gives "######".
     */
    private static String getJson(String name, int position) {
        String ret = "######";
        try {
            JSONObject tmp = json.getJSONObject(position);
            ret = tmp.getString(name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Builds filler text: position 2 gives the heading line followed by two extra lines.
     */
    private static String makeDetails(int position) {
        StringBuilder builder = new StringBuilder();
        builder.append("Details about Item: ").append(position);
        for (int i = 0; i < position; i++) {
            builder.append("\nMore details information here.");
        }
        return builder.toString();
    }

    static void refresh() {
        refresh(true);
    }

    /**
     * ITEMS is cleared first, so a failed request or malformed data leaves the list empty. The
     * response's "data" field is itself JSON text and is parsed a second time before "routs" is
     * read.
     */
    static void refresh(Boolean forcibly) {
        ITEMS.clear();
        try {
            JSONObject temp = new SendMonitor(RoutesActivity.context).execute("GET",
                    "routs", null, null);
            temp = new JSONObject(temp.getString("data"));
            json = temp.getJSONArray("routs");
            for (int i = 0; i < json.length(); i++)
                addItem(createDummyItem(i));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Display record for one route. Every field except the four coordinates is stored as text.
     */
    static class DummyItem {

        /**
         * Route list id. It is the map key, the value sent in activation requests, and the string
         * form of the item.
         */
        final String idPoints;
        final String name;
        final String points;
        final String places;
        final String value;
        final String distributing;
        final String timeSt;
        final String dateSt;
        final String timeF;
        final String durationT;
        final String durationL;
        /**
         * One of all_closed, passive or active, as chosen in createDummyItem.
         */
        final String sost;
        final String track;
        final String details;
        final Double slat, slng, elat, elng;

        DummyItem(String idPoints, String name, String points, String places, String value,
                  String distributing, String timeSt, String dateSt, String timeF, String durationT,
                  String durationL, String sost, String track, String slat, String slng,
                  String elat, String elng, String details) {

            this.idPoints = idPoints;
            this.name = name;
            this.points = points;
            this.places = places;
            this.value = value;
            this.distributing = distributing;
            this.timeSt = timeSt;
            this.dateSt = dateSt;
            this.timeF = timeF;
            this.durationT = durationT;
            this.durationL = durationL;
            this.sost = sost;
            this.track = track;
            this.details = details;

            // Coordinates are parsed here. The "######" placeholder, "null" or any other
            // non-numeric text gives a null coordinate instead of failing the whole list.
            this.slat = coordinate(slat);
            this.slng = coordinate(slng);
            this.elat = coordinate(elat);
            this.elng = coordinate(elng);
        }

        private static Double coordinate(String text) {
            try {
                return Double.parseDouble(text);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /**
         * The id doubles as the string form, for example in adapters that print items.
         */
        @Override
        public String toString() {
            return idPoints;
        }
    }
}
