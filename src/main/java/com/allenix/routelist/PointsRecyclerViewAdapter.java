/*
 * Binds each WayPoint to a row card. The point's status sets the labels, the colours, which action
 * buttons are enabled and whether a small map is shown. Each row sends taps to the listener with
 * an action code: 0 for the row, 1 phone, 2 go or rejection, 4 skip, 5 act, 6 info and 7 nav.
 * Binding depends on PointsContent.activePoint and firstWait, and writes the active point's id
 * into preferences. mapContent fills a row's map at bind time if the holder already has a
 * GoogleMap, and otherwise from onMapReady once the map has loaded.
 */
package com.allenix.routelist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

/**
 * Для Точек по маршруту
 */
class PointsRecyclerViewAdapter extends RecyclerView.Adapter<PointsRecyclerViewAdapter.ViewHolder> {


    /**
     * The list is kept by reference, not copied. Changes made by its owner appear after
     * notifyDataSetChanged.
     */
    private final List<WayPoint> mValues;

    private final PointsFragment.OnListFragmentInteractionListener mListener;


    /**
     * These three are set in onCreateViewHolder and used by onBindViewHolder and mapContent.
     * RecyclerView creates a holder before it binds one, so they are set by the time binding runs.
     */
    private SharedPreferences sPref;
    private Context context;
    private Resources resource;

    PointsRecyclerViewAdapter(List<WayPoint> items, PointsFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_points, parent, false);

        sPref = PreferenceManager.getDefaultSharedPreferences(parent.getContext());

        context = parent.getContext();
        resource = context.getResources();

        return new ViewHolder(view);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // The listeners report holder.mItem, so a tap passes the item bound most recently, not the
        // position captured in this call.
        holder.mItem = mValues.get(position);

        holder.contact_person.setText(mValues.get(position).contact_person);
        holder.company.setText(mValues.get(position).counterparty);
        // sum_pay is parsed with Double.parseDouble, which throws on a null or non-numeric string.
        // The currency suffix is picked from Utils.mCurr by the index that Utils.getCodeCurr
        // returns.
        holder.sum_pay.setText(String.format("%s%s", Utils.df(Double.parseDouble(mValues.get(position).sum_pay)),
                Utils.mCurr[Utils.getCodeCurr(mValues.get(position).sum_pay_valute)]));
        holder.p_task.setText(mValues.get(position).tasks_count);
        holder.address.setText(mValues.get(position).address);
        // products_length is used when it is positive, otherwise places_count. For example,
        // products_length 0 and places_count 5 shows 5.
        holder.formula_places.setText(String.format(resource.getString(R.string.dPlaces),
                mValues.get(position).products_length > 0 ?
                        mValues.get(position).products_length : mValues.get(position).places_count));
        // sort_id is zero-based and shown plus one, so sort_id 0 displays "1".
        holder.p_sort.setText(String.format("%d", mValues.get(position).sort_id+1));
        // Holders are reused, so all three buttons are first reset to disabled grey. Each status
        // case then enables only the buttons that apply to it.
        holder.p_go.setText(resource.getString(R.string.go));
        holder.p_go.setBackgroundResource(R.drawable.button_go_g);
        holder.p_go.setEnabled(false);
        holder.p_go.setTextColor(Color.GRAY);

        holder.p_act.setEnabled(false);
        holder.p_act.setBackgroundResource(R.drawable.button_g);
        holder.p_act.setTextColor(Color.GRAY);

        holder.p_skip.setEnabled(false);
        holder.p_skip.setBackgroundResource(R.drawable.button_go_g);
        holder.p_skip.setTextColor(Color.GRAY);

