/*
 * Keeps route items in a SortedList ordered by the text of their state (sost) followed by their
 * start date, and binds each one to a card whose colors, buttons and small map depend on that
 * state: "active", "passive", "all_closed" or anything else. Clicks on the card and its buttons
 * become listener calls carrying an action code of 0, 1, 2 or 3, picked from the item's state or
 * from the action button's current text. A map is asked for only in active rows and in an
 * all_closed row at position 0; mapContent draws it either during the bind, if the holder already
 * owns a GoogleMap, or later in onMapReady. The context and resources fields are captured in
 * onCreateViewHolder, which RecyclerView runs before any bind of that holder, and binding and
 * click handling both read them.
 */
package com.allenix.routelist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*****
 * Класс предназначен для преставления данных БД в элеменентах на активности
 */
class RoutesRecyclerViewAdapter extends RecyclerView.Adapter<RoutesRecyclerViewAdapter.ViewHolder> {
    /**
     * The callbacks given to this list are empty, so adding items here sends no notify call to the
     * adapter by itself.
     */
    private SortedList<RoutesContent.DummyItem> mValues;
    private final RoutesFragment.OnListFragmentInteractionListener mListener;
    /**
     * Null until the first holder is created, then replaced by each onCreateViewHolder with the
     * parent's context.
     */
    private Context context;
    private Resources resources;

    RoutesRecyclerViewAdapter(RoutesFragment.OnListFragmentInteractionListener listener) {
        super();
        mValues = new SortedList<>(RoutesContent.DummyItem.class, new SortedList.Callback<RoutesContent.DummyItem>() {
            @Override
            public int compare(RoutesContent.DummyItem a, RoutesContent.DummyItem b) {
                // The order is plain string order of state plus date, not calendar order. "active"
                // sorts before "all_closed" because 'c' comes before 'l', and both sort before
                // "passive". For example "active12.03" < "all_closed01.01" < "passive01.01". A
                // null field takes part in the comparison as the text "null".
                return (a.sost+a.dateSt).compareTo(b.sost+b.dateSt);
            }

            @Override
            public void onInserted(int position, int count) {
            }

            @Override
            public void onChanged(int position, int count) {
            }

            @Override
            public void onRemoved(int position, int count) {
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
            }

            @Override
            public boolean areContentsTheSame(RoutesContent.DummyItem oldItem, RoutesContent.DummyItem newItem) {
                return false;
            }

            @Override
            public boolean areItemsTheSame(RoutesContent.DummyItem item1, RoutesContent.DummyItem item2) {
                // Since no two items are ever "the same", adding an item that compares equal to
                // one already present inserts a second copy instead of replacing it;
                // areContentsTheSame is then never reached.
                return false;
            }
        });
        mListener = listener;
    }

