/*
 * Tests UiScreens on its own through the test device, starting each test from an empty state stack
 * with the intro popped. The checks cover the stack's rules, what drawWrappedText returns, the
 * frame tables, and what loading or unloading image groups does to the log.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

/** The rules the screens rest on: the state stack, text wrapping and the tables read from ud. */
public class UiScreensTest extends TestDevice {

    @Before
    public void start() throws Exception {
        startGame();
        UiScreens.popState();
    }

    @Test
    public void pushingAStateOnTheStackDropsWhatIsAboveIt() {
        // Pushing 1 while 1 is already on the stack drops the 5 above it, so one pop empties the
        // stack and runCurrentState gives -1.
        UiScreens.pushState(1);
        UiScreens.pushState(5);
        UiScreens.pushState(1);
        UiScreens.popState();
        assertEquals("the stack is empty", -1, UiScreens.runCurrentState());
        // A pop on an empty stack must not break the next push.
        UiScreens.popState();
        UiScreens.pushState(1);
        assertEquals("popping below the bottom keeps the stack usable", 0, UiScreens.runCurrentState());
    }

    @Test
    public void textWrapsAtAmpersandsAndTheWidthAndIsCutForTyping() {
        Graphics g = screen.getGraphics();
        // Each wrapped line is the font height plus one pixel.
        int line = g.getFont().getHeight() + 1;
        int w = g.getFont().charWidth('\u4e00');
        // An ampersand forces a break, giving two lines; a width of two characters wraps three
        // characters onto two lines.
        assertEquals(2 * line, UiScreens.drawWrappedText(g, "\u4e00&\u4e00\u4e00", 0, 0, 0, 240, 320, 20, -1));
        assertEquals(2 * line, UiScreens.drawWrappedText(g, "\u4e00\u4e00\u4e00", 0, 0, 0, 2 * w, 320, 20, -1));
        // A count of 1 draws only the first character, so only one line.
        assertEquals("typed to one character", line, UiScreens.drawWrappedText(g, "\u4e00&\u4e00", 0, 0, 10, 240, 320, 17, 1));
        // With a count of 0 nothing is drawn and the result is -10, the negative of the fifth
        // argument.
        assertEquals("nothing typed yet", -10, UiScreens.drawWrappedText(g, "\u4e00", 0, 0, 10, 240, 320, 20, 0));
    }

    @Test
    public void frameTablesFromUdPlaceAreasAroundTheScreenCentre() {
        int[][] menu = UiScreens.getFrames(UiScreens.menuFrame);
        assertEquals(4, menu.length);
        assertArrayEquals(new int[] { -1, 60, 250, 120, 30 }, menu[1]);
        // Area 2 of the frame is row 3 of its table, one past the area index.
        assertArrayEquals(menu[3], UiScreens.getFrameRect(UiScreens.menuFrame, 2));
        assertEquals(5, UiScreens.getFrames(UiScreens.optionsFrame).length);
        // A table without areas comes back as null, not as an empty array.
        assertNull("a frame without areas", UiScreens.getFrames(UiScreens.hpLostSprite));
    }

    @Test
    public void everyImageOfUrLoadsAndAnUnloadedOneIsLogged() {
        UiScreens.preloadImages(-1, -1, -1);
        Graphics g = screen.getGraphics();
        // Visits every frame of every state of every group, packed as group << 16 | state << 8 |
        // frame; none may log a failure.
        for (int i = 0; i < UiScreens.tileGrid.length; i++)
            for (int j = 0; j < UiScreens.tileGrid[i].length; j++)
                for (int k = 0; k < UiScreens.tileGrid[i][j].length; k++)
                    UiScreens.drawSpriteGroup(g, i << 16 | j << 8 | k, 120, 160);
        assertEquals("", failures());
        // With group 3 unloaded, drawing the options frame logs the null image instead of
        // throwing.
        UiScreens.unloadImages(3, -1, -1);
        UiScreens.drawInScreen(g, UiScreens.optionsFrame);
        assertTrue(log.toString().indexOf("UI image=null!") >= 0);
    }
}
