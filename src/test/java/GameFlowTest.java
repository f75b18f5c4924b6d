/*
 * Plays the game from the intro on the test device, one update and draw per frame. Keys go in
 * through KeyInput, and the checks read screen pixels and the players each SoundPlayer holds. Each
 * test starts a fresh game at its intro, and most reach the menu through toMenu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The screens as the canvas joins them: intro, menu, hero select, loading, game, options. */
public class GameFlowTest extends TestDevice {

    @Before
    public void start() throws Exception {
        startGame();
    }

    @Test
    public void introTypesBothCaptionsAndEndsOnTheMenuWithItsMusic() {
        int frames = 0;
        // Capped at 1000 frames so a stuck intro fails instead of hanging.
        while (GameMain.state == 0 && frames < 1000) {
            frames(1);
            frames++;
        }
        assertTrue("intro took " + frames + " frames", frames > 48 + 44 && frames < 1000);
        assertEquals(1, GameMain.state);
        assertTrue(playing(GameMain.music, 6));
        assertEquals(0x402020, pixel(120, 40));
        assertEquals("", failures());
    }

    @Test
    public void menuCyclesItsSixItemsAndOpensItsDialogs() {
        toMenu();
        // Six presses right wrap back to the first item; LEFT then RIGHT checks the wrap in the
        // other direction.
        for (int i = 0; i < 6; i++)
            press(RIGHT);
        press(LEFT);
        press(RIGHT);
        // back on New game: with no save it opens hero select
        press(FIRE);
        assertEquals(5, GameMain.state);
        press(RIGHT_SOFT);
        assertEquals(1, GameMain.state);

        // Three presses left from New game wrap to the fourth of six items, the help.
        press(LEFT);
        press(LEFT);
        press(LEFT);
        press(FIRE);
        int scroll = UiScreens.aboutScroll;
        frames(3);
        // aboutScroll falls by 2 per frame: 6 over these 3 frames.
        assertEquals("help scrolls", scroll - 6, UiScreens.aboutScroll);
        press(RIGHT_SOFT);
        press(RIGHT);
        press(FIRE);
        assertEquals("help closed, the about box opens", 0, pixel(120, 200));

        press(RIGHT_SOFT);
        press(RIGHT);
        press(FIRE);
        press(RIGHT_SOFT);
        assertEquals("Back keeps the game", 0x402020, pixel(120, 40));
        press(FIRE);
        KeyInput.keyPressed(FIRE);
        // Calls runCurrentState directly so update never sees code 8, which would call
        // notifyDestroyed on a midlet these tests never create.
        assertEquals("confirm quits", 8, UiScreens.runCurrentState());
        KeyInput.keyPressed(RIGHT_SOFT);
        UiScreens.runCurrentState();
        assertEquals("", failures());
    }

    @Test
    public void menuSoundItemStopsAndRestartsTrack6() {
        toMenu();
        // Two presses right reach the sound switch; FIRE turns sound off and stops track 6, and a
        // second FIRE restarts it.
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        assertFalse(GameMain.soundOn);
        assertFalse(playing(GameMain.music, 6));
        press(FIRE);
        assertTrue(playing(GameMain.music, 6));
        assertEquals("", failures());
    }

    @Test
    public void heroSelectPlaysTheChangeOverAndLoadsTheGame() {
        toMenu();
        press(FIRE);
        // RIGHT starts the change-over to hero B, which ends within four frames.
        press(RIGHT);
        assertTrue(UiScreens.turningToB);
        frames(4);
        assertFalse(UiScreens.turningToB);
        assertEquals("hero B's idle", 0xe07010, pixel(170, 160));
        press(FIRE);
        assertEquals(1, GameMain.heroIndex);
        assertEquals(3, GameMain.state);
        assertFalse(playing(GameMain.music, 6));
        int before = GameMain.loadPercent;
        frames(10);
        assertTrue(GameMain.loadPercent > before);
        assertEquals("the bar's fill", 0x30d030, pixel(41, 205));
        while (GameMain.state == 3)
            frames(1);
        // The last loading step computes length * 100 / length, exactly 100.
        assertEquals(100, GameMain.loadPercent);
        assertEquals(4, GameMain.state);
        assertEquals("hero B's title", 0xe07010, pixel(106, 12));
        assertEquals("a full HP bar", 0xe02020, pixel(154, 28));
        assertTrue(playing(GameMain.music, GameMain.bgmId));
        assertEquals("", failures());
    }

    @Test
    public void optionsPauseTheMusicAndLeadBackToGameOrMenu() {
        toMenu();
        newGame(0);
        assertEquals("hero A's title", 0x3060e0, pixel(106, 12));
        press(LEFT_SOFT);
        assertEquals(2, GameMain.state);
        assertFalse(playing(GameMain.music, GameMain.bgmId));
        assertEquals("Continue selected", 0x60e060, pixel(120, 75));
        press(DOWN);
        assertEquals(0x206020, pixel(120, 75));
        press(UP);
        press(FIRE);
        assertEquals(4, GameMain.state);
        assertTrue(playing(GameMain.music, GameMain.bgmId));

        // Options open on Continue each time, so DOWN reaches the sound switch; resuming with
        // sound off leaves the game track stopped.
        press(LEFT_SOFT);
        press(DOWN);
        press(FIRE);
        assertFalse(GameMain.soundOn);
        press(UP);
        press(FIRE);
        assertFalse("sound off: the music stays stopped", playing(GameMain.music, GameMain.bgmId));
        press(LEFT_SOFT);
        press(DOWN);
        press(FIRE);
        // Turning sound back on plays effect 3 through soundFx.
        assertTrue(playing(GameMain.soundFx, 3));

        // The cursor stays on the sound switch, so DOWN reaches help, and after Back the next DOWN
        // reaches quit.
        press(DOWN);
        press(FIRE);
        int scroll = UiScreens.aboutScroll;
        frames(2);
        // Two frames lower aboutScroll by 4, the same 2 per frame as the menu's help.
        assertEquals("help scrolls", scroll - 4, UiScreens.aboutScroll);
        press(RIGHT_SOFT);
        press(DOWN);
        press(FIRE);
        assertEquals("asks first", 2, GameMain.state);
        // The confirmed quit pops options and the game, stops the game track and reopens the menu
        // with track 6.
        press(FIRE);
        assertEquals(1, GameMain.state);
        assertFalse(playing(GameMain.music, GameMain.bgmId));
        assertTrue(playing(GameMain.music, 6));
        assertEquals("", failures());
    }
}
