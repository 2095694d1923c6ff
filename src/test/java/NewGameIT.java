/*
 * Starts a new game with two fire presses from the menu, waits through the intro in state 15 until
 * play in state 12, and checks the player actor, the running clock and the lit HUD areas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 4, job 1: a new game shows the stage intro with its music, loads, and plays with the clock and HUD. */
public class NewGameIT {
    @Test
    public void introLoadsThenPlayRunsTheClockAndHud() {
        Phone.toMenu(true);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.awaitState(15, 2000);
        assertEquals(0, GameScreen.stageIndex);
        assertNotNull("the intro's music", GameScreen.musicPlayers[6]);
        // getRGB returns packed ARGB, and opaque white, 0xFFFFFFFF, is -1 as an int.
        Phone.await("the stage's title in white", () -> Phone.image(Phone.screenImage()).getRGB(40, 57) == -1, 2000);
        Phone.awaitState(12, 5000);
        assertNotNull("the stage's actions", Sprite.actions[1]);
        assertEquals("the agent", 1, GameScreen.playerActor.kind);
        // The player's attribute 5 is its stun charges, three at the start.
        assertEquals(3, GameScreen.playerActor.attributes[5]);

        int seconds = GameScreen.statValues[0];
        Phone.frames(40);
        assertTrue("the clock runs", GameScreen.statValues[0] >= seconds + 2);
        assertNotNull(GameScreen.hudTop);
        Phone.awaitLit("the energy bar", 4, 4, 50, 9);
        Phone.awaitLit("the clock", 50, 117, 80, 126);
    }
}
