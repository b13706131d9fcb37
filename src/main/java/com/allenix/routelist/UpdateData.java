package com.allenix.routelist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.allenix.routelist.db.DBHelper;
import com.allenix.routelist.db.DBHelperDate;

/**
 * "all" (RoutesActivity, menu update): forgets the fetch times and reloads and redraws the routes.
 * "pack" (ServTimer, after a sync): keeps only the points of the current routes.
 */
class UpdateData extends AsyncTask<String, Void, String> {
    private static final String LOG_TAG = "--UpdateData--";
    @SuppressLint("StaticFieldLeak")
    private Context context;

    UpdateData(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        Log.d(LOG_TAG, params[0]);
        switch (params[0]) {
            case "all":
                // Без отметок времени все запросы пойдут в сеть заново
                new DBHelperDate(context).dropTime();
                break;
            case "pack":
                new DBHelper(context).clearPoints();
                break;
        }
        return params[0];
    }

    @Override
    protected void onPostExecute(String mode) {
        if ("all".equals(mode)) {
            // The routes are reloaded here, on the UI thread, by a new RoutesFragment: the reload
            // goes through SendMonitor, which waits for a Send task, and that task would queue
            // behind this one on the serial executor if it were started from doInBackground.
            // commitNow builds the new list before the progress image is hidden.
            ((RoutesActivity) context).getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new RoutesFragment()).commitNowAllowingStateLoss();
            RoutesActivity.progressGif.setVisibility(View.GONE);
            RoutesActivity.progressBack.setVisibility(View.GONE);
        }
    }
}
