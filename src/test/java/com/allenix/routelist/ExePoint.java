package com.allenix.routelist;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import routesserver.RoutesServer;

/** Opens a point's ExeActivity from the points list of its route, as PointsActivity's row actions do. */
final class ExePoint {

    private ExePoint() {
    }

    /** The points list of a route, the driver signed in. */
    static PointsActivity points(RoutesServer server, String route) throws Exception {
        // id_route_tmp selects the route whose points PointsActivity lists.
        TestSupport.signIn(server);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("id_route_tmp", route).commit();
        return Robolectric.buildActivity(PointsActivity.class).setup().get();
    }

    static PointsRecyclerViewAdapter.ViewHolder row(PointsActivity points, int position) {
        // The list is scrolled first because findViewHolderForAdapterPosition returns null for a
        // position that is not laid out.
        RecyclerView list = points.findViewById(R.id.list);
        list.scrollToPosition(position);
        TestSupport.idle();
        return (PointsRecyclerViewAdapter.ViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    /** "Go" on the row, then the row itself: the point in work. */
    static ExeActivity go(RoutesServer server, String route, int position) throws Exception {
        PointsActivity points = points(server, route);
        // "Go" marks the point in work; only the row click that follows starts ExeActivity.
        row(points, position).p_go.performClick();
        row(points, position).mView.performClick();
        return start(points);
    }

    /** The row's info button: the point to look at, not in work. */
    static ExeActivity info(PointsActivity points, int position) {
        row(points, position).p_info.performClick();
        return start(points);
    }

    private static ExeActivity start(PointsActivity points) {
        Intent intent = shadowOf(points).getNextStartedActivity();
        // Drained so later getNextStartedActivityForResult checks see only starts made from
        // ExeActivity.
        shadowOf(points).getNextStartedActivityForResult();   // the same start, also kept among those for a result
        ExeActivity exe = Robolectric.buildActivity(ExeActivity.class, intent).setup().get();
        TestSupport.idle();
        return exe;
    }

    static void tab(ExeActivity exe, int position) {
        ((ViewPager) exe.findViewById(R.id.container)).setCurrentItem(position);
        TestSupport.idle();
    }
}
