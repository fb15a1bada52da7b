/*
 * Plays the game's scenes through a launched AndroidLauncher. Each test taps, drags or presses
 * buttons via Play, renders frames until the cat reaches a given state, and checks the action,
 * clips and positions that follow. Most tests first wait for idle, meaning no action is pending
 * and the cat loops Blink, so each press starts from a known state. Play.record gathers the
 * distinct values a clip or goal takes over the frames, which gives the order a scene runs
 * through. Launched games are kept in play and stopped after each test.
 */
package com.zennorel.talkingcat.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.badlogic.gdx.math.Vector3;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import host.GlHost;

/** Jobs 2 to 12, played through the game view from AndroidLauncher. */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {
    /**
     * Stage actor indexes of the nine bar buttons, in the order Play.actor lists them after the
     * label at 0.
     */
    static final int LIKE = 1, HOME = 2, FOOD = 3, CAKE = 4, HEART = 5, PLAY_NOW = 6, CUCUMBER = 7, MUSIC = 8,
            PRESENT = 9;
    Play play;

    @After
    public void stop() {
        if (play != null) {
            play.stop();
        }
    }

    /**
     * Keeps the launched game in play so that stop() shuts it after the test.
     */
    private Play launch(boolean demoSeen) {
        play = Play.launch(demoSeen);
        return play;
    }

    @Test
    public void dragDemoBlocksTheButtonsUntilTheCatIsStroked() {
        Play p = launch(false);
        p.untilIdle();
        // While the drag demo shows, a food press starts nothing, even after 200 frames.
        p.press(FOOD);
        p.host.frames(200);
        assertNull(p.action());
        // A 1300 ms stroke with the finger lifted ends the demo and stores DragDemo false in the
        // CatPref preferences.
        p.stroke(1300, true);
        assertFalse(p.game.dragDemoShow);
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("CatPref", Context.MODE_PRIVATE)
                .getBoolean("DragDemo", true));
        p.untilIdle();
        p.press(FOOD);
        assertEquals(MyGdxGame.ActionName.Eat, p.action());
        p.stop();
        // launch(false) does not write the flag, so the stored false keeps the demo off on the
        // next launch.
        Play again = launch(false);
        assertFalse(again.game.dragDemoShow);
    }

    @Test
    public void strokingPurrsAndHeartsFollowUntilTheFingerLiftsOrLeavesTheCat() {
        Play p = launch(true);
        p.untilIdle();
        // A 3300 ms stroke without lifting leaves the finger on the cat, so the purring action is
        // still running when checked.
        p.stroke(3300, false);
        assertEquals(MyGdxGame.ActionName.Frfr, p.action());
        assertTrue(p.anim().startsWith("FrFr"));
        assertTrue(p.game.mrrmrr.isPlaying());
        assertFalse(p.game.peHearts.isComplete());
        assertTrue(Play.reported("Frfr"));
        float[] cat = p.catPoint();
        // Lifting the finger stops the action, the purr sound and the clip at once, with no frames
        // in between.
        p.host.touch(android.view.MotionEvent.ACTION_UP, cat[0], cat[1]);
        assertNull(p.action());
        assertFalse(p.game.mrrmrr.isPlaying());
        assertEquals("Blink", p.anim());

        // 1300 ms is long enough to start purring; moving the finger 150 px to the side, off the
        // cat, ends it the same way.
        p.stroke(1300, false);
        assertEquals(MyGdxGame.ActionName.Frfr, p.action());
        p.host.touch(android.view.MotionEvent.ACTION_MOVE, cat[0] + 150, cat[1]);
        assertNull(p.action());
        assertFalse(p.game.mrrmrr.isPlaying());
        p.untilIdle();
    }

    @Test
    public void tappingTheCatAtHomeMakesItJump() {
        Play p = launch(true);
        p.untilIdle();
        p.tap(p.catPoint());
        assertEquals("Jump", p.anim());
        assertTrue(Play.reported("UserTouchCatJump"));
        p.untilIdle();
    }

    @Test
    public void tappingTheFloorWalksTheCatThereAndALongDragSendsItHome() {
        Play p = launch(true);
        p.untilIdle();
        // The point at x 0.6, z -3 at carpet height; the cat walks there and stops within 0.01 of
        // it.
        p.tap(p.floorPoint(0.6f, -3f));
        assertEquals("Walk", p.anim());
        p.untilIdle();
        assertTrue(p.catPosition().epsilonEquals(0.6f, 0, -3f, 0.01f));
        // beyond the far limit: the walk stops at z -8.5
        p.tap(p.floorPoint(1f, -20f));
        p.untilIdle();
        assertEquals(-8.5f, p.catPosition().z, 0.01f);

        // A 1300 ms drag of 30 px from screen point (270, 800), with the finger held, starts the
        // Home action with Run; after the lift the cat finishes at the origin.
        p.host.drag(270, 800, 300, 800, 1300, false);
        assertEquals(MyGdxGame.ActionName.Home, p.action());
        assertEquals("Run", p.anim());
        p.host.touch(android.view.MotionEvent.ACTION_UP, 300, 800);
        p.untilIdle();
        assertTrue(p.catPosition().isZero());
    }

    @Test
    public void homeButtonRunsTheCatHomeOrLaysItDown() {
        Play p = launch(true);
        p.untilIdle();
        // At home the Home button lays the cat down instead of running it.
        p.press(HOME);
        assertEquals("LayDown", p.anim());
        p.untilIdle();
        // Away from home the same button runs the cat back, and it lays down once it arrives.
        p.tap(p.floorPoint(-0.6f, -2f));
        p.untilIdle();
        p.press(HOME);
        assertEquals(MyGdxGame.ActionName.Home, p.action());
        assertEquals("Run", p.anim());
        p.until(() -> p.game.currentAction == null, 10000);
        assertTrue(p.catPosition().isZero());
        assertEquals("LayDown", p.anim());
        p.untilIdle();
    }

    @Test
    public void foodSlidesTheBowlInTheCatChewsAndTheBowlLeaves() {
        Play p = launch(true);
        p.untilIdle();
        p.press(FOOD);
        assertEquals(MyGdxGame.ActionName.Eat, p.action());
        List<String> catClips = new ArrayList<String>();
        // Samples the bowl's clip only while an action runs, so the idle frames after the meal add
        // nothing; the cat's clips are gathered on the side in the done check.
        List<String> bowlClips = p.record(
                () -> p.game.currentAction == null ? null : Play.clip(p.game.bowlAnimationController), seen -> {
                    if (!catClips.contains(p.anim())) catClips.add(p.anim());
                    return p.idle();
                });
        assertEquals(List.of("Armature|Chew0", "Armature|Chew1", "Armature|Chew2", "Armature|Chew3"), bowlClips);
        assertTrue(catClips.containsAll(List.of("EatStart", "Chew", "EatEnd")));
        Vector3 bowl = p.game.bowl.transform.getTranslation(new Vector3());
        // The bowl ends back at its start position, within 0.06.
        assertTrue(bowl.epsilonEquals(p.game.bowlStartMovePosition, 0.06f));
    }

    @Test
    public void cakeRunsTwicePerAdAndTheAdAdvancesTheButton() {
        Play p = launch(true);
        p.untilIdle();
        // Two cake runs, each going through the start, chew and end clips.
        for (int run = 0; run < 2; run++) {
            p.press(CAKE);
            assertEquals(MyGdxGame.ActionName.Cake, p.action());
            List<String> clips = p.record(() -> Play.clip(p.game.catAnimationController), seen -> p.idle());
            assertTrue(clips.containsAll(List.of("Armature.002|EatCakeStart", "Armature.002|EatCakeChew",
                    "Armature.002|EatCakeEnd")));
        }
        // After two runs the button is back at index 0, so the next press shows an ad with the
        // splash animation and starts no action; the press after that runs Cake again.
        assertEquals(0, p.game.cakeButton.textureIndex);
        p.press(CAKE);
        assertNull(p.action());
        assertEquals(2, p.game.cakeButton.textureIndex);
        assertTrue(p.game.showSplashAnimation);
        p.press(CAKE);
        assertEquals(MyGdxGame.ActionName.Cake, p.action());
        p.untilIdle();
    }

    @Test
    public void heartJumpsSparksAndSpinsUntilTheHeartClipEnds() {
        Play p = launch(true);
        p.untilIdle();
        p.press(HEART);
        assertEquals(MyGdxGame.ActionName.Heart, p.action());
        assertEquals("Jump", p.anim());
        // The sparks effect runs while the cat jumps and the heart spins.
        assertFalse(p.game.peSparks.isComplete());
        assertEquals("Armature.002|RotateHearts", p.game.heartAnimationController.current.animation.id);
        // Once the action ends, the heart clip has no loops left.
        p.until(() -> p.game.currentAction == null, 5000);
        assertEquals(0, p.game.heartAnimationController.current.loopCount);
        p.untilIdle();
    }

    @Test
    public void cucumberScaresTheCatBehindTheSofaAndHomeTakesTheSofaRouteBack() {
        Play p = launch(true);
        p.untilIdle();
        p.press(CUCUMBER);
        assertEquals(MyGdxGame.ActionName.Cucumber, p.action());
        // Records each new goal until the action's state is Ended: the cat goes to the sofa,
        // climbs on top and drops behind it, where it hides.
        List<Vector3> goals = p.record(() -> p.game.currentGoalPosition,
                seen -> p.game.currentAction.state == MyGdxGame.ActionState.Ended);
        assertEquals(List.of(p.game.goToSofaGoal, p.game.topSofaGoal, p.game.backSofaGoal), goals);
        assertEquals("Hide", p.anim());
        // The cucumber also returns to its start position.
        assertTrue(p.game.cucumber.transform.getTranslation(new Vector3())
                .epsilonEquals(p.game.cucumberStartMovePosition, 0.06f));
        assertEquals(p.game.backSofaGoal.z, p.catPosition().z, 0.01f);

        // From behind the sofa, Home heads for the top of the sofa first, then the origin.
        p.press(HOME);
        assertEquals(MyGdxGame.ActionName.Home, p.action());
        assertEquals(p.game.topSofaGoal, p.game.currentGoalPosition);
        p.until(() -> p.game.currentAction == null, 10000);
        assertTrue(p.catPosition().isZero());
        p.untilIdle();
    }

    @Test
    public void musicMakesTheCatDanceUntilTheClipEnds() {
        Play p = launch(true);
        p.untilIdle();
        p.press(MUSIC);
        assertEquals("DanceCat", p.anim());
        assertTrue(p.game.danceMusic.isPlaying());
        p.untilIdle();
        // After the cat is idle again, 1000 more frames still find loops left in the current clip.
        p.host.frames(1000);
        assertNotEquals(0, p.game.catAnimationController.current.loopCount);
    }

    @Test
    public void presentOpensWithFireworksAndCyclesThePresents() {
        Play p = launch(true);
        p.untilIdle();
        // Three presses show presents 1, 2 and 3 in turn, each between the box's Open and Close
        // clips.
        for (int number = 1; number <= 3; number++) {
            p.press(PRESENT);
            assertEquals(MyGdxGame.ActionName.Present, p.action());
            List<String> clips = p.record(() -> Play.clip(p.game.presentBoxAnimationController),
                    seen -> p.game.peFirework.size() > 0 && p.idle());
            assertEquals(List.of("Armature|Open", "Armature|ShowPresent" + number, "Armature|Close"), clips);
            p.game.peFirework.clear();
        }
        assertTrue(p.game.presentBox.transform.getTranslation(new Vector3())
                .epsilonEquals(p.game.presentBoxStartMovePosition, 0.06f));
    }

    @Test
    public void likeOpensTheStorePageAndPlayNowTheOtherGame() {
        Play p = launch(true);
        // Like sends a VIEW intent for the game's store page.
        p.press(LIKE);
        Intent like = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, like.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.zennorel.talkingcat",
                like.getData().toString());

        // While the other game is not installed, Play now opens its store listing through a market
        // URI.
        p.press(PLAY_NOW);
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.zennorel.jumpykittycat", market.getData().toString());

        // Registering a launcher activity for the other game's package makes the next Play now
        // press start that game instead.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.zennorel.jumpykittycat");
        PackageInfo info = new PackageInfo();
        info.packageName = "com.zennorel.jumpykittycat";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(main,
                new android.content.pm.ResolveInfo() {{
                    activityInfo = new android.content.pm.ActivityInfo();
                    activityInfo.packageName = "com.zennorel.jumpykittycat";
                    activityInfo.name = "com.zennorel.jumpykittycat.Main";
                }});
        p.press(PLAY_NOW);
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.zennorel.jumpykittycat", launch.getComponent().getPackageName());
    }

    @Test
    public void aThoughtBubbleShowsOnTheRoomierSideAndActsAsItsButton() {
        Play p = launch(true);
        // A walk to x -0.5 puts the thought bubble to the cat's right, drawn with its normal
        // texture.
        p.tap(p.floorPoint(-0.5f, -1f));
        p.until(() -> p.game.currentThoughtButton != null, 10000);
        GameButton bubble = p.game.currentThoughtButton;
        float catX = p.screen(p.catPosition())[0];
        assertTrue(bubble.getX() > catX);
        assertTrue(bubble.getStyle().imageUp == bubble.texture);

        p.press(HOME);
        p.untilIdle();
        // At x 0.5 the bubble sits to the cat's left, within 1 px, drawn flipped.
        p.tap(p.floorPoint(0.5f, -1f));
        p.until(() -> p.game.currentThoughtButton != null, 10000);
        bubble = p.game.currentThoughtButton;
        assertTrue(bubble.getX() + bubble.getWidth() <= p.screen(p.catPosition())[0] + 1);
        assertTrue(bubble.getStyle().imageUp == bubble.flippedTexture);

        // The bubble shown is one of the three thought buttons; pressing it starts that button's
        // action and hides the bubble.
        MyGdxGame.ActionName expected = bubble == p.game.heartThoughtButton ? MyGdxGame.ActionName.Heart
                : bubble == p.game.cakeThoughtButton ? MyGdxGame.ActionName.Cake : MyGdxGame.ActionName.Cucumber;
        p.press(bubble);
        assertEquals(expected, p.action());
        assertFalse(bubble.isVisible());
    }

    @Test
    public void aLongIdleRestsTheCatAndBringsItBackToBlink() {
        Play p = launch(true);
        p.untilIdle();
        // Records clips until at least two distinct ones have been seen and the cat is idle again.
        // The rest it took is either LayDown or the Toptop, ToptopStart and Upping clips.
        List<String> clips = p.record(p::anim, seen -> seen.size() > 1 && p.idle());
        assertTrue(clips.toString(), clips.contains("LayDown") || clips.containsAll(List.of("Toptop", "ToptopStart", "Upping")));
    }
}
