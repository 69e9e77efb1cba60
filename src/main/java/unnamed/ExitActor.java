/*
 * Runs a scripted stage exit that update steps through once per call. When the scene enters state
 * 22, it queues pending move 3 on the player. It then waits until the player's bounds overlap a
 * fixed hit box, stops the player and shows message 14. Once the message box result is -1, it sets
 * the scene to state 17 and itself to state 3.
 */
package unnamed;

final class ExitActor extends BaseActor {

    private GameScene owner;
    private Player2 player;
    /**
     * A world rectangle given as x, y, width, height: at 224,136 and 30 by 20.
     */
    private final short[] hitBox = new short[]{224, 136, 30, 20};

    public ExitActor(GameScene GameScene, Player2 Player2) {
        this.owner = GameScene;
        this.player = Player2;
    }

    public final void update() {
        switch (this.getState()) {
            case 0:
                if (this.owner.getState() == 22) {
                    this.player.setPendingMove((byte) 3);
                    this.setState((byte) 23);
                }
                break;
            case 23:
                if (GameUtils.rectsOverlap(((Actor2) this.player).posX + this.player.getBounds()[0], ((Actor2) this.player).posY + this.player.getBounds()[1], this.player.getBounds()[2], this.player.getBounds()[3], this.hitBox[0], this.hitBox[1], this.hitBox[2], this.hitBox[3])) {
                    this.setState((byte) 24);
                    this.player.clearPendingMove();
                    ((Actor2) this.player).velX = 0;
                    GameState.messageBox.show(14);
                }
                break;
            case 24:
                if (GameState.messageBox.getResult() == -1) {
                    this.owner.setState(17);
                    this.setState((byte) 3);
                }
        }
    }

    public final void draw(GameGraphics GameGraphics) {
    }
}
