/*
 * Shows the goods of the current route point (ExeActivity.wayPoint) as a list, lets the driver
 * hand over or reject all of them at once, and reports progress to the host activity through
 * numbered steps. makeGoods builds the list from the JSON in wayPoint.products and checks whether
 * any product is still IN_PROGRESS. It wires the two buttons and is called again after each status
 * change, so the list, the done flags and the host step 1 follow from the updated array. Barcode
 * hand-over goes through BarCodeActivity and comes back in onActivityResult. PIN-protected points
 * ask the host for the PIN (step 33) before any hand-over.
 */
package com.allenix.routelist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.aakira.expandablelayout.ExpandableWeightLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement OnFragmentInteractionListener (see onAttach). Goods state is
 * read from and written to the static ExeActivity.wayPoint, which is shared with the host.
 */
public class ExeGoodsFragment extends Fragment {
    /**
     * Request code passed to startActivityForResult for BarCodeActivity and matched in
     * onActivityResult.
     */
    static final int READ_BARCODE = 7654;
    private View view;
    private OnFragmentInteractionListener mListener;
    /**
     * Products of the point; each element has at least id, title, sum, photo_id, barcode and
     * status, which the code below reads. Set to null in onCreateView so the first makeGoods
     * parses it from wayPoint.products.
     */
    private JSONArray productsJSONArray;
    private  Context context;
    /**
     * Set once any product carries a non-empty barcode; it decides whether the second button scans
     * barcodes or hands over directly.
     */
    private Boolean fBC = false;
    private static final String LOG_TAG = "--ExeGoodsFragment-- ";
    /**
     * Static, so it refers to the view of the latest built list; each makeGoods call reassigns it
     * and hides it.
     */
    static TextView tvWrongCode;

