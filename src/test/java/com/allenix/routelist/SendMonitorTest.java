/*
 * Drives SendMonitor.execute calls against the seeded RoutesServer as a signed-in driver, then
 * checks both the JSON replies and the DBHelperStack queue. Each test first makes calls that reach
 * the server, then changes one condition and repeats or extends the calls. The condition is
 * DBHelperDate.dropTime(), no active network, or a dev URL on port 1. The later assertions
 * therefore depend on the rows that the earlier calls stored in the app's databases.
 */
package com.allenix.routelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.allenix.routelist.db.DBHelper;
import com.allenix.routelist.db.DBHelperDate;
import com.allenix.routelist.db.DBHelperStack;
import com.allenix.routelist.db.DBStack;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import routesserver.RoutesServer;

/** SendMonitor's offline branches: failed writes and refetches go to the request stack, reads fall back to stored copies. */
@RunWith(RobolectricTestRunner.class)
public class SendMonitorTest {

    /**
     * Path of one destination's photos. The server splits it into KL00342 and 50.4463:30.5139 and
     * joins them into the key KL00342/50.4463:30.5139, the same text as dbid in PHOTO_KEY.
     */
    private static final String PHOTOS = "photo_destination/KL00342/50.4463:30.5139/";
    /**
     * Fourth argument of execute, formatted with save for the upload and with take for the reads.
     */
    private static final String PHOTO_KEY = "{\"type\":\"%s\",\"dbid\":\"KL00342/50.4463:30.5139\"}";
    /**
     * The server numbers photos from the largest stored id plus one, and reset() empties that
     * list, so the one upload in a test becomes id 1 and gets this path.
     */
    private static final String PHOTO = "/media/photo_destination/1.jpg";

    private Application app;
    private DBHelperStack stack;

    /**
     * server() must run before signIn, because it reseeds the state and clears the SMS outbox that
     * signIn reads the PIN from.
     */
    @Before
    public void setUp() throws Exception {
        RoutesServer server = TestSupport.server();
        app = RuntimeEnvironment.getApplication();
        TestSupport.signIn(server);
        stack = new DBHelperStack(app);
    }

    /**
     * Photo replies carry a JSON array as text under data; this takes the image path of its first
     * entry.
     */
    private static String image(JSONObject reply) throws Exception {
        return new JSONArray(reply.getString("data")).getJSONObject(0).getString("image");
    }

    @Test
    public void failedWritesAndRefetchesOfStoredRoutesAreQueued() throws Exception {
        // An online read stores the five points of route 101 and leaves the stack empty.
        new SendMonitor(app).execute("GET", "rout_positions/101");
        assertEquals(5, new DBHelper(app).pointList("101").size());
        assertNull(stack.getStack().url);
        // After dropTime() the same GET is found queued with its url.
        new DBHelperDate(app).dropTime();
        new SendMonitor(app).execute("GET", "rout_positions/101");
        DBStack queued = stack.getStack();
        assertEquals("rout_positions/101", queued.url);
        // Removes that entry so the next getStack() is not answered by the GET again.
        stack.deleteStack(queued.dbid);

        String goods = "{\"reject_comment\":\"\",\"status\":\"DOWN\",\"id\":3003}";
        // Robolectric's shadow now reports no active network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // An offline write returns code 999 and is queued with its method, its url and its exact
        // body.
        assertEquals(999, new SendMonitor(app).execute("POST", "way_point_products/", goods).getInt("code"));
        queued = stack.getStack();
        assertEquals("POST", queued.method);
        assertEquals("way_point_products/", queued.url);
        assertEquals(goods, queued.body);
    }

    @Test
    public void contactsAndPhotosFallBackToTheStoredCopyOffline() throws Exception {
        // Online upload of a Base64 body; the server answers 201.
        assertEquals(201, new SendMonitor(app).execute("POST", PHOTOS, "{\"image\": \"/9j/4AAQSkZJRgAB\"}",
                String.format(PHOTO_KEY, "save")).getInt("code"));
        assertEquals(PHOTO, image(new SendMonitor(app).execute("GET", PHOTOS, null, String.format(PHOTO_KEY, "take"))));
        // Both reads succeed online first, which gives the later reads a stored copy to fall back
        // to.
        assertTrue(new SendMonitor(app).execute("GET", "contact_persons/501/").getString("data").contains("Ольга Савченко"));

        // RoutesServer binds port 443, not port 1, so from here requests fail and the next reads
        // have to be served from what was stored above.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("dev", "https://routes.example:1").commit();
        new DBHelperDate(app).dropTime();
        JSONObject contact = new SendMonitor(app).execute("GET", "contact_persons/501/");
        assertEquals(200, contact.getInt("code"));
        assertTrue(contact.getString("data").contains("Ольга Савченко"));
        JSONObject photos = new SendMonitor(app).execute("GET", PHOTOS, null, String.format(PHOTO_KEY, "take"));
        assertEquals(200, photos.getInt("code"));
        assertEquals(PHOTO, image(photos));
        // Offline reads leave nothing on the stack.
        assertNull(stack.getStack().url);
    }
}
