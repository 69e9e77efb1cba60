/*
 * On each update, while the partner captured at construction is not marked for removal, it calls
 * onLanding if the owner collides with its target while swimming, and onStop in every other case.
 */
package unnamed;

/**
 * キャラクターの状態に応じて着地・停止処理を呼び分けるAI。
 */
final class FighterAi implements Updatable {
    /** 制御対象のキャラクター */
    private Creature owner;
    /** 相棒の参照 */
    private Actor partnerRef;

    public FighterAi(Creature ce) {
        this.owner = ce;
        this.partnerRef = ce.partner;
    }

    public final void update() {
        if (!partnerRef.shouldRemove()) {
            if (owner.isCollidingWithTarget()) {
                if (owner.isSwimming()) {
                    owner.onLanding();
                    return;
                }
                owner.onStop();
                return;
            }
            owner.onStop();
        }
    }
}