        // В зависимости от статуса точки меняется доступность - редакт. кнопок, цвет, видимость
        switch (mValues.get(position).point_pass_status) {
            // Status 0 shows the expected time (eta_time). Go is offered only while no point on
            // the route is active.
            case 0:

                //ожидающая
                holder.p_status.setText(resource.getString(R.string.waiting));
                holder.p_status.setBackgroundColor(0x880000FF);
                holder.mMapView.setVisibility(View.INVISIBLE);

                if (!PointsContent.activePoint) {
                    holder.p_go.setEnabled(true);
                    holder.p_go.setBackgroundResource(R.drawable.button_go_w);

                    // refresh resets firstWait to -1, so the first waiting row bound after that
                    // claims the map. Rebinding that same position redraws its map, and other
                    // waiting rows keep their map hidden.
                    if ((PointsContent.firstWait == -1) || (PointsContent.firstWait == position)){

                        PointsContent.firstWait = position;

                        // On a holder's first bind gMap is still null, so the map is drawn later
                        // in onMapReady. A reused holder that already has a map draws it here.
                        holder.holderCreateMap();

                        GoogleMap thisMap = holder.gMap;

                        if (thisMap != null){
                            mapContent(thisMap, position);
                            holder.mMapView.setVisibility(View.VISIBLE);
                            holder.mMapView.setClickable(false);
                        }

                    }
                }

                holder.p_ll_toa.setVisibility(View.VISIBLE);
                holder.p_ll_toa.setBackgroundColor(0xFF1D9FF3);
                holder.p_toa.setText(resource.getString(R.string.ETA));
                holder.p_iv_toa.setImageResource(R.drawable.alert_circle_eta);
                holder.p_time.setText(String.format("%s  ", Utils.myGetTime(mValues.get(position).eta_time)));
                holder.p_date.setText(Utils.myGetDateR(mValues.get(position).eta_time));

                // A route result of "all_closed" disables Go again, even though the code above
                // enabled it. If the catch runs, it only logs the route ids and the stack trace,
                // and the row keeps whatever state was set before the exception.
                try {
                    if (sPref.getString("route_in_work_result", "").equals("all_closed")) {
                        holder.p_go.setEnabled(false);
                        holder.p_go.setBackgroundResource(R.drawable.button_go_g);
                        holder.p_go.setTextColor(Color.GRAY);
                    }
                } catch (NullPointerException e) {
                    Log.d("PointsRecyAdapter ", sPref.getString("active_route_list_id", ""));
                    Log.d("PointsRecyAdapter ", mValues.get(position).route_list);
                    e.printStackTrace();
                }

                break;
            // Completed (1) and refused (2) rows show the arrival time (toa_time) instead of the
            // ETA, and never show a map.
            case 1:
                //выполненая
                holder.p_status.setText(resource.getString(R.string.executed));
                holder.p_status.setBackgroundColor(0x8854E873);
                holder.mMapView.setVisibility(View.INVISIBLE);

                holder.p_ll_toa.setVisibility(View.VISIBLE);
                holder.p_ll_toa.setBackgroundColor(0xFF126FAC);
                holder.p_toa.setText(resource.getString(R.string.TOA));
                holder.p_iv_toa.setImageResource(R.drawable.alert_circle);
                holder.p_time.setText(String.format("%s  ", Utils.myGetTime(mValues.get(position).toa_time)));
                holder.p_date.setText(Utils.myGetDateR(mValues.get(position).toa_time));

                break;

            case 2:
                //отказаная
                holder.p_status.setText(resource.getString(R.string.refused));
                holder.p_status.setBackgroundColor(0x88E47957);
                holder.mMapView.setVisibility(View.INVISIBLE);

                holder.p_ll_toa.setVisibility(View.VISIBLE);
                holder.p_ll_toa.setBackgroundColor(0xFF126FAC);
                holder.p_toa.setText(resource.getString(R.string.TOA));
                holder.p_iv_toa.setImageResource(R.drawable.alert_circle);
                holder.p_time.setText(String.format("%s  ", Utils.myGetTime(mValues.get(position).toa_time)));
                holder.p_date.setText(Utils.myGetDateR(mValues.get(position).toa_time));

                break;

            case 3:
                //активная
                sPref.edit().putString("id_point_active",mValues.get(position).id).putBoolean("active",true).apply();



                holder.p_status.setText(resource.getString(R.string.Actively));
                holder.p_status.setBackgroundColor(0x885AB5F0);

                holder.p_act.setEnabled(true);
                holder.p_act.setBackgroundResource(R.drawable.button_b);
                holder.p_act.setTextColor(Color.WHITE);

                holder.p_ll_toa.setVisibility(View.VISIBLE);
                holder.p_ll_toa.setBackgroundColor(0xFF1D9FF3);
                holder.p_toa.setText(resource.getString(R.string.ETA));
                holder.p_iv_toa.setImageResource(R.drawable.alert_circle_eta);
                holder.p_time.setText(String.format("%s  ", Utils.myGetTime(mValues.get(position).eta_time)));
                holder.p_date.setText(Utils.myGetDateR(mValues.get(position).eta_time));

                // When done_one is true, the rejection button stays disabled with the grey
                // background from the reset. Skip also stays disabled.
                if (mValues.get(position).done_one) {
                    // Если отметки хоть в одной из задач уже есть
                    holder.p_go.setText(resource.getString(R.string.rejection));
                    holder.p_go.setBackgroundResource(R.drawable.button_go_g);
                    holder.p_go.setEnabled(false);
                } else {
                    // Разрешаем отказ и пропуск
                    holder.p_go.setText(resource.getString(R.string.rejection));
                    holder.p_go.setTextColor(Color.RED);
                    holder.p_go.setBackgroundResource(R.drawable.button_go_w);
                    holder.p_go.setEnabled(true);

                    holder.p_skip.setEnabled(true);
                    holder.p_skip.setBackgroundResource(R.drawable.button_go_w);

                }

                try {

                    // A closed route overrides the branch above and leaves Go, Skip and Act all
                    // disabled.
                    if (sPref.getString("route_in_work_result", "").equals("all_closed")) {
                        // маршрут закрыт - все кнопки недоступны
                        holder.p_go.setEnabled(false);
                        holder.p_go.setBackgroundResource(R.drawable.button_go_g);
                        holder.p_go.setTextColor(Color.GRAY);

                        holder.p_skip.setEnabled(false);
                        holder.p_skip.setBackgroundResource(R.drawable.button_go_g);
                        holder.p_skip.setTextColor(Color.GRAY);

                        holder.p_act.setEnabled(false);
                        holder.p_act.setBackgroundResource(R.drawable.button_g);
                        holder.p_act.setTextColor(Color.GRAY);
                    }

                } catch (NullPointerException e){
                    Log.d("PointsRecyAdapter ", sPref.getString("active_route_list_id", ""));
                    Log.d("PointsRecyAdapter ", mValues.get(position).route_list);
                    e.printStackTrace();
                }

                //делаем видимой карту
                holder.holderCreateMap();
                GoogleMap thisMap = holder.gMap;

                if (thisMap != null){
                    mapContent(thisMap, position);
                    holder.mMapView.setVisibility(View.VISIBLE);
                    holder.mMapView.setClickable(false);
                }

                break;

            // Any other status shows a red label with no map, and all buttons stay disabled from
            // the reset.
            default:
                //неизвестный
                holder.p_status.setText(resource.getString(R.string.sDefault));
                holder.p_status.setBackgroundColor(0xFFFF0000);
                holder.mMapView.setVisibility(View.INVISIBLE);
        }


