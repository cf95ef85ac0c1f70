/**
 * The two ready-made effect sprites of the scenes: pointerSprite is the pointer the colour mini-game
 * shows, previewEffect the effect drawn above the preview unit on the title screen.
 */
public final class GameScene {

    /**
     * Both sprites are loaded when this class is first used, with animation 0 playing.
     */
    public static Sprite pointerSprite = Sprite.create(36);
    public static Sprite previewEffect = Sprite.create(32);

    private GameScene() {
    }
}
