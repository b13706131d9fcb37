package com.allenix.routelist;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.GeoApiContext;
import com.google.maps.android.SphericalUtil;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;

/**
 * Общие константы и вспомогательные функции
 */
class Utils {

    static boolean SET_DEBUG = false;
    static boolean SET_TOAST = false;

    // Ключ Google, приходит с маршрутами (SendMonitor)
    static String google_api_key;

    // Валюты: подпись после суммы и цифровой код, индекс = позиция в списке выбора
    static final String[] mCurr = {" грн", " руб", " $", " €"};
    static final int[] mICurr = {980, 643, 840, 978};

    // Типы оплаты: наличные, безнал
    static final String[] mTypePay = {"c", "b"};

    // Минимальная диагональ границ карты, м
    private static final double MIN_DIAGONAL = 1000;

    /**
     * Index of the currency code in mICurr; an unknown code gives 0.
     */
    static int getCodeCurr(int code) {
        for (int i = 0; i < mICurr.length; i++)
            if (mICurr[i] == code) return i;
        return 0;
    }

    /**
     * Index of the payment type in mTypePay as text; an unknown type gives "0".
     */
    static String getCodeType(String type) {
        for (int i = 0; i < mTypePay.length; i++)
            if (mTypePay[i].equals(type)) return String.valueOf(i);
        return "0";
    }

    static String df(double d) {
        return new DecimalFormat("#0.00").format(d);
    }

    // "yyyy-MM-ddTHH:mm:ss" -> "HH:mm"
    static String myGetTime(String dt) {
        return dt.length() >= 16 ? dt.substring(11, 16) : dt;
    }

    // "yyyy-MM-ddTHH:mm:ss" -> "dd.MM.yyyy"
    static String myGetDateR(String dt) {
        return dt.length() >= 10 ?
                dt.substring(8, 10) + "." + dt.substring(5, 7) + "." + dt.substring(0, 4) : dt;
    }

    static String url_code(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return s;
        }
    }

    static String encodeImage(Bitmap bm) {
        return encodeImage(bm, 100);
    }

    // JPEG в Base64 без переносов строк
    static String encodeImage(Bitmap bm, int quality) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Bounds of the builder, widened around their centre so that the diagonal is at least
     * MIN_DIAGONAL: the camera then never zooms in too close on points lying near each other.
     */
    static LatLngBounds createBoundsWithMinDiagonal(LatLngBounds.Builder builder) {
        LatLng center = builder.build().getCenter();
        builder.include(SphericalUtil.computeOffset(center, MIN_DIAGONAL / 2, 45));
        builder.include(SphericalUtil.computeOffset(center, MIN_DIAGONAL / 2, 225));
        return builder.build();
    }

    static GeoApiContext getGeoContext() {
        return new GeoApiContext.Builder().apiKey(google_api_key).build();
    }

    // Организация водителя - "Весна" (оплата не требуется)
    static boolean vesna(Context context) {
        return "Весна".equals(PreferenceManager.getDefaultSharedPreferences(context).getString("d_organization", ""));
    }

    // Запускает ServGPS, если он не работает
    @SuppressWarnings("deprecation")
    static void checkGPS(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : am.getRunningServices(Integer.MAX_VALUE))
            if (ServGPS.class.getName().equals(service.service.getClassName())) return;
        context.startService(new Intent(context, ServGPS.class));
    }
}