        // Устанавливаем слушатели

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem, 0, holder.mView);
                }
            }
        });

        // New listeners are set on each bind and replace the old ones on reused views. The number
        // passed is the action code the listener switches on.
        holder.p_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onListFragmentInteraction(holder.mItem, 1, holder.mView);
                }
            }
        });

        holder.p_go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onListFragmentInteraction(holder.mItem, 2, holder.mView);
                }
            }
        });

        holder.p_skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onListFragmentInteraction(holder.mItem, 4, holder.mView);
                }
            }
        });

        holder.p_act.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onListFragmentInteraction(holder.mItem, 5, holder.mView);
                }
            }
        });

        holder.p_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onListFragmentInteraction(holder.mItem, 6, holder.mView);
                }
            }
        });

        holder.p_nav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onListFragmentInteraction(holder.mItem, 7, holder.mView);
                }
            }
        });

    }

    /**
     * Redraws one row's map. It adds up to three markers (the point, the driver and a second
     * coordinate pair), asks PointsActivity.myDirectionsApi to draw lines from the driver's
     * position, and then moves the camera.
     */
    private void mapContent(GoogleMap gMap, int pos){

        // This instance is used only to call myDirectionsApi below.
        PointsActivity pointsActivity = new PointsActivity();

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // The map is cleared first because a holder's GoogleMap is reused across rows, and old
        // markers would otherwise stay.
        gMap.clear();
        int markerCount = 0;

//              На всякий случай координаты центра г. Харькови если - не установлены ни координаты ожидающего пункта,
//              ни координаты водителя - маршрут у которого ещё пустой
        LatLng loc = new LatLng(49.970000, 36.300000);


        // Точ на карте
        if (mValues.get(pos).lat_p > 0) {
            // A latitude of zero or below counts as unset, and then no point marker is added.
            loc = new LatLng(mValues.get(pos).lat_p, mValues.get(pos).lon_p);

            MarkerOptions mymark = new MarkerOptions().position(loc);

            // The icon reflects the previous row's status, not this row's own. For example, a row
            // that follows a completed row gets mark_g. Row 0 always gets mark_ws.
            if (pos>0) {
                switch (mValues.get(pos - 1).point_pass_status) {
                    case 0:
                        mymark.icon(BitmapDescriptorFactory.fromResource(R.drawable.mark_m)); // белый круг
                        break;
                    case 1:
                        mymark.icon(BitmapDescriptorFactory.fromResource(R.drawable.mark_g)); //зелёный круг
                        break;
                    case 2:
                        mymark.icon(BitmapDescriptorFactory.fromResource(R.drawable.mark_r)); //красный круг
                        break;
                    case 3:
                        mymark.icon(BitmapDescriptorFactory.fromResource(R.drawable.mark_bl));//синий круг
                        break;
                    default:
                        mymark.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_done));
                        break;
                }
            } else
                mymark.icon(BitmapDescriptorFactory.fromResource(R.drawable.mark_ws)); //бело-синий круг
            gMap.addMarker(mymark);

            builder.include(mymark.getPosition());
            markerCount++;
        }


        // водитель
        if (sPref.contains("set_loc_lat")) {
            // The driver's location is stored as the raw long bits of a double and decoded with
            // longBitsToDouble. Only the latitude key is checked for presence, and a missing
            // longitude reads as 0 bits, which is 0.0.
            loc = new LatLng(Double.longBitsToDouble(sPref.getLong("set_loc_lat",0)),
                    Double.longBitsToDouble(sPref.getLong("set_loc_lng",0)));

            MarkerOptions mymark = new MarkerOptions()
                    .position(loc)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.car));

            gMap.addMarker(mymark);

            builder.include(mymark.getPosition());
            markerCount++;
        }

        //  2-е клеймо
        if (mValues.get(pos).geo_coords_latitude > 0){
            // The second coordinate pair gets the same blue icon (mark_bl) that the point marker
            // gets after an active row.
            loc = new LatLng(mValues.get(pos).geo_coords_latitude, mValues.get(pos).geo_coords_longitude);

            MarkerOptions mymark = new MarkerOptions()
                    .position(loc)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.mark_bl));
            gMap.addMarker(mymark);

            builder.include(mymark.getPosition());
            markerCount++;
        }





        //линии соеденения (только когда место водителя уже известно)
        if (mValues.get(pos).lat_p > 0 && sPref.contains("set_loc_lat"))
            pointsActivity.myDirectionsApi(gMap, mValues.get(pos).lat_p, mValues.get(pos).lon_p,
                    Double.longBitsToDouble(sPref.getLong("set_loc_lat",0)),
                    Double.longBitsToDouble(sPref.getLong("set_loc_lng",0))
            );

        // This second line runs from the driver to the second coordinates, which is the reverse of
        // the argument order in the call above. Reassigning loc here keeps it on the last marker
        // set for the single-marker zoom.
        if (mValues.get(pos).geo_coords_latitude > 0 && sPref.contains("set_loc_lat")){
            loc = new LatLng(mValues.get(pos).geo_coords_latitude, mValues.get(pos).geo_coords_longitude);

            pointsActivity.myDirectionsApi(gMap,
                    Double.longBitsToDouble(sPref.getLong("set_loc_lat",0)),
                    Double.longBitsToDouble(sPref.getLong("set_loc_lng",0)),
                    mValues.get(pos).geo_coords_latitude,
                    mValues.get(pos).geo_coords_longitude
            );
        }

        // Перемещаем камеру в центр

