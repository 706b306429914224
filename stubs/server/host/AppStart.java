package host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import it.valvabex.mykinggate.OpeningActivity;
import it.valvabex.mykinggate.SchemaActivity;
import standin.Automations;
import standin.StandIn;

/**
 * The start (README): the stand-in server is up (HostRunner), Robolectric creates the Application as Android
 * would, the launcher activity starts, the splash is let run to its end, each activity the app starts is started,
 * and the showing screen's name and visible texts are printed and a PNG of it saved (target/screens/).
 * Optional steps, -Dsteps="step;step;...", drive the app further by hand:
 * user MAIL PASSWORD NAME SURNAME (a confirmed account on the stand-in) | automation MAIL DEVICE-ID NAME (a
 * controller that user owns, at 45.4642,9.19, radius 500 m) | link MAIL (opens the newest link the stand-in mailed
 * there, as tapping it in a mail app would) | type ID TEXT | tap ID-or-TEXT | hold ID-or-TEXT (long press; these
 * three act on a view that is shown, else the start stops with "nothing to tap: ..." or to type in or hold) |
 * wait MS (time passes) | net MS (idle while the network works) | back | show | shot NAME |
 * allow PERMISSION... (granted, as the user would in Android's prompt) | controller DEVICE-ID AP-SSID ROUTER-SSID...
 * (a new controller powered on for set-up; the phone's Wi-Fi sees its network and the routers) | remote H M L (a
 * remote paired to the last automation) | scan TEXT, scan invite (to the last automation): the scanner on screen
 * reads it | join MAIL master|slave (that user joins the last automation) |
 * accept MAIL (that user's phone reads the QR code on screen and accepts the invite) | log MAIL CMD (the last
 * automation's controller carried out command CMD for that user, now) | report TYPE (it reports state TYPE, now) |
 * state DEVICE-ID online|offline|TYPE (the controller goes online or offline, or reaches the state of that report
 * type: 11 opened, 4 closed...) |
 * automatic MODE (the last automation opens on arrival: 0 manual, 1 semi-automatic, 2 automatic) | phone ... (what the
 * phone does around the app in the background: see Phone).
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private Activity current;
    /** The activities under the current one, and the last automation the steps made. */
    private final java.util.ArrayDeque<Activity> below = new java.util.ArrayDeque<>();
    private String automation;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.prepare(app);
        current = Robolectric.buildActivity(OpeningActivity.class).setup().get();
        for (int i = 0; i < 100 && follow(app) == null; i++) {
            Host.advance(100);
        }
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            if (!step.trim().isEmpty()) run(app, step.trim());
        }
        show("start");
    }

    private Activity follow(Application app) {
        Activity last = null;
        for (Intent out; (out = org.robolectric.Shadows.shadowOf(app).peekNextStartedActivity()) != null; ) {
            if (out.getComponent() == null) {   // a chooser or another app's screen
                org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
                Intent inner = out.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println("Asked outside the app: " + out.toUri(0) + (inner == null ? "" : " " + inner.toUri(0)));
                continue;
            }
            Activity next = Host.startNext(app);
            if (next == null) continue;
            if (current != null && !current.isFinishing()) below.push(current);
            current = last = next;
        }
        // A finished activity hands its result to the one under it, which shows again.
        while (current.isFinishing() && !below.isEmpty()) {
            Activity done = current;
            current = below.pop();
            try {
                org.robolectric.Shadows.shadowOf(current).receiveResult(done.getIntent(),
                        org.robolectric.Shadows.shadowOf(done).getResultCode(), org.robolectric.Shadows.shadowOf(done).getResultIntent());
            } catch (RuntimeException notForResult) {
                // started without asking for a result
            }
        }
        return last;
    }

    private void run(Application app, String step) throws Exception {
        System.out.println("> " + step);
        String[] w = step.split(" ", 3);
        switch (w[0]) {
            case "user":
                String[] u = step.split(" ");
                StandIn.start().addUser(u[1], u[2], u.length > 3 ? u[3] : "", u.length > 4 ? u[4] : "");
                break;
            case "automation":
                String[] a = step.split(" ", 4);
                automation = StandIn.start().addAutomation(a[1], a[2], a[3], 45.4642, 9.19, 500);
                break;
            case "allow":
                org.robolectric.Shadows.shadowOf(app).grantPermissions(step.substring(6).split(" "));
                break;
            case "controller":
                String[] c = step.split(" ");
                standin.Controller.get().powerOn(c[1], c[2], java.util.Arrays.copyOfRange(c, 3, c.length));
                Wifi.around(app, java.util.Arrays.copyOfRange(c, 2, c.length));
                break;
            case "remote":
                String[] r = step.split(" ");
                standin.Controller.get().pairRemote(automation, Integer.parseInt(r[1]), Integer.parseInt(r[2]), Integer.parseInt(r[3]));
                break;
            case "scan":
                String code = step.equals("scan invite") ? standin.Sharing.get().invite(automation, false) : step.substring(5);
                System.out.println("  the camera sees: " + code);
                if (!Camera.show(current, code)) throw new IllegalStateException("no scanner on screen");
                break;
            case "join":
                standin.Sharing.get().join(automation, w[1], w[2].equals("master"));
                break;
            case "accept":
                ImageView qr = (ImageView) Host.find(current, "image");
                Bitmap b = ((BitmapDrawable) qr.getDrawable()).getBitmap();
                int[] px = new int[b.getWidth() * b.getHeight()];
                b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
                String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))),
                        java.util.Collections.singletonMap(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
                System.out.println("  " + w[1] + " accepts " + link + ": " + standin.People.get().accept(link, w[1]));
                break;
            case "log":
                standin.People.get().command(automation, w[1], Integer.parseInt(w[2]), now());
                break;
            case "report":
                standin.People.get().report(automation, Integer.parseInt(w[1]), 0, 0, 0, now());
                break;
            case "link":
                Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(StandIn.start().lastMail(w[1])));
                current = Robolectric.buildActivity(SchemaActivity.class, view).setup().get();
                break;
            case "state":
                String[] st = step.split(" ");
                if (st[2].equals("online") || st[2].equals("offline")) Automations.get().online(st[1], st[2].equals("online"));
                else Automations.get().status(st[1], Integer.parseInt(st[2]));
                break;
            case "automatic":
                standin.Background.automatic(StandIn.start(), automation, Integer.parseInt(w[1]));
                break;
            case "phone":
                Phone.step(app, current, step.substring(6));
                break;
            case "type":
                ((TextView) shown("type in", w[1])).setText(w.length > 2 ? w[2] : "");
                break;
            case "tap":
                Host.tap(shown("tap", step.substring(4)));
                break;
            case "hold":
                shown("hold", step.substring(5)).performLongClick();
                break;
            case "wait":
                Host.advance(Long.parseLong(w[1]));
                break;
            case "net":
                Host.waitFor(() -> false, Long.parseLong(w[1]));
                break;
            case "back":
                current.onBackPressed();
                break;
            case "show":
                System.out.println(Host.describe(current));
                break;
            case "shot":
                show(w[1]);
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
        Host.idle();
        follow(app);
    }

    /** The view a step acts on: shown on the screen or its dialogs, found by id or text. */
    private android.view.View shown(String action, String target) {
        android.view.View v = Host.find(current, target);
        if (v == null) throw new IllegalStateException("nothing to " + action + ": " + target);
        return v;
    }

    private static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new java.util.Date());
    }

    private void show(String name) throws Exception {
        System.out.println(Host.describe(current));
        File png = new File("target/screens/" + name + ".png");
        Host.screenshot(current, png);
        System.out.println("Saved " + png.getAbsolutePath());
    }
}
