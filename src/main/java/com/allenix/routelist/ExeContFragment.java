/*
 * Shows a stop's contact card and the action buttons for working through that stop, with
 * everything drawn from the shared state in ExeActivity. onCreateView inflates the layout into the
 * static view, then calls setSost to set up the buttons and takeCont to fill the contact list.
 * takeCont either builds rows from the waypoint's own fields or fetches a contact person through
 * SendMonitor and hands the reply to makeCont. makeCont parses the reply into phone, email and
 * manager rows, and tapping a row opens the dialer or a mail app. Button taps go only to the host
 * activity, through OnFragmentInteractionListener as the numeric codes 21, 22 and 23.
 */
package com.allenix.routelist;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.tinkoff.decoro.Mask;
import ru.tinkoff.decoro.MaskImpl;
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser;
import ru.tinkoff.decoro.slots.Slot;
import ru.tinkoff.decoro.watchers.FormatWatcher;
import ru.tinkoff.decoro.watchers.MaskFormatWatcher;

public class ExeContFragment extends Fragment {

    /**
     * Static so that the static setSost can reach the widgets; it holds the layout from the most
     * recent onCreateView, so setSost must not run before a view has been inflated.
     */
    static View view;

    //настройки полей и кнопок
    public static void setSost() {
        // When ExeActivity is not active, only cl_bt3 stays visible; cl_bt1 and cl_bt2 are hidden
        // in the else branch.
        if (ExeActivity.active) {
            (view.findViewById(R.id.cl_bt1)).setVisibility(View.VISIBLE);
            Button bt2 = view.findViewById(R.id.cl_bt2);
            // The default label comes from ExeActivity.textButton and is replaced below only once
            // the stop's first step (done_one) is finished.
            bt2.setText(ExeActivity.textButton);
            bt2.setVisibility(View.VISIBLE);
            if (ExeActivity.wayPoint.done_one) {
                (view.findViewById(R.id.cl_bt1)).setVisibility(View.GONE);
                // i counts finished steps upward from 2 and becomes ExeActivity.nextTab. For
                // example, with goods present and issued, payment taken, tasks_count "2" and tasks
                // not done, i goes 2 to 3 to 4, the button reads the task label, and nextTab is 4.
                int i = 2;
                // undelivered goods take precedence over payment and tasks
                steps:
                {
                    // With no products and no places, the goods step is skipped entirely and does
                    // not add to i.
                    if (ExeActivity.wayPoint.products_length > 0 || ExeActivity.wayPoint.places_count > 0) {
                        if (!ExeActivity.wayPoint.done_goods) {
                            bt2.setText(R.string.Issue_goods);
                            // Leaves the labelled block at once, so payment and tasks are not
                            // checked and nextTab stays 2.
                            break steps;
                        } else i++;
                    }
                    if (ExeActivity.wayPoint.done_pay) {
                        i++;
                        // tasks_count is held as a string, and Integer.parseInt throws
                        // NumberFormatException if it is not a plain integer.
                        if (Integer.parseInt(ExeActivity.wayPoint.tasks_count) > 0) {
                            if (!ExeActivity.wayPoint.done_tasks) {
                                bt2.setText(R.string.task);
                            } else i++;
                        }
                    } else bt2.setText(R.string.Accept_payment);
                }
                // Written only when done_one is true; otherwise nextTab keeps whatever value it
                // had before.
                ExeActivity.nextTab = i;
            }
        } else {
            (view.findViewById(R.id.cl_bt1)).setVisibility(View.GONE);
            (view.findViewById(R.id.cl_bt2)).setVisibility(View.GONE);
        }
        (view.findViewById(R.id.cl_bt3)).setVisibility(View.VISIBLE);
    }

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;

    private Context context;

    public ExeContFragment() {
        // Required empty public constructor
    }

