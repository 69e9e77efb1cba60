/*
 * A unit built on Actor2 whose sprite is recreated from StageManager.dyoResource by clearStatus.
 * Entering state 3 shows animation row 1 and reports the slot and state to StageManager; onCollide
 * moves it from state 2 to state 3 only on stage type 4 or 5 with a matching partner state, then
 * notifies the owner.
 */
package unnamed;

final class PlayerUnit extends Actor2 {
    public PlayerUnit(int startX, int startY, byte difficulty) {
        super(GameUtils.identity(startX), GameUtils.identity(startY), difficulty);
        speed = 0x24;
    }

    public final void clearStatus() {
        layer = 7;
        sprite = new TileAnimator(StageManager.dyoResource);
        setState((byte)2);
    }

    public final void setState(byte state) {
        super.setState(state);
        phase = 0;
        if(state == 3) {
            phase = 1;
            // The slot goes into the high 16 bits and the state into the low ones: slot 2 with
            // getState() 3 gives 0x20003.
            StageManager.addItemId((slot << 16) | getState());
        }
        // Set in this order because setCol resets the row; the sprite must already exist, as
        // clearStatus creates it before its setState.
        sprite.setCol(layer);
        sprite.setRow(phase);
        sprite.setReverse(false);
        onMove();
    }

    public final void onCollide() {
        boolean specialTransition = StageManager.getStageType() == 4 && partner.getState() == 24;
        boolean controlledActivation = StageManager.getStageType() == 5 && (partner.getState() == 15 || partner.getState() == 19);
        // Only state 2 can switch, and checkCollision runs only when the stage test passes.
        if(state == 2 && (specialTransition || controlledActivation) && checkCollision()) {
            setState((byte)3);
            if(owner != null)
                owner.onStart();
        }
    }
}
