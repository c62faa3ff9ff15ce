/*
 * The start: a stand-in for the phone's launcher and screen. Starts the portal stand-in, boots
 * Robolectric, launches MainActivity and reads typed commands from standard input; after each
 * command the app runs until it is idle and the screen is printed. Commands: show, tap TEXT,
 * type FIELD = VALUE, pick TEXT, back, file PATH, notifications, open N, shot FILE.png, quit.
 */
package device;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

public final class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Console.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs inside Robolectric's sandbox. */
    @RunWith(RobolectricTestRunner.class)
    public static final class Console {
        @Test public void run() throws Exception {
            portal.Portal.start();
            Device device = Device.launch();
            System.out.println(device.show());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            long last = Instant.now().toEpochMilli();
            int toasts = 0;
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty()) continue;
                // Time passes on the device as it does here, so timers and polls run.
                long now = Instant.now().toEpochMilli();
                device.pass(now - last);
                last = now;
                String word = line.split("\\s+", 2)[0];
                String rest = line.length() > word.length() ? line.substring(word.length()).trim() : "";
                try {
                    switch (word) {
                        case "quit": device.close(); return;
                        case "show": break;
                        case "tap": device.tap(rest); break;
                        case "type": {
                            int eq = rest.indexOf('=');
                            if (eq < 0) throw new IllegalArgumentException("type FIELD = VALUE");
                            device.type(rest.substring(0, eq).trim(), rest.substring(eq + 1).trim());
                            break;
                        }
                        case "pick": device.pick(rest); break;
                        case "back": device.back(); break;
                        case "file": device.file(rest); break;
                        case "notifications": System.out.print(device.notifications()); continue;
                        case "open": device.open(Integer.parseInt(rest)); break;
                        case "shot": device.shot(rest); System.out.println("(saved " + rest + ")"); continue;
                        default: System.out.println("Commands: show, tap TEXT, type FIELD = VALUE, pick TEXT, back, file PATH, notifications, open N, shot FILE.png, quit"); continue;
                    }
                    for (android.content.Intent intent : device.outside)
                        System.out.println("(opened outside the app: " + intent.getAction() + " " + intent.getData() + ")");
                    device.outside.clear();
                    if (org.robolectric.shadows.ShadowToast.shownToastCount() > toasts)
                        System.out.println("(toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + ")");
                    toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
                    System.out.println(device.show());
                } catch (RuntimeException e) {
                    System.out.println("! " + e.getMessage());
                }
            }
            device.close();
        }
    }
}
