/*
 * Runs the game on its own thread. The thread calls init once, then each frame calls update and a
 * synchronous repaint, and sleeps for whatever is left of a 70 ms frame. update asks UiScreens to
 * run the top screen of its state stack. Based on the current state and the code that screen
 * returns, it pushes or pops screens, loads and unloads image groups, and starts or stops music.
 * draw paints the whole stack, and the status bar on top while in game. The static fields are
 * shared with UiScreens and the tests, which call init, update and draw directly. The save is a
 * record store holding one byte, the chosen hero.
 */
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas: its loop runs the state stack of UiScreens about every 70 ms, acts on what
 * each screen returns and paints the stack. States: 0 intro, 1 menu, 2 options, 3 loading, 4 in
 * game, 5 hero select.
 */
public final class GameMain extends Canvas implements Runnable {

    /** 存档记录名 */
    private static final String SAVE = "save";

    /** 菜单背景 */
    public static Image menuBackground;

    /** 声音开关 */
    public static boolean soundOn = true;

    /** 游戏音乐 */
    public static int bgmId = 0;

    /** 音乐 */
    public static SoundPlayer music = new SoundPlayer("m");

    /** 音效 */
    public static SoundPlayer soundFx = new SoundPlayer("e");

    /** 载入进度（0-100） */
    public static int loadPercent;

    /** 载入步数 */
    private static int loadStep;

    /** 主角（0、1） */
    public static int heroIndex;

    /** 角色，0 为主角 */
    public static SpriteActor[] actors;

    /** 敌人头像 */
    public static SpriteActor[] portraits;

    /** 当前头像，-1 不画 */
    public static int portraitIndex = -1;

    /** 连击计数 */
    public static SpriteActor hitCounter;

    /** 特效动画的当前帧 */
    private static Hashtable effectFrames = new Hashtable();

    /** 当前状态 */
    static int state;

    /**
     * Set only by the constructor; update uses it to end the MIDlet when the menu returns code 8.
     */
    private static GameMIDlet midlet;

    /**
     * Cleared by stop; run checks it once per frame, so the thread ends after the frame in
     * progress.
     */
    private static boolean running;

    public GameMain(GameMIDlet owner) {
        midlet = owner;
        setFullScreenMode(true);
    }

    public final void start() {
        running = true;
        new Thread(this).start();
    }

