package com.allenix.routelist;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import me.philio.pinentry.PinEntryView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import routesserver.RoutesServer;

/**
 * The start command (mvn -B -q test -Pstart): Robolectric is the phone. Starts the routes server stand-in, taps the
 * launcher icon, signs in with the seeded driver's phone and the PIN the SMS gateway printed, follows the activities
 * the app starts, saves a PNG of each screen under target/screens/ and prints the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static final File SCREENS = new File("target/screens");
    private int shot;
    private final List<Activity> activities = new ArrayList<>();

    @Test
    public void start() throws Exception {
        RoutesServer server = RoutesServer.start();
        server.reset();
        SCREENS.mkdirs();
        String phone = System.getProperty("phone", server.state().getJSONObject("driver").getString("phone"));

        // the driver answers the first start's permission request with "allow"
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        open(launch);
        follow();

        EntryActivity entry = find(EntryActivity.class);
        ((EditText) entry.findViewById(R.id.editText)).setText(phone);
        show(entry, "phone typed");
        entry.sendAdmin(null);
        idle();
        Dialog pinDialog = ShadowDialog.getLatestDialog();
        show(pinDialog, "PIN asked");
        String pin = System.getProperty("pin", server.lastPin(phone));
        ((PinEntryView) pinDialog.findViewById(R.id.pin_entry_border)).setText(pin);
        click(pinDialog, DialogInterface.BUTTON_POSITIVE);
        Dialog welcome = ShadowDialog.getLatestDialog();
        show(welcome, "welcome");
        click(welcome, DialogInterface.BUTTON_POSITIVE);
        follow();
    }

    private void follow() throws Exception {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                System.out.println("== external intent: " + next);
                continue;
            }
            open(next);
        }
    }

    private void open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        activities.add(activity);
        idle();
        show(activity, cls.getSimpleName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            show(dialog, cls.getSimpleName() + " dialog");
        }
    }

    private <T extends Activity> T find(Class<T> cls) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (cls.isInstance(activities.get(i))) {
                return cls.cast(activities.get(i));
            }
        }
        throw new AssertionError(cls.getSimpleName() + " was not started");
    }

    private void click(Dialog dialog, int which) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void show(Activity activity, String name) throws Exception {
        show(activity.getWindow().getDecorView(), name);
    }

    private void show(Dialog dialog, String name) throws Exception {
        show(dialog.getWindow().getDecorView(), name);
    }

    private void show(View root, String name) throws Exception {
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        File file = new File(SCREENS, String.format("%02d-%s.png", ++shot, name.replace(' ', '-')));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        texts(root, texts);
        System.out.println("== " + name + " (" + file + ")" + texts);
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n   ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
