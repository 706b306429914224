package host;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import it.valvabex.mykinggate.OpeningActivity;
import standin.Automations;
import standin.StandIn;

/**
 * The start (README): the stand-in server is up (HostRunner), Robolectric creates the Application as Android
 * would, the launcher activity starts, the splash is let run to its end, each activity the app starts is started,
 * and the showing screen's name and visible texts are printed and a PNG of it saved (target/screens/).
 * Optional steps, -Dsteps="step;step;...", drive the app further by hand:
 * user MAIL PASSWORD NAME SURNAME (a confirmed account on the stand-in) | automation MAIL DEVICE-ID NAME (a
 * controller that user owns, at 45.4642,9.19, radius 500 m) | controller DEVICE-ID online|offline|TYPE (the
 * controller goes online or offline, or reaches the state of that report type: 11 opened, 4 closed...) |
 * type ID TEXT | tap ID-or-TEXT |
 * wait MS (time passes) | net MS (idle while the network works) | back | show | shot NAME.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private Activity current;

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
        for (Activity next = Host.startNext(app); next != null; next = Host.startNext(app)) {
            current = last = next;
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
                StandIn.start().addAutomation(a[1], a[2], a[3], 45.4642, 9.19, 500);
                break;
            case "controller":
                String[] c = step.split(" ");
                if (c[2].equals("online") || c[2].equals("offline")) Automations.get().online(c[1], c[2].equals("online"));
                else Automations.get().status(c[1], Integer.parseInt(c[2]));
                break;
            case "type":
                ((TextView) Host.find(current, w[1])).setText(w.length > 2 ? w[2] : "");
                break;
            case "tap":
                String target = step.substring(4);
                if (Host.find(current, target) == null) throw new IllegalStateException("nothing to tap: " + target);
                Host.tap(Host.find(current, target));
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

    private void show(String name) throws Exception {
        System.out.println(Host.describe(current));
        File png = new File("target/screens/" + name + ".png");
        Host.screenshot(current, png);
        System.out.println("Saved " + png.getAbsolutePath());
    }
}
