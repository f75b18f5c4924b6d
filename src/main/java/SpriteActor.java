import javax.microedition.lcdui.Graphics;

/**
 * An actor: its attributes, its combo count and the animations it is drawn with.
 */
public final class SpriteActor {

    /** 属性（4：生命，5：生命上限） */
    public int[] attrs = new int[6];

    /** 连击数 */
    public int hits;

    /** 第一个动画（组与状态，同 packSprite） */
    public int firstAnim;

    /**
     * Draws frame frame of animation anim centred at (x,y); each animation is a state after
     * firstAnim. The art holds no mirrored frames, so flip is not drawn.
     */
    public final void drawFrame(Graphics g, int anim, int frame, int x, int y, boolean flip) {
        // Example: firstAnim 4 << 16 | 34 << 8, anim 2, frame 1 gives group 4, state 36, frame 1.
        // An anim or frame of 256 or more spills into the next field.
        UiScreens.drawSpriteGroup(g, firstAnim + (anim << 8) + frame, x, y);
    }
}
