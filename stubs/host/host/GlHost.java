// Stand-in for Android's GL thread, screen, touch screen and microphone (stubs/, see README).
// Robolectric creates the activity but renders nothing: this driver does the GL thread's part
// (surface created and changed, one onDrawFrame per frame), delivers touches through the game
// view as MotionEvents and the back key to the window in front, closes a finishing activity,
// feeds the microphone in real time and tells MediaPlayer each clip's length.
package host;

import android.app.Dialog;
import android.media.AudioRecord;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.zennorel.talkingcat.AndroidLauncher;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class GlHost {
    public static final String GL_VERSION = "OpenGL ES 2.0 stand-in";
    public static final int WIDTH = 540;
    public static final int HEIGHT = 960;
    public static final int FRAME_MS = 16;
    /** Length that MediaPlayer gives every clip. */
    public static final int MUSIC_MS = 2000;

    /** Samples the microphone hands out next; silence when empty. Lock it to add a whole phrase. */
    public static final ArrayDeque<Short> microphone = new ArrayDeque<Short>();

    public final ActivityController<AndroidLauncher> controller;
    public final AndroidLauncher activity;
    public final AndroidGraphics graphics;
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GlHost.class.getClassLoader(), new Class<?>[]{GL10.class},
            (proxy, method, args) -> {
                if (method.getName().equals("glGetString")) {
                    return (Integer) args[0] == GL10.GL_VERSION ? GL_VERSION : "stand-in";
                }
                Class<?> type = method.getReturnType();
                return type == boolean.class ? false : type == int.class ? 0 : null;
            });
    private long downTime;
    private java.util.function.Function<Object, String> watcher;
    private String watched;

    private GlHost(ActivityController<AndroidLauncher> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.graphics = (AndroidGraphics) activity.getGraphics();
    }

    /** Creates and resumes AndroidLauncher as Android would, then brings up its surface. */
    public static GlHost launch() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MUSIC_MS, 0));
        ShadowAudioRecord.setSourceProvider(GlHost::microphoneFor);
        GlHost host = new GlHost(Robolectric.buildActivity(AndroidLauncher.class).setup());
        host.graphics.onSurfaceCreated(host.gl, null);
        host.graphics.onSurfaceChanged(host.gl, WIDTH, HEIGHT);
        return host;
    }

    private static ShadowAudioRecord.AudioRecordSource microphoneFor(AudioRecord record) {
        final int rate = record.getSampleRate();
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // A real microphone delivers sizeInShorts samples in sizeInShorts / rate seconds.
                sleep(1000L * sizeInShorts / rate);
                synchronized (microphone) {
                    for (int i = 0; i < sizeInShorts; i++) {
                        Short sample = microphone.poll();
                        audioData[offsetInShorts + i] = sample == null ? 0 : sample;
                    }
                }
                return sizeInShorts;
            }
        };
    }

    /** Queues a 16-bit WAV file (any rate, mono or stereo) for the microphone, at 8000 Hz. */
    public static void microphoneWav(File wav) throws Exception {
        AudioInputStream in = AudioSystem.getAudioInputStream(wav);
        AudioFormat f = in.getFormat();
        AudioFormat pcm = new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false);
        byte[] bytes = AudioSystem.getAudioInputStream(pcm, in).readAllBytes();
        int frames = bytes.length / (2 * f.getChannels());
        double step = f.getSampleRate() / 8000.0;
        synchronized (microphone) {
            for (double i = 0; i < frames; i += step) {
                int at = 2 * f.getChannels() * (int) i;
                microphone.add((short) ((bytes[at] & 0xff) | (bytes[at + 1] << 8)));
            }
        }
    }

    /** Prints the state that the given reader makes of the game whenever it changes. */
    public void watch(java.util.function.Function<Object, String> reader) {
        watcher = reader;
    }

    public void frame() {
        graphics.onDrawFrame(gl);
        if (watcher != null) {
            String state = watcher.apply(activity.getApplicationListener());
            if (!state.equals(watched)) {
                System.out.println("launch: " + state);
                watched = state;
            }
        }
        ShadowLooper.idleMainLooper();
        sleep(FRAME_MS);
    }

    /** Real time passes: Robolectric's SystemClock.sleep only moves its own clock. */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void frames(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            frame();
        }
    }

    /** Renders frames until the condition holds; false if it still fails after the time-out. */
    public boolean framesUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            frame();
        }
        return true;
    }

    public View view() {
        return graphics.getView();
    }

    /** Sends one touch event (MotionEvent.ACTION_DOWN, _MOVE or _UP) to the game view. */
    public void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        view().dispatchTouchEvent(event);
        event.recycle();
        frame();
    }

    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Drags from (x0, y0) to (x1, y1) over the given time, with frames between the moves. */
    public void drag(float x0, float y0, float x1, float y1, long millis, boolean lift) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        long start = System.currentTimeMillis();
        float t;
        do {
            t = Math.min(1f, (System.currentTimeMillis() - start) / (float) Math.max(1, millis));
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * t, y0 + (y1 - y0) * t);
        } while (t < 1f);
        if (lift) {
            touch(MotionEvent.ACTION_UP, x1, y1);
        }
    }

    /** Pauses the activity; frames come from a GL thread of their own meanwhile, as on Android. */
    public void pause() throws InterruptedException {
        AtomicBoolean paused = new AtomicBoolean();
        Thread glThread = new Thread(() -> {
            while (!paused.get()) {
                graphics.onDrawFrame(gl);
                sleep(FRAME_MS);
            }
        }, "GLThread stand-in");
        glThread.start();
        controller.pause();
        paused.set(true);
        glThread.join();
    }

    public void resume() {
        controller.resume();
        frame();
    }

    /** The dialog in front of the game (a full-page ad), or null. */
    public static Dialog ad() {
        Dialog ad = ShadowDialog.getLatestDialog();
        return ad != null && ad.isShowing() ? ad : null;
    }

    /** The back key goes to the window in front: a showing ad, else the activity. True if that
     * finished the activity, which is then closed. */
    public boolean back() throws InterruptedException {
        Dialog ad = ad();
        if (ad != null) {
            ad.onBackPressed();
        } else {
            activity.onBackPressed();
        }
        ShadowLooper.idleMainLooper();
        if (activity.isFinishing()) {
            close();
            return true;
        }
        frame();
        return false;
    }

    /** Closes the activity as Android does: finish, pause (with the GL thread's last frames), stop, destroy. */
    public void close() throws InterruptedException {
        activity.finish();
        pause();
        controller.stop().destroy();
    }

    /** Stops the game's microphone thread, as a pause does. */
    public void stop() {
        activity.getApplicationListener().pause();
    }
}
