/*
 * Models one stop of a route list. It is built either from a server JSON object or from a stored
 * database Cursor row, and getValues turns it back into ContentValues. The JSON constructor parses
 * values that arrive as JSON text inside strings, derives the payment flags and a payments map,
 * and resets the local progress flags and tasks. The Cursor constructor reads exactly the columns
 * that getValues writes, so a point keeps its values when stored and loaded again.
 * getValues(oldWP) lets a refreshed server copy be saved without losing progress already recorded
 * in the stored copy, and getCounterpartyCode gives a URL-encoded form of the counterparty code.
 */
package com.allenix.routelist;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.allenix.routelist.db.DBHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WayPoint {

    public String id;
    public String contact_person;
    public String contact_person_phone;
    public String sum_pay;
    public String tasks_count;
    public String address;
    public String formula_places;
    public String sum_order;
    /**
     * The point's own position; the JSON constructor parses it from string values.
     */
    public double geo_coords_latitude;
    public double geo_coords_longitude;
    public int places_count;
    public int point_pass_status;
    public String counterparty;
    public String commentary;
    public String counterparty_code;
    public String id_contact_person;
    public String contact_manager_phone;
    public String contact_manager;

    /**
     * Raw JSON array text of the products; products_length holds its element count so callers need
     * not parse it again.
     */
    public String products;
    public int products_length;
    public int sort_id;
    /**
     * Coordinates passed to the JSON constructor as onb_latp and onb_lngp, and stored under those
     * column names.
     */
    public double lat_p;
    public double lon_p;
    /**
     * JSON object text that maps type-plus-currency keys to payment JSON strings built from the
     * pay facts; pay_fact keeps the unprocessed array text.
     */
    public String payments;
    public String pay_fact;
    public int sum_pay_valute;
    public String route_list;
    public String tasks;
    /**
     * These wrapper flags start false so that the | merge in getValues can unbox them on a point
     * made with the no-argument constructor.
     */
    public Boolean pin_protection = false;

    public Boolean done_goods = false;
    public Boolean done_pay = false;
    public Boolean done_tasks = false;
    public Boolean done_one = false;
    public Boolean go = false;
    public Boolean ini = false;
    /**
     * Stored in the pos column; the JSON constructor always sets it to 0.
     */
    public int poi;
    /**
     * The JSON constructor sets these arrival and completion times to "???" when the server omits
     * them.
     */
    public String eta_time;
    public String toa_time;



    /**
     * Leaves every field at its declared default, for callers that fill the fields directly.
     */
    public WayPoint() {}

    /**
     * Any JSONException stops parsing at the failing key and is only printed, so the fields after
     * it keep their defaults: null references, zero numbers and false flags.
     */
    WayPoint(JSONObject wp, String onb_latp, String onb_lngp) {
        super();
        try {
            // The products, state_way_point, ETA, TOA and pay_fact values arrive as JSON text
            // inside strings, so each is parsed a second time.
            JSONArray prods = new JSONArray(wp.getString("products"));
            products_length = prods.length();

            JSONObject swp = new JSONObject(wp.getString("state_way_point"));
            JSONObject eta = new JSONObject(swp.getString("ETA"));
            JSONObject toa = new JSONObject(swp.getString("TOA"));

            // Missing keys give "???" instead of throwing, so absent times do not stop the rest of
            // the parse.
            eta_time = eta.has("arrival_time") ? eta.getString("arrival_time") : "???";
            toa_time = toa.has("point_done_time") ? toa.getString("point_done_time") : "???";


            sum_pay_valute = 0;
            // A value that is not an integer is logged and leaves 0; the nested catch keeps this
            // failure from ending the whole parse.
            try { sum_pay_valute = wp.getInt("sum_pay_valute"); } catch (JSONException e) {
                Log.e("=Error=","sum_pay_valute "+wp.getString("id")+" -> \""+wp.getString("sum_pay_valute")+"\"");
            }

            JSONArray pay_facts = new JSONArray(wp.getString("pay_fact"));

            // keyed by payment type code + currency code
            JSONObject payments = new JSONObject();

            done_pay = false;
            done_one = false;
            // Any recorded payment marks the point both paid and partly done, while an empty array
            // leaves both flags false.
            if (pay_facts.length() > 0) {
                done_pay = true;
                done_one = true;
                for (int i = 0; i < pay_facts.length(); i++) {
                    JSONObject pay_fact = pay_facts.getJSONObject(i);
                    JSONObject pay = new JSONObject();
                    pay.put("sum_payment", pay_fact.getString("sum"));
                    pay.put("currency_code", pay_fact.getString("currency"));
                    pay.put("date_payment", pay_fact.getString("date"));
                    pay.put("type_payment", pay_fact.getString("type_of_payment"));
                    // JSONObject.put replaces an existing key, so among facts with the same type
                    // and currency codes the last one wins. For example, if getCodeType gave "A"
                    // and getCodeCurr gave 3, the key would be "A3".
                    String typeCode = Utils.getCodeType(pay_fact.getString("type_of_payment"));
                    String currencyCode = String.valueOf(Utils.getCodeCurr(pay_fact.getInt("currency")));
                    // Each value is the payment's JSON text, not a nested object, so readers must
                    // parse it again.
                    payments.put(typeCode + currencyCode, pay.toString());
                }
            }
            this.payments = payments.toString();

            // The server copy carries no task list; a stored list survives only through
            // getValues(oldWP).
            tasks = "[]";

            id = wp.getString("id");
            contact_person = wp.getString("contact_person");
            contact_person_phone = wp.getString("contact_person_phone");
            sum_pay = wp.getString("sum_pay");
            tasks_count = wp.getString("tasks_count");
            address = wp.getString("address");
            formula_places = wp.getString("formula_places");
            sum_order =wp.getString("sum_order") ;
            places_count = wp.getInt("places_count");
            point_pass_status = wp.getInt("point_pass_status");
            sort_id = wp.getInt("sort_id");
            // Double.parseDouble throws NumberFormatException on non-numeric text, which the
            // JSONException catch does not handle, so the exception leaves the constructor.
            lat_p = Double.parseDouble(onb_latp);
            lon_p = Double.parseDouble(onb_lngp);
            geo_coords_latitude = Double.parseDouble(wp.getString("geo_coords_latitude"));
            geo_coords_longitude = Double.parseDouble(wp.getString("geo_coords_longitude"));
            counterparty = wp.getString("counterparty");

            products = wp.getString("products");
            poi = 0;
            route_list = wp.getString("route_list");
            // org.json's getBoolean accepts a JSON boolean or the strings "true" and "false".
            pin_protection = wp.getBoolean("pin_protection");

            commentary = wp.getString("commentary");
            counterparty_code = wp.getString("counterparty_code");
            id_contact_person = wp.getString("id_contact_person");
            contact_manager_phone = wp.getString("contact_manager_phone");
            contact_manager = wp.getString("contact_manager");
            pay_fact = wp.getString("pay_fact");

            // A fresh server copy always starts with these progress flags off; saved progress
            // comes back only through the OR merge in getValues(oldWP).
            done_goods = false;
            done_tasks = false;
            go = false;
            ini = false;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads one row by column name. pos fills poi, and onb_latp and onb_lngp fill lat_p and lon_p,
     * matching the names that getValues writes.
     */
    public WayPoint(Cursor cs){
        id = cs.getString(cs.getColumnIndex("id"));
        contact_person = cs.getString(cs.getColumnIndex("contact_person"));
        contact_person_phone = cs.getString(cs.getColumnIndex("contact_person_phone"));
        // The value is read as text and parsed, so a non-numeric stored value throws
        // NumberFormatException.
        sum_pay_valute = Integer.parseInt(cs.getString(cs.getColumnIndex("sum_pay_valute")));
        sum_pay = cs.getString(cs.getColumnIndex("sum_pay"));
        tasks_count = cs.getString(cs.getColumnIndex("tasks_count"));
        address = cs.getString(cs.getColumnIndex("address"));
        places_count = cs.getInt(cs.getColumnIndex("places_count"));
        products_length = cs.getInt(cs.getColumnIndex("products_length"));
        point_pass_status = cs.getInt(cs.getColumnIndex("point_pass_status"));
        sort_id = cs.getInt(cs.getColumnIndex("sort_id"));
        counterparty = cs.getString(cs.getColumnIndex("counterparty"));
        geo_coords_latitude = cs.getDouble(cs.getColumnIndex("geo_coords_latitude"));
        geo_coords_longitude = cs.getDouble(cs.getColumnIndex("geo_coords_longitude"));
        lat_p = cs.getDouble(cs.getColumnIndex("onb_latp"));
        lon_p = cs.getDouble(cs.getColumnIndex("onb_lngp"));
        eta_time = cs.getString(cs.getColumnIndex("eta_time"));
        toa_time = cs.getString(cs.getColumnIndex("toa_time"));

        poi = cs.getInt(cs.getColumnIndex("pos"));
        route_list = cs.getString(cs.getColumnIndex("route_list"));
        products = cs.getString(cs.getColumnIndex("products"));
        sum_order = cs.getString(cs.getColumnIndex("sum_order"));
        formula_places = cs.getString(cs.getColumnIndex("formula_places"));
        // Flags are stored as strings and decoded here with DBHelper.strToB, matching the
        // DBHelper.bToStr encoding that getValues writes.
        pin_protection = DBHelper.strToB(cs.getString(cs.getColumnIndex("pin_protection")));

        commentary = cs.getString(cs.getColumnIndex("commentary"));
        counterparty_code = cs.getString(cs.getColumnIndex("counterparty_code"));
        id_contact_person = cs.getString(cs.getColumnIndex("id_contact_person"));
        contact_manager_phone = cs.getString(cs.getColumnIndex("contact_manager_phone"));
        contact_manager = cs.getString(cs.getColumnIndex("contact_manager"));
        tasks = cs.getString(cs.getColumnIndex("tasks"));

        payments = cs.getString(cs.getColumnIndex("payments"));
        pay_fact = cs.getString(cs.getColumnIndex("pay_fact"));
        done_goods = DBHelper.strToB(cs.getString(cs.getColumnIndex("done_goods")));
        done_pay = DBHelper.strToB(cs.getString(cs.getColumnIndex("done_pay")));
        done_tasks = DBHelper.strToB(cs.getString(cs.getColumnIndex("done_tasks")));
        done_one = DBHelper.strToB(cs.getString(cs.getColumnIndex("done_one")));
        go = DBHelper.strToB(cs.getString(cs.getColumnIndex("go")));
        ini = DBHelper.strToB(cs.getString(cs.getColumnIndex("ini")));
    }

    /**
     * Used when there is no stored copy to merge, so the point's own flags and tasks are written
     * unchanged.
     */
    public ContentValues getValues(){
        return getValues(null);
    }

    /**
     * Builds a row with every column the Cursor constructor reads; when oldWP is given, its
     * progress state is merged in.
     */
    public ContentValues getValues(WayPoint oldWP){
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("contact_person", contact_person);
        cv.put("contact_person_phone", contact_person_phone);
        cv.put("sum_pay_valute", sum_pay_valute);
        cv.put("sum_pay", sum_pay);
        cv.put("tasks_count", tasks_count);
        cv.put("address", address);
        cv.put("places_count", places_count);
        cv.put("products_length", products_length);
        cv.put("point_pass_status", point_pass_status);
        cv.put("sort_id", sort_id);
        cv.put("counterparty", counterparty);
        cv.put("geo_coords_latitude", geo_coords_latitude);
        cv.put("geo_coords_longitude", geo_coords_longitude);
        cv.put("onb_latp", lat_p);
        cv.put("onb_lngp", lon_p);
        cv.put("eta_time", eta_time);
        cv.put("toa_time", toa_time);
        cv.put("pos", poi);
        cv.put("route_list", route_list);
        cv.put("products", products);
        cv.put("sum_order", sum_order);
        cv.put("formula_places", formula_places);
        cv.put("pin_protection", DBHelper.bToStr(pin_protection));
        cv.put("commentary", commentary);
        cv.put("counterparty_code", counterparty_code);
        cv.put("id_contact_person", id_contact_person);
        cv.put("contact_manager_phone", contact_manager_phone);
        cv.put("contact_manager", contact_manager);
        cv.put("payments", payments);
        cv.put("pay_fact", pay_fact);
        // state flags are merged with the stored point, and its tasks are kept
        if (oldWP != null) {
            // Logical OR keeps a stored true flag even when the fresh copy has it false. For
            // example, stored done_goods true and new false writes true, and a newly paid point
            // can still switch done_pay on.
            cv.put("ini", DBHelper.bToStr(oldWP.ini | ini));
            cv.put("done_one", DBHelper.bToStr(oldWP.done_one | done_one));
            cv.put("done_goods", DBHelper.bToStr(oldWP.done_goods | done_goods));
            cv.put("done_pay", DBHelper.bToStr(oldWP.done_pay | done_pay));
            cv.put("done_tasks", DBHelper.bToStr(oldWP.done_tasks | done_tasks));
            cv.put("go", DBHelper.bToStr(oldWP.go | go));
            cv.put("tasks", oldWP.tasks);
        } else {
            cv.put("ini", DBHelper.bToStr(ini));
            cv.put("done_one", DBHelper.bToStr(done_one));
            cv.put("done_goods", DBHelper.bToStr(done_goods));
            cv.put("done_pay", DBHelper.bToStr(done_pay));
            cv.put("done_tasks", DBHelper.bToStr(done_tasks));
            cv.put("go", DBHelper.bToStr(go));
            cv.put("tasks", tasks);
        }
        return cv;
    }

    /**
     * replaceAll takes a regex, so the dot is escaped; a bare "." would match and remove every
     * character. For example, A.B 1 becomes AB1 before encoding, and URLEncoder then
     * percent-encodes reserved characters such as "/" to %2F.
     */
    public String getCounterpartyCode() {
        String codeOfC = "";
        try {
            codeOfC = URLEncoder.encode(counterparty_code.replaceAll("\"","").replaceAll("\\.","").replaceAll(" ","")
                    , "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8; if this path were ever reached, the method would return
            // the empty string.
            e.printStackTrace();
        }
        return codeOfC;
    }
}