    public static ExeContFragment newInstance(String param1, String param2) {
        ExeContFragment fragment = new ExeContFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the host activity so that takeCont can give it to SendMonitor.
        context = getActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Must be assigned before setSost and takeCont run, because both read the static view.
        view = inflater.inflate(R.layout.fragment_exe_cont, container, false);

        // Each button forwards a fixed code (21, 22 or 23) to the host. The null check drops taps
        // that arrive after onDetach has cleared the listener.
        setSost();

        (view.findViewById(R.id.cl_bt1)).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (mListener != null) mListener.onFragmentInteraction(21); }});
        (view.findViewById(R.id.cl_bt2)).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (mListener != null) mListener.onFragmentInteraction(22); }});
        (view.findViewById(R.id.cl_bt3)).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (mListener != null) mListener.onFragmentInteraction(23); }});

        // Builds the contact rows in tableLayout, either directly or after a request for the
        // contact person.
        takeCont();

        return view;
    }

    /**
     * Expects an object whose "code" is an int and whose "data" is a JSON text. Every other reply
     * code is only logged, and any JSONException stops the parse partway and leaves whatever rows
     * were already added.
     */
    private void makeCont(JSONObject resRout) {
        try {
            if (resRout.getInt("code") == 200) {
                Log.d("==============", "Cont_take" + resRout.getString("data"));
                // "data" is itself JSON stored as a string, so it is parsed a second time; the
                // same holds for contact_info, phones, emails and counterparty below.
                final JSONObject clJO = new JSONObject(resRout.getString("data"));

                // A separate try means a missing name, position or photo field does not stop the
                // contact rows from being built.
                try {
                    ((TextView) view.findViewById(R.id.cl_name)).setText(clJO.getString("name"));
                    ((TextView)view.findViewById(R.id.cl_post)).setText(clJO.getString("position"));
                    // The image base host is taken from the "dev" preference when it is set,
                    // otherwise from the fixed default, and the photo path from the reply is
                    // appended directly to it.
                    Glide.with(view.getContext()).load(((ExeActivity.sPref.contains("dev"))?
                            ExeActivity.sPref.getString("dev", "https://8move.com"):
                            "https://8move.com")+clJO.getString("photo")).into((ImageView)view.findViewById(R.id.cl_photo));
                } catch (JSONException e) { e.printStackTrace(); }

                final LinearLayout ll = view.findViewById(R.id.tableLayout);
                // Clears rows from any earlier fill, so calling this again does not stack up
                // duplicate contacts.
                ll.removeAllViewsInLayout();
                ll.setBackgroundResource(R.drawable.border_w);
                ll.setPadding(0,0,0,48);

                JSONObject infoJSONObject = new JSONObject(clJO.getString("contact_info"));

                JSONArray phoneJSONArray = new JSONArray(infoJSONObject.getString("phones"));
                UnderscoreDigitSlotsParser slotsParser = new UnderscoreDigitSlotsParser();
                // Each underscore becomes one digit slot, giving 12 digits. A terminated mask
                // drops any input past the last slot.
                final Slot[] slots = slotsParser.parseSlots("+__ ___-___-__-__");
                final Mask mask = MaskImpl.createTerminated(slots);
                final FormatWatcher formatWatcher = new MaskFormatWatcher((MaskImpl) mask);
                for (int i = 0; i < phoneJSONArray.length(); i++) {
                    JSONArray jsonArray = phoneJSONArray.getJSONArray(i);
                    // Each phone entry is a pair: index 0 is the caption and index 1 is the
                    // number. The length check counts spaces before they are removed, so "123 45
                    // 67" (9 characters) gets no row.
                    if (jsonArray.getString(1).length() >= 10) {
                        final LinearLayout illh = new LinearLayout(view.getContext());
                        illh.setOrientation(LinearLayout.HORIZONTAL);

                        ImageView imageView = new ImageView(view.getContext());
                        imageView.setPadding(32,52,48,0);
                        imageView.setImageResource(R.drawable.phone_png);
                        illh.addView(imageView);

                        final LinearLayout ill = new LinearLayout(view.getContext());
                        ill.setOrientation(LinearLayout.VERTICAL);
                        ill.setPadding(0,44,0,0);
                        final TextView itv1 = new TextView(view.getContext());
                        final TextView itv2 = new TextView(view.getContext());
                        // The mask rewrites the text set on itv1, so the tel: URI built on tap is
                        // made from the formatted display text.
                        formatWatcher.installOn(itv1);
                        itv1.setTextColor(Color.BLACK);
                        itv1.setText(jsonArray.getString(1).replaceAll(" ", ""));
                        itv2.setText(jsonArray.getString(0));
                        ill.addView(itv1);
                        ill.addView(itv2);
                        ill.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick (View v) {
                                // ACTION_DIAL only opens the dialer with the number filled in; the
                                // user still has to place the call.
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + itv1.getText().toString()));
                                try { ExeContFragment.this.startActivity(intent); }
                                catch (ActivityNotFoundException ignore) {}
                            }
                        });
                        illh.addView(ill);
                        ll.addView(illh);
                    }
                }

                JSONArray emailJSONArray = new JSONArray(infoJSONObject.getString("emails"));

                // Ensures that exactly one divider goes before the first email and none go between
                // emails; when the list is empty, neither divider nor rows are added.
                boolean flLine = true;
                if (emailJSONArray.length() > 0) {
                    for(int i=0; i<emailJSONArray.length(); i++) {
                        if (flLine){
                            View hr = new View(ll.getContext());
                            hr.setBackgroundColor(Color.LTGRAY);
                            // A 2-pixel grey line, indented by the padding of its holder hl.
                            hr.setMinimumHeight(2);
                            LinearLayout hl = new LinearLayout(view.getContext());
                            hl.setPadding(127,48,4,0);
                            hl.addView(hr);
                            ll.addView(hl);
                            flLine = false;
                        }
                        JSONArray jsonArray = emailJSONArray.getJSONArray(i);

                        final LinearLayout illh = new LinearLayout(view.getContext());
                        illh.setOrientation(LinearLayout.HORIZONTAL);

                        ImageView imageView = new ImageView(view.getContext());
                        imageView.setImageResource(R.drawable.email_png);
                        imageView.setPadding(32,52,48,0);
                        illh.addView(imageView);

                        LinearLayout ill = new LinearLayout(view.getContext());
                        ill.setOrientation(LinearLayout.VERTICAL);
                        ill.setPadding(0,44,0,0);
                        final TextView itv1 = new TextView(view.getContext());
                        itv1.setTextColor(Color.BLACK);
                        final TextView itv2 = new TextView(view.getContext());
                        // Email pairs use the same layout as phones: the address is at index 1 and
                        // the caption at index 0.
                        itv1.setText(jsonArray.getString(1));
                        itv2.setText(jsonArray.getString(0));
                        ill.addView(itv1);
                        ill.addView(itv2);
                        ill.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick (View v) {
                                // ACTION_SENDTO with a mailto: URI limits the choice to apps that
                                // handle mail addresses.
                                String mailto = "mailto:" + itv1.getText().toString();

                                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                                emailIntent.setData(Uri.parse(mailto));

                                // A device with no mail app leaves the tap silently doing nothing,
                                // as a device with no dialer does for the phone rows.
                                try { ExeContFragment.this.startActivity(emailIntent); }
                                catch (ActivityNotFoundException ignore) {}
                            }
                        });
                        illh.addView(ill);
                        ll.addView(illh);
                    }
                }

                final JSONObject counterpartyJSONObject = new JSONObject (clJO.getString("counterparty"));

                // The manager row appears only when the phone string is longer than 8 characters,
                // spaces included, and it is preceded by its own divider.
                if(counterpartyJSONObject.getString("contact_manager_phone").length() > 8) {
                    View hr = new View(ll.getContext());
                    hr.setBackgroundColor(Color.LTGRAY);
                    hr.setMinimumHeight(2);
                    LinearLayout hl = new LinearLayout(view.getContext());
                    hl.setPadding(127,48,4,0);
                    hl.addView(hr);
                    ll.addView(hl);

                    final LinearLayout illh = new LinearLayout(view.getContext());
                    illh.setOrientation(LinearLayout.HORIZONTAL);

                    ImageView imageView = new ImageView(view.getContext());
                    imageView.setPadding(32,52,48,0);
                    imageView.setImageResource(R.drawable.phone_png);
                    illh.addView(imageView);

                    final LinearLayout ill = new LinearLayout(view.getContext());
                    ill.setOrientation(LinearLayout.VERTICAL);
                    ill.setPadding(0,44,0,0);
                    final TextView itv1 = new TextView(view.getContext());
                    final TextView itv2 = new TextView(view.getContext());
                    // Reuses the same watcher that was installed on the phone rows, so the manager
                    // number gets the same 12-digit mask.
                    formatWatcher.installOn(itv1);
                    itv1.setTextColor(Color.BLACK);
                    itv1.setText(counterpartyJSONObject.getString("contact_manager_phone").replaceAll(" ",""));
                    // The caption is built from a fixed Russian format string, whereas the local
                    // branch in takeCont uses the R.string.Manager resource.
                    itv2.setText(String.format("Менеджер %s", counterpartyJSONObject.getString("contact_manager")));
                    ill.addView(itv1);
                    ill.addView(itv2);
                    ill.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick (View v) {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + itv1.getText().toString()));
                            try { ExeContFragment.this.startActivity(intent); }
                            catch (ActivityNotFoundException ignore) {}
                        }
                    });
                    illh.addView(ill);
                    ll.addView(illh);
                }
            } else Log.d("==============", "Internet error (for done) " + resRout.getString("code"));
        } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * Chooses its source by comparing id_contact_person with the literal text "null", so a real
     * null reference takes the request branch.
     */
    private void takeCont () {
        if("null".equals(ExeActivity.wayPoint.id_contact_person)) {
            final LinearLayout ll = view.findViewById(R.id.tableLayout);
            ll.removeAllViewsInLayout();
            ll.setBackgroundResource(R.drawable.border_w);
            ll.setPadding(0, 0, 0, 48);
            (view.findViewById(R.id.cl_cart)).setVisibility(View.GONE);

            final LinearLayout illh = new LinearLayout(view.getContext());
            illh.setOrientation(LinearLayout.HORIZONTAL);

            ImageView imageView = new ImageView(view.getContext());
            imageView.setPadding(32, 52, 48, 0);
            imageView.setImageResource(R.drawable.phone_png);
            illh.addView(imageView);

            final LinearLayout ill = new LinearLayout(view.getContext());
            ill.setOrientation(LinearLayout.VERTICAL);
            ill.setPadding(0, 44, 0, 0);
            final TextView itv1 = new TextView(view.getContext());
            final TextView itv2 = new TextView(view.getContext());
            // This is a separate mask and watcher from the one in makeCont, with the same pattern,
            // shared by the person and manager rows in this branch.
            UnderscoreDigitSlotsParser slotsParser = new UnderscoreDigitSlotsParser();
            final Slot[] slots = slotsParser.parseSlots("+__ ___-___-__-__");
            final Mask mask = MaskImpl.createTerminated(slots);
            final FormatWatcher formatWatcher = new MaskFormatWatcher((MaskImpl) mask);
            formatWatcher.installOn(itv1);
            itv1.setTextColor(Color.BLACK);
            // Unlike makeCont, this branch has no minimum length check, so the contact person row
            // is always added, even for an empty phone.
            itv1.setText(ExeActivity.wayPoint.contact_person_phone.replaceAll(" ", ""));
            itv2.setText(ExeActivity.wayPoint.contact_person);
            ill.addView(itv1);
            ill.addView(itv2);
            ill.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + itv1.getText().toString()));
                    try { ExeContFragment.this.startActivity(intent); }
                    catch (ActivityNotFoundException ignore) {}
                }
            });
            illh.addView(ill);
            ll.addView(illh);

            // The same rule as in makeCont applies: a manager row and divider are added only when
            // the phone is longer than 8 characters.
            if (ExeActivity.wayPoint.contact_manager_phone.length() > 8) {
                View hr = new View(ll.getContext());
                hr.setBackgroundColor(Color.LTGRAY);
                hr.setMinimumHeight(2);
                LinearLayout hl = new LinearLayout(view.getContext());
                hl.setPadding(127, 48, 4, 0);
                hl.addView(hr);
                ll.addView(hl);

                final LinearLayout illhManager = new LinearLayout(view.getContext());
                illhManager.setOrientation(LinearLayout.HORIZONTAL);

                ImageView imageViewManager = new ImageView(view.getContext());
                imageViewManager.setPadding(32, 52, 48, 0);
                imageViewManager.setImageResource(R.drawable.phone_png);
                illhManager.addView(imageViewManager);

                final LinearLayout illManager = new LinearLayout(view.getContext());
                illManager.setOrientation(LinearLayout.VERTICAL);
                illManager.setPadding(0, 44, 0, 0);
                final TextView itv1Manager = new TextView(view.getContext());
                final TextView itv2Manager = new TextView(view.getContext());
                formatWatcher.installOn(itv1Manager);
                itv1Manager.setTextColor(Color.BLACK);
                itv1Manager.setText(ExeActivity.wayPoint.contact_manager_phone.replaceAll(" ", ""));
                // The resource text is joined directly to the name, so any separating space must
                // come from the resource itself.
                itv2Manager.setText(getString(R.string.Manager) + ExeActivity.wayPoint.contact_manager);
                illManager.addView(itv1Manager);
                illManager.addView(itv2Manager);
                illManager.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + itv1Manager.getText().toString()));
                        try { ExeContFragment.this.startActivity(intent); }
                        catch (ActivityNotFoundException ignore) {}
                    }
                });
                illhManager.addView(illManager);
                ll.addView(illhManager);
            }
        } else {
            // The request path is built as "contact_persons/<id>/" from the waypoint's id.
            String ss = "contact_persons/"+ExeActivity.wayPoint.id_contact_person+"/";
            // The returned object goes straight to makeCont within this same call, so the contact
            // list is filled from that value with no callback.
            JSONObject resRout =  new SendMonitor(context).execute("GET", ss,null, null);
            makeCont(resRout);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Makes the host activity a required listener: attaching to any other context throws, so
        // the button handlers never need to cast.
        if (context instanceof OnFragmentInteractionListener)
            mListener = (OnFragmentInteractionListener) context;
        else throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener turns later button taps into no-ops through the null checks in
        // onCreateView.
        mListener = null;
    }

    /**
     * The action codes are 21, 22 and 23, for cl_bt1, cl_bt2 and cl_bt3 respectively.
     */
    public interface OnFragmentInteractionListener { void onFragmentInteraction(int action); }
}
