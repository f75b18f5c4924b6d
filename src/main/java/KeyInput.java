import javax.microedition.lcdui.Canvas;

/**
 * Keys pressed and not yet taken. Bits: UP 1, DOWN 2, LEFT 4, RIGHT 8, KEY0-KEY9 0x10 << n,
 * STAR 0x4000, POUND 0x8000, FIRE 0x10000, right soft key 0x20000, left soft key 0x40000.
 */
public final class KeyInput {

    /** 键码 -1 至 -7（上、下、左、右、中间键、左软键、右软键）的键位 */
    private static final int[] sideKeys = { 1, 2, 4, 8, 0x10000, 0x40000, 0x20000 };

    /** 已按下未取的键 */
    private static int pressed;

    public static final boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public static final void reset() {
        pressed = 0;
    }

    public static final void keyPressed(int keyCode) {
        // Digits set bits 0x10 to 0x2000. Example: KEY_NUM3 sets 0x10 << 3 = 0x80. Presses add up
        // until reset.
        if ((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9))
            pressed |= 0x10 << (keyCode - Canvas.KEY_NUM0);
        else if (keyCode == Canvas.KEY_STAR)
            pressed |= 0x4000;
        else if (keyCode == Canvas.KEY_POUND)
            pressed |= 0x8000;
        else if ((keyCode <= -1) && (keyCode >= -sideKeys.length))
            pressed |= sideKeys[-1 - keyCode];
    }
}