//        не нужно создавать Boundary когда видно только одну точку
//        если 1 - по зуму 12, если 2 и более - границы,  если нет - Район г. Харькова, зум 10

        CameraUpdate cu;
        // markerCount counts the markers added. With 2 or more, the camera fits their bounds. With 1, it
        // zooms to 12 on loc, the last coordinate set. With 0, it falls back to the default centre
        // at zoom 10.
        if (markerCount>0) {
            // Example: a point plus the driver gives 2 markers and a camera fitted to their
            // bounds. The driver alone gives 1 marker and zoom 12 on the driver. No markers gives
            // the default coordinates at zoom 10.
            if (markerCount > 1) {
                // Для избежания чрезмерной приблизки вычисляем квадрат диагонали и узнаем какая будет длина стороны этого квадрата
                LatLngBounds bounds = Utils.createBoundsWithMinDiagonal(builder);
                // Перемещаем камеру в центр BOUNDARY Последний параметр - это отступ от границ карты в пикселях
                cu = CameraUpdateFactory.newLatLngBounds(bounds, 0);
            } else {
                // Перемещаем камеру в центр ТОЧКИ По зуму
                cu = CameraUpdateFactory.newLatLngZoom(loc, 12.0f);
            }
        } else {
            // Перемещаем камеру в центр Района г. Харькова
            cu = CameraUpdateFactory.newLatLngZoom(loc, 10f);
        }

        gMap.moveCamera(cu);
        // Turning off the map toolbar stops a marker tap from showing the Google Maps shortcut
        // buttons on this small, non-clickable map.
        gMap.getUiSettings().setMapToolbarEnabled(false);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Caches the row's child views and owns its MapView. As the map callback, it receives the
     * GoogleMap that holderCreateMap requests.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements OnMapReadyCallback{

        final View mView;
        final TextView contact_person;
        final TextView address;
        final TextView company;
        final TextView sum_pay;
        final TextView p_task;
        final TextView formula_places;

        final TextView p_status;
        final TextView p_sort;

        final TextView p_time;
        final TextView p_date;

        final TextView p_toa;

        final Button p_go;
        final ImageView p_nav;
        final Button p_skip;
        final Button p_act;
        final ImageView p_info;
        final ImageView p_phone;

        final LinearLayout p_ll_toa;
        final ImageView p_iv_toa;

        final MapView mMapView;
        /**
         * This stays null until onMapReady runs. It is then kept so later binds of this holder can
         * draw at once.
         */
        GoogleMap gMap;
        WayPoint mItem;

        ViewHolder(View view) {
            super(view);

            mView = view;
            contact_person = view.findViewById(R.id.contact_person);
            address = view.findViewById(R.id.address);

            company = view.findViewById(R.id.p_company);
            sum_pay = view.findViewById(R.id.p_sum_pay);
            p_task = view.findViewById(R.id.p_task);

            formula_places = view.findViewById(R.id.p_places_count);

            p_go = view.findViewById(R.id.p_go);
            p_nav = view.findViewById(R.id.p_nav);
            p_skip = view.findViewById(R.id.p_skip);
            p_act = view.findViewById(R.id.p_act);
            p_info = view.findViewById(R.id.p_info);
            p_phone = view.findViewById(R.id.p_phone);
            p_status = view.findViewById(R.id.p_status);
            p_sort = view.findViewById(R.id.p_sort);
            p_time = view.findViewById(R.id.p_time);
            p_date = view.findViewById(R.id.p_date);
            p_toa = view.findViewById(R.id.p_toa);

            p_ll_toa = view.findViewById(R.id.p_ll_toa);
            p_iv_toa = view.findViewById(R.id.p_iv_toa);

            mMapView = view.findViewById(R.id.m_mapview);

        }

        /**
         * Each bind that wants a map calls this again. That repeats onCreate with no saved state,
         * onResume, and an async map request that ends in onMapReady.
         */
        void holderCreateMap(){
            if (mMapView != null) {
                mMapView.onCreate(null);
                mMapView.onResume();
                mMapView.getMapAsync(this);
                mMapView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public String toString() {
            return super.toString() + " '" + contact_person.getText() + "'";
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            gMap = googleMap;

            // The holder may be detached (NO_POSITION) or rebound to a row that hides its map
            // before the callback fires; that row is then left as its bind set it.
            if (getAdapterPosition() == RecyclerView.NO_POSITION || mMapView.getVisibility() != View.VISIBLE) return;
            // The current adapter position is used, so a holder recycled while loading draws the
            // row it now shows, not the row that requested the map.
            mapContent(gMap, getAdapterPosition());

            mMapView.setVisibility(View.VISIBLE);

        }

    }
}
