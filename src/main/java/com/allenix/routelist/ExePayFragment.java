/*
 * Shows and records the payment for the current route point (ExeActivity.wayPoint and
 * ExeActivity.idpoi): it lists payments entered on the spot, lets the user add, merge or delete
 * them, and captures a customer signature to close the point. onCreate parses the point's stored
 * payments and pay_fact JSON, and refresh then rebuilds the whole screen from that state plus the
 * ExeActivity.active and done_pay flags. Confirming with a signature goes through sendPay, which
 * builds the request body, saves payments and signature locally and queues a POST in
 * DBHelperStack. The host activity must implement OnFragmentInteractionListener and is told about
 * results by integer codes.
 */
package com.allenix.routelist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.allenix.routelist.db.DBHelper;
import com.allenix.routelist.db.DBHelperLog;
import com.allenix.routelist.db.DBHelperSignature;
import com.allenix.routelist.db.DBHelperStack;
import com.allenix.routelist.db.DBStack;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Экран расчетов
public class ExePayFragment extends Fragment {
    private static final String TAG = "--ExePayFragment--";
    /**
     * Payments entered at this point, keyed by the type spinner position followed by the currency
     * spinner position (for example "02"), or "def" for the default full-sum entry; each value is
     * a JSON object stored as a string, so readers re-parse it with new
     * JSONObject(getString(key)). Being static, it is shared by every instance and replaced in
     * onCreate.
     */
    static JSONObject payments;
    /**
     * Static; setSignature resets it for each point and looks it up from pay_fact only when the
     * signature is not in the local database.
     */
    static String signature_id = "";
    /**
     * Payments already recorded for the point, parsed from wayPoint.pay_fact; setSignature reads
     * it only to find a signature_id.
     */
    private JSONArray pay_fact;
    private View view;
    /**
     * Container for the payment rows; refresh clears it and showPaymentsList refills it.
     */
    LinearLayout ll;
    Button pay_bt1, pay_bt2;
    private OnFragmentInteractionListener mListener;
    private DecimalFormat df;
    private DBHelper dbHelper;
    private DBHelperLog dbHelperLog;
    private Context context;
    /**
     * Mode flag from Utils.vesna: when set, no sum is shown or sent and "without payment" is the
     * only confirm option.
     */
    private boolean vesna;

    public ExePayFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        vesna = Utils.vesna(context);
        // Strings of three characters or fewer, such as "{}" or an empty string, are treated as no
        // payments and give an empty object.
        if (ExeActivity.wayPoint.payments.length() > 3) {
            try {
                payments = new JSONObject(ExeActivity.wayPoint.payments);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            payments = new JSONObject();
        }
        // Same length guard for pay_fact: "[]" or shorter yields an empty array.
        if (ExeActivity.wayPoint.pay_fact.length() > 3) {
            try {
                pay_fact = new JSONArray(ExeActivity.wayPoint.pay_fact);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            pay_fact = new JSONArray();
        }
        df = new DecimalFormat("#0.00");
        // Database helpers are kept for the fragment's life; sendPay uses both from inside the
        // Glide callback.
        dbHelper = new DBHelper(context);
        dbHelperLog = new DBHelperLog(context);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The buttons and container are looked up before refresh, because refresh and the methods
        // it calls use these fields.
        view = inflater.inflate(R.layout.fragment_exe_pay, container, false);
        pay_bt1 = view.findViewById(R.id.pay_bt1);
        pay_bt2 = view.findViewById(R.id.pay_bt2);
        ll = view.findViewById(R.id.fep_ll);
        refresh();
        return view;
    }

    /**
     * Rebuilds the whole screen from payments, the point and ExeActivity flags; it runs on
     * creation and again after a payment is added or deleted, so every visibility decision is made
     * fresh each time.
     */
    private void refresh() {
        // Clearing first keeps rows from being duplicated when refresh runs again.
        ll.removeAllViews();
        // A positive planned sum shows that sum with its currency symbol, unless vesna mode hides
        // it; with no planned sum and no entered payments the screen says no payment is required
        // and the reject button is hidden.
        if (Float.parseFloat(ExeActivity.wayPoint.sum_pay) > 0) {
            if (vesna) {
                ((TextView) view.findViewById(R.id.p_sum)).setText(getString(R.string.No_payment_required));
                view.findViewById(R.id.p_tv1).setVisibility(View.INVISIBLE);
            } else {
                ((TextView) view.findViewById(R.id.p_sum)).setText(String.format("%s%s", Utils.df(Double.parseDouble(ExeActivity.wayPoint.sum_pay)), Utils.mCurr[Utils.getCodeCurr(ExeActivity.wayPoint.sum_pay_valute)]));
            }
        } else
            // Платежей не было
            if (payments.length() == 0) {
                pay_bt1.setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.p_sum)).setText(getString(R.string.No_payment_required));
                view.findViewById(R.id.p_tv1).setVisibility(View.INVISIBLE);
            }
        // The p_cl1 block is hidden only when there are payments and the route is not active, i.e.
        // a read-only view of a paid point.
        if (payments.length() > 0 && !ExeActivity.active)
            view.findViewById(R.id.p_cl1).setVisibility(View.GONE);
        else
            view.findViewById(R.id.p_cl1).setVisibility(View.VISIBLE);
        // The buttons work only on an active route whose payment is not done yet; otherwise the
        // buttons, the plus icon and pay_ll_s are all hidden.
        if (ExeActivity.active && !ExeActivity.wayPoint.done_pay) {
            // Инициализация кнопок расчетов
            if (payments.length() > 0) {
                pay_bt1.setVisibility(View.GONE);
                pay_bt2.setText(getString(R.string.Payment_accepted));
            } else {
                // Reject is offered only when there are no entered payments, a positive planned
                // sum and vesna mode is off; otherwise the confirm button becomes "Without
                // payment".
                if (!vesna && Float.parseFloat(ExeActivity.wayPoint.sum_pay) > 0) {
                    pay_bt1SetOnClickListener(); // Отказаться
                    pay_bt2.setText(getString(R.string.Payment_accepted));
                } else {
                    pay_bt1.setVisibility(View.GONE);
                    pay_bt2.setText(R.string.Without_payment);
                }
            }
            // Confirm is wired in every active, unpaid case, whatever its label.
            pay_bt2SetOnClickListener();
        } else {
            pay_bt1.setVisibility(View.GONE);
            pay_bt2.setVisibility(View.GONE);
            view.findViewById(R.id.iv_plus).setVisibility(View.GONE);
            view.findViewById(R.id.pay_ll_s).setVisibility(View.GONE);
        }
        // Список платежей
        showPaymentsList();

