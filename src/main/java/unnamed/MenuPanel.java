/*
 * Animates a dialog panel, a character portrait and a name banner; step() moves them each frame
 * and draw() paints the current positions. On entry the panel rises while the portrait slides in,
 * and then the banner slides in. After startClosing() all three move back out. step() returns true
 * when the current sequence, entry or exit, has finished.
 */
package unnamed;

/** メニュー画面で表示される立ち絵と名前パネルのスライド演出を制御するクラス */
final class MenuPanel
{
	// 表示するコンテンツの定義
    protected SpriteFrame model;

	    /** 自身を描画する親レンダラー */
	    private NodeController renderer;

    // スライドイン/アウトの向き
    private int side = 0;
    // 下部パネルの移動演出中かどうか
    private boolean entering = true;
    // 立ち絵の移動演出中かどうか
    private boolean sliding = true;
    /** 立ち絵の横位置 */
    private int posY = 0;
    /** 立ち絵の幅 */
    private int height = 0;
    /** 進入時の初期座標 */
    private int offsetY = GameConstants.HEIGHT + 70;
    /** 画面停止時の最終的なY座標 */
    static final short SLIDE_OFFSET = GameConstants.HEIGHT;
    /** 移動の目標座標 */
    private int targetX;
    /** 現在のスライド距離 */
    private int offsetX = 0;
    private int pendingShift = 0;
    /** フェードアウト時の移動限界距離 */
    private int hideLimit = 0;
    /** 表示する立ち絵のキャラクター種別 */
    private byte type = 0;
    /** 退場演出が開始されたか */
    private boolean closing = false;
    /** 名前ラベルの描画高さ */
    private short labelY = (short)(GameConstants.HEIGHT - 73);
    /** 文字列の描画オフセット */
    private short labelOffsets[] = {
        88, 37
    };
    /** 内部演出ステップの進行度 */
    private byte phase = 0;

	    public MenuPanel(NodeController menuRenderer, SpriteFrame actionentry)
	    {
	        model = actionentry;
	        renderer = menuRenderer;
	        MenuPanel panel;
	        panel = this;
	        // side indexes labelOffsets in draw(), so it has to be 0 or 1.
	        type = (byte)panel.model.right;
	        NodeController.loadImages(panel.model.right);
	        NodeController.loadDialog();
	        // The portrait width comes from the loaded image and stays 0 when there is none.
	        if(NodeController.bstImage != null)
	            panel.height = NodeController.bstImage.getWidth();
	        panel.side = panel.model.bottom;
	        // Side 0 starts half a width off the left edge and stops with its centre half a width
	        // in; side 1 starts past the right edge and stops half a width inside it.
	        if(panel.side == 0)
	            panel.posY = -panel.height / 2;
	        else
	            panel.posY = GameConstants.WIDTH + panel.height;
	        panel.hideLimit = -180;
	        panel.offsetX = -180;
	        panel.targetX = panel.side != 1 ? panel.height / 2 : GameConstants.WIDTH - panel.height / 2;
	    }
	    /**
	     * Runs only once. It re-arms entering, sliding and phase so that step() plays the exit
	     * path from the current positions.
	     */
	    public final void startClosing(int j)
	    {
	        if(closing)
	            return;
	        closing = true;
	        if(closing)
	        {
	            entering = true;
	            sliding = true;
	            phase = 0;
	        }
	    }

    /** パネルと立ち絵を描く */
    public final void draw(Painter g)
    {
        int i = 3; int j = 1;
        // Stage types 0 and 9 use frame base 0 and raise the label 3 pixels. Other stages use base
        // 3 and lower it 1 pixel.
        if (StageManager.getStageType() == 0 || StageManager.getStageType() == 9)
	    {
		    i = 0;
		    j = -3;
	    }
        NodeController.dialog.setRow(i + 0);
        NodeController.dialog.drawAt(g, 0, offsetY);
        // The banner appears only after both the panel and the portrait have arrived, and stays
        // drawn while it slides out on exit. It uses frame base+1 for side 0 and base+2 otherwise.
        if((!sliding && !entering) || closing)
        {
            NodeController.dialog.setRow(i + (side != 0 ? 2 : 1));
            NodeController.dialog.drawAt(g, offsetX, GameConstants.HEIGHT);
            NodeController.drawName(g, offsetX + labelOffsets[side] + 8, labelY + j, NodeController.mapKind(type), 17);
        }
        GameUtils.drawSprite(g, NodeController.bstImage, posY, GameConstants.HEIGHT, 33);
    }

    /** 毎フレームの位置計算 */
    public final boolean step() 
    {
        if(!closing)
        {
            if(entering)
            {
                // Starting from HEIGHT + 70, the panel reaches HEIGHT after 9 steps of 8 pixels
                // and is clamped there.
                offsetY -= 8;
                if(offsetY <= SLIDE_OFFSET)
                {
                    offsetY = SLIDE_OFFSET;
                    entering = false;
                }
            }
            if(sliding)
                if(side == 0)
                {
                    // Steps 13 pixels toward targetX, or snaps to it when the next step would
                    // reach it; the check below then ends the slide.
                    posY = posY + 13 < targetX ? (posY += 13) : targetX;
                    if(posY >= targetX)
                    {
                        posY = targetX;
                        sliding = false;
                    }
                } else
                {
                    posY = posY - 13 > targetX ? (posY -= 13) : targetX;
                    if(posY <= targetX)
                    {
                        posY = targetX;
                        sliding = false;
                    }
                }
            if(!entering && !sliding)
            {
                // The banner goes from -180 to 0 in 14 steps of 13, clamped at 0; phase -1 marks
                // entry as done.
                offsetX = offsetX + 13 < 0 ? (offsetX += 13) : 0;
                if(offsetX >= 0)
                {
                    offsetX = 0;
                    phase = -1;
                }
            }
        } else
        {
            if(entering)
            {
                offsetY += 8;
                if(offsetY >= GameConstants.HEIGHT + 70)
                    entering = false;
            }
            if(sliding)
                if(side == 1)
                {
                    posY += 13;
                    if(posY - height / 2 > GameConstants.WIDTH)
                        sliding = false;
                } else
                {
                    posY -= 13;
                    if(posY < -(height / 2))
                        sliding = false;
                }
            // On exit the banner moves 26 per frame and reaches hideLimit -180 in 7 frames, while
            // the portrait stops once it is fully off screen.
            offsetX -= 26;
            if(offsetX <= hideLimit)
                phase = -1;
        }
        boolean flag;
        // True only when both slides have stopped and phase was set to -1 during the current
        // sequence; startClosing resets phase to 0, so exit completion is detected separately from
        // entry.
        flag = !sliding && !entering && phase < 0;
        return flag;
    }
}