    /**
     * Steps sent by this fragment: 1 when all goods are handled, 2 after every list build, 33 to
     * request the customer's PIN.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int step);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the dialogs, adapters and SendMonitor calls made from the click handlers.
        context = getActivity();

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_exe_goods, container, false);
        // Forces makeGoods to parse a fresh array from wayPoint.products instead of writing a
        // stale one back.
        productsJSONArray = null;
        makeGoods();
        return view;
    }

    @SuppressLint("DefaultLocale")
    private void makeGoods() {
        try {
            Log.d(LOG_TAG, "makeGoods");
            ((TextView) view.findViewById(R.id.counterparty_code)).setText(String.format(getString(R.string.CounterpartyCode), ExeActivity.wayPoint.counterparty_code));
            // The first build parses the stored string. Later builds run after statuses were
            // changed in memory, so they write the array back to wayPoint.products and keep the
            // shared point in step with the list.
            if (productsJSONArray == null) {
                productsJSONArray = new JSONArray(ExeActivity.wayPoint.products);
            } else {
                ExeActivity.wayPoint.products = productsJSONArray.toString();
            }
            // An empty array means the point has no product list, and a single summary row is
            // built from the point's place and sum fields instead.
            if (productsJSONArray.length() > 0) {
                LinearLayout ll = view.findViewById(R.id.goods_ll);
                ll.removeAllViewsInLayout();
                // Goods count as done when no product is IN_PROGRESS. For example, statuses DOWN
                // and REJECT give fDone true, while DOWN and IN_PROGRESS give false.
                Boolean fDone = true;
                for (int i = 0; i < productsJSONArray.length(); i++) {
                    if ("IN_PROGRESS".equals(productsJSONArray.getJSONObject(i).getString("status"))) {
                        fDone = false;
                        break;
                    }
                }
                // This runs before the buttons are wired below, because the button block reads
                // done_goods to decide whether to hide them.
                if (fDone) {
                    ExeActivity.wayPoint.done_goods = true;
                    ExeActivity.wayPoint.done_one = true;
                    if (mListener != null) mListener.onFragmentInteraction(1);
                } else {
                    ExeActivity.wayPoint.done_goods = false;
                }

                for (int i = 0; i < productsJSONArray.length(); i++) {
                    JSONObject jsonObject = productsJSONArray.getJSONObject(i);
                    View ill = getLayoutInflater().inflate(R.layout.content_goods, null);
                    TextView cg_tv1 = ill.findViewById(R.id.cg_tv1);
                    TextView cg_tv2 = ill.findViewById(R.id.cg_tv2);
                    cg_tv1.setText(jsonObject.getString("title"));
                    // A sum that parses to zero, such as "0.00", shows the no-payment text;
                    // "125.5" is formatted with Utils.df into the grn string. A sum that is not a
                    // number throws NumberFormatException, which the JSONException catch does not
                    // handle.
                    cg_tv2.setText(
                            (Float.parseFloat(jsonObject.getString("sum")) == 0)
                                    ?
                                    getString(R.string.Without_payment)
                                    :
                                    String.format(
                                            getString(R.string.grn),
                                            Utils.df(Double.parseDouble(jsonObject.getString("sum")))
                                    )
                    );
                    // The image address is the "dev" preference when that key is present, else the
                    // built-in server base, followed by photo_id. Tapping the thumbnail opens the
                    // same image in a dialog.
                    if (jsonObject.getString("photo_id").length() > 0) {
                        Glide.with(view.getContext()).load(
                                (ExeActivity.sPref.contains("dev") ?
                                        ExeActivity.sPref.getString("dev", "https://server.example")
                                        :
                                        "https://server.example"
                                ) + jsonObject.getString("photo_id")).centerCrop().into((ImageView) ill.findViewById(R.id.cg_iv)
                        );
                        ((ImageView) ill.findViewById(R.id.cg_iv)).setOnClickListener(v -> {
                                    // photo_id is read again inside the click, so the
                                    // JSONException has to be caught here and not by the outer
                                    // try.
                                    View subView = LayoutInflater.from(view.getContext()).inflate(R.layout.dialog_adr_photo, null);
                                    ImageView subImageView = subView.findViewById(R.id.ivAdrPhotoDialog);
                                    try {
                                        Glide.with(view.getContext())
                                                .load(
                                                        (ExeActivity.sPref.contains("dev") ?
                                                                ExeActivity.sPref.getString("dev", "https://server.example")
                                                                :
                                                                "https://server.example"
                                                        ) + jsonObject.getString("photo_id")
                                                ).into(subImageView);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    new AlertDialog.Builder(view.getContext())
                                            .setView(subView)
                                            .setPositiveButton(R.string.ok, null)
                                            .create()
                                            .show();
                                }
                        );
                    }
                    // Tapping a row expands or collapses its detail section t_el.
                    ill.setOnClickListener(v -> {
                        ExpandableWeightLayout mEL = v.findViewById(R.id.t_el);
                        mEL.toggle();
                    });
                    // fBC is set inside this loop, before the buttons are configured further down.
                    if (!"".equals(jsonObject.getString("barcode"))) fBC = true;
                    ll.addView(ill);
                }
            } else {
                // No product list: the row shows formula_places, and the second line shows the
                // place count, plus the order sum and currency when sum_order is not zero.
                Log.d(LOG_TAG, "-------------=== Одиночный товар!!!! такого быть не должно!!!!! Теперь должно ==----------------");
                LinearLayout ll = view.findViewById(R.id.goods_ll);
                ll.removeAllViewsInLayout();
                View ill = getLayoutInflater().inflate(R.layout.content_goods, null);
                TextView cg_tv1 = ill.findViewById(R.id.cg_tv1);
                TextView cg_tv2 = ill.findViewById(R.id.cg_tv2);
                ill.setOnClickListener(v -> {
                    ExpandableWeightLayout mEL = v.findViewById(R.id.t_el);
                    mEL.toggle();
                });

                cg_tv1.setText(ExeActivity.wayPoint.formula_places);
                if (Float.parseFloat(ExeActivity.wayPoint.sum_order) == 0) {
                    cg_tv2.setText(String.format(getString(R.string.Places_d_no_payment), ExeActivity.wayPoint.places_count));
                } else {
                    // The currency symbol is looked up by the code that Utils.getCodeCurr returns
                    // for sum_pay_valute.
                    cg_tv2.setText(String.format(getString(R.string.Places_d_s_s), ExeActivity.wayPoint.places_count, ExeActivity.wayPoint.sum_order, Utils.mCurr[Utils.getCodeCurr(ExeActivity.wayPoint.sum_pay_valute)]));
                }
                ll.addView(ill);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Button goods_bt1 = view.findViewById(R.id.goods_bt1);
        Button goods_bt2 = view.findViewById(R.id.goods_bt2);

        // Buttons work only while the host is active and the goods are not yet done; otherwise the
        // whole button bar is hidden.
        if (ExeActivity.active && !ExeActivity.wayPoint.done_goods) {
            goods_bt1.setOnClickListener(v -> {
                View subView = LayoutInflater.from(context).inflate(R.layout.dialog_reject, null);
                Spinner spType = subView.findViewById(R.id.SpinnerType);
                // The spinner positions match this array, so the selected position picks the
                // reject comment that is sent.
                final String[] rejectReasons = getResources().getStringArray(R.array.spRejectGoods);
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, rejectReasons);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spType.setAdapter(spinnerArrayAdapter);
                ((TextView) subView.findViewById(R.id.Title)).setText(getString(R.string.Refusal_to_issue_goods));
                new AlertDialog.Builder(context)
                        .setView(subView)
                        .setNegativeButton(R.string.sCancel, null)
                        .setPositiveButton(R.string.ok, (dialog, id) -> {
                            // Each product is posted separately to way_point_products/, for
                            // example {"reject_comment":"<reason>","status":"REJECT","id":12}. The
                            // local status is set to REJECT as well, so the rebuild below finds
                            // nothing IN_PROGRESS.
                            try {
                                for (int i = 0; i < productsJSONArray.length(); i++) {
                                    JSONObject jsonObject = productsJSONArray.getJSONObject(i);
                                    Log.d("====OnClickListener ", "Reject " + jsonObject.getString("id"));
                                    String ss = "way_point_products/";
                                    JSONObject post = new JSONObject();
                                    post.put("reject_comment", rejectReasons[spType.getSelectedItemPosition()]);
                                    post.put("status", "REJECT");
                                    jsonObject.put("status", "REJECT");
                                    post.put("id", jsonObject.getInt("id"));
                                    String str = post.toString();
                                    new SendMonitor(context).execute("POST", ss, str, null);
                                }
                                ExeActivity.wayPoint.done_one = true;
                                ExeActivity.wayPoint.done_goods = true;
                                // The list is rebuilt before the host is notified, so the new
                                // statuses and hidden buttons are in place first. The rebuild
                                // notifies the host itself (step 1) unless there are no products.
                                makeGoods();
                                if (productsJSONArray.length() == 0 && mListener != null) mListener.onFragmentInteraction(1);
                            } catch (NullPointerException e) {
                                Log.d("==============", "Отказ от выдачиNullPointerException (openTextDialogDiscGoods)");
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            });
            // With barcodes, the hand-over happens only after BarCodeActivity returns RESULT_OK,
            // and it is finished in onActivityResult.
            if (fBC) {
                goods_bt2.setText(getString(R.string.Barcodes));
                goods_bt2.setOnClickListener(v -> {
                    // A protected point asks ExeActivity for the customer's PIN first (step 33);
                    // the right PIN presses this button again
                    if (ExeActivity.wayPoint.pin_protection && !ExeActivity.pinOk) {
                        if (mListener != null) mListener.onFragmentInteraction(33);
                        return;
                    }
                    Intent intent = new Intent(context, BarCodeActivity.class);
                    // BarCodeActivity receives the whole product array as a JSON string.
                    intent.putExtra("productsJSONArray", productsJSONArray.toString());
                    startActivityForResult(intent, READ_BARCODE);
                });
            } else {
                goods_bt2.setText(getString(R.string.Issued_the_goods));
                goods_bt2.setOnClickListener(v -> {
                    // A protected point asks ExeActivity for the customer's PIN first (step 33);
                    // the right PIN presses this button again
                    if (ExeActivity.wayPoint.pin_protection && !ExeActivity.pinOk) {
                        if (mListener != null) mListener.onFragmentInteraction(33);
                        return;
                    }
                    try {
                        // Each product is posted as DOWN with an empty reject comment. The local
                        // status changes too, so the rebuild marks the goods done and hides the
                        // buttons.
                        for (int i = 0; i < productsJSONArray.length(); i++) {
                            JSONObject jsonObject = productsJSONArray.getJSONObject(i);
                            Log.d("====OnClickListener ", "Down " + jsonObject.getString("id"));
                            String ss = "way_point_products/";
                            JSONObject post = new JSONObject();
                            post.put("reject_comment", "");
                            post.put("status", "DOWN");
                            jsonObject.put("status", "DOWN");
                            post.put("id", jsonObject.getInt("id"));
                            String str = post.toString();
                            new SendMonitor(context).execute("POST", ss, str, null);
                        }
                        ExeActivity.wayPoint.done_one = true;
                        ExeActivity.wayPoint.done_goods = true;
                        Log.d("==============", "DOWN ");
                        // The rebuild notifies the host itself (step 1) unless there are no products
                        makeGoods();
                        if (productsJSONArray.length() == 0 && mListener != null) mListener.onFragmentInteraction(1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            }

        } else {
            // The bar ll_goods_bt is hidden as well as both buttons, so nothing remains to press
            // once the goods are done or the host is not active.
            goods_bt1.setVisibility(View.GONE);
            goods_bt2.setVisibility(View.GONE);
            view.findViewById(R.id.ll_goods_bt).setVisibility(View.GONE);
        }
        TextView tv = view.findViewById(R.id.textView16);
        // The wrong-code label starts hidden on every build.
        tvWrongCode = view.findViewById(R.id.textView17);
        tvWrongCode.setVisibility(View.GONE);

        // With pin_protection the hand-over asks ExeActivity for the PIN (step 33).
        if (ExeActivity.wayPoint.pin_protection) {
            tv.setText(getString(R.string.goods_need_pincode));
        } else {
            tv.setText(getString(R.string.PINcode_not_required));
        }
        // Sent after every build, and after step 1 when a build finds all goods done, so the host
        // sees 1 and then 2.
        if (mListener != null) mListener.onFragmentInteraction(2);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast makes a host without the interface fail at attach time, not at the first
        // callback.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks arriving after detach are skipped by the null checks before
        // each onFragmentInteraction call.
        mListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // check if the request code is same as what is passed  here it is 7654
        if (requestCode == READ_BARCODE) {
            if (data != null)
                Log.d("====onActivityResult ", "-------------=====----------------" + data.toString());
            Log.d("====onActivityResult ", "-------------=====----------------" + resultCode);

            // Activity.RESULT_OK is -1, so only a successful scan marks the goods DOWN.
            if (resultCode == Activity.RESULT_OK) {
                // productsJSONArray still holds the array that was passed to BarCodeActivity, so
                // every product in it is marked DOWN.
                try {
                    // Same hand-over as the no-barcode button: every product is posted as DOWN and
                    // the list is rebuilt, which notifies the host (step 1).
                    for (int i = 0; i < productsJSONArray.length(); i++) {
                        JSONObject jsonObject = productsJSONArray.getJSONObject(i);
                        Log.d("====onActivityResult ", "Down " + jsonObject.getString("id"));
                        String ss = "way_point_products/";
                        JSONObject post = new JSONObject();
                        post.put("reject_comment", "");
                        post.put("status", "DOWN");
                        jsonObject.put("status", "DOWN");
                        post.put("id", jsonObject.getInt("id"));
                        String str = post.toString();
                        new SendMonitor(context).execute("POST", ss, str, null);
                    }
                    ExeActivity.wayPoint.done_one = true;
                    ExeActivity.wayPoint.done_goods = true;
                    Log.d("==============", "DOWN ");
                    // The rebuild writes the new statuses back to wayPoint.products, finds all
                    // goods done and notifies the host with step 1 and step 2.
                    makeGoods();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
