/*
 * Shows the stored log in a text view: the view first shows a waiting message, then a background
 * task reads the log from DBHelperLog, parses it as HTML and puts the styled text into the view.
 */
package com.allenix.routelist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allenix.routelist.db.DBHelperLog;

public class LogActivityFragment extends android.support.v4.app.Fragment {
    TextView tv;
    DBHelperLog dbHelperLog;
    Context context;

    public LogActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_log, container, false);
        context = rootView.getContext();
        // A new helper is built from the inflated view's context each time the view is created.
        dbHelperLog = new DBHelperLog(context);
        tv = rootView.findViewById(R.id.tvlog);
        tv.setText("ОЖИДАЙТЕ,,, идет загрузка лога.");

        // Started only after tv is assigned, since the task writes its result into it.
        new DownloadTask().execute();
        return rootView;
    }

    @SuppressLint("StaticFieldLeak")
    private class DownloadTask extends AsyncTask<Void, Void, Spanned> {

        @Override
        protected Spanned doInBackground(Void... params) {
            // The database read and the HTML parsing both run on the worker thread; only the
            // finished Spanned is handed back.
            String data=dbHelperLog.getLog();
            // create html text
            return Html.fromHtml(data);

        }

        @Override
        protected void onPostExecute(Spanned result) {//пользовательский инферфейс не доступен в фоновом потоке !!!
            tv.setText(result);
        }
    }
}
