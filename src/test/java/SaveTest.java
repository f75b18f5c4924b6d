/*
 * Checks the one-byte save through the menu: Continue with no save, Continue reading back the
 * saved hero, and New game over a save, which deletes it only after confirmation.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The save behind the menu's New game and Continue. */
public class SaveTest extends TestDevice {

    @Before
    public void start() throws Exception {
        startGame();
        toMenu();
    }

    @Test
    public void continueWithoutSaveSaysSoAndBackClosesIt() {
        // RIGHT moves to Continue; with no save the menu shows a notice and stays in state 1.
        press(RIGHT);
        press(FIRE);
        assertTrue(UiScreens.showNoArchive);
        assertEquals(1, GameMain.state);
        press(RIGHT_SOFT);
        assertFalse(UiScreens.showNoArchive);
        assertEquals("", failures());
    }

    @Test
    public void continueBringsBackTheSavedHero() {
        newGame(1);
        press(LEFT_SOFT);
        // UP from Continue wraps to the last options item, quit to menu, whose two FIREs ask and
        // then confirm.
        press(UP);
        press(FIRE);
        press(FIRE);
        assertEquals(1, GameMain.state);
        // Cleared so that only readSave can bring hero 1 back.
        GameMain.heroIndex = 0;
        press(RIGHT);
        press(FIRE);
        assertEquals(3, GameMain.state);
        while (GameMain.state == 3)
            frames(1);
        assertEquals(1, GameMain.heroIndex);
        assertEquals("hero B's title", 0xe07010, pixel(106, 12));
        assertEquals("", failures());
    }

    @Test
    public void newGameOverASaveAsksAndDeletesItOnlyWhenConfirmed() {
        newGame(0);
        press(LEFT_SOFT);
        press(UP);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        assertTrue(UiScreens.confirmNewGame);
        press(RIGHT_SOFT);
        assertEquals(1, GameMain.state);
        assertTrue("Back keeps the save", GameMain.hasSave());
        // FIRE reopens the question and the next FIRE confirms: the save is deleted and hero
        // select opens.
        press(FIRE);
        press(FIRE);
        assertEquals(5, GameMain.state);
        assertFalse(GameMain.hasSave());
        assertEquals("", failures());
    }
}
