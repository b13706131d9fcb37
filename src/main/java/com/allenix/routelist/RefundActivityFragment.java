/*
 * Lists the return waybills for the active route list. onCreateView inflates the layout, creates
 * DBHelper and the preferences, and then starts DownloadTask. The task reads the refunds for
 * "active_route_list_id" off the main thread. Back on the main thread, it hides the title and
 * replaces the rows in ll with one inflated row per refund, showing its bid and date.
 */
package com.allenix.routelist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allenix.routelist.db.DBHelper;
import com.allenix.routelist.db.DBRefund;

import java.util.List;

/**
 * Вывод списка возвратов (накл.)
 */
public class RefundActivityFragment extends Fragment {

    private TextView tv;
    LinearLayout ll;

    Context context;
    DBHelper dbHelper;

    private SharedPreferences sPref;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_refund, container, false);

        ll = view.findViewById(R.id.ll_refund);
        tv = view.findViewById(R.id.tvTitle);

        context = view.getContext();

        dbHelper = new DBHelper(context);

        sPref = PreferenceManager.getDefaultSharedPreferences(context);

        // The task reads dbHelper and sPref, so both must be set before execute. Each time the
        // view is recreated, a new load starts.
        new DownloadTask().execute();

        return view;
    }


    @SuppressLint("StaticFieldLeak")
    private class DownloadTask extends AsyncTask<Void, Void, List<DBRefund> > {

        @Override
        protected List<DBRefund> doInBackground(Void... voids) {

                return  dbHelper.getRefundsList(sPref.getString("active_route_list_id", ""));

        }

        @Override
        protected void onPostExecute(final List<DBRefund> result) {

            // On an empty result the title stays visible and the existing rows are left unchanged.
            // A null result would throw here. A fragment already detached when the load ends has
            // no inflater, so nothing is shown then.
            if (isAdded() && !result.isEmpty()) {

                tv.setVisibility(View.GONE);

                // Old rows are removed first so that a reload does not show the same refunds
                // twice.
                ll.removeAllViewsInLayout();

                for (DBRefund refund : result) {

                    // The row is inflated with no parent, so layout_* attributes on its root
                    // element are ignored. The row then takes layout params from ll when it is
                    // added.
                    View ill = getLayoutInflater().inflate(R.layout.content_refund_f, null);

                    TextView cg_tv1 = ill.findViewById(R.id.cg_tv1);
                    TextView cg_tv2 = ill.findViewById(R.id.cg_tv2);

                    cg_tv1.setText(refund.bid);
                    cg_tv2.setText(refund.date);

                    ll.addView(ill);
                }

            }
        }
    }

}
