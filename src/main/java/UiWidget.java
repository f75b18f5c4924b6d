/**
 * A box on screen, handed to UiScreens.drawWidget; the screens read nothing of it.
 */
public class UiWidget {
}
