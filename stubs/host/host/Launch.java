// The start (stubs/, see README): launches AndroidLauncher under Robolectric with the GlHost
// driver, renders until the room stands, plays the touches given in -Dtouches, feeds -Dmic (a WAV
// file) to the microphone, lets the frames run on for -Dseconds and prints the app's log.
//   touches: steps separated by ';' : tap:X,Y  drag:X0,Y0,X1,Y1,MILLIS  wait:MILLIS
package host;

import com.zennorel.talkingcat.AndroidLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String mic = System.getProperty("mic", "");
        GlHost host = GlHost.launch();
        try {
            if (!host.framesUntil(() -> host.activity.getApplicationListener() != null && !loading(host), 60000)) {
                throw new IllegalStateException("still loading after 60 s");
            }
            System.out.println("launch: loaded, the room stands");
            if (!mic.isEmpty()) {
                GlHost.microphoneWav(new File(mic));
            }
            for (String step : System.getProperty("touches", "").split(";")) {
                step = step.trim();
                if (step.isEmpty()) {
                    continue;
                }
                System.out.println("launch: " + step);
                String[] kind = step.split(":", 2);
                String[] n = kind[1].split(",");
                if (kind[0].equals("tap")) {
                    host.tap(Float.parseFloat(n[0]), Float.parseFloat(n[1]));
                } else if (kind[0].equals("drag")) {
                    host.drag(Float.parseFloat(n[0]), Float.parseFloat(n[1]), Float.parseFloat(n[2]),
                            Float.parseFloat(n[3]), Long.parseLong(n[4]), true);
                } else if (kind[0].equals("wait")) {
                    host.frames(Long.parseLong(n[0]));
                } else {
                    throw new IllegalArgumentException("unknown step " + step);
                }
            }
            host.frames((long) (1000 * Double.parseDouble(System.getProperty("seconds", "3"))));
        } finally {
            host.stop();
        }
        System.out.println("launch: done");
    }

    private static boolean loading(GlHost host) {
        return ((com.zennorel.talkingcat.core.MyGdxGame) host.activity.getApplicationListener()).loading;
    }
}
