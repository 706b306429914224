package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The Android host's part that Robolectric does not do by itself: binding the MQTT library's service, letting
 * time and background work run, starting the activities the app asks for, and showing what is on screen.
 */
public final class Host {

    private Host() {
    }

    /**
     * What Android has ready before an app runs: the sticky battery state (unplugged), media that plays, and
     * paho's MqttService handed to MqttAndroidClient's bindService.
     */
    public static void prepare(Application app) {
        if (Boolean.getBoolean("log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        Intent intent = new Intent(app, MqttService.class);
        MqttService service = Robolectric.buildService(MqttService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), service.onBind(intent));
        // Android binds a service of the app's own process within a moment; Robolectric would wait for the main
        // looper to idle, while a client that asked for it already gets the broadcasts of the same connection.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main looper (animations, postDelayed). */
    public static void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Idles the main looper while real threads (HTTP, MQTT) work, until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        idle();
        return condition.getAsBoolean();
    }

    /** Starts the activity the app last asked for, if any, as Android would, and returns it. */
    public static Activity startNext(Application app) {
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null || next.getComponent() == null) return null;
        try {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, next).setup();
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The dialogs now showing over that activity (made on it, or on no activity), the newest first. */
    public static List<Dialog> showingDialogs(Activity activity) {
        List<Dialog> list = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            if (d.isShowing() && (c == activity || !(c instanceof Activity)) && !list.contains(d)) list.add(0, d);
        }
        return list;
    }

    /** Which screen shows, its open dialogs, their visible texts and the latest toast. */
    public static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder("Screen: " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finishing)" : "") + "\n");
        texts(activity.getWindow().getDecorView(), sb);
        for (Dialog d : showingDialogs(activity)) {
            sb.append("Dialog:\n");
            texts(d.getWindow().getDecorView(), sb);
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) sb.append("Toast: ").append(toast).append('\n');
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) sb.append("  ").append(t.toString().trim().replace('\n', ' ')).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), sb);
        }
    }

    /** Finds a visible view by its id name or its text, in the newest dialog first, then in the activity. */
    public static View find(Activity activity, String idOrText) {
        int id = activity.getResources().getIdentifier(idOrText, "id", activity.getPackageName());
        List<View> roots = new ArrayList<>();
        for (Dialog d : showingDialogs(activity)) roots.add(d.getWindow().getDecorView());
        roots.add(activity.getWindow().getDecorView());
        for (View root : roots) {
            View found = id != 0 ? shown(root, id, null) : null;
            if (found == null) found = shown(root, 0, idOrText);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The first view under v that Android shows and lets be touched (its parents too: visible, or with an animation
     * set, which Android draws and touches even when not visible) with that id, or else with that text.
     */
    private static View shown(View v, int id, String text) {
        if (v.getVisibility() != View.VISIBLE && v.getAnimation() == null) return null;
        if (id != 0 && v.getId() == id) return v;
        if (text != null && v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (text != null && text.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = shown(g.getChildAt(i), id, text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Taps a view: the view itself if it takes clicks, else its nearest ancestor that does, or the list row it is in;
     * a disabled one does nothing.
     */
    public static void tap(View v) {
        if (!v.isEnabled()) return;
        View target = v;
        while (target != null && !target.isClickable() && target.getParent() instanceof View) {
            if (target.getParent() instanceof android.widget.AdapterView) {   // a row of a list: its item is tapped
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) target.getParent();
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
            target = (View) target.getParent();
        }
        (target != null && target.isClickable() ? target : v).performClick();
        idle();
    }

    /** Saves the screen, with its dialogs drawn over it, as a PNG (needs @GraphicsMode(NATIVE)). */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        List<Dialog> dialogs = showingDialogs(activity);
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View d = dialogs.get(i).getWindow().getDecorView();
            canvas.save();
            canvas.translate((w - d.getWidth()) / 2f, (h - d.getHeight()) / 2f);
            d.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
