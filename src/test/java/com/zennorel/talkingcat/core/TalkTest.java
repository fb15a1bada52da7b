package com.zennorel.talkingcat.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import host.GlHost;
import host.HostAudioTrack;

/** Job 13: the cat listens to the microphone and repeats the phrase; pause stops the meter. */
@RunWith(RobolectricTestRunner.class)
public class TalkTest {
    static final int BUFFER = 4096;
    Play play;

    @Before
    public void quiet() {
        speak(new ArrayList<Short>());
        HostAudioTrack.played.clear();
    }

    static void speak(List<Short> samples) {
        synchronized (GlHost.microphone) {
            if (samples.isEmpty()) GlHost.microphone.clear();
            GlHost.microphone.addAll(samples);
        }
    }

    @After
    public void stop() {
        if (play != null) {
            play.stop();
        }
    }

    /** Three buffers of a tone peaking at 9000, well over the 3000 threshold. */
    static List<Short> phrase() {
        List<Short> samples = new ArrayList<Short>();
        for (int i = 0; i < 3 * BUFFER; i++) {
            samples.add((short) (9000 * Math.sin(i * 0.3 + 1)));
        }
        return samples;
    }

    @Test
    public void theCatListensThenRepeatsThePhraseFasterAndTalksAlong() {
        Play p = play = Play.launch(true);
        p.untilIdle();
        // the meter drops its first two buffers once the cat is free to listen
        p.host.frames(1800);
        List<Short> phrase = phrase();
        speak(phrase);
        p.until(() -> p.action() == MyGdxGame.ActionName.Listen, 10000);
        assertEquals("ListenStart", p.anim());
        p.until(() -> "Listen".equals(p.anim()), 3000);
        List<Float> levels = new ArrayList<Float>();
        p.until(() -> {
            if (p.action() == MyGdxGame.ActionName.Talk) {
                assertEquals("Talk", p.anim());
                levels.add(p.game.catAnimationController.current.offset);
            }
            return !levels.isEmpty() && p.idle();
        }, 20000);
        assertTrue(Play.reported("Repeat"));
        assertEquals(12000, HostAudioTrack.lastPlaybackRate);
        // the mouth opens with the loud part and closes with the quiet one
        assertTrue(levels.contains(0f));
        assertTrue(Collections.max(levels) > 0.25f);
        List<Short> played = new ArrayList<Short>(HostAudioTrack.played);
        int start = 0;
        while (played.get(start) == 0) {
            start++;
        }
        assertTrue(start < BUFFER);
        assertTrue(phrase.equals(played.subList(start, start + phrase.size())));
        // recording goes on: the next phrase is heard too
        speak(phrase);
        p.until(() -> p.action() == MyGdxGame.ActionName.Listen, 10000);
    }

    @Test
    public void nothingIsRepeatedWhileAnotherActionRuns() {
        Play p = play = Play.launch(true);
        p.untilIdle();
        p.press(SceneTest.FOOD);
        speak(phrase());
        p.until(() -> {
            assertTrue(p.action() == null || p.action() == MyGdxGame.ActionName.Eat);
            return p.action() == null;
        }, 20000);
        assertTrue(HostAudioTrack.played.isEmpty());
        assertFalse(Play.reported("Repeat"));
        // once the cat is free again the meter listens again
        p.host.frames(1800);
        speak(phrase());
        p.until(() -> p.action() == MyGdxGame.ActionName.Listen, 10000);
    }

    @Test
    public void pausingStopsTheMeterAndResumingStartsANewOne() throws Exception {
        Play p = play = Play.launch(true);
        p.untilIdle();
        Thread before = audio(p);
        assertTrue(before.isAlive());
        // while the bowl is out the meter only waits, and the pause must still end it
        p.press(SceneTest.FOOD);
        p.host.frames(300);
        p.host.pause();
        before.join(5000);
        assertFalse(before.isAlive());
        p.host.resume();
        Thread after = audio(p);
        assertNotNull(after);
        assertNotSame(before, after);
        assertTrue(after.isAlive());
    }

    private static Thread audio(Play p) throws Exception {
        return (Thread) Play.field(Play.field(p.game, "soundManager"), "audio");
    }
}
