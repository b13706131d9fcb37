package com.allenix.routelist;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Список точек маршрута (PointsContent.ITEMS). pointsAdapter is static so that the activities
 * can redraw the list after PointsContent.refresh.
 */
public class PointsFragment extends Fragment {

    static PointsRecyclerViewAdapter pointsAdapter;

    private OnListFragmentInteractionListener mListener;

    public PointsFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_points_list, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
        recyclerView.setLayoutManager(layoutManager);
        pointsAdapter = new PointsRecyclerViewAdapter(PointsContent.ITEMS, mListener);
        recyclerView.setAdapter(pointsAdapter);
        PointsContent.refresh(view.getContext());
        // Opened from "active point": show the active (or first waiting) point
        if (PointsActivity.fposactive) {
            layoutManager.scrollToPosition(PointsContent.posActive);
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * i: 0 details, 1 call, 2 go or reject, 4 skip, 5 done, 6 info, 7 navigate; view is the row.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(WayPoint item, int i, View view);
    }
}