        // Signature and plus handling run after the list, even in read-only mode, so a stored
        // signature is still shown.
        setSignature();

        if (ExeActivity.active)
            setPlus();
    }

    // Назначаем функцию на плюс
    private void setPlus() {

        // The same check as the caller, so calling setPlus alone on an inactive route does
        // nothing.
        if(ExeActivity.active){
            view.findViewById(R.id.iv_plus).setVisibility(View.VISIBLE);

            view.findViewById(R.id.iv_plus).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addPay(v);
                }
            });
        }

    }

    /**
     * Shows the signature image for the point: first from DBHelperSignature, otherwise by fetching
     * it from the server using a signature_id found in pay_fact, caching the result locally so the
     * next call takes the database branch.
     */
    private void setSignature() {
        view.findViewById(R.id.ll_sign).setVisibility(View.GONE);
        String dbSign = new DBHelperSignature(context).getSignature(ExeActivity.idpoi);

        // An empty string from the database means no stored signature for this point.
        if (!dbSign.equals("")) {
            view.findViewById(R.id.ll_sign).setVisibility(View.VISIBLE);
            // Stored signatures are data URLs; the JPEG data-URL prefix is stripped before Base64
            // decoding into a Bitmap.
            byte[] decodedString = Base64.decode(dbSign.replace("data:image/jpeg;base64,", ""), Base64.DEFAULT);
            Bitmap ret = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            ((ImageView) view.findViewById(R.id.p_iv)).setImageBitmap(ret);
            signature_id = "";
            Log.e(TAG, "Подпись из базы");
        } else {
            signature_id = "";
            // Takes the first pay_fact entry with a non-empty signature_id; entries without the
            // key set it back to "" and the scan goes on.
            for (int i = 0; i < pay_fact.length(); i++) {
                JSONObject jsonObject;
                try {
                    jsonObject = pay_fact.getJSONObject(i);
                    signature_id = jsonObject.has("signature_id") ? jsonObject.getString("signature_id") : "";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!signature_id.equals("")) break;
            }
            if (!signature_id.equals("")) {
                JSONObject outJSON = null;
                try {
                    // The Send task is started and get() blocks until its JSONObject result is
                    // ready, so the signature is in place before refresh returns.
                    outJSON = new Send(context).execute("GET", "signatures/" + signature_id + "/", null).get();
                    // Only a 200 code shows the block; any other code leaves ll_sign hidden, as
                    // set at the top of this method.
                    if (outJSON.getInt("code") == 200) {
                        view.findViewById(R.id.ll_sign).setVisibility(View.VISIBLE);
                        JSONObject rawjson = new JSONObject(outJSON.getString("data"));
                        // The fetched data URL is saved under the point id before decoding, so
                        // later refreshes read it from the database.
                        new DBHelperSignature(context).saveSignature(ExeActivity.idpoi, rawjson.getString("picture_signature_data_url"));
                        byte[] decodedString = Base64.decode(rawjson.getString("picture_signature_data_url").replace("data:image/jpeg;base64,", ""), Base64.DEFAULT);
                        Bitmap ret = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        ((ImageView) view.findViewById(R.id.p_iv)).setImageBitmap(ret);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Wires the reject flow: a reason dialog, then a signature dialog, then sendPay with reject
     * true, which sends no payments.
     */
    private void pay_bt1SetOnClickListener() {
        pay_bt1.setVisibility(View.VISIBLE);
        pay_bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reason spinner is filled from the spRejectPay array; OK moves on to the
                // signature dialog.
                View subView = LayoutInflater.from(context).inflate(R.layout.dialog_reject, null);
                subView.findViewById(R.id.textureView);
                Spinner spType = subView.findViewById(R.id.SpinnerType);
                String[] rejectReasons = getResources().getStringArray(R.array.spRejectPay);
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, rejectReasons);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spType.setAdapter(spinnerArrayAdapter);
                ((TextView) subView.findViewById(R.id.Title)).setText("Отказ от оплаты");
                new AlertDialog.Builder(context)
                        .setView(subView)
                        .setNegativeButton(R.string.sCancel, null)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Запрос подписи
                                View subView = LayoutInflater.from(context).inflate(R.layout.dialog_pay, null);
                                MyTextureView subSV = subView.findViewById(R.id.textureView);
                                new AlertDialog.Builder(context)
                                        .setView(subView)
                                        .setTitle(R.string.Signature)
                                        .setNegativeButton(R.string.sCancel, null)
                                        .setPositiveButton(R.string.Continue, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Both dialogs are non-cancelable, so only Cancel or
                                                // Continue leave them.
                                                sendPay(subSV, true);
                                            }
                                        })
                                        .setCancelable(false)
                                        .create().show();
                            }
                        })
                        .setCancelable(false)
                        .create().show();
            }
        });
    }

    private void pay_bt2SetOnClickListener() {
        pay_bt2.setVisibility(View.VISIBLE);
        pay_bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Key "10" is type position 1 with currency 0, the entry addPay creates for
                // cashless payment; the host is told with code 3 before the signature dialog
                // opens.
                if (payments.has("10") && mListener != null)
                    mListener.onFragmentInteraction(3);

                View subView = LayoutInflater.from(context).inflate(R.layout.dialog_pay, null);
                MyTextureView subSV = subView.findViewById(R.id.textureView);
                new AlertDialog.Builder(context).setView(subView)
                        .setTitle(R.string.Signature)
                        .setNegativeButton(R.string.sCancel, null)
                        .setPositiveButton(R.string.Continue, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // reject is false here, so the entered payments, or the default
                                // full-sum payment, are sent.
                                sendPay(subSV, false);
                            }
                        })
                        .setCancelable(false)
                        .create().show();
            }
        });
    }

    /**
     * Adds one row per entry in payments, with a cash or card icon, the formatted sum and
     * currency, and a delete icon when editing is allowed.
     */
    private void showPaymentsList() {
        if (payments.length() > 0) {
            Iterator<String> iter = payments.keys();
            while (iter.hasNext()) {
                try {
                    String key = iter.next();
                    // Each value is stored as a JSON string and is parsed again here; a bad entry
                    // is logged and skipped while the other rows are still added.
                    JSONObject jsonObject = new JSONObject(payments.getString(key));
                    View ill = getLayoutInflater().inflate(R.layout.content_pay, null);
                    if (jsonObject.getString("type_payment").equals("c")) {
                        ((ImageView) ill.findViewById(R.id.iv1_pay)).setImageResource(R.drawable.p_cash);
                    } else {
                        ((ImageView) ill.findViewById(R.id.iv1_pay)).setImageResource(R.drawable.p_card);
                    }

                    // The hidden dummy view keeps the row's payments key, so the delete handler
                    // knows which entry to remove.
                    final TextView dummy = ill.findViewById(R.id.dummy);
                    dummy.setText(key);

                    TextView tv_pay = ill.findViewById(R.id.tv_pay);
                    // Prefixing "0" lets an empty sum parse as 0 and leaves a number's value
                    // unchanged: "12.5" becomes "012.5", which is 12.5.
                    tv_pay.setText(String.format("%s%s", Utils.df(Double.parseDouble("0" + jsonObject.getString("sum_payment"))), Utils.mCurr[Utils.getCodeCurr(jsonObject.getInt("currency_code"))]));

                    // Rows are read-only when the route is inactive or the payment is done; the
                    // delete icon is hidden but keeps its space.
                    if (!ExeActivity.active || ExeActivity.wayPoint.done_pay) {
                        ill.findViewById(R.id.iv2_pay).setVisibility(View.INVISIBLE);
                    } else {
                        ill.findViewById(R.id.iv2_pay).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AlertDialog.Builder(view.getContext())
                                        .setMessage(getString(R.string.Confirm_Payment_Deletion))
                                        .setNegativeButton(R.string.sCancel, null)
                                        .setPositiveButton(R.string.Remove, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Deletion changes only the in-memory payments
                                                // object; it reaches the database when sendPay calls
                                                // updatePayments.
                                                payments.remove(dummy.getText().toString());
                                                refresh();
                                            }
                                        })
                                        .setCancelable(false)
                                        .create().show();
                            }
                        });
                    }
                    ll.addView(ill);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Encodes the bitmap as JPEG at quality 100 into a byte array, the form passed to Glide.
     */
    private byte[] bitmapToByte(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Finishes the point: the drawn signature is scaled in the background, then the request body
     * is built, payments and signature are saved locally and a POST is queued in DBHelperStack.
     * When reject is true, the payments array is sent empty.
     */
    private void sendPay(MyTextureView subSV, final Boolean reject) {
        Log.d("Photo", "нажали сохранить");
        // The signature bitmap is taken from the dialog's MyTextureView.
        Bitmap bImg = subSV.getBmp();

        // Glide decodes the JPEG bytes and center-crops them to 512x512; everything in
        // onResourceReady runs only when that asynchronous load finishes.
        Glide.with(context)
                .load(bitmapToByte(bImg))
                .asBitmap()
                .centerCrop()
                .override(512, 512)
                .into(new SimpleTarget<Bitmap>(512, 512) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        Log.d("Photo", "onResourceReady");
                        Log.d("Photo", "Bitmap Dimen : " + resource.getWidth() + "x" + resource.getHeight());
                        view.findViewById(R.id.ll_sign).setVisibility(View.VISIBLE);
                        ImageView piv = view.findViewById(R.id.p_iv); // Проверка что изображение отображается
                        // A minimum height equal to the width keeps the square image from being
                        // squeezed.
                        piv.setMinimumHeight(piv.getWidth()); // Квадратная высота для фото
                        piv.setImageBitmap(resource); // Вставляем в ImageView изображение
                        Log.e(TAG, "+++++++++++++++++++++++++++++++" + resource.getHeight() + "X" + resource.getWidth());

                        // The image is sent and stored as a JPEG data URL, the same form
                        // setSignature strips before decoding.
                        String sImg = "data:image/jpeg;base64," + Utils.encodeImage(resource); // Отправляемое изображение
                        try {
                            JSONObject jsonObject;
                            JSONObject post = new JSONObject();
                            post.put("customer_code", "sss");
                            post.put("name", "sss");
                            post.put("picture_signature_data_url", sImg);

                            // Filled from payments unless this is a rejection; in vesna mode with
                            // no entered payments it stays empty.
                            JSONArray paymentsArray = new JSONArray();
                            // При отказе платежи не передаются
                            if (!reject) {
                                // Есть платежи?
                                if (payments.length() > 0) {
                                    Iterator<String> iter = payments.keys();
                                    while (iter.hasNext()) {
                                        String key = iter.next();
                                        jsonObject = new JSONObject(payments.getString(key));
                                        JSONObject pay = new JSONObject();
                                        // Type "c" maps to cash "c"; any other type is sent as
                                        // "b". Sum, currency and date are copied in both cases.
                                        if (jsonObject.getString("type_payment").equals("c")) {
                                            pay.put("sum_payment", jsonObject.getDouble("sum_payment"));
                                            pay.put("currency_code", jsonObject.getInt("currency_code"));
                                            pay.put("date_payment", jsonObject.getString("date_payment"));
                                            pay.put("type_of_payment", "c");
                                        } else {
                                            pay.put("sum_payment", jsonObject.getDouble("sum_payment"));
                                            pay.put("currency_code", jsonObject.getInt("currency_code"));
                                            pay.put("date_payment", jsonObject.getString("date_payment"));
                                            pay.put("type_of_payment", "b");
                                        }
                                        paymentsArray.put(pay);
                                    }

                                    // Платежей нет
                                } else {
                                    // With no entered payments outside vesna mode, one cash
                                    // payment of the whole planned sum in the planned currency is
                                    // sent.
                                    if (!vesna) { // Для весны сумма не пишется
                                        JSONObject pay = new JSONObject();
                                        String sDate = String.valueOf(DateFormat.format("yyyy-MM-ddTkk:mm:ss", new java.util.Date())).replace(" ", "T");
                                        pay.put("sum_payment", ExeActivity.wayPoint.sum_pay);
                                        pay.put("currency_code", ExeActivity.wayPoint.sum_pay_valute);
                                        pay.put("date_payment", sDate);
                                        pay.put("type_of_payment", "c");
                                        // The array holds this same object, so the signature_id
                                        // and type_payment added next also appear in the posted
                                        // entry.
                                        paymentsArray.put(pay);
                                        // Запись в базу
                                        pay.put("signature_id", signature_id);
                                        pay.put("type_payment", "c");
                                        // The default payment is also kept under key "def", so it
                                        // is saved with the other payments and later shown as a
                                        // cash row.
                                        payments.put("def", pay.toString());
                                    }
                                }
                            }
                            post.put("payments", paymentsArray);

                            JSONObject place = new JSONObject();

                            String sDate = String.valueOf(DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date())); // Текущая дата
                            place.put("user_agent", ExeActivity.sPref.getString("set_user_agent", "Не определено")); // user_agent
                            // Coordinates are kept in preferences as the long bits of a double; a
                            // missing value gives bits 0, which is 0.0.
                            place.put("latitude", Double.longBitsToDouble(ExeActivity.sPref.getLong("set_loc_lat", 0))); // latitude
                            place.put("longitude", Double.longBitsToDouble(ExeActivity.sPref.getLong("set_loc_lng", 0))); // longitude
                            // The stored fix time is in milliseconds and the server gets seconds:
                            // 1700000000123 becomes 1700000000.
                            place.put("unix_timestamp", ExeActivity.sPref.getLong("set_loc_time", 0) / 1000); // unix_timestamp
                            place.put("accuracy", ExeActivity.sPref.getString("set_accuracy", "0")); // accuracy
                            place.put("time_client", sDate); // time_client

                            post.put("place", place);
                            String strPay = post.toString();
                            // The endpoint path holds the active route id from preferences and the
                            // point id. Payments and signature are saved locally before the
                            // request is queued.
                            String ssPay = "add_payments/" + ExeActivity.sPref.getString("id_route_active", "") + "/" + ExeActivity.idpoi + "/";

                            // Сохранить платеж
                            dbHelper.updatePayments(ExeActivity.idpoi, payments.toString());
                            // Сохранить изображение в базу
                            new DBHelperSignature(context).saveSignature(ExeActivity.idpoi, sImg);
                            // Logs the body size and payments, and writes a coloured HTML entry to
                            // DBHelperLog.
                            Log.e(TAG, "+++++++++++++++++++++++++++++++" + strPay.length());
                            Log.e(TAG, "+++++++++++++++++++++++++++++++" + post.getString("payments"));
                            dbHelperLog.log("<font color=\"purple\">=" + TAG + "= DBHelperStack " + ssPay + " (" + strPay.length() + ")<br>" + post.getString("payments") + "</font>");
                            // The POST is not sent here; it is stored in DBHelperStack with its
                            // method, path and body.
                            new DBHelperStack(context).setStack(new DBStack("POST", ssPay, strPay));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

        // These lines run right after the Glide load starts, before onResourceReady, so the point
        // is marked paid and the buttons hidden before the request is queued.
        ExeActivity.wayPoint.done_pay = true;
        ExeActivity.wayPoint.done_one = true;

        pay_bt1.setVisibility(View.GONE);
        pay_bt2.setVisibility(View.GONE);
        view.findViewById(R.id.pay_ll_s).setVisibility(View.GONE);

        // Code 1 tells the host that payment for the point has been confirmed.
        if (mListener != null)
            mListener.onFragmentInteraction(1);
    }

    // Окно добавления платежа
    private void addPay(View v) {
        // Opens the dialog for entering one payment: sum, currency and type; it merges into an
        // existing entry with the same type and currency or adds a new one, then saves the point
        // and refreshes.
        View subView = LayoutInflater.from(v.getContext()).inflate(R.layout.dialog_prepay, null);
        final EditText subEtH = subView.findViewById(R.id.pd_sum);
        final Spinner spCurr = subView.findViewById(R.id.SpinnerCurr);
        final Spinner spType = subView.findViewById(R.id.SpinnerType);

        spType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // выбрана безналичная оплата
                if (i == 1) {
                    // Type position 1 is cashless: the currency is forced to position 0 and
                    // locked, so cashless entries always get key "10".
                    spCurr.setSelection(0);
                    spCurr.setEnabled(false);
                } else {
                    spCurr.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        new AlertDialog.Builder(v.getContext())
                .setView(subView)
                .setNegativeButton(R.string.sCancel, null)
                .setPositiveButton(R.string.Continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The payment date is the current local time.
                        String sDate = String.valueOf(DateFormat.format("yyyy-MM-ddTkk:mm:ss", new java.util.Date())).replace(" ", "T");
                        try {
                            // An empty or non-numeric amount makes parseDouble throw
                            // NumberFormatException, and no payment is added.
                            double sum = Double.parseDouble(subEtH.getText().toString());
                            // Счёт уже есть?
                            if (payments.has("" + spType.getSelectedItemPosition() + spCurr.getSelectedItemPosition())) {
                                // The key joins the two spinner positions, e.g. type 0 with
                                // currency 2 gives "02"; an existing entry has the new amount
                                // added, so 100 plus 50 stores 150, and its date and signature_id
                                // are replaced.
                                JSONObject pay = new JSONObject(payments.getString("" + spType.getSelectedItemPosition() + spCurr.getSelectedItemPosition()));
                                pay.put("sum_payment", sum + pay.getDouble("sum_payment"));
                                // Positions are mapped to stored codes through Utils.mICurr and
                                // Utils.mTypePay.
                                pay.put("currency_code", Utils.mICurr[spCurr.getSelectedItemPosition()]);
                                pay.put("date_payment", sDate);
                                pay.put("type_payment", Utils.mTypePay[spType.getSelectedItemPosition()]);
                                // Запись в базу
                                pay.put("signature_id", signature_id);
                                payments.put("" + spType.getSelectedItemPosition() + spCurr.getSelectedItemPosition(), pay.toString());
                                // Нового нет, пишем новый
                            } else {
                                // No entry for this type and currency yet, so a new one is created
                                // under that key.
                                JSONObject pay = new JSONObject();
                                // A new payment keeps the amount as the raw text typed, while the
                                // merge branch above stores a double; showPaymentsList reads both
                                // forms with getString.
                                pay.put("sum_payment", subEtH.getText().toString());
                                pay.put("currency_code", Utils.mICurr[spCurr.getSelectedItemPosition()]);
                                pay.put("date_payment", sDate);
                                pay.put("type_payment", Utils.mTypePay[spType.getSelectedItemPosition()]);
                                // Запись в базу
                                pay.put("signature_id", signature_id);
                                payments.put("" + spType.getSelectedItemPosition() + spCurr.getSelectedItemPosition(), pay.toString());
                            }
                            // Сохраняем платежи в базу
                            ExeActivity.wayPoint.done_pay = false; // принять оплату
                            // Entering a payment clears done_pay, so the point needs confirming
                            // again, and the point is saved through DBHelper.ini before the screen
                            // is rebuilt.
                            DBHelper dbHelper = new DBHelper(context);
                            dbHelper.ini(ExeActivity.wayPoint); // сохраняем точку в базу
                            // refresh redraws the list and restores the confirm button, now
                            // labelled "Payment accepted".
                            refresh();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (NumberFormatException e) {
                            // Shown for an empty or non-numeric sum; the dialog closes without
                            // adding anything.
                            new AlertDialog.Builder(context)
                                    .setTitle(R.string.error)
                                    .setMessage(R.string.Filling_is_required)
                                    .setPositiveButton(R.string.ok, null)
                                    .create().show();
                        }
                    }
                })
                .setCancelable(false)
                .create().show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other host throws a RuntimeException
        // when the fragment attaches.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; every call site checks for null before notifying.
        mListener = null;
    }

    /**
     * Codes sent to the host: 1 after a payment or rejection is confirmed, 3 when a cashless
     * payment is present on confirm.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int code);
    }
}
