/*
 * Starts an in-game session with hero A, sets what play would set, and checks the status bar's
 * pixels frame by frame.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** The in-game status bar's calls, as the play makes them. */
public class StatusBarTest extends TestDevice {

    @Before
    public void start() throws Exception {
        startGame();
        toMenu();
        newGame(0);
    }

    @Test
    public void addEffectShowsPortraitAndDamageGaugeForItsFrames() {
        // Portrait 0 is the enemy that startGame builds, group 4 state 34.
        GameMain.portraitIndex = 0;
        // damage 2500 of 3000: level 2 (mid) whole, level 3 (high) over half the gauge
        UiScreens.addEffect(0, 2500, 3000, 2);
        frames(1);
        assertEquals("portrait", 0xc02020, pixel(24, 22));
        assertEquals("high", 0xff9020, pixel(60, 36));
        assertEquals("mid", 0xffe020, pixel(150, 36));
        // The gauge is still shown after one frame and gone two frames later.
        frames(1);
        frames(1);
        assertEquals("gone after its frames", 0x303030, pixel(150, 36));
        assertEquals("", failures());
    }

    @Test
    public void startMessageShowsTheComboUntilItsTimerRunsOut() {
        // 23 hits draw a tens digit 2 and a ones digit 3.
        GameMain.hitCounter.hits = 23;
        UiScreens.startMessage(5);
        frames(2);
        assertEquals("appearing", 0, UiScreens.messagePhase);
        frames(1);
        assertEquals("still", 1, UiScreens.messagePhase);
        assertEquals("tens digit", 0xffe040, pixel(150, 62));
        assertEquals("ones digit", 0x80ff40, pixel(180, 62));
        // update lowers messageTimer by one per in-game frame, so it reaches 0 after these five
        // frames.
        frames(2);
        assertEquals(0, UiScreens.messageTimer);
        assertEquals("no combo once the timer is out", 0, pixel(180, 62));
        assertEquals("", failures());
    }
}
