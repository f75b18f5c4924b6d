/*
 * Runs a set of numbered screens for a 240 by 320 display: a scripted intro sequence, a
 * one-item-at-a-time main menu with dialogs, an options list, a loading bar, a two-choice hero
 * picker, and a status bar drawn during play. init reads the "ud" tables into frameData and
 * tileGrid, sizes the images array from "ur", and builds frameIndex. frameIndex maps each packed
 * sprite id to screen rectangles taken from area-definition parts; screens look them up with
 * getFrames and draw sprites with drawSpriteGroup. Screens live on a small state stack: pushState
 * and popState change it and call enterState or exitState, runCurrentState updates only the top
 * state and returns its result code, and drawStateStack draws every stacked state from bottom to
 * top. Pictures must be loaded with preloadImages or a load*Images helper before a sprite using
 * them is drawn, and all fields are static and shared, including the scratch fields frameRects and
 * curRect.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Coordinates throughout assume a 240 by 320 screen whose centre (120, 160) is the origin for
 * sprite part offsets.
 */
public final class UiScreens {

    /** 图片集合 */
    private static Image[] images;

    /** 资源数据 */
    public static short[][] frameData;

    /** 资源表数据 */
    public static short[][][][] tileGrid;

    /** 帧区域索引 */
    private static Hashtable frameIndex;

    /** 矩形 */
    private static int[] rectBuf = new int[5];

    /** 屏幕矩形 */
    public static final int[] screenRect = { 0, 0, 0, 240, 320 };

    /** 前一状态 */
    private static int prevState;

    /** 当前状态 */
    private static int curState;

    /** 状态堆栈 */
    private static int[] stateStack = new int[15];

    /** 栈指针 */
    private static int stackTop = -1;

    /** 当前矩形 */
    private static int[] curRect = new int[5];

    /** 场景 */
    private static int scene;

    /** 场景计数（次数） */
    private static int sceneTick;

    /**
     * Packed sprite ids hold group, state and frame in bits 16-23, 8-15 and 0-7 (see packSprite);
     * group 0 holds the intro's moving sprites and group 1 the intro backgrounds, whose area parts
     * give the layout rectangles.
     */
    private static final int heroIntroSprite = packSprite(0, 0, 0);

    private static final int villainIntroSprite = packSprite(0, 1, 0);

    private static final int heroSceneSprite = packSprite(0, 2, 0);

    /**
     * Adding 1 to a packed id selects the next frame of the same state, so this is frame 1 of
     * heroSceneSprite's state; it is valid only while that state has at least two frames.
     */
    private static final int heroAlternateSprite = heroSceneSprite + 1;

    private static final int villainSceneSprite = packSprite(0, 3, 0);

    private static final int villainAltSprite = villainSceneSprite + 1;

    private static final int titleSpriteA = packSprite(0, 4, 0);

    private static final int titleSpriteB = titleSpriteA + 1;

    /**
     * Scene 13 of the intro draws titleSpriteC plus 0, 1 or 2, so this state needs at least three
     * frames.
     */
    private static final int titleSpriteC = packSprite(0, 6, 0);

    private static final int introSceneA = packSprite(1, 0, 0);

    private static final int introSceneB = packSprite(1, 1, 0);

    private static final int battleSceneA = packSprite(1, 2, 0);

    private static final int battleSceneB = packSprite(1, 3, 0);

    private static final int titleScene = packSprite(1, 4, 0);

    /**
     * Pixels the intro's moving sprite has travelled; scenes 0-2 cap it so the sprite centre stops
     * at x = 120, while scenes 3-5 let it grow without limit.
     */
    private static int scrollOffset;

    /**
     * Rectangles of the frame last looked up with getFrames, each {picture id, x, y, width,
     * height}. These are the arrays stored in frameIndex, not copies, so writing into them would
     * change every later lookup.
     */
    private static int[][] frameRects;

    /**
     * Added to the x of the frameRects[2] sprite in intro scenes 6-8, one pixel per frame up to
     * 40.
     */
    private static int heroOffsetX;

    /** 顶部黑幕 */
    private static int curtainTop;

    /**
     * Subtracted from the x of the frameRects[1] sprite in intro scenes 6-8, one pixel per frame
     * up to 40.
     */
    private static int enemyOffsetX;

    /**
     * Top edge of the lower black band in intro scene 9; it starts at 160 and grows by 4 per frame
     * while curtainTop shrinks by 4, so the picture opens from the middle.
     */
    private static int curtainBottom;

    /** 黑幕颜色（0x00rrggbb） */
    private static int fadeColorA;

    // 黑幕淡色颜色（0x00rrggbb）
    private static int fadeColorB;

    // 黑幕淡色透明参数 (a)（0-255）
    private static int fadeAlphaA;

    // 黑幕淡色透明参数 (a)（0-255）
    private static int fadeAlphaB;

    /** 黑幕淡入/淡出（0：淡入，1：淡出） */
    private static byte fadeDirA;

    /** 黑幕淡入/淡出（0：淡入，1：淡出） */
    private static byte fadeDirB;

    /** 每帧透明度步长 */
    private static int fadeStepA;

    /** 每帧透明度步长 */
    private static int fadeStepB;

    /** 菜单 */
    public static final int menuFrame = packSprite(2, 0, 0);

    /**
     * Area part 1 of this frame bounds the text of the help and about panels.
     */
    public static final int aboutFrame = packSprite(2, 2, 0);

    /**
     * The entry at index 2 is not drawn as is; drawMenu picks the sound label from
     * GameMain.soundOn. The array length sets how menuIndex wraps.
     */
    public static String[] menuItems = {
        "\u65b0\u6e38\u620f",
        "\u7ee7\u7eed\u6e38\u620f",
        "\u58f0\u97f3 \u5f00",
        "\u5e2e\u52a9",
        "\u5173\u4e8e",
        "\u9000\u51fa"
    };

    /** 菜单指针 */
    private static int menuIndex;

    /** 是否显示帮助 */
    private static boolean showHelp;

    /** 是否显示关于 */
    private static boolean showAbout;

    /** 是否确认退出 */
    private static boolean confirmQuit;

    /** 是否确认新游戏 */
    public static boolean confirmNewGame = false;

    /** 是否显示无存档 */
    public static boolean showNoArchive = false;

    /** 帮助文字滚动偏移 */
    public static int aboutScroll = 0;

    /** 设置 */
    public static final int optionsFrame = packSprite(3, 0, 0);

    /**
     * Drawn behind the selected option's label; labels sit at frames 4, 8, 10, 14 and 18 of the
     * same state, and the selected one is drawn from the next frame.
     */
    public static final int highlightSprite = packSprite(3, 0, 1);

    public static final int labelContinue = packSprite(3, 0, 4);

    public static final int labelSoundOn = packSprite(3, 0, 8);

    public static final int labelSoundOff = packSprite(3, 0, 10);

    public static final int labelHelp = packSprite(3, 0, 14);

    public static final int labelBackToMenu = packSprite(3, 0, 18);

    /**
     * Its length sets the option count and how optionIndex wraps; it must stay aligned with
     * optionRectIndex and the label cases in drawOptions.
     */
    private static String[] optionItems = {
        "\u7ee7\u7eed\u6e38\u620f",
        "\u58f0\u97f3 \u5f00",
        "\u5e2e\u52a9",
        "\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f"
    };

    /** 设置指针 */
    private static int optionIndex;

    /**
     * Maps option i to the frameRects index of its rectangle, so option 0 uses area part 1 of the
     * options frame.
     */
    private static int[] optionRectIndex = { 1, 2, 3, 4 };

    /** 是否确认返回主菜单 */
    public static boolean confirmBackToMenu = false;

    //* 加载 */
    private static final int loadingFrame = packSprite(6, 0, 0);

    /**
     * Frame 1 of the loading state is the bar fill, drawn through a clip that exposes only the
     * loaded share.
     */
    private static final int loadingBarFill = packSprite(6, 0, 1);

    /**
     * Spinner frames 0-3 of this state are cycled by drawLoading.
     */
    private static final int loadingSpinner = packSprite(6, 1, 0);

    /**
     * Counts drawLoading calls since the loading state was entered; (spinnerTick % 8) / 2 picks
     * the spinner frame, holding each for two calls.
     */
    private static int spinnerTick;

    /**
     * Index into TipTexts.tips chosen once per entry into the loading state, so one tip stays up
     * for the whole load.
     */
    private static int tipIndex;

    /**
     * Status bar sprites share one state; frames 2-7 are the gauge layers listed in gaugeLevels.
     */
    public static final int statusBarFrame = packSprite(5, 0, 0);

    /**
     * Drawn over the HP rectangle through a clip covering only the part beyond the current value.
     */
    public static final int hpLostSprite = packSprite(5, 0, 1);

    public static final int gaugeEmpty = packSprite(5, 0, 2);

    public static final int gaugeMax = packSprite(5, 0, 3);

    public static final int gaugeFull = packSprite(5, 0, 4);

    public static final int gaugeHigh = packSprite(5, 0, 5);

    public static final int gaugeMid = packSprite(5, 0, 6);

    public static final int gaugeLow = packSprite(5, 0, 7);

    public static final int heroTitleA = packSprite(5, 0, 8);

    public static final int heroTitleB = packSprite(5, 0, 9);

