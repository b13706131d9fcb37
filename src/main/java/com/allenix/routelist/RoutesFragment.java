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
 * Список маршрутных листов. The list is loaded (RoutesContent.refresh) each time the view is
 * built, so a new instance of this fragment redraws the routes.
 */
public class RoutesFragment extends Fragment {

    private OnListFragmentInteractionListener mListener;

    public RoutesFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_routes_list, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        RoutesContent.refresh();
        RoutesRecyclerViewAdapter adapter = new RoutesRecyclerViewAdapter(mListener);
        adapter.addAll(RoutesContent.ITEMS);
        recyclerView.setAdapter(adapter);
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
     * v: 0 row tapped, 1 start the route, 2 complete (close all routes), 3 view its points.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(RoutesContent.DummyItem item, int v);
    }
}