    /**
     * Items land at the positions given by compare, not in the list's order. An empty list changes
     * nothing.
     */
    public void addAll(List<RoutesContent.DummyItem> list) {
        mValues.beginBatchedUpdates();
        for (int i = 0; i < list.size(); i++) {
            mValues.add(list.get(i));
        }
        mValues.endBatchedUpdates();
    }
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_routes, parent, false);
        context = parent.getContext();
        resources = context.getResources();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        // The item is stored on the holder so that click listeners report the item bound at this
        // moment.
        holder.mItem = mValues.get(position);

        holder.mName.setText(mValues.get(position).name);
        holder.mPoints.setText(mValues.get(position).points);
        holder.mPlaces.setText(mValues.get(position).places);
        // While Utils.vesna returns true, every row shows "0" instead of the item's value.
        if(Utils.vesna(context)){
            holder.mValue.setText("0");
        }else{
            holder.mValue.setText(mValues.get(position).value);
        }
        holder.mDistributing.setText(mValues.get(position).distributing);
        holder.mTimeSt.setText(mValues.get(position).timeSt);
        holder.mDateSt.setText(mValues.get(position).dateSt);
        holder.mTimeF.setText(mValues.get(position).timeF);
        holder.mTvTime.setText(mValues.get(position).durationT);
        holder.mTvDist.setText(mValues.get(position).durationL);
        // Every bind hides the map first, so a reused holder does not keep showing the previous
        // row's map. onMapReady treats a non-visible MapView as "no map wanted here" and skips
        // drawing.
        holder.mMapView.setVisibility(View.INVISIBLE);
        if ("active".equals(mValues.get(position).sost)) {

            holder.mScrim.setBackgroundResource(R.drawable.border_w);
            holder.mAct.setText(context.getString(R.string.Complete));

            holder.mTimeSt.setTextColor(Color.parseColor("#FF1EA1F3"));
            holder.mDateSt.setTextColor(Color.parseColor("#FF1EA1F3"));
            holder.mTimeF.setTextColor(Color.parseColor("#FF1EA1F3"));
            holder.mTvTime.setTextColor(Color.parseColor("#FF1EA1F3"));
            holder.mTvDist.setTextColor(Color.parseColor("#FF1EA1F3"));

            holder.mInfo.setEnabled(true);
            holder.mInfo.setVisibility(View.VISIBLE);
            holder.mInfoB.setVisibility(View.INVISIBLE);
            holder.mInfoD.setVisibility(View.INVISIBLE);
            holder.mAct.setEnabled(true);
            holder.mAct.setVisibility(View.VISIBLE);
            holder.mActD.setVisibility(View.INVISIBLE);

            holder.mArrow1.setImageResource(R.drawable.circle);
            holder.mArrow2.setBackgroundColor(0xFF1EA1F3);
            holder.mArrow3.setImageResource(R.drawable.arrow_right);
            // On the first bind of a holder, gMap is still null because getMapAsync answers later,
            // so drawing happens in onMapReady. When a holder that already has a map is rebound,
            // drawing happens here at once. holderCreateMap has already made the MapView visible
            // in both cases.
            holder.holderCreateMap();
            GoogleMap thisMap =holder.gMap;
            if(thisMap!=null){
                mapContent(thisMap,position);
                holder.mMapView.setVisibility(View.VISIBLE);
                holder.mMapView.setClickable(false);
            }
        } else if ("passive".equals(mValues.get(position).sost)) {

            // Passive rows are gray, and only the disabled action button and the disabled info
            // button are shown.
            holder.mScrim.setBackgroundResource(R.drawable.border_g);
            holder.mAct.setText(R.string.Start_route);

            holder.mTimeSt.setTextColor(Color.DKGRAY);
            holder.mDateSt.setTextColor(Color.DKGRAY);
            holder.mTimeF.setTextColor(Color.DKGRAY);
            holder.mTvTime.setTextColor(Color.DKGRAY);
            holder.mTvDist.setTextColor(Color.DKGRAY);

            holder.mAct.setVisibility(View.INVISIBLE);
            holder.mActD.setVisibility(View.VISIBLE);
            holder.mInfo.setVisibility(View.INVISIBLE);
            holder.mInfoB.setVisibility(View.INVISIBLE);
            holder.mInfoD.setVisibility(View.VISIBLE);

            holder.mArrow1.setImageResource(R.drawable.circle_grey);
            holder.mArrow2.setBackgroundColor(Color.DKGRAY);
            holder.mArrow3.setImageResource(R.drawable.arrow_right_grey);

        } else if ("all_closed".equals(mValues.get(position).sost)) {
            holder.mScrim.setBackgroundResource(R.drawable.border_w);
            holder.mAct.setText(R.string.Start_route);

            holder.mTimeSt.setTextColor(Color.parseColor("#FF1EA1F3"));
            holder.mDateSt.setTextColor(Color.parseColor("#FF1EA1F3"));
            holder.mTimeF.setTextColor(Color.parseColor("#FF1EA1F3"));
            holder.mTvTime.setTextColor(Color.parseColor("#FF1EA1F3"));
            holder.mTvDist.setTextColor(Color.parseColor("#FF1EA1F3"));

            holder.mInfo.setVisibility(View.INVISIBLE);
            holder.mInfoB.setVisibility(View.VISIBLE);
            holder.mInfoD.setVisibility(View.INVISIBLE);
            holder.mInfoB.setEnabled(true);
            holder.mAct.setEnabled(true);
            holder.mAct.setVisibility(View.VISIBLE);
            holder.mActD.setVisibility(View.INVISIBLE);

            holder.mArrow1.setImageResource(R.drawable.circle);
            holder.mArrow2.setBackgroundColor(0xFF1EA1F3);
            holder.mArrow3.setImageResource(R.drawable.arrow_right);
            // Any active item sorts ahead of every all_closed item, so this row gets a map only
            // when no such item, or other item that compares lower, sorts before it.
            if(position==0){
                holder.holderCreateMap();
                GoogleMap thisMap =holder.gMap;
                if(thisMap!=null){
                    mapContent(thisMap,position);
                    holder.mMapView.setVisibility(View.VISIBLE);
                    holder.mMapView.setClickable(false);
                }
            }

        }else holder.mScrim.setBackgroundColor(0x6eff0000);

        // Tapping the card sends 3 for active rows and 0 for passive or all_closed rows, and
        // nothing for any other state. The state is read from whatever item sits at the bound
        // index when the tap happens, while the item passed is the one stored in holder.mItem.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    if ("active".equals(mValues.get(position).sost)) {
                        mListener.onListFragmentInteraction(holder.mItem, 3);
                    } else if ("passive".equals(mValues.get(position).sost)) {
                        mListener.onListFragmentInteraction(holder.mItem, 0);
                    } else if ("all_closed".equals(mValues.get(position).sost)) {
                        mListener.onListFragmentInteraction(holder.mItem, 0);
                    }

                }

            }
        });
        // The info buttons shown for active and all_closed rows both open the item with code 3.
        holder.mInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onListFragmentInteraction(holder.mItem, 3);
                }
            }
        });
        holder.mInfoB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onListFragmentInteraction(holder.mItem, 3);
                }
            }
        });
        // The disabled info button does something only when Utils.SET_DEBUG is set.
        holder.mInfoD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.SET_DEBUG)
                    if (null != mListener) {
                        mListener.onListFragmentInteraction(holder.mItem, 3);
                    }
            }
        });
        holder.mAct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // The code is chosen by the label set during bind: the Start_route text sends
                    // 1 and the Complete text sends 2. The labels in the string resources and the
                    // setText calls above must stay in step, or taps on this button send nothing.
                    if (resources.getString(R.string.Start_route).equals(holder.mAct.getText())) {
                        mListener.onListFragmentInteraction(holder.mItem, 1);
                    } else if (resources.getString(R.string.Complete).equals(holder.mAct.getText())) {
                        mListener.onListFragmentInteraction(holder.mItem, 2);
                    }
                }

            }
        });
    }
    /*****
     * Отображает на карте стартовую точку, GPS точки трека и конечную точку,
     * прокладывая маршрут между ними
     */
    private void mapContent(GoogleMap gMap, int pos) {
        // Clearing removes the markers and routes of whatever row this map showed before it was
        // reused.
        gMap.clear();
        // A route that came without its start or end coordinates has nothing to draw.
        if (mValues.get(pos).slat == null || mValues.get(pos).slng == null || mValues.get(pos).elat == null || mValues.get(pos).elng == null) return;
        // This instance is used only to call myDirectionsApi, once for each route segment.
        RoutesActivity routesActivity=new RoutesActivity();
        LatLng from,to;
        // Every marker is added to the builder so the camera can frame the start, the kept track
        // points and the end together.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        from = new LatLng(mValues.get(pos).slat, mValues.get(pos).slng);
        MarkerOptions mymark =
                new MarkerOptions()
                        .position(from)
                        .title("Start")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.logos));
        gMap.addMarker(mymark);
        builder.include(mymark.getPosition());

        // Starting with an empty array means a track that fails to parse has no points, so the map
        // shows just start and end joined by one segment.
        JSONArray jarray = new JSONArray();
        try {
            jarray = new JSONArray(mValues.get(pos).track);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < jarray.length(); i++) {
            try {
                JSONObject jloc = jarray.getJSONObject(i);
                // Only points with a latitude above 0 are kept; a point at latitude 0 or below is
                // skipped. A point missing a key throws, is logged and skipped, and the loop goes
                // on. Example: for track latitudes 55.1, 0, 55.2 there are segments start→p1,
                // p1→p3 and p3→end, which gives 3 route requests and 4 markers.
                if (jloc.getDouble("geo_coords_latitude") > 0) {
                    to = new LatLng(jloc.getDouble("geo_coords_latitude"), jloc.getDouble("geo_coords_longitude"));
                    MarkerOptions trackMark =
                            new MarkerOptions()
                                    .position(to)
                                    .title(jloc.getString("id"))
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.logo16x16));
                    gMap.addMarker(trackMark);
                    builder.include(trackMark.getPosition());
                    // Each route segment runs from the previous accepted point, beginning at the
                    // start marker. from then moves forward to this point, so the segments form a
                    // chain.
                    routesActivity.myDirectionsApi(gMap, from.latitude, from.longitude, to.latitude, to.longitude);
                    from = to;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The last segment runs from the last kept point (or from start if none was kept) to the
        // end coordinates.
        to = new LatLng(mValues.get(pos).elat, mValues.get(pos).elng);
        routesActivity.myDirectionsApi(gMap, from.latitude, from.longitude, to.latitude, to.longitude);
        MarkerOptions endMark =
                new MarkerOptions()
                        .position(to)
                        .title("END")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.logof));
        gMap.addMarker(endMark);
        builder.include(endMark.getPosition());
        // The builder always holds at least the start and end positions, so build() has points to
        // work with. A padding of 0 fits the bounds tightly to the map's edges.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 0);
        gMap.moveCamera(cu);
        // Turns off the map toolbar shown for a selected marker.
        gMap.getUiSettings().setMapToolbarEnabled(false);

    }
    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Holds the views of one card. As the OnMapReadyCallback, it receives the GoogleMap for its
     * own MapView and keeps it in gMap across later rebinds.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements OnMapReadyCallback {

        final View mView;
        final TextView mName;
        final TextView mPoints;
        final TextView mPlaces;
        final TextView mValue;
        final TextView mDistributing;
        final TextView mTimeSt;
        final TextView mDateSt;
        final TextView mTimeF;
        final TextView mTvTime;
        final TextView mTvDist;
        final Button mAct;
        final Button mActD;
        final Button mInfo;
        final Button mInfoB;
        final Button mInfoD;
        final ImageView mArrow1;
        final TextView mArrow2;
        final ImageView mArrow3;
        final ConstraintLayout routes_layout;
        final View mScrim;
        final MapView mMapView;
        /**
         * Null until onMapReady first runs for this holder.
         */
        GoogleMap gMap;
        /**
         * The item bound last, reported by the click listeners.
         */
        RoutesContent.DummyItem mItem;
        ViewHolder(View view) {
            super(view);
            mView = view;
            mName = view.findViewById(R.id.l_name);
            mPoints = view.findViewById(R.id.l_points);
            mPlaces = view.findViewById(R.id.l_places);
            mValue = view.findViewById(R.id.l_value);
            mDistributing = view.findViewById(R.id.l_distributing);

            mTimeSt = view.findViewById(R.id.timeSt);
            mDateSt = view.findViewById(R.id.dateSt);
            mTimeF = view.findViewById(R.id.timeF);
            mTvTime = view.findViewById(R.id.tvTime);
            mTvDist = view.findViewById(R.id.tvDist);

            mAct = view.findViewById(R.id.act);
            mActD = view.findViewById(R.id.act_disabled);
            mInfo = view.findViewById(R.id.info);
            mInfoB = view.findViewById(R.id.infoB);
            mInfoD = view.findViewById(R.id.infoDisabled);

            mArrow1 = view.findViewById(R.id.imageView);
            mArrow2 = view.findViewById(R.id.textView);
            mArrow3 = view.findViewById(R.id.imageView5);

            routes_layout = view.findViewById(R.id.routes_layout);
            mScrim = view.findViewById(R.id.scrim);
            mMapView = view.findViewById(R.id.m_mapview);

        }
        /**
         * MapView needs onCreate (here without saved state) before getMapAsync. This runs on every
         * bind that wants a map, so each such bind asks again, and each answer redraws for the
         * holder's position at that time.
         */
        void holderCreateMap() {
            if (mMapView != null) {
                mMapView.onCreate(null);
                mMapView.onResume();
                mMapView.getMapAsync(this);
                mMapView.setVisibility(View.VISIBLE);
            }
        }
        @Override
        public String toString() {
            return super.toString() + " '" + mName.getText() + "'";
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            MapsInitializer.initialize(RoutesActivity.context);
            gMap = googleMap;
            // The holder may be unbound (NO_POSITION) or rebound to a row without a map before
            // the map arrives; that row is then left as its bind set it.
            if (getAdapterPosition() == RecyclerView.NO_POSITION || mMapView.getVisibility() != View.VISIBLE) return;
            // Uses the position at the moment the map arrives, which can differ from the one bound
            // when the map was requested.
            mapContent(gMap, getAdapterPosition());
            mMapView.setVisibility(View.VISIBLE);
            // Taps on the map only write a log line.
            gMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    Log.i("onMapClick", "Horray!");
                }
            });
        }

    }
}
