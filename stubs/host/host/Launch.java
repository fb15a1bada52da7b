// The start (stubs/, see README): launches AndroidLauncher under Robolectric with the GlHost
// driver, renders until the room stands, plays the steps given in -Dtouches, feeds -Dmic (a WAV
// file) to the microphone, lets the frames run on for -Dseconds and prints the app's log, with
// each change of the cat's clip and the game's action, and at the end the activities it started.
//   touches: steps separated by ';' : tap:X,Y  drag:X0,Y0,X1,Y1,MILLIS  wait:MILLIS
//   pause  resume  back  restart (what Android does when the player leaves, comes back, presses
//   back, or closes and opens the app again)
package host;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    private GlHost host;
    /** The activity finished and was closed: only a restart opens it again. */
    private boolean closed;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String mic = System.getProperty("mic", "");
        start();
        try {
            for (String step : System.getProperty("touches", "").split(";")) {
                step = step.trim();
                if (step.isEmpty()) {
                    continue;
                }
                System.out.println("launch: " + step);
                String[] kind = step.split(":", 2);
                String[] n = kind.length > 1 ? kind[1].split(",") : new String[0];
                if (closed && !kind[0].equals("restart")) {
                    throw new IllegalStateException("the app is closed: " + step + " needs a restart first");
                }
                if (kind[0].equals("tap") && GlHost.ad() != null) {
                    // a full-page ad covers the screen: the tap lands on it
                    ((ViewGroup) GlHost.ad().findViewById(android.R.id.content)).getChildAt(0).performClick();
                    host.frame();
                } else if (kind[0].equals("tap")) {
                    host.tap(Float.parseFloat(n[0]), Float.parseFloat(n[1]));
                } else if (kind[0].equals("drag")) {
                    host.drag(Float.parseFloat(n[0]), Float.parseFloat(n[1]), Float.parseFloat(n[2]),
                            Float.parseFloat(n[3]), Long.parseLong(n[4]), true);
                } else if (kind[0].equals("wait")) {
                    host.frames(Long.parseLong(n[0]));
                } else if (kind[0].equals("pause")) {
                    host.pause();
                } else if (kind[0].equals("resume")) {
                    host.resume();
                } else if (kind[0].equals("back")) {
                    closed = host.back();
                } else if (kind[0].equals("restart")) {
                    if (!closed) {
                        host.close();
                    }
                    start();
                } else {
                    throw new IllegalArgumentException("unknown step " + step);
                }
            }
            if (closed) {
                System.out.println("launch: the app is closed");
            } else {
                if (!mic.isEmpty()) {
                    // the meter drops its first two buffers
                    host.frames(1200);
                    System.out.println("launch: microphone " + mic);
                    GlHost.microphoneWav(new File(mic));
                }
                host.frames((long) (1000 * Double.parseDouble(System.getProperty("seconds", "3"))));
            }
        } finally {
            if (!closed) {
                host.stop();
            }
        }
        android.content.Intent started;
        while ((started = org.robolectric.Shadows.shadowOf(host.activity).getNextStartedActivity()) != null) {
            System.out.println("launch: the app started " + started);
        }
        System.out.println("launch: done");
    }

    /** Launches AndroidLauncher and renders until the room stands. */
    private void start() {
        GlHost launched = host = GlHost.launch();
        closed = false;
        if (!launched.framesUntil(() -> launched.activity.getApplicationListener() != null && !loading(launched), 60000)) {
            throw new IllegalStateException("still loading after 60 s");
        }
        System.out.println("launch: loaded, the room stands");
        launched.watch(Launch::cat);
    }

    /** The cat's clip and the game's action, read from the game. */
    private static String cat(Object game) {
        try {
            Object controller = field(game, "catAnimationController");
            Object current = controller.getClass().getField("current").get(controller);
            Object action = field(game, "currentAction");
            return "cat " + (current == null ? "-" : ((com.badlogic.gdx.graphics.g3d.utils.AnimationController.AnimationDesc)
                    current).animation.id) + ", action " + (action == null ? "none" : field(action, "name"));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static boolean loading(GlHost host) {
        return ((com.zennorel.talkingcat.core.MyGdxGame) host.activity.getApplicationListener()).loading;
    }
}
