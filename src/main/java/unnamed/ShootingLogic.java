package unnamed;

/**
 * Stage 3 script (the shooting stage with the boss map). BattleSystem sends the canvas to 23 once
 * the boss phase is cleared; after the tally the score screen moves the canvas to 22, and this
 * script then ends the stage with state 17, as BattleSystem's state 7 does for stage 8.
 */
final class ShootingLogic extends BaseActor {

    public void onCollide() {
        if (StageManager.gameCanvas.getState() == 22) {
            StageManager.gameCanvas.changeState(17);
        }
    }
}
