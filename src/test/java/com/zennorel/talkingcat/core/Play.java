package com.zennorel.talkingcat.core;

import android.content.Context;

import com.badlogic.gdx.graphics.g3d.utils.AnimationController;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import org.robolectric.shadows.ShadowLog;

import host.GlHost;

/** Test helper: AndroidLauncher under the GlHost driver, played through the game view. */
public class Play {
    public final GlHost host;
    public final MyGdxGame game;

    private Play(GlHost host) {
        this.host = host;
        this.game = (MyGdxGame) host.activity.getApplicationListener();
    }

    /** Launches and renders until the room stands; demoSeen stores that the cat was stroked. */
    public static Play launch(boolean demoSeen) {
        if (demoSeen) {
            RuntimeEnvironment.getApplication().getSharedPreferences("CatPref", Context.MODE_PRIVATE).edit()
                    .putBoolean("DragDemo", false).commit();
        }
        Play play = new Play(GlHost.launch());
        play.until(() -> !play.game.loading, 60000);
        return play;
    }

    public void until(java.util.function.BooleanSupplier condition, long timeoutMillis) {
        if (!host.framesUntil(condition, timeoutMillis)) {
            throw new AssertionError("timed out; cat " + anim() + ", action " + action());
        }
    }

    public String anim() {
        String id = clip(game.catAnimationController);
        return id == null ? null : id.replace("Armature.002|", "");
    }

    public MyGdxGame.ActionName action() {
        MyGdxGame.Action a = game.currentAction;
        return a == null ? null : a.name;
    }

    /** Idle: no action pending and the cat in its Blink loop. */
    public boolean idle() {
        return game.currentAction == null && "Blink".equals(anim())
                && game.catAnimationController.current.loopCount != 0;
    }

    public void untilIdle() {
        until(this::idle, 20000);
    }

    /** Renders until done, recording each value that differs from the one before (nulls skipped). */
    public <T> List<T> record(Supplier<T> value, Predicate<List<T>> done) {
        List<T> seen = new ArrayList<T>();
        until(() -> {
            T v = value.get();
            if (v != null && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(v))) {
                seen.add(v);
            }
            return done.test(seen);
        }, 20000);
        return seen;
    }

    /** The id of the clip a controller plays, or null. */
    public static String clip(AnimationController controller) {
        return controller.current == null ? null : controller.current.animation.id;
    }

    public Vector3 catPosition() {
        return game.cat.transform.getTranslation(new Vector3());
    }

    /** Touch coordinates (y down) of a point of the world. */
    public float[] screen(Vector3 world) {
        Vector3 p = game.cam.project(new Vector3(world));
        return new float[]{p.x, GlHost.HEIGHT - p.y};
    }

    /** A point on the cat's body while it stands at home. */
    public float[] catPoint() {
        return screen(new Vector3(0, -0.4f, 0));
    }

    public float[] floorPoint(float x, float z) {
        return screen(new Vector3(x, game.getObjectById("Carpet").center.y, z));
    }

    public void tap(float[] at) {
        host.tap(at[0], at[1]);
    }

    /** Strokes the cat for the given time, lifting the finger at the end if asked. */
    public void stroke(long millis, boolean lift) {
        float[] at = catPoint();
        host.drag(at[0], at[1], at[0], at[1] + 6, millis, lift);
    }

    /** The stage's actors: 0 the label, then like, home, food, cake, heart, play now, cucumber,
     * music, present, and the heart, cucumber and cake thought bubbles. */
    public Actor actor(int index) {
        return game.stage.getActors().get(index);
    }

    public void press(int index) {
        press(actor(index));
    }

    public void press(Actor button) {
        float x = button.getX() + button.getWidth() / 2;
        float y = button.getY() + button.getHeight() / 2;
        host.tap(x, GlHost.HEIGHT - y);
    }

    /** How many events with this action the analytics stand-in logged. */
    public static int reports(String action) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsStub")) {
            if (item.msg.contains("action=" + action + ",")) {
                count++;
            }
        }
        return count;
    }

    public static boolean reported(String action) {
        return reports(action) > 0;
    }

    /** Reads a field that the code keeps to itself. */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    public void stop() {
        host.stop();
    }
}
