/*
 * Launches the game with the drag demo still due and checks what loading builds: the room's
 * objects, every cat clip, the stage's thirteen actors and where the nine buttons sit. It then
 * checks that the cat is in its Blink loop and that closing the app releases the loading frames.
 */
package com.zennorel.talkingcat.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchLoadsTheRoomAndTheCatIdles() throws Exception {
        // false skips writing DragDemo false to the preferences, so the drag demo is still due.
        Play play = Play.launch(false);
        try {
            MyGdxGame game = play.game;
            assertNotNull(game.cat);
            assertNotNull(game.bowl);
            assertNotNull(game.cake);
            assertNotNull(game.cucumber);
            assertNotNull(game.presentBox);
            assertNotNull(game.heart);
            assertNotNull(game.sofa);
            assertNotNull(game.tree);
            assertNotNull(game.getObjectById("Carpet"));
            assertNotNull(game.getObjectById("room"));
            // Each GameAnimation name must exist as a clip on the cat under the "Armature.002|"
            // prefix.
            for (MyGdxGame.GameAnimation clip : MyGdxGame.GameAnimation.values()) {
                assertNotNull(clip.name(), game.cat.getAnimation("Armature.002|" + clip));
            }
            // the label, nine bar buttons and three hidden thought bubbles
            assertEquals(13, game.stage.getActors().size);
            // Actors 1 to 9 are the buttons; each must be visible, with its top edge inside the
            // screen height.
            for (int i = 1; i <= 9; i++) {
                assertTrue(play.actor(i).isVisible());
                assertTrue(play.actor(i).getY() + play.actor(i).getHeight() <= Gdx.graphics.getHeight());
            }
            // no banner: the columns start 70 px up
            assertEquals(70f, play.actor(1).getY(), 0f);
            assertEquals("Blink", play.anim());
            assertTrue(game.dragDemoShow);
            // closing the app releases the loading animation's frames
            play.host.close();
            for (TextureRegion frame : game.loadingAnimation.frames) {
                assertEquals(0, frame.getTexture().getTextureObjectHandle());
            }
        } finally {
            play.stop();
        }
    }
}
