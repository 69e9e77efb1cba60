/*
 * Attaches a paused spark animation to a target creature and counts frames in onCollide. When the
 * count reaches lifetime, the target loses damageScale[level] energy once and the spark finishes.
 * A null, destroyed or drained target also ends the spark, and a drained one gets onDeath unless
 * it is already in state 3. level indexes damageScale, so it must lie in 0..3.
 */
package unnamed;

/** 被弾時に発生するスパークエフェクトと継続ダメージ処理を担うクラス */
final class HitSpark extends Creature
{
	// レベルごとのダメージ値
        private static short damageScale[] = {
            0, 10, 25, 2000
        };

	// ダメージ対象
	    private Creature target2;
	// スパークの威力レベル
	    private byte level;

	/** アニメーションを作成し対象を結びつける */
	    public HitSpark(Creature sprite, byte i)
	    {
	        target2 = sprite;
	        level = i;
	        pose = 2;
	
	        if(this.sprite == null)
	            this.sprite = new TileAnimator(StageManager.loadMonsterResource(5));
	        frameCount = 0;
	        // setState2 also picks animation 3 and freezes it on frame level - 1, so each level
	        // shows one fixed frame.
	        setState2((byte)22);
	    }

    /** 第二状態を設定し、アニメーションを固定する */
    public final void setState2(byte state2)
    {
        frameCount = 0;
        this.state = state2;

        sprite.setCol(3);
        hitMask = 1;
        sprite.setLayer(level - 1);
        sprite.setPaused(true);
    }

    /** スパークの生存フレーム数 */
    private static short lifetime = (short)(GameCore.frameRate * 3);

    /** 毎フレームの処理。生存時間を過ぎたら対象にダメージを与える */
    public final void onCollide()
    {
        frameCount++;
        if(visible || target2 == null || target2.isDestroyed())
            visible = true;
        else
        {
            if(target2.energy > 0)
            {
                // This holds from the frame the count reaches lifetime, and the spark finishes on
                // that same frame, so damage is applied once. Example: level 2 against facing2
                // 2 removes 3 × 25 = 75.
                if ( frameCount / lifetime >= 1 ) {
	                int multiplier = target2.facing2 == 2 ? 3 : 1;
	                target2.reduceEnergy(multiplier * damageScale[level]);
                }
            }
            if(target2.energy <= 0)
            {
                if(target2.getState() != 3)
                    target2.onDeath();
                visible = true;
            }
        } 
        if(frameCount >= lifetime)
            visible = true;
    }

    /** 消滅済みか判定 */
    public final boolean isVisible()
    {
        // Returns true once the spark has finished.
        return visible;
    }

    /** アニメーションを描く */
    public final void draw(Painter g)
    {
        if(visible || target2 == null)
            return;
        ScreenOffset point = Camera.getPosition();
        sprite.drawAt(g, (target2.posX + target2.getHitBox()[0] + (target2.getHitBox()[2]) / 2) - point.offsetX, target2.posY + target2.getHitBox()[1] - point.offsetY + 8);
        sprite.advance();
    }
}