    /**
     * Indexed by whole thousands of the scaled gauge value: index 0 is the empty gauge and index n
     * the layer for the nth thousand, up to 5.
     */
    public static final int[] gaugeLevels = {
        gaugeEmpty, gaugeLow, gaugeMid, gaugeHigh, gaugeFull, gaugeMax
    };

    /**
     * Frames left of the title flash started by startFlash; drawStatusBar decrements it once per
     * call.
     */
    private static int flashTimer;

    /**
     * 0 or 1; selects effect frame base 12 or 22 for the hit-count digits and moves from 0 to 1
     * once the ones digit's animation reports finished.
     */
    public static byte messagePhase;

    /**
     * The hit-count digits are drawn while this is above zero; startMessage sets it.
     */
    public static int messageTimer;

    /**
     * A single effect slot of {portrait animation, damage, max, frames left}; frames left of 0
     * hides it.
     */
    private static int[][] effects = new int[1][4];

    /**
     * Frame 0 of group 7 state 0; its area rectangles belong to the hero-select screen.
     */
    public static final int heroSelectFrame = packSprite(7, 0, 0);

    /**
     * The idle states loop while nothing changes and the two turn states play once when the choice
     * changes. Each constant is frame 0 of its own state, so adding heroSelectFrameIndex walks
     * that state's frames.
     */
    public static final int heroIdleA = packSprite(7, 1, 0);

    public static final int heroTurnToB = packSprite(7, 2, 0);

    public static final int heroIdleB = packSprite(7, 3, 0);

    public static final int heroTurnToA = packSprite(7, 4, 0);

    /**
     * 0 or 1; copied to GameMain.heroIndex when the choice is confirmed.
     */
    public static byte selectedHero;

    /**
     * Stays true while the turn animation plays; drawHeroSelect clears it after the last frame,
     * and until then updateHeroSelect takes no input.
     */
    public static boolean turningToB;

    public static boolean turningToA;

    /**
     * Current frame within whichever hero-select state is playing; reset to 0 when the state
     * changes or the loop wraps.
     */
    private static int heroSelectFrameIndex;

    /**
     * Must run before anything else here: drawing and indexing read frameData and tileGrid, and
     * getFrames needs frameIndex.
     */
    public static final void init() {
        // Loads the tables first because buildFrameIndex reads both of them.
        loadResourceIndex();

        curState = -1;
        prevState = -1;

        // -1 marks an empty slot, the same value curState uses for no state.
        for (int i = stateStack.length - 1; i >= 0; i--)
            stateStack[i] = -1;

        buildFrameIndex();
    }

    /**
     * Reads stream "ud" as nested length-prefixed arrays of shorts: a count of frameData entries,
     * each a length then that many shorts, then tileGrid as group, state and frame counts down to
     * each frame's part list. Only the first short of "ur" is read here, to size images; pictures
     * stay null until loadPics. Any exception prints a marker and leaves the tables partly filled,
     * so later lookups may meet nulls.
     */
    private static void loadResourceIndex() {
        try {
            DataInputStream is = GameMain.openStream("ud");
            frameData = new short[is.readShort()][];
            for (int i = 0; i < frameData.length; i++) {
                frameData[i] = new short[is.readShort()];
                for (int j = 0; j < frameData[i].length; j++)
                    frameData[i][j] = is.readShort();
            }
            tileGrid = new short[is.readShort()][][][];
            for (int i = 0; i < tileGrid.length; i++) {
                tileGrid[i] = new short[is.readShort()][][];
                for (int j = 0; j < tileGrid[i].length; j++) {
                    tileGrid[i][j] = new short[is.readShort()][];
                    for (int k = 0; k < tileGrid[i][j].length; k++) {
                        tileGrid[i][j][k] = new short[is.readShort()];
                        for (int m = 0; m < tileGrid[i][j][k].length; m++)
                            tileGrid[i][j][k][m] = is.readShort();
                    }
                }
            }
            is.close();

            is = GameMain.openStream("ur");
            // The first short of "ur" is the number of picture slots; loadPics skips over it.
            images = new Image[is.readShort()];
            is.close();
        } catch (Exception e) {
            System.out.println("readDataInfo()");
        }
    }

    /**
     * Scans the whole picture stream: after the slot count and a record count, each record is a
     * short id, an int byte length and the encoded bytes. A record is decoded only when indices is
     * null or contains its id and its slot is still empty, so a second load keeps the first Image.
     * Ids must be below images.length.
     */
    private static void loadPics(String path, int[] indices) {
        try {
            DataInputStream is = GameMain.openStream(path);
            is.readShort();
            short imageCount = is.readShort();
            for (int i = 0; i < imageCount; i++) {
                short id = is.readShort();
                int size = is.readInt();
                boolean loadNow = false;
                if (indices != null) {
                    for (int j = 0; j < indices.length; j++) {
                        if (indices[j] == id) {
                            loadNow = true;
                            break;
                        }
                    }
                } else {
                    loadNow = true;
                }
                // Bytes are read even for skipped records so the stream stays aligned on the next
                // record header.
                byte[] data = new byte[size];
                is.readFully(data);
                if (loadNow && images[id] == null) {

                    images[id] = Image.createImage(data, 0, data.length);
                }
            }
            is.close();
        } catch (Exception e) {
            System.out.println("readPicInfo()");
        }
    }

