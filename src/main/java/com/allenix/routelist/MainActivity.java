package com.allenix.routelist;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Точка входа и экран администратора (лог). Asks the permissions the services need; while first is
 * true (a launch of the app) it starts ServTimer and ServGPS and goes on to RoutesActivity.
 */
public class MainActivity extends AppCompatActivity {
    private static final String LOG_TAG = "--MainActivity--";
    private static final int PERMISSIONS_REQUEST = 1;
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA};

    // Запуск приложения: дальше к маршрутам, иначе показываем лог
    static boolean first = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.title_log);

        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        // The services and the routes screen wait for the answer, so the request is not hidden
        // behind RoutesActivity and ServGPS starts with the location permission already given.
        if (missing.isEmpty()) {
            goOn();
        } else {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSIONS_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST) goOn();
    }

    private void goOn() {
        Log.d(LOG_TAG, "first=" + first);
        if (first) {
            first = false;
            // Once per launch (the task's first screen, not a log visit after "Закрыть все"):
            // each start of ServTimer schedules one more timer task
            if (isTaskRoot()) {
                startService(new Intent(this, ServTimer.class));
                startService(new Intent(this, ServGPS.class));
            }
            startActivity(new Intent(this, RoutesActivity.class));
        }
    }
}
