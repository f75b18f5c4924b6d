import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * MicroEmulator's large device in the test JVM, without a window, and the game loop driven one
 * frame at a time as the canvas drives it, painting into a 240x320 screen image.
 */
abstract class TestDevice {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static Image screen;

    /** What the game printed. */
    static ByteArrayOutputStream log = new ByteArrayOutputStream();

    /** Starts the game anew at its intro, with sound on and no save. */
    static void startGame() throws Exception {
        // The emulator is set up once per JVM; later calls only reset the game.
        if (screen == null) {
            EmulatorContext context = new EmulatorContext() {
                DisplayComponent display = new NoUiDisplayComponent();
                InputMethod input = new J2SEInputMethod();
                DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return display; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fonts; }
                public InputStream getResourceAsStream(String name) { return TestDevice.class.getResourceAsStream(name); }
                public boolean platformRequest(String url) { return false; }
            };
            // Record stores live in memory, and deleteStores below gives each test a start with no
            // save.
            new Common(context).setRecordStoreManager(new MemoryRecordStoreManager());
            DeviceFactory.setDevice(DeviceImpl.create(context, TestDevice.class.getClassLoader(),
                "org/microemu/device/large/device.xml", J2SEDevice.class));
            screen = Image.createImage(240, 320);
            // The game's println output goes into log for failures() to search.
            System.setOut(new PrintStream(log, true));
        }
        // Fifteen pops empty whatever stack an earlier test left behind; popping an empty stack
        // does no harm.
        for (int i = 0; i < 15; i++)
            UiScreens.popState();
        // Clears tracks an earlier test left in players, so playing() starts out false.
        GameMain.music.stop(6);
        GameMain.music.stop(GameMain.bgmId);
        MIDletBridge.getRecordStoreManager().deleteStores();
        GameMain.soundOn = true;
        KeyInput.reset();
        log.reset();
        // init is called rather than run, so no loop thread exists; frames() drives update and
        // draw instead.
        GameMain.init();
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            GameMain.update();
            // Draws into the screen image, since the tests never create the canvas.
            GameMain.draw(screen.getGraphics());
        }
    }

    static void press(int keyCode) {
        KeyInput.keyPressed(keyCode);
        frames(1);
    }

    /** Runs the intro to its end, on the main menu. */
    static void toMenu() {
        while (GameMain.state == 0)
            frames(1);
    }

    /** From the main menu: a new game with this hero, played into the game. */
    static void newGame(int hero) {
        press(FIRE);
        if (hero == 1) {
            press(RIGHT);
            // Five frames let the change-over to hero B finish before FIRE picks the hero.
            frames(5);
        }
        press(FIRE);
        while (GameMain.state == 3)
            frames(1);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off, so expected colours are written as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    /** Started and not stopped (MicroEmulator's players do not tell their state). */
    static boolean playing(SoundPlayer sound, int id) {
        return sound.players.containsKey(new Integer(id));
    }

    /** The log holds none of the game's failure lines. */
    static String failures() {
        String text = log.toString();
        // "Save()" matches readSave(), writeSave() and deleteSave(); "play()" matches
        // SoundPlayer's failure line.
        String[] lines = { "UI image=null!", "readDataInfo()", "readPicInfo()", "play()", "Save()", "Exception" };
        for (int i = 0; i < lines.length; i++) {
            if (text.indexOf(lines[i]) >= 0)
                return text;
        }
        return "";
    }
}
