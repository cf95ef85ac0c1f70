/**
 * The two ready-made effect sprites of the scenes: hudIconA is the pointer the colour mini-game
 * shows, hudIconB the effect drawn above the preview unit on the title screen.
 */
public final class GameScene {

    public static Sprite hudIconA = Sprite.create(36);
    public static Sprite hudIconB = Sprite.create(32);

    private GameScene() {
    }
}