    /**
     * Each of id, state and frameId selects one index, or every index when -1; e.g. (2, -1, -1)
     * covers all states and frames of group 2. It looks up each selected part's frameData entry,
     * collects picture ids not yet loaded and hands them to loadPics in one pass over "ur". Ids
     * may repeat in the list since loadPics loads each slot once; an empty list still scans the
     * stream but loads nothing.
     */
    public static final void preloadImages(int id, int state, int frameId) {
        Vector v = new Vector();

        for (int i = 0; i < tileGrid.length; i++) {
            if ((i == id) || (id == -1)) {
                short[][][] states = tileGrid[i];
                for (int j = 0; j < states.length; j++) {
                    if ((j == state) || (state == -1)) {
                        short[][] frames = states[j];
                        for (int k = 0; k < frames.length; k++) {
                            if ((k == frameId) || (frameId == -1)) {
                                short[] parts = frames[k];
                                // Parts are triples of frameData index, x offset and y offset, so
                                // only every third short names a part.
                                for (int n = 0; n < parts.length; n += 3) {

                                    short subImgID = parts[n];

                                    short picID = frameData[subImgID][0];
                                    // A negative picture id marks an area definition, which has no
                                    // image to load.
                                    if ((picID >= 0) &&
                                        (images[picID] == null)) {
                                        v.addElement(new int[] {
                                                picID
                                            });
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        int[] indices = new int[v.size()];
        for (int i = 0; i < indices.length; i++)
            indices[i] = ((int[])v.elementAt(i))[0];

        loadPics("ur", indices);
    }

    /**
     * Uses the same -1 wildcards as preloadImages and clears the image slots of the selected
     * parts. A picture shared with another group is cleared as well, so drawing that group
     * afterwards needs another preload.
     */
    public static final void unloadImages(int id, int state, int frameId) {
        for (int i = 0; i < tileGrid.length; i++) {
            if ((i == id) || (id == -1)) {
                short[][][] states = tileGrid[i];
                for (int j = 0; j < states.length; j++) {
                    if ((j == state) || (state == -1)) {
                        short[][] frames = states[j];
                        for (int k = 0; k < frames.length; k++) {
                            if ((k == frameId) || (frameId == -1)) {
                                short[] parts = frames[k];
                                for (int n = 0; n < parts.length; n += 3) {
                                    short subImgID = parts[n];
                                    short picID = frameData[subImgID][0];
                                    if ((picID >= 0) &&
                                        (images[picID] != null))
                                        images[picID] = null;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Number of frames in one state; hero selection uses it to know when an animation ends.
     */
    private static int frameCount(int id, int state) {
        return tileGrid[id][state].length;
    }

    /**
     * Packs into 8-bit fields; e.g. packSprite(5, 0, 3) = 0x050003 = 327683. Values above 255
     * would spill into the next field.
     */
    private static int packSprite(int id, int state, int frameId) {
        return id << 16 | state << 8 | frameId;
    }

    /**
     * Reverses packSprite for the group field; spriteState below does the same for the state
     * field.
     */
    private static int spriteGroup(int sprite) {
        return sprite >> 16 & 255;
    }

    private static int spriteState(int sprite) {
        return sprite >> 8 & 255;
    }

    /**
     * Returns the rectangles built by buildFrameIndex for that exact packed id, or null when that
     * frame has no area-definition parts.
     */
    public static final int[][] getFrames(int id) {
        return (int[][])frameIndex.get(String.valueOf(id));
    }

    /**
     * For every frame it turns each part whose frameData entry is an area definition (picture id
     * below 0) into a screen rectangle {picture id, x, y, width, height}, taking width and height
     * from entries 4 and 5 and the offset as measured from the screen centre. Rectangles keep the
     * order of the parts, which is why screens refer to them by position such as frameRects[1].
     * Frames without area parts get no entry.
     */
    private static void buildFrameIndex() {
        frameIndex = new Hashtable();
        Hashtable sizeTable = new Hashtable();
        for (int i = 0; i < frameData.length; i++) {
            if (frameData[i][0] < 0) {
                // Keyed by frameData index as a string, matching how the parts refer to entries
                // below.
                sizeTable.put(String.valueOf(i), frameData[i]);
            }
        }
        // With no area definitions no frame can get rectangles, so frameIndex stays empty.
        if (sizeTable.size() == 0)
            return;

        for (int i = 0; i < tileGrid.length; i++) {
            for (int j = 0; j < tileGrid[i].length; j++) {

                for (int k = 0; k < tileGrid[i][j].length; k++) {
                    Vector v = new Vector();
                    int len;
                    if ((len = tileGrid[i][j][k].length / 3) == 0)
                        len = 1;

                    for (int n = 0; n < len; n++) {
                        String key = String.valueOf(tileGrid[i][j][k][(n *
                            3)]);
                        if (sizeTable.containsKey(key)) {
                            short[] areaDef = (short[])sizeTable.get(key);
                            short picID = areaDef[0];
                            short w = areaDef[4];
                            short h = areaDef[5];
                            short offX = tileGrid[i][j][k][(n * 3 + 1)];
                            short offY = tileGrid[i][j][k][(n * 3 + 2)];
                            // Offsets give the area's centre; subtracting half the size gives its
                            // top-left, and adding (120, 160) turns centre-relative into screen
                            // coordinates. E.g. offset (10, -30) with size 40 by 20 gives x = 120
                            // + 10 - 20 = 110 and y = 160 - 30 - 10 = 120.
                            int anchorX = offX - (w >> 1);
                            int anchorY = offY - (h >> 1);
                            int posX = 120 + anchorX;
                            int posY = 160 + anchorY;
                            v.addElement(new int[] {
                                    picID, posX, posY, w, h
                                });
                        }
                    }
                    if (v.size() == 0) {
                        continue;
                    }
                    int[][] value = new int[v.size()][5];
                    for (int m = 0; m < value.length; m++) {
                        value[m] = (int[])v.elementAt(m);
                    }
                    // The key uses the same layout as packSprite, so getFrames(packSprite(i,j,k))
                    // finds this entry.
                    int frameID = i << 16 | j << 8 | k;
                    frameIndex.put(String.valueOf(frameID), value);
                }
            }
        }
    }

    /**
     * Draws every picture part of one frame centred on (x, y) plus the part's offset, skipping
     * area definitions. frameData entries give picture id, source x, source y, width, height and,
     * when present, a sixth value passed to GameMain.drawImageRegion as its last argument. The
     * pictures must already be loaded.
     */
    public static final void drawSpriteGroup(Graphics g, int sprite, int x, int y) {
        int i = sprite >> 16 & 0xFF;
        int j = sprite >> 8 & 0xFF;
        int k = sprite >> 0 & 0xFF;

        short[] tileGroup = tileGrid[i][j][k];
        short subImgID = 0;
        short x1 = 0;
        short y1 = 0;

        int faceDir = 0;
        // n advances inside the body: one short for the part id, then two for its offsets.
        for (int n = 0; n < tileGroup.length;) {
            subImgID = tileGroup[n++];

            short[] info = frameData[subImgID];
            // 区域定义项没有图片，跳过其坐标
            if (info[0] < 0) {
                n++;
                n++;
                continue;
            }
            if (info.length > 5) {
                faceDir = info[5];
            } else {
                faceDir = 0;
            }
            x1 = tileGroup[n++];
            y1 = tileGroup[n++];

            if (images[info[0]] == null) {
                System.out
                    .println(new StringBuffer().append("UI image=null! subImgID=").append(subImgID)
                    .toString());
                System.out
                    .println(new StringBuffer().append("\tid=").append(i).append("  state=").append(j).append("  frameID=").append(k)
                    .toString());
            }

            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so half the region size is subtracted to
            // centre it; e.g. a 30 by 20 region at offset (0, 0) with x = 120 and y = 160 is drawn
            // from (105, 150).
            GameMain.drawImageRegion(g, images[info[0]], info[1], info[2], info[3],
                     info[4], x + x1 - (info[3] >> 1), y + y1 -
                     (info[4] >> 1), 20, faceDir);
        }
    }

    /**
     * Reuses the shared rectBuf with zero size so the sprite centre lands exactly on the pivot;
     * the buffer is overwritten on every call.
     */
    private static void drawAt(Graphics g, int sprite, int pivotX, int pivotY) {
        rectBuf[1] = pivotX;
        rectBuf[2] = pivotY;
        rectBuf[3] = 0;
        rectBuf[4] = 0;
        drawInRect(g, sprite, rectBuf);
    }

    /**
     * Centres the sprite in rect, which uses the {picture id, x, y, width, height} layout with
     * entry 0 ignored. Drawing a frame inside its own area rectangle therefore reproduces the
     * layout the data describes.
     */
    public static final void drawInRect(Graphics g, int sprite, int[] rect) {
        drawSpriteGroup(g, sprite, rect[1] + (rect[3] >> 1), rect[2] + (
                    rect[4] >> 1));
    }

    /**
     * screenRect's centre is (120, 160), the same origin buildFrameIndex uses, so full-screen
     * frames land where their offsets say.
     */
    public static final void drawInScreen(Graphics g, int sprite) {
        drawInRect(g, sprite, screenRect);
    }

    /**
     * Passing -1 as the last argument draws the whole text.
     */
    public static final int drawWrappedTextDefault(Graphics g, String text, int offset, int rectX, int rectY, int rectW, int rectH, int align) {
        return drawWrappedText(g, text, offset, rectX, rectY, rectW, rectH, align,
                             -1);
    }

    public static final int drawTextInRect(Graphics g, String text, int offset, int[] rect, int align) {
        return drawWrappedTextDefault(g, text, offset, rect[1], rect[2], rect[3],
                             rect[4], align);
    }

    public static final int drawTextInRectAligned(Graphics g, String text, int offset, int[] rect, int align, int blankLines) {
        return drawWrappedText(g, text, offset, rect[1], rect[2], rect[3],
                             rect[4], align, blankLines);
    }

    /**
     * Breaks text into lines that fit rectW, starting a new line after each '&', which is not
     * drawn, and before any character that would overflow. Each line is drawn at rectY plus
     * offset, clipped to the rectangle, and lines step down by font height plus 1. Returns the
     * height of all lines whether or not they were visible, so callers can scroll by changing
     * offset. When blankLines is 0 or more but below the text length, only that many leading
     * characters are used, which gives a typing effect.
     */
    public static final int drawWrappedText(Graphics g, String text, int offset, int rectX, int rectY, int rectW, int rectH, int align, int blankLines) {
        int textHeight = 0;

        int totalWidth = 0;

        String lineText = null;

        int startX = rectX;

        int startY = rectY;

        int pos = 0;
        int lineStart = 0;
        // E.g. blankLines 5 keeps characters 0-4; -1 or a value at least the length keeps them
        // all.
        if ((blankLines >= 0) && (blankLines < text.length())) {
            text = text.substring(0, blankLines);
        }
        for (pos = 0; pos < text.length(); pos++) {
            // The width includes the current character before the tests, so the overflow test sees
            // the line as if that character were added.
            totalWidth += g.getFont().charWidth(text.charAt(pos));
            if (text.charAt(pos) == '&') {
                // The line runs from lineStart up to but not including the '&'.
                lineText = text.substring(lineStart, pos - 1 + 1);

                lineStart = pos + 1;
                totalWidth = 0;
            } else if (totalWidth > rectW) {
                // 超宽时该字符留到下一行重新计算
                pos--;

                // E.g. with 12-pixel characters and rectW 100, the ninth character brings the
                // width to 108, so the line keeps eight characters and the loop revisits the ninth
                // as the first of the next line.
                lineText = text.substring(lineStart, pos + 1);

                totalWidth = 0;

                lineStart = pos + 1;
            } else if (pos == text.length() - 1) {
                // Flushes whatever remains once the last character is reached without a break.
                lineText = text.substring(lineStart, pos + 1);

                totalWidth = 0;
            }
            if (lineText != null) {
                // The clip is set per line and reset to the full screen after it, so any clip the
                // caller set is replaced.
                g.setClip(rectX, rectY, rectW, rectH);
                // Alignment 17 (HCENTER | TOP) centres each line in the rectangle and 20 (LEFT |
                // TOP) starts it at rectX; other values draw nothing but still advance the height.
                switch (align) {
                case 17:
                    startX = rectX + rectW / 2;
                    g.drawString(lineText, startX, startY + offset, align);
                    break;
                case 20:
                    g.drawString(lineText, startX, startY + offset, align);
                    break;
                }

                // startY moves down one line and textHeight follows it, so the return value is the
                // line count times (font height + 1).
                textHeight = startY += (+g.getFont().getHeight() + 1);

                lineText = null;

                g.setClip(
                         0,
                         0,
                         240,
                         320
                         );
            }
        }
        return textHeight - rectY;
    }

    /**
     * Restores the previous color so the caller's text color survives the fill.
     */
    public static final void fillScreenRect(Graphics g, int x, int y, int width, int height, int color) {
        int prevColor = g.getColor();
        g.setColor(color);
        g.fillRect(x, y, width, height);
        g.setColor(prevColor);
    }

    /**
     * Returns the top state's result code, or -1 when the stack is empty, since curState -1
     * matches no case.
     */
    public static final int runCurrentState() {
        return updateState(curState);
    }

    /**
     * Bottom to top, so a state stacked over another is drawn over it.
     */
    public static final void drawStateStack(Graphics g) {
        for (int i = 0; i <= stackTop; i++) {
            drawState(g, stateStack[i]);
        }
    }

    /**
     * Pushing a state already on the stack unwinds to it: entries above are dropped without
     * exitState calls, and prevState becomes the entry below. Otherwise the state goes on top.
     * enterState runs in both cases, so re-entering resets that screen. Entries stay distinct, and
     * the array holds at most 15.
     */
    public static final void pushState(int state) {
        boolean exists = false;
        for (int i = 0; i <= stackTop; i++) {
            if (stateStack[i] == state) {
                exists = true;
                break;
            }
        }
        if (exists) {
            int idx = 0;
            for (int i = 0; i <= stackTop; i++) {
                if (stateStack[i] == state) {
                    idx = i;
                    break;
                }
            }
            // E.g. with stack [1, 2, 3], pushState(1) leaves stackTop 0, curState 1 and prevState
            // -1.
            stackTop = idx;
            curState = stateStack[stackTop];
            prevState = stackTop > 0 ? stateStack[(stackTop - 1)] : -1;
        } else {

            prevState = curState;
            curState = state;

            stackTop += 1;
            stateStack[stackTop] = curState;
        }

        enterState(curState);
    }

    /**
     * Calls exitState for the state removed but not enterState for the one revealed, so that
     * screen resumes with its old fields.
     */
    public static final void popState() {
        prevState = curState;
        // Popping an empty stack leaves curState -1 and clamps stackTop back to -1.
        if (--stackTop >= 0) {
            curState = stateStack[stackTop];
        } else {
            curState = -1;
            if (stackTop < -1) {
                stackTop = -1;
            }
        }

        exitState(prevState);
    }

    /**
     * State numbers map to the same screens in enterState, exitState, updateState and drawState;
     * state 4 has no entry work.
     */
    public static final void enterState(int state) {
        switch (state) {
        case 0:
            enterIntro();
            break;
        case 1:
            resetMenu();
            break;
        case 2:
            enterOptions();
            break;
        case 3:
            enterLoading();
            break;
        case 4:
            break;
        case 5:
            enterHeroSelect();
        }
    }

    /**
     * Only state 2 has exit work, which restores the background music.
     */
    public static final void exitState(int state) {
        switch (state) {
        case 0:
            break;
        case 1:
            break;
        case 2:
            exitOptions();
            break;
        }
    }

    /**
     * Result codes belong to each screen; a state without an update method, including -1, yields
     * -1.
     */
    private static int updateState(int state) {
        int ret = -1;
        switch (state) {
        case 0:
            ret = isIntroFinished();
            break;
        case 1:
            ret = updateMenu();
            break;
        case 2:
            ret = updateOptions();
            break;
        case 3:
            ret = updateLoading();
            break;
        case 4:
            ret = updateInGame();
            break;
        case 5:
            ret = updateHeroSelect();
            break;
        }
        return ret;
    }

    /**
     * State 4 draws nothing here.
     */
    private static void drawState(Graphics g, int state) {
        switch (state) {
        case 0:
            drawIntroScene(g);
            break;
        case 1:
            drawMenu(g);
            break;
        case 2:
            drawOptions(g);
            break;
        case 3:
            drawLoading(g);
            break;
        case 4:
            break;
        case 5:
            drawHeroSelect(g);
        }
    }

    /**
     * Starts at scene 0 with the overlay fading from opaque black toward clear and the underlay
     * set to opaque black. fadeStepA is never set in this class, so the underlay stays opaque and
     * only its color changes later.
     */
    public static final void enterIntro() {
        scene = 0;
        sceneTick = 0;
        scrollOffset = 0;
        heroOffsetX = 0;
        enemyOffsetX = 0;
        curtainTop = 0;

        // startFade(1, 1000, 0) puts the overlay at alpha 255 in black and lowers it by 17 per
        // frame, so the first scene appears over 15 frames.
        startFade((byte)1, 1000, 0);
        fadeAlphaA = 255;
        fadeColorA = 0;
    }

    /**
     * Returns 1 once every scene has played, else 0.
     */
    public static final int isIntroFinished() {
        return scene == 15 ? 1 : 0;
    }

    /**
     * Advances the intro as it draws: each call shows one frame of the current scene and may
     * switch to the next, so the intro moves only while this state is drawn. The underlay is drawn
     * first as the background and the overlay last over everything; most scenes wait on isFadeDone
     * for the overlay before moving on.
     */
    public static final void drawIntroScene(Graphics g) {
        // The underlay drawn first acts as the scene's background color.
        drawFadeA(g);
        switch (scene) {
        case 0:
            // Area 2 of the background frame places the moving sprite and area 1 holds the caption
            // box.
            frameRects = getFrames(introSceneA);
            curRect = frameRects[2];
            drawSpriteGroup(g, heroIntroSprite, curRect[1] + (
                        curRect[3] >> 1) - scrollOffset, curRect[2] + (
                        curRect[4] >> 1));
            scrollOffset += 1;
            // Caps the slide when the sprite centre reaches x = 120: an area at x 150 with width
            // 100 has centre 200, so the offset stops at 80.
            if (scrollOffset > curRect[1] + (curRect[3] >> 1) - 120) {
                scrollOffset = (curRect[1] + (curRect[3] >> 1) - 120);
            }

            drawInScreen(g, introSceneA);
            if (isFadeDone()) {
                scene = 1;
            }

            break;
        case 1:
            frameRects = getFrames(introSceneA);
            curRect = frameRects[2];
            drawSpriteGroup(g, heroIntroSprite, curRect[1] + (
                        curRect[3] >> 1) - scrollOffset, curRect[2] + (
                        curRect[4] >> 1));
            scrollOffset += 1;
            if (scrollOffset > curRect[1] + (curRect[3] >> 1) - 120) {
                scrollOffset = (curRect[1] + (curRect[3] >> 1) - 120);
            }

            drawInScreen(g, introSceneA);
            g.setColor(16777215);
            String intro1 =
                "\u5f20\u5b81\u53d7\u96c7\u67aa\u6740\u4e86\u4e00\u9999\u6e2f\u7537\u5b50\u9003\u5f80\u5185\u5730\uff0c\u56db\u4f4d\u540d\u6355\u5728\u7ecf\u5386\u4e86\u6f2b\u957f\u7684\u8ffd\u8e2a\u7ec8\u4e8e\u5728\u8352\u6f20\u53d1\u73b0\u4e86\u9003\u4ea1\u7684\u5f20\u5b81\u548c\u5b59\u9759\u2026\u2026";

            // Using sceneTick as the character limit types the caption one character per frame.
            drawTextInRectAligned(g, intro1, 0, frameRects[1], 20, sceneTick);

            sceneTick += 1;

            // The caption stays complete for ten more frames before the scene fades to black; with
            // a 40-character caption, scene 2 starts when sceneTick reaches 51.
            if (sceneTick - intro1.length() > 10) {
                scene = 2;
                // Direction 0 raises the overlay from clear to opaque black over 15 frames.
                startFade((byte)0, 1000, 0);
                sceneTick = 0;
            }

            break;
        case 2:
            frameRects = getFrames(introSceneA);
            curRect = frameRects[2];
            String intro1b =
                "\u5f20\u5b81\u53d7\u96c7\u67aa\u6740\u4e86\u4e00\u9999\u6e2f\u7537\u5b50\u9003\u5f80\u5185\u5730\uff0c\u56db\u4f4d\u540d\u6355\u5728\u7ecf\u5386\u4e86\u6f2b\u957f\u7684\u8ffd\u8e2a\u7ec8\u4e8e\u5728\u8352\u6f20\u53d1\u73b0\u4e86\u9003\u4ea1\u7684\u5f20\u5b81\u548c\u5b59\u9759\u2026\u2026";

            drawSpriteGroup(g, heroIntroSprite, curRect[1] + (
                        curRect[3] >> 1) - scrollOffset, curRect[2] + (
                        curRect[4] >> 1));
            scrollOffset += 1;
            if (scrollOffset > curRect[1] + (curRect[3] >> 1) - 120) {
                scrollOffset = (curRect[1] + (curRect[3] >> 1) - 120);
            }

            drawInScreen(g, introSceneA);
            g.setColor(16777215);

            // The whole caption stays up while the screen fades to black.
            drawTextInRectAligned(g, intro1b, 0, frameRects[1], 20, -1);

            if (isFadeDone()) {
                scene = 3;
                // Once the screen is black, scene 3 switches background and fades back in;
                // resetting scrollOffset restarts the next sprite's movement.
                startFade((byte)1, 1000, 0);
                scrollOffset = 0;
            }

            break;
        case 3:
            frameRects = getFrames(introSceneB);
            curRect = frameRects[2];
            // This sprite moves up one pixel per frame with no limit.
            drawSpriteGroup(g, villainIntroSprite, curRect[1] + (
                        curRect[3] >> 1), curRect[2] + (curRect[4] >> 1) -
                        scrollOffset);
            curRect = frameRects[3];

            scrollOffset += 1;

            drawInScreen(g, introSceneB);
            if (isFadeDone()) {
                scene = 4;
            }

            break;
        case 4:
            frameRects = getFrames(introSceneB);
            curRect = frameRects[2];

            drawSpriteGroup(g, villainIntroSprite, curRect[1] + (
                        curRect[3] >> 1), curRect[2] + (curRect[4] >> 1) -
                        scrollOffset);
            scrollOffset += 1;

            drawInScreen(g, introSceneB);
            g.setColor(16777215);
            String intro2 =
                "\u4e00\u573a\u4e09\u65b9\u52bf\u529b\u7684\u8f83\u91cf\uff0c\u5728\u897f\u90e8\u7684\u8352\u6f20\u4e0a\u5c55\u5f00\uff0c\u6b63\u4e49\u4e0e\u90aa\u6076\uff0c\u5728\u6e05\u51b7\u7684\u6708\u5149\u4e4b\u4e0b\u5448\u73b0\u51fa\u5f02\u6837\u7684\u5f62\u6001\u2026\u2026";

            drawTextInRectAligned(g, intro2, 0, frameRects[1], 20, sceneTick);

            sceneTick += 1;

            if (sceneTick - "\u5f20\u5b81\u53d7\u96c7\u67aa\u6740\u4e86\u4e00\u9999\u6e2f\u7537\u5b50\u9003\u5f80\u5185\u5730\uff0c\u56db\u4f4d\u540d\u6355\u5728\u7ecf\u5386\u4e86\u6f2b\u957f\u7684\u8ffd\u8e2a\u7ec8\u4e8e\u5728\u8352\u6f20\u53d1\u73b0\u4e86\u9003\u4ea1\u7684\u5f20\u5b81\u548c\u5b59\u9759\u2026\u2026"
                        .length() > 10) {
                scene = 5;
                startFade((byte)0, 1000, 0);
                sceneTick = 0;
            }

            break;
        case 5:
            frameRects = getFrames(introSceneB);
            curRect = frameRects[2];

            String intro2b =
                "\u4e00\u573a\u4e09\u65b9\u52bf\u529b\u7684\u8f83\u91cf\uff0c\u5728\u897f\u90e8\u7684\u8352\u6f20\u4e0a\u5c55\u5f00\uff0c\u6b63\u4e49\u4e0e\u90aa\u6076\uff0c\u5728\u6e05\u51b7\u7684\u6708\u5149\u4e4b\u4e0b\u5448\u73b0\u51fa\u5f02\u6837\u7684\u5f62\u6001\u2026\u2026";

            drawSpriteGroup(g, villainIntroSprite, curRect[1] + (
                        curRect[3] >> 1), curRect[2] + (curRect[4] >> 1) -
                        scrollOffset);
            scrollOffset += 1;

            drawInScreen(g, introSceneB);
            g.setColor(16777215);

            drawTextInRectAligned(g, intro2b, 0, frameRects[1], 20, -1);

            if (isFadeDone()) {
                scene = 6;
                startFade((byte)1, 1000, 0);
                // 15066597 is 0xE5E5E5, so the opaque underlay becomes light grey behind the next
                // scenes.
                fadeColorA = 15066597;
            }

            break;
        case 6:
            frameRects = getFrames(battleSceneA);
            curRect = frameRects[2];
            // The frameRects[2] sprite slides right and the frameRects[1] sprite below slides
            // left, one pixel per frame up to 40 each.
            drawSpriteGroup(g, villainAltSprite, curRect[1] + (
                        curRect[3] >> 1) + heroOffsetX, curRect[2] + (
                        curRect[4] >> 1));

            curRect = frameRects[1];
            drawAt(g, heroAlternateSprite, curRect[1] + (
                        curRect[3] >> 1) - enemyOffsetX, curRect[2] + (
                        curRect[4] >> 1));

            heroOffsetX += 1;
            enemyOffsetX += 1;
            if (heroOffsetX > 40) {
                heroOffsetX = 40;
            }
            if (enemyOffsetX > 40) {
                enemyOffsetX = 40;
            }

            // 65793 is 0x010101, raising each channel by one per frame; from 0xE5E5E5 it reaches
            // white 0xFFFFFF after 26 frames, which ends the scene.
            fadeColorA += 65793;
            if (fadeColorA >= 16777215) {
                fadeColorA = 16777215;
            }

            if (fadeColorA == 16777215) {
                scene = 7;
            }

            break;
        case 7:
            frameRects = getFrames(battleSceneA);
            curRect = frameRects[2];

            drawSpriteGroup(g, villainSceneSprite, curRect[1] + (
                        curRect[3] >> 1) + heroOffsetX, curRect[2] + (
                        curRect[4] >> 1));

            curRect = frameRects[1];
            drawAt(g, heroSceneSprite, curRect[1] + (
                        curRect[3] >> 1) - enemyOffsetX, curRect[2] + (
                        curRect[4] >> 1));

            // Blacks out everything below the bottom of area 1.
            fillScreenRect(g, 0, curRect[2] + curRect[4], 240, 320 -
                        (curRect[2] + curRect[4]), 0);

            heroOffsetX += 1;
            enemyOffsetX += 1;
            if (heroOffsetX > 40) {
                heroOffsetX = 40;
            }
            if (enemyOffsetX > 40) {
                enemyOffsetX = 40;
            }

            sceneTick += 1;

            // Waits until both slides have finished and the scene has run at least 21 frames.
            if ((heroOffsetX == 40) && (enemyOffsetX == 40) &&
                        (sceneTick > 20)) {
                scene = 8;
                startFade((byte)0, 1000, 0);
                sceneTick = 0;
            }
            break;
        case 8:
            frameRects = getFrames(battleSceneA);
            curRect = frameRects[2];

            drawSpriteGroup(g, villainSceneSprite, curRect[1] + (
                        curRect[3] >> 1) + heroOffsetX, curRect[2] + (
                        curRect[4] >> 1));
            curRect = frameRects[1];
            drawAt(g, heroSceneSprite, curRect[1] + (
                        curRect[3] >> 1) - enemyOffsetX, curRect[2] + (
                        curRect[4] >> 1));

            // curtainTop is still 0 from enterIntro here, so this band has no height until scene 9
            // moves it.
            fillScreenRect(g, 0, 0, 240, curtainTop, 0);

            fillScreenRect(g, 0, curRect[2] + curRect[4], 240, 320 -
                        (curRect[2] + curRect[4]), 0);

            if (isFadeDone()) {
                scene = 9;
                // Both curtain edges start at 160, the screen middle, so scene 9 opens from
                // closed.
                curtainBottom = 160;
                curtainTop = 160;
                startFade((byte)1, 1000, 0);
            }

            break;
        case 9:
            frameRects = getFrames(battleSceneB);
            curRect = frameRects[1];

            drawInRect(g, titleSpriteB, curRect);

            fillScreenRect(g, 0, 0, 240, curtainTop, 0);

            fillScreenRect(g, 0, curtainBottom, 240, 320 - curtainBottom, 0);

            // Each curtain edge moves 4 pixels per frame.
            curtainTop -= 4;
            curtainBottom += 4;

            // Ends once the overlay has cleared and the curtains have passed area 3's bottom and
            // area 2's top; with area 3 ending at y 100 the top curtain needs 15 frames.
            if ((isFadeDone()) && (curtainTop <= frameRects[3][2] +
                        frameRects[3][4]) &&
                        (curtainBottom >= frameRects[2][2])) {
                scene = 10;
            }

            break;
        case 10:
            frameRects = getFrames(battleSceneB);
            curRect = frameRects[1];

            drawInRect(g, titleSpriteA, curRect);

            fillScreenRect(g, 0, 0, 240, curtainTop, 0);

            fillScreenRect(g, 0, curRect[2] + curRect[4], 240, 320 -
                        (curRect[2] + curRect[4]), 0);

            sceneTick += 1;

            // sceneTick was last reset when scene 8 began and only counts here, so the title holds
            // for 21 frames.
            if (sceneTick > 20) {
                sceneTick = 0;
                startFade((byte)0, 1000, 0);
                scene = 11;
            }

            break;
        case 11:
            // Only the fades are drawn; the scene just waits for full black.
            if (isFadeDone()) {
                scene = 12;
                startFade((byte)1, 1000, 0);
            }

            break;
        case 12:
            // Area 0 of the title frame positions the title sprite, and area 2's top is where the
            // black band below it starts.
            frameRects = getFrames(titleScene);
            curRect = frameRects[0];

            fillScreenRect(g, 0, 0, 240, curtainTop, 0);

            fillScreenRect(g, 0, frameRects[2][2], 240, 320 -
                        frameRects[2][2], 0);

            drawInRect(g, titleSpriteC, curRect);

            if (isFadeDone()) {
                scene = 13;
            }

            break;
        case 13:
            frameRects = getFrames(titleScene);
            curRect = frameRects[0];

            // sceneTick restarts at 0 after scene 10, so frames 0, 1 and 2 of titleSpriteC's state
            // show for 5 frames each.
            drawInRect(g, titleSpriteC + sceneTick / 5, curRect);

            fillScreenRect(g, 0, 0, 240, curtainTop, 0);

            fillScreenRect(g, 0, frameRects[2][2], 240, 320 -
                        frameRects[2][2], 0);

            sceneTick += 1;

            if (sceneTick >= 15) {
                scene = 14;
                startFade((byte)0, 1000, 0);
            }

            break;
        case 14:
            if (isFadeDone()) {
                // From here on isIntroFinished reports 1.
                scene = 15;
            }

            break;
        }

        // The overlay drawn last covers the scene, its text and the black bands.
        drawFadeB(g);
    }

    /**
     * Fills the screen with fadeColorA at alpha fadeAlphaA, packed as 0xAARRGGBB, then steps the
     * alpha by fadeStepA toward 255 for direction 0 or toward 0 for direction 1, clamped at the
     * end.
     */
    private static void drawFadeA(Graphics g) {
        GraphicsUtil.fillAlphaRect(g, 0, 0, 240, 320,
                      (fadeAlphaA << 24) + fadeColorA);
        if (fadeDirA == 0) {
            fadeAlphaA += fadeStepA;
            if (fadeAlphaA > 255)
                fadeAlphaA = 255;
        } else if (fadeDirA == 1) {
            fadeAlphaA -= fadeStepA;
            if (fadeAlphaA < 0)
                fadeAlphaA = 0;
        }
    }

    /**
     * Works like drawFadeA on the overlay fields; because the step comes after drawing, isFadeDone
     * sees the value reached by the previous draw.
     */
    private static void drawFadeB(Graphics g) {
        GraphicsUtil.fillAlphaRect(g, 0, 0, 240, 320,
                      (fadeAlphaB << 24) + fadeColorB);
        if (fadeDirB == 0) {
            fadeAlphaB += fadeStepB;
            if (fadeAlphaB > 255)
                fadeAlphaB = 255;
        } else if (fadeDirB == 1) {
            fadeAlphaB -= fadeStepB;
            if (fadeAlphaB < 0)
                fadeAlphaB = 0;
        }
    }

    /**
     * Starts only the overlay fade: direction 0 runs from clear to opaque, 1 from opaque to clear.
     * The step is 17850 / duration per frame, so duration 1000 gives 17 and 255 / 17 = 15 frames.
     * duration must be positive, and above 17850 the step is 0 and the fade never ends.
     */
    private static void startFade(byte dir, int duration, int color) {
        if (dir == 0)
            fadeAlphaB = 0;
        else if (dir == 1) {
            fadeAlphaB = 255;
        }
        fadeColorB = color;
        fadeDirB = dir;
        fadeStepB = (17850 / duration);
    }

    /**
     * Done when the overlay alpha sits at the end its direction heads for; the clamping in
     * drawFadeB makes these exact values reachable.
     */
    private static boolean isFadeDone() {
        if ((fadeDirB == 0) && (fadeAlphaB == 255))
            return true;
        if ((fadeDirB == 1) && (fadeAlphaB == 0)) {
            return true;
        }
        return false;
    }

    /**
     * Clears the selection and the help, about, new-game and no-save dialogs each time the menu is
     * entered.
     */
    private static void resetMenu() {
        menuIndex = 0;
        showAbout = false;
        showHelp = false;
        confirmNewGame = false;
        showNoArchive = false;
    }

    /**
     * Open dialogs take all input, checked in the order new-game confirm, no-save notice, quit
     * confirm, about, help; only with none open do keys move or select. Returns 6 to start a new
     * game, 7 to continue a save, 8 after confirming quit, -1 while the new-game or no-save dialog
     * is open, and 0 otherwise.
     */
    private static int updateMenu() {
        if (confirmNewGame) {
            // Key mask 328192 selects and 131072 backs out, in every screen here.
            if ((KeyInput.isPressed(328192))) {
                KeyInput.reset();
                confirmNewGame = false;
                // The save is deleted only once the dialog is accepted, so backing out leaves it
                // intact.
                GameMain.deleteSave();
                return 6;
            }
            if ((KeyInput.isPressed(131072))) {
                KeyInput.reset();
                confirmNewGame = false;
            }

            return -1;
        }
        if (showNoArchive) {
            if ((KeyInput.isPressed(131072))) {
                KeyInput.reset();
                showNoArchive = false;
            }

            return -1;
        }
        if (confirmQuit) {
            if ((KeyInput.isPressed(328192))) {
                KeyInput.reset();

                return 8;
            }
            if ((KeyInput.isPressed(131072))) {
                KeyInput.reset();
                confirmQuit = false;
            }

            return 0;
        }

        if (showAbout == true) {
            if ((KeyInput.isPressed(131072))) {
                KeyInput.reset();
                showAbout = false;
            }

            return 0;
        }

        if (showHelp == true) {
            if ((KeyInput.isPressed(131072))) {
                KeyInput.reset();
                showHelp = false;
            }

            return 0;
        }

        // 260 steps back and 1032 forward, both wrapping around the six items.
        if ((KeyInput.isPressed(260))) {
            KeyInput.reset();

            menuIndex -= 1;
            if (menuIndex < 0) {
                menuIndex = (menuItems.length - 1);
            }
        }

        if ((KeyInput.isPressed(1032))) {
            KeyInput.reset();

            menuIndex += 1;
            if (menuIndex >= menuItems.length) {
                menuIndex = 0;
            }
        }

        if ((KeyInput.isPressed(328192))) {
            KeyInput.reset();

            switch (menuIndex) {
            case 0:
                // With a save present, a new game first asks for confirmation because it deletes
                // the save.
                if (GameMain.hasSave())
                    confirmNewGame = true;
                else {
                    return 6;
                }

                break;
            case 1:
                if (GameMain.hasSave()) {
                    return 7;
                }
                showNoArchive = true;

                break;
            case 2:
                // Track 6 is stopped either way, and when sound is now on it is played again with
                // -1 as its second argument.
                GameMain.soundOn = !GameMain.soundOn;
                if (GameMain.soundOn) {
                    GameMain.music.stop(6);
                    GameMain.music.play(6, -1);
                } else {
                    GameMain.music.stop(6);
                }
                break;
            case 3:
                showHelp = true;
                // Help text starts 20 pixels below its box top and scrolls up from there.
                aboutScroll = 20;

                break;
            case 4:
                showAbout = true;

                break;
            case 5:
                confirmQuit = true;
            }
        }

        return 0;
    }

    /**
     * Shows one menu item at a time between '<' and '>' markers in areas 1-3 of the menu frame.
     * The dialogs are drawn after it and fill the screen black, so only the last one drawn shows.
     */
    private static void drawMenu(Graphics g) {
        GameMain.fillScreen(g, 16777215);

        frameRects = getFrames(menuFrame);
        g.drawImage(GameMain.menuBackground, 0, 0, 0);

        curRect = frameRects[1];
        g.setColor(16777215);

        String text = menuItems[menuIndex];
        if (menuIndex == 2) {
            text = GameMain.soundOn ? "\u58f0\u97f3 \u5f00" : "\u58f0\u97f3 \u5173";
        }
        // Anchor 17 (HCENTER | TOP) plus subtracting half the font height centres the text both
        // ways in the area.
        g.drawString(text, curRect[1] + (curRect[3] >> 1), curRect[2] + (
                    curRect[4] >> 1) - (g.getFont().getHeight() >> 1),
                    17);

        curRect = frameRects[2];
        g.drawString("<", curRect[1] + (curRect[3] >> 1), curRect[2] + (
                    curRect[4] >> 1) - (g.getFont().getHeight() >> 1),
                    17);

        curRect = frameRects[3];
        g.drawString(">", curRect[1] + (curRect[3] >> 1), curRect[2] + (
                    curRect[4] >> 1) - (g.getFont().getHeight() >> 1),
                    17);

        // Anchor 36 is LEFT | BOTTOM and 40 is RIGHT | BOTTOM, putting soft-key labels in the
        // bottom corners.
        g.drawString("\u786e\u5b9a", 0, 319, 36);

        if ((showHelp) || (showAbout)) {
            drawAboutPanel(g, showHelp);
        }

        if (confirmQuit == true) {
            GameMain.fillScreen(g, 0);

            g.setColor(16777215);
            g.drawString("\u786e\u5b9a\u9000\u51fa\u5417\uff1f", 240 >> 1, (
                        320 >> 1) - (g.getFont().getHeight() >> 1), 17);

            g.drawString("\u662f", 0, 320, 36);
            g.drawString("\u5426", 240, 320, 40);
        }
        if (confirmNewGame == true) {
            GameMain.fillScreen(g, 0);

            g.setColor(16777215);
            g.drawString("\u65b0\u6e38\u620f\u5c06\u5220\u9664\u5b58\u6863\uff1f", 240 >>
                        1, (320 >> 1) - (g.getFont().getHeight() >> 1), 17);

            g.drawString("\u662f", 0, 317, 36);
            g.drawString("\u5426", 240, 317, 40);
        }
        if (showNoArchive == true) {
            GameMain.fillScreen(g, 0);

            g.setColor(16777215);
            g.drawString("\u65e0\u5b58\u6863", 240 >> 1, (320 >> 1) -
                        (g.getFont().getHeight() >> 1), 17);

            g.drawString("\u8fd4\u56de", 240, 317, 40);
        }
    }

    /**
     * Full-screen text panel with a title line at the top, text clipped to area 1 of aboutFrame,
     * and a back label at the bottom right. The help text scrolls up 2 pixels per call and wraps
     * around; the about text stays still.
     */
    private static void drawAboutPanel(Graphics g, boolean bHelp) {
        GameMain.fillScreen(g, 0);

        g.setColor(16777215);

        g.drawString(bHelp ? "\u5e2e\u52a9" :
                    "\u5173\u4e8e", 120, 0, 17);

        g.drawLine(0, g.getFont().getHeight(), 240, g.getFont()
                   .getHeight());

        frameRects = getFrames(aboutFrame);
        curRect = frameRects[1];

        g.setColor(16777215);
        g.setClip(curRect[1], curRect[2], curRect[3], curRect[4]);

        if (bHelp) {
            String text =
                "&\u83dc\u5355\u64cd\u4f5c&\u65b9\u5411\u952e\uff1a\u79fb\u52a8\u9009\u9879&\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a&\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de&\u6e38\u620f\u64cd\u4f5c&2,4,6,8\u952e\u53ca\u65b9\u5411\u952e\uff1a\u56db\u65b9\u5411\u79fb\u52a8&1,3,7,9\u952e\uff1a\u659c\u65b9\u5411\u79fb\u52a8&\u53cc\u51fb\u65b9\u5411\u952e\u5b9e\u73b0\u8dd1\u52a8\uff0c\u8dd1\u52a8\u4e2d\u6309\u653b\u51fb\u952e\u53ef\u53d1\u52a8\u8dd1\u52a8\u653b\u51fb&5\u952e\u53ca\u4e2d\u95f4\u952e\uff1a\u786e\u5b9a\u548c\u5bf9\u8bdd\uff0c\u666e\u901a\u653b\u51fb&\u6280\u80fd\u653b\u51fb\uff1a0\u952e&\u6e38\u620f\u4e2d\u5de6\u8f6f\u952e\u8c03\u51fa\u83dc\u5355&\u53f3\u8f6f\u952e\u8c03\u51fa\u5546\u57ce\u754c\u9762";

            int totalHeight = drawTextInRect(g, text,
                        aboutScroll, curRect, 17);

            aboutScroll -= 2;
            // Once the text has moved its full height plus 10 above the box, it restarts at the
            // box height; text 300 pixels tall wraps when aboutScroll drops below -310.
            if (aboutScroll < -totalHeight - 10)
                aboutScroll = curRect[4];
        } else {
            String text =
                "\u6e38\u620f\u540d\u79f0\uff1a&\u6740\u7834\u72fc\u4e4b\u8857\u97382012&\u53d1\u884c\u5546\uff1a&UC\u6e38\u620f\u4e2d\u5fc3&\u63d0\u4f9b\u5546\uff1a&\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4&\u5ba2\u670d\u7535\u8bdd\uff1a&0000-0000000";

            drawTextInRect(g, text, 0, curRect, 17);
        }

        // Restores the full-screen clip after the clipped text.
        g.setClip(0, 0, 240, 320);

        g.drawLine(0, 320 - g.getFont().getHeight() - 3, 240, 320 -
                    g.getFont().getHeight() - 3);

        // 16776960 is 0xFFFF00, yellow.
        g.setColor(16776960);
        g.drawString("\u8fd4\u56de", 240, 320, 40);
    }

    /**
     * Stops the game music while options are open; exitOptions restarts it on leaving.
     */
    private static void enterOptions() {
        GameMain.music.stop(GameMain.bgmId);
        optionIndex = 0;
        confirmBackToMenu = false;
    }

    /**
     * Runs from popState through exitState, so music resumes only when this state is popped, not
     * when another state is pushed over it.
     */
    private static void exitOptions() {
        if (GameMain.soundOn)
            GameMain.music.play(GameMain.bgmId, -1);
    }

    /**
     * Returns 3 for the first option, 5 after confirming the return to the main menu, -1 while
     * that confirmation is open and 0 otherwise. Toggling sound here only plays effect 3 when
     * turned on; the music follows on exit.
     */
    private static int updateOptions() {
        if (confirmBackToMenu) {
            if ((KeyInput.isPressed(328192))) {
                KeyInput.reset();
                confirmBackToMenu = false;
                return 5;
            }
            if ((KeyInput.isPressed(131072))) {
                KeyInput.reset();
                confirmBackToMenu = false;
            }
            return -1;
        }
        if (showHelp) {
            if ((KeyInput.isPressed(131072))) {
                KeyInput.reset();
                showHelp = false;
            }
            return 0;
        }
        if ((KeyInput.isPressed(328192))) {
            KeyInput.reset();
            switch (optionIndex) {
            case 0:
                return 3;
            case 1:
                GameMain.soundOn = !GameMain.soundOn;
                if (GameMain.soundOn) {
                    GameMain.soundFx.playEffect(3);
                }
                break;
            case 2:
                showHelp = true;
                aboutScroll = 20;
                break;
            case 3:
                confirmBackToMenu = true;
            }
        }
        // Keys 65 and 4098 move the selection, wrapping around the four options.
        if ((KeyInput.isPressed(65))) {
            KeyInput.reset();
            optionIndex -= 1;
            if (optionIndex < 0) {
                optionIndex = (optionItems.length - 1);
            }
        }
        if ((KeyInput.isPressed(4098))) {
            KeyInput.reset();
            optionIndex += 1;
            if (optionIndex >= optionItems.length) {
                optionIndex = 0;
            }
        }
        return 0;
    }

    /**
     * Draws each option's label in its own area; the selected one gets the highlight behind it and
     * uses its label frame plus one. The help panel and confirm dialog are drawn last, over the
     * list.
     */
    private static void drawOptions(Graphics g) {
        GameMain.fillScreen(g, 0);

        frameRects = getFrames(optionsFrame);
        drawInScreen(g, optionsFrame);

        for (int i = 0; i < optionItems.length; i++) {
            curRect = frameRects[optionRectIndex[i]];

            int sprite = -1;
            switch (i) {
            case 0:
                sprite = labelContinue;
                break;
            case 1:
                // The sound labels use frames 8 and 10, leaving 9 and 11 for their selected forms.
                sprite = GameMain.soundOn ? labelSoundOn :
                            labelSoundOff;
                break;
            case 2:
                sprite = labelHelp;
                break;
            case 3:
                sprite = labelBackToMenu;
            }
            if (i == optionIndex) {
                drawInRect(g, highlightSprite, curRect);
                sprite++;
            }
            drawInRect(g, sprite, curRect);
        }

        g.setColor(16777215);
        g.drawString("\u9009\u62e9", 0, 320, 36);
        if (showHelp) {
            drawAboutPanel(g, true);
        }
        if (confirmBackToMenu == true) {
            GameMain.fillScreen(g, 0);

            g.setColor(16777215);
            g.drawString("\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", 240 >> 1, (
                        320 >> 1) - (g.getFont().getHeight() >> 1), 17);

            g.drawString("\u662f", 0, 320, 36);
            g.drawString("\u5426", 240, 320, 40);
        }
    }

    private static void enterLoading() {
        spinnerTick = 0;
        tipIndex = GraphicsUtil.random(TipTexts.tips.length);
    }

    private static int updateLoading() {
        return 0;
    }

    /**
     * Draws the loading frame, the bar filled to GameMain.loadPercent, a spinner at the fill's
     * edge and the tip chosen on entry.
     */
    private static void drawLoading(Graphics g) {
        frameRects = getFrames(loadingFrame);
        drawInScreen(g, loadingFrame);

        curRect = frameRects[1];
        // E.g. 45 percent of a 180-pixel bar gives a clip 81 pixels wide; the fill sprite is drawn
        // whole but only that part shows.
        int fillWidth = GameMain.loadPercent * curRect[3] / 100;
        g.setClip(curRect[1], curRect[2], fillWidth, curRect[4]);
        drawInRect(g, loadingBarFill, curRect);
        g.setClip(0, 0, 240, 320);
        curRect = frameRects[3];
        // Ticks 0-7 give spinner frames 0, 0, 1, 1, 2, 2, 3, 3; it is placed at area 3's left edge
        // plus the fill width, centred vertically in area 3.
        drawAt(g, loadingSpinner + (spinnerTick % 8) / 2, curRect[1] +
                    fillWidth, curRect[2] + (curRect[4] >> 1));

        curRect = frameRects[2];
        g.setColor(16777215);
        drawTextInRect(g, TipTexts.tips[tipIndex], 0, curRect, 20);

        spinnerTick += 1;
    }

    public static final void drawWidget(Graphics g, int sprite, UiWidget widget, int boxType, boolean showShadow) {
        drawInScreen(g, sprite);
    }

    /**
     * Maps which 0, 1, 2 to area 2, 1, 3 of the sprite's frame and any other value to null. The
     * sprite must have area rectangles, since frames is indexed without a null check.
     */
    public static final int[] getFrameRect(int sprite, int which) {
        int[][] frames = getFrames(sprite);
        switch (which) {
        case 0:
            return frames[2];
        case 1:
            return frames[1];
        case 2:
            return frames[3];
        }
        return null;
    }

    private static int updateInGame() {
        return 0;
    }

    /**
     * Ten frames; drawStatusBar redraws the title on even counts as it counts down.
     */
    public static final void startFlash() {
        flashTimer = 10;
    }

    /**
     * Restarts the hit-count digits at the first frame base.
     */
    public static final void startMessage(int delayFrames) {
        messagePhase = 0;
        messageTimer = delayFrames;
    }

    /**
     * Draws the bar frame, hero title and HP loss, then the effect gauge and portrait while the
     * effect slot has frames left, then the hit-count digits while messageTimer is positive. It
     * also counts down flashTimer and the effect's frames, so it must be called once per frame.
     */
    public static final void drawStatusBar(Graphics g) {
        frameRects = getFrames(statusBarFrame);
        drawInScreen(g, statusBarFrame);

        curRect = frameRects[1];
        if (GameMain.heroIndex == 0)
            drawInRect(g, heroTitleA, curRect);
        else if (GameMain.heroIndex == 1)
            drawInRect(g, heroTitleB, curRect);
        curRect = frameRects[2];

        // Share of the bar width for attrs[4] over attrs[5] of actor 0; attrs[5] must be non-zero.
        // E.g. 30 of 100 on a 120-pixel bar gives 36.
        int redWidth = GameMain.actors[0].attrs[4] * curRect[3] /
                    GameMain.actors[0].attrs[5];

        // Clipping to the part right of that width makes hpLostSprite show only over what is lost:
        // x + 36, width 84 in the example.
        g.setClip(curRect[1] + redWidth, curRect[2], curRect[3] -
                    redWidth, curRect[4]);
        drawInRect(g, hpLostSprite, curRect);
        g.setClip(0, 0, 240, 320);

        if (flashTimer > 0) {
            flashTimer -= 1;
            // After decrementing from 10 this redraws on 8, 6, 4, 2 and 0.
            if (flashTimer % 2 == 0) {
                curRect = frameRects[1];
                if (GameMain.heroIndex == 0)
                    drawInRect(g, heroTitleA, curRect);
                else if (GameMain.heroIndex == 1) {
                    drawInRect(g, heroTitleB, curRect);
                }
            }
        }

        int[] entry = null;
        for (int i = 0; i < effects.length; i++) {
            entry = effects[i];
            if (entry[3] != 0) {
                int max = entry[2];
                int damage = entry[1];
                curRect = frameRects[3];
                drawInRect(g, gaugeEmpty, curRect);

                int maxGauge = 0;
                // max is rounded down to a whole thousand, at most 5000, which becomes the gauge's
                // full scale; max below 1000 gives 0, so the gauge stays empty. max must be
                // non-zero.
                if (max >= 5000)
                    maxGauge = 5000;
                else if (max >= 4000)
                    maxGauge = 4000;
                else if (max >= 3000)
                    maxGauge = 3000;
                else if (max >= 2000)
                    maxGauge = 2000;
                else if (max >= 1000) {
                    maxGauge = 1000;
                }

                // E.g. damage 2000 of max 3500 scales to 2000 * 3000 / 3500 = 1714: layer 1 is
                // drawn whole and layer 2 over the first 714/1000 of the width.
                int curGauge = damage * maxGauge / max;
                if (curGauge / 1000 > 0) {
                    drawInRect(g,
                            gaugeLevels[(curGauge / 1000)],
                            curRect
                            );
                }
                int remain = curGauge % 1000;

                if (remain > 0) {
                    int gaugeWidth = remain * curRect[3] / 1000;
                    g.setClip(curRect[1], curRect[2], gaugeWidth,
                             curRect[4]);
                    // The catch covers index 6, past the end of gaugeLevels, which comes up when
                    // curGauge is 5001 to 5999.
                    try {
                        drawInRect(g,
                                gaugeLevels[(curGauge / 1000 + 1)],
                                curRect
                                );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    g.setClip(0, 0, 240, 320);
                }

                curRect = frameRects[4];
                // A negative portraitIndex hides the portrait; slot entry 0 picks its animation
                // frame.
                if (GameMain.portraitIndex >= 0) {
                    SpriteActor sprite = GameMain.portraits[GameMain.portraitIndex];
                    sprite.drawFrame(g, entry[0], 0, curRect[1] + (
                                curRect[3] >> 1), curRect[2] + (
                                curRect[4] >> 1), false);
                }

                // Counts the slot down so the effect disappears once frames reach 0.
                entry[3] -= 1;
            }
        }
        if (messageTimer > 0) {
            int x2;
            if (messagePhase == 0)
                x2 = 12;
            else {
                x2 = 22;
            }
            curRect = frameRects[7];

            // Shows the last two digits of the hit count: 37 hits in phase 0 draws effect frames
            // 15 and 19; a zero tens digit is skipped, and 100 or more shows only the last two
            // digits.
            int digit2 = GameMain.hitCounter.hits / 10 % 10;
            if (digit2 > 0)
                GameMain.drawEffectFrame(g, (byte)3, x2 + digit2, curRect[1],
                         curRect[2]);

            boolean finish = GameMain.drawEffectFrame(g, (byte)3, x2 +
                        GameMain.hitCounter.hits % 10, curRect[1] + 30, curRect[2]);

            // Frame 33 follows the digits at x + 60.
            GameMain.drawEffectFrame(g, (byte)3, 33, curRect[1] + 60,
                     curRect[2]);

            // Switches to the second frame base once the ones digit's animation reports done.
            if ((finish) && (messagePhase == 0))
                messagePhase = 1;
        }
    }

    /**
     * Only one effect slot exists, so each call replaces the previous effect: the portrait's
     * animation anim, damage of max on the gauge, shown for frames frames. A negative anim is
     * ignored.
     */
    public static final void addEffect(int anim, int damage, int max, int frames) {
        if (anim < 0)
            return;
        int[] entry = effects[0];

        entry[0] = anim;
        entry[1] = damage;
        entry[2] = max;
        entry[3] = frames;
    }

    /**
     * Starts on hero 0 at the first frame of its idle loop.
     */
    private static void enterHeroSelect() {
        selectedHero = 0;
        heroSelectFrameIndex = 0;
    }

    /**
     * Input is ignored while a transition animation plays. Left or right toggles selectedHero
     * between 0 and 1 and plays the matching transition. Confirm sets heroIndex to it and
     * returns 6; back returns 5.
     */
    private static int updateHeroSelect() {
        if ((turningToB) || (turningToA)) {
            return 0;
        }
        if ((KeyInput.isPressed(260)) || (KeyInput.isPressed(1032))) {
            KeyInput.reset();
            if (selectedHero == 1) {
                selectedHero = 0;
                turningToA = true;
                heroSelectFrameIndex = 0;
            } else {
                selectedHero = 1;
                turningToB = true;
                heroSelectFrameIndex = 0;
            }
        }
        if ((KeyInput.isPressed(328192))) {
            KeyInput.reset();
            GameMain.heroIndex = selectedHero;
            return 6;
        }
        if ((KeyInput.isPressed(131072))) {
            KeyInput.reset();
            return 5;
        }

        return 0;
    }

    /**
     * Plays one frame per call: a turn animation once through, clearing its flag at the end, or
     * else the selected hero's idle loop, wrapping. E.g. a six-frame turn shows frames 0-5, then
     * the index reaches 6, resets to 0 and input is taken again.
     */
    private static void drawHeroSelect(Graphics g) {
        int frame = 0;
        if (turningToB) {
            drawInScreen(g, heroTurnToB + heroSelectFrameIndex);

            heroSelectFrameIndex += 1;
            if (heroSelectFrameIndex >= frameCount(spriteGroup(
                        heroTurnToB),
                        spriteState(heroTurnToB)))
            {
                heroSelectFrameIndex = 0;
                turningToB = false;
            }
        } else if (turningToA) {
            drawInScreen(g, heroTurnToA + heroSelectFrameIndex);

            heroSelectFrameIndex += 1;
            if (heroSelectFrameIndex >= frameCount(spriteGroup(
                        heroTurnToA),
                        spriteState(heroTurnToA)))
            {
                heroSelectFrameIndex = 0;
                turningToA = false;
            }
        } else {
            frameRects = getFrames(heroSelectFrame);
            frame = selectedHero == 0 ? heroIdleA : heroIdleB;

            drawInScreen(g, frame + heroSelectFrameIndex);
            heroSelectFrameIndex += 1;
            if (heroSelectFrameIndex >= frameCount(spriteGroup(frame),
                        spriteState(frame)))
                heroSelectFrameIndex = 0;
        }
    }

    /**
     * Intro pictures are groups 0 and 1 and must be loaded before the intro is drawn.
     */
    public static final void loadIntroImages() {
        preloadImages(0, -1, -1);
        preloadImages(1, -1, -1);
    }

    public static final void unloadIntroImages() {
        unloadImages(0, -1, -1);
        unloadImages(1, -1, -1);
    }

    /**
     * Menu pictures include group 7, which holds the hero-select frames.
     */
    public static final void loadMenuImages() {
        preloadImages(2, -1, -1);
        preloadImages(7, -1, -1);
    }

    public static final void unloadMenuImages() {
        unloadImages(2, -1, -1);
        unloadImages(7, -1, -1);
    }

    /**
     * Groups 3-6 hold the options, status bar and loading pictures.
     */
    public static final void loadInGameImages() {
        preloadImages(3, -1, -1);
        preloadImages(4, -1, -1);
        preloadImages(5, -1, -1);
        preloadImages(6, -1, -1);
    }

    /**
     * Pairs with loadInGameImages; pictures shared with other groups are cleared too.
     */
    public static final void unloadInGameImages() {
        unloadImages(3, -1, -1);
        unloadImages(4, -1, -1);
        unloadImages(5, -1, -1);
        unloadImages(6, -1, -1);
    }
}