    public void run() {
        init();
        while (running) {
            long begin = System.currentTimeMillis();
            update();
            repaint();
            serviceRepaints();
            // Sleeps only the rest of a 70 ms frame: a 50 ms frame sleeps 20 ms, and an 80 ms
            // frame does not sleep at all.
            long wait = 70 - (System.currentTimeMillis() - begin);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public static final void stop() {
        running = false;
        // Stops both the menu track 6 and the game track, because stop can come from the menu or
        // from destroyApp in any state; stopping an id that is not playing does nothing.
        music.stop(6);
        music.stop(bgmId);
    }

    protected void paint(Graphics g) {
        draw(g);
    }

    protected void keyPressed(int keyCode) {
        KeyInput.keyPressed(keyCode);
    }

    public static final void init() {
        UiScreens.init();
        UiScreens.loadIntroImages();
        UiScreens.pushState(0);
        state = 0;
    }

    public static final void draw(Graphics g) {
        fillScreen(g, 0);
        UiScreens.drawStateStack(g);
        // Drawn only in state 4, so the status bar is hidden while the options screen covers the
        // game.
        if (state == 4)
            UiScreens.drawStatusBar(g);
    }

    /**
     * One frame: runs the current screen and acts on what it returns.
     */
    public static final void update() {
        // What ret means depends on the current state; each case ignores any code it does not
        // list.
        int ret = UiScreens.runCurrentState();
        switch (state) {
        case 0:
            if (ret == 1) {
                // The intro is popped first so the menu becomes the stack's only screen, which
                // startLoading relies on.
                UiScreens.popState();
                UiScreens.unloadIntroImages();
                openMenu();
            }
            break;
        case 1:
            if (ret == 6) {
                enter(5);
            } else if (ret == 7) {
                readSave();
                startLoading();
            } else if (ret == 8) {
                stop();
                midlet.notifyDestroyed();
            }
            break;
        case 5:
            if (ret == 6) {
                writeSave();
                UiScreens.popState();
                startLoading();
            } else if (ret == 5) {
                UiScreens.popState();
                // No push is needed because the menu screen is still on the stack under hero
                // select.
                state = 1;
            }
            break;
        case 3:
            // 每帧载入游戏内精灵的一个状态，进度条随之前进
            if (loadStep < UiScreens.tileGrid[4].length) {
                // Loads one state of group 4 per frame. With 40 states, the step from 9 to 10 sets
                // loadPercent to 10 * 100 / 40 = 25, and the last step gives exactly 100.
                UiScreens.preloadImages(4, loadStep, -1);
                loadStep += 1;
                loadPercent = loadStep * 100 / UiScreens.tileGrid[4].length;
            } else {
                // With no states in group 4, the game starts on the first loading frame and the
                // division is never reached.
                startGame();
            }
            break;
        case 4:
            if (UiScreens.messageTimer > 0)
                UiScreens.messageTimer -= 1;
            // 游戏中左软键调出菜单，其余按键归游戏本身
            if ((KeyInput.isPressed(262144)))
                enter(2);
            // Keys are cleared at the end of every in-game frame, so a press only counts in the
            // frame after it arrives.
            KeyInput.reset();
            break;
        case 2:
            if (ret == 3) {
                UiScreens.popState();
                state = 4;
            } else if (ret == 5) {
                UiScreens.popState();
                // Quitting to the menu pops options and then the game screen, leaving the stack
                // empty for openMenu to push the menu.
                music.stop(bgmId);
                UiScreens.popState();
                UiScreens.unloadInGameImages();
                openMenu();
            }
            break;
        }
    }

    private static void enter(int next) {
        // Clearing keys first stops the press that led here from also acting on the new screen.
        KeyInput.reset();
        UiScreens.pushState(next);
        state = next;
    }

    private static void openMenu() {
        try {
            menuBackground = Image.createImage(openStream("menu.png"));
        } catch (Exception e) {
            System.out.println("readMenuBackground()");
        }
        UiScreens.loadMenuImages();
        enter(1);
        if (soundOn)
            music.play(6, -1);
    }

    /** Leaves the menu (the only state on the stack) for the loading screen. */
    private static void startLoading() {
        // The menu is the only screen here, so the stack is empty when the loading screen is
        // pushed.
        UiScreens.popState();
        music.stop(6);
        UiScreens.unloadMenuImages();
        menuBackground = null;
        UiScreens.preloadImages(6, -1, -1);
        loadStep = 0;
        loadPercent = 0;
        enter(3);
    }

    private static void startGame() {
        UiScreens.loadInGameImages();
        SpriteActor hero = new SpriteActor();
        // Attributes 4 and 5 are current and maximum life, so the hero starts at 100 of 100.
        hero.attrs[4] = 100;
        hero.attrs[5] = 100;
        actors = new SpriteActor[] { hero };
        hitCounter = hero;
        SpriteActor enemy = new SpriteActor();
        // Packed as group << 16 | state << 8 | frame, which gives group 4, state 34, frame 0.
        enemy.firstAnim = 4 << 16 | 34 << 8;
        portraits = new SpriteActor[] { enemy };
        portraitIndex = -1;
        UiScreens.popState();
        enter(4);
        if (soundOn)
            music.play(bgmId, -1);
    }

    public static final DataInputStream openStream(String name) {
        return new DataInputStream(GameMain.class.getResourceAsStream("/" + name));
    }

    /** A null image draws nothing: UiScreens has already logged it. */
    public static final void drawImageRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int anchor, int transform) {
        if (img != null)
            g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
    }

    public static final void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Draws the current frame of effect animation id of effect set type at (x, y) and steps it;
     * true once its last frame has been shown, and it starts again. The animations of every set
     * are the states of group 4, the in-game sprites.
     */
    public static final boolean drawEffectFrame(Graphics g, byte type, int id, int x, int y) {
        // Frames are counted per type and id; two types with the same id keep separate counters
        // but draw the same state.
        String key = String.valueOf(type << 8 | id);
        Integer current = (Integer)effectFrames.get(key);
        int frame = current == null ? 0 : current.intValue();
        UiScreens.drawSpriteGroup(g, 4 << 16 | id << 8 | frame, x, y);
        // For a three-frame state, successive calls draw frames 0, 1 and 2; the third call returns
        // true and resets the counter to 0.
        boolean last = ++frame >= UiScreens.tileGrid[4][id].length;
        effectFrames.put(key, new Integer(last ? 0 : frame));
        return last;
    }

    public static final boolean hasSave() {
        // listRecordStores gives null when no stores exist, which the loop condition covers.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            if (SAVE.equals(stores[i]))
                return true;
        }
        return false;
    }

    public static final void deleteSave() {
        try {
            RecordStore.deleteRecordStore(SAVE);
        } catch (Exception e) {
            System.out.println("deleteSave()");
        }
    }

    /** The save holds the chosen hero alone. */
    private static void writeSave() {
        try {
            // Creates the store if it is absent; a fresh store gives its first record id 1, the id
            // readSave reads.
            RecordStore rs = RecordStore.openRecordStore(SAVE, true);
            rs.addRecord(new byte[] { (byte)heroIndex }, 0, 1);
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("writeSave()");
        }
    }

    private static void readSave() {
        try {
            RecordStore rs = RecordStore.openRecordStore(SAVE, false);
            heroIndex = rs.getRecord(1)[0];
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("readSave()");
        }
    }
}
