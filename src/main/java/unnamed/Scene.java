/*
 * Plays a frame-driven intro cutscene on top of an AnimationPlayer whose frame cursor picks both
 * what update changes and which layers render draws. update runs once per tick: when the cursor
 * has moved it shifts layer offsets, spawns and moves Track objects in the bullets vector, and
 * frees or lazily loads pictures slots at fixed frames, then advances the animator. render reads
 * the same cursor and picks one branch of layered draws, fades and overlays. Both methods share
 * the pictures array and offsets, so a slot must not be freed before the last frame that draws it.
 */
package unnamed;

import java.util.Vector;

public final class Scene {
	AnimationPlayer animator; //动画器
	SpriteAnimation resources; //动画资源
	private int width = 320;
	private int height = 240;
	SpriteImage[] pictures; //图片
	private final short[][] frameRects; //垂直切片
	private final int[] xSpacing; //垂直切片间隔
	private final int[] ySpacing;
	private final short[] pattern; //垂直切片列
	private int lastFrame; //上一次的帧数
	/**
	 * Only rows 2 and 3 are read: row 2 bounds the offsets[3] slide (104..119) and renderLayer
	 * (104..124), row 3 bounds the offsets[4] slide (112..139).
	 */
	private short[][] frameRanges; //帧范围
	private int tickCount; //拍子数
	private int baseX; //标题图片的y坐标
	/**
	 * Row 0 has one entry per frame 94..103, row 2 one per frame 161..165; the render branches
	 * index them by frame minus that first frame.
	 */
	private int[][] alphaTable; //透明度数据
	private short[] speedTable; //速度数据
	private int[] offsets; //偏移
	private final short[][] leafPattern;
	private Vector bullets; //子弹列表
	private final short[][] blurRects;
	private final short[][] bulletFrames; //子弹帧

	public Scene() {
		// Starting below any real cursor makes the first update count as a frame change.
		lastFrame = -1;
		frameRanges = new short[][] { new short[0], new short[0], { 104, 119, 124 }, { 112, 139 }, { 161, 165 }, { 167 } };
		tickCount = 0;
		alphaTable = new int[][] { { 69,92,115,139,162,185,208,231,255,255 }, { 19 }, { 127,255,191,127,63 } };
		speedTable = new short[] { 15,20,1 };
		offsets = new int[] { 118,243,202,-120,-26 };
		frameRects = new short[][] { { 0,0,50,138 }, { 53,18,43,120 }, { 107,35,34,102 }, { 161,50,26,87 }, { 213,68,23,69 } };
		xSpacing = new int[] { 43,26,0,-25,68 };
		// Field initializers run before this body, so width is already 320 here; for example
		// width/2+68 gives 228.
		ySpacing = new int[] { width-60,width-36,width-15,width-6,width/2+68 };
		pattern = new short[] { 2,1,0,0,3 };
		baseX = 50;
		leafPattern = new short[][] { { 32,39,48 }, { 42,49,58 }, { 52,59,68 }, { 62,69,78 } };
		bullets = new Vector();
		blurRects = new short[][] { { 0,0,60,320 }, { 0,0,60,320 }, { 0,0,60,320 }, { 0,0,60,320 } };
		bulletFrames = new short[][] { { 3,0,15,11 }, { 18,0,8,12 }, { 26,0,10,12 }, { 0,11,13,13 }, { 13,12,13,11 }, { 29,13,9,10 } };

		resources = new SpriteAnimation("/op/op.kti");
		animator = new AnimationPlayer(resources);
		animator.loadFramesFrom("/op/pictures");

		// Slot 7 is filled later, at frame 128 in update.
		pictures = new SpriteImage[12];
		// One try covers every load, so the first failing load leaves it and all later slots null.
		try
		{
			String dir = "/op/pictures/";
			pictures[0] = SpriteImage.load(ResourceLoader.openResource(dir+"3.png"));
			pictures[1] = SpriteImage.load(ResourceLoader.openResource(dir+"4.png"));
			pictures[2] = SpriteImage.load(ResourceLoader.openResource(dir+"5.png"));
			pictures[3] = SpriteImage.load(ResourceLoader.openResource(dir+"2.png"));
			pictures[4] = SpriteImage.load(ResourceLoader.openResource(dir+"6.png"));
			pictures[5] = SpriteImage.load(ResourceLoader.openResource(dir+"13.png"));
			pictures[6] = SpriteImage.load(ResourceLoader.openResource(dir+"8.png"));
			pictures[11] = SpriteImage.load(ResourceLoader.openResource(dir+"11.png"));
			pictures[8] = SpriteImage.load(ResourceLoader.openResource(dir+"10.png"));
			pictures[10] = SpriteImage.load(ResourceLoader.openResource(dir+"12.png"));
			pictures[9] = SpriteImage.load(ResourceLoader.openResource(dir+"9.png"));
		}
		catch(Exception exception){}
	}

	public final void update() { //更新层数据
		// The per-frame steps below run once per cursor change, so calling update twice on the
		// same frame does not move layers or tracks twice.
		int i = animator.getFrameCursor();
		if(lastFrame!=i)
		{
			if(i>=frameRanges[3][0] && i<=frameRanges[3][1])
			{
				// offsets[4] rises by 1 per frame and is held at -15: from -26 it reaches -15
				// after 11 frames and stays there.
				offsets[4]+=speedTable[2];
				offsets[4] = offsets[4]>=-15?-15:offsets[4];
			}
			if(i>=frameRanges[2][0] && i<=frameRanges[2][1])
			{
				// From -120, 16 frames (104..119) bring offsets[3] to 88.
				offsets[3]+=13;
			}
			if(i>=130 && i<140) // bullets
			{
				// The 200-unit span from bx to by and the 50-unit span from minX to maxX are split
				// into count equal bands; with count 5, y0p is 40 and x1p is 10.
				int count = Rng.randomBetween(4,9),
					bx=-40,
					by=160,
					y0p = (by - bx)/count;
				int minX=-50,
					maxX=0,
					x1p = (maxX - minX)/count;
				for(int z=0; z<count;z++)
				{
					// Track z draws from band z of each span: with count 5 and z 2, eNum0a is
					// taken between 20 and 30 and eInf0a is 240 minus a value between 40 and 80.
					int eNum0a = Rng.randomBetween(x1p*z,x1p*(z+1)),
						eInf0a = height-Rng.randomBetween(bx+y0p*z,bx+y0p*(z+1)),
						mNum0a = width+Rng.randomBetween(20,80),
						eNum1a = -Rng.randomBetween(-10,40);
					bullets.addElement(new Track(this, this, eNum0a, eInf0a, mNum0a, eNum1a));
				}
			}
			if(bullets!=null&&bullets.size()>0) //子弹轨迹
			{
				// Walking from the end lets removeElementAt drop an entry without skipping the one
				// after it.
				for(int mNum0a = bullets.size()-1;mNum0a>=0;mNum0a--)
				{
					Track target = (Track)bullets.elementAt(mNum0a);
					// startX is fixed-point, so width is converted with FixedMath.fromInt before
					// comparing.
					if(target.startX<FixedMath.fromInt(width) && target.startY>0) //仍在屏幕中
					{
						Track mTarget = target;
						target.startX+=mTarget.stepX;
						mTarget.startY-=mTarget.stepY;
					}
					else //及时删除子弹
						bullets.removeElementAt(mNum0a);
				}
			}
		}
		// Loaded before spawning starts at 130, since renderBullets draws every track from slot 7.
		if(i == 128)
			pictures[7] = SpriteImage.load(ResourceLoader.openResource("/op/pictures/hua.png")); //懒加载资源
		lastFrame = i;
		// Each slot is released only after its last fade frame in render: slot 9 fades out by 48,
		// slot 8 by 58, slot 11 by 68, slot 10 by 78 and slot 5 stops drawing after 93.
		if(i==52)
			pictures[9] = null;
		if(i==62)
			pictures[8] = null;
		if(i==72)
			pictures[11] = null;
		if(i==82)
			pictures[10] = null;
		if(i==100)
			pictures[5] = null;
		animator.advanceFrame(); //下一帧
	}

	/**
	 * Every branch reads the cursor before update advances it, so render shows the frame that
	 * update has just processed.
	 */
	public final void render(Painter painter) {
		tickCount++; //Increase ticks
		int currentFrames = animator.getFrameCursor();
		if(currentFrames>=94 && currentFrames <= 103)
		{
			if(currentFrames>=94 && currentFrames<=119)
			{
				painter.setRgb(25,29,51);
				painter.fillRect(0,0,width,height);
			}
			painter.drawImage(pictures[0],0,offsets[0],0);
			renderWave(painter, currentFrames, offsets[1]);
			painter.drawImage(pictures[2],0,offsets[2],0);
			int mNum0a = 0;
			painter.enableAlpha();
			painter.setColor(mNum0a);
			// Black overlay alpha is 255 minus the table entry: frame 94 gives 186, frames 102 and
			// 103 give 0.
			painter.setAlpha(255-alphaTable[0][currentFrames-94]);
			painter.fillRect(0,0,width,height);
			painter.disableAlpha();
		}
		else if(currentFrames>=104 && currentFrames <=111)
		{
			animator.draw(painter);
			renderLayer(painter, currentFrames);
			// The three layers slide 15 units per frame from 104: frame 110 adds 90 to each
			// offset.
			painter.drawImage(pictures[0],0,offsets[0] + speedTable[0] * (currentFrames-104),0);
			renderWave(painter, currentFrames, offsets[1] + speedTable[0] * (currentFrames-104));
			painter.drawImage(pictures[2],0,offsets[2] + speedTable[0] * (currentFrames-104),0);
		}
		else if(currentFrames>=112 && currentFrames <=119)
		{
			animator.draw(painter);
			renderLayer(painter, currentFrames);
			renderFlash(painter, currentFrames);
			// The slide keeps counting from 104, so these layers continue from where the previous
			// branch left them.
			painter.drawImage(pictures[0],0,offsets[0]+speedTable[0]*(currentFrames-104),0);
			renderWave(painter, currentFrames, offsets[1]+speedTable[0]*(currentFrames-104));
			painter.drawImage(pictures[2],0,offsets[2]+speedTable[0]*(currentFrames-104),0);
		}
		else if(currentFrames>=120 && currentFrames <=124)
		{
			animator.draw(painter);
			renderLayer(painter, currentFrames);
			renderFlash(painter, currentFrames);
		}
		else if(currentFrames>=125 && currentFrames <=160)
		{
			renderTail(painter, currentFrames);
			animator.draw(painter);
			renderBullets(painter);
		}
		else if(currentFrames>=161 && currentFrames <=165)
		{
			animator.draw(painter);
			renderTail(painter, currentFrames);
			renderBullets(painter);
			// White overlay alphas for 161..165 are 127, 255, 191, 127 and 63.
			int mNum0a = alphaTable[2][currentFrames-161];
			painter.enableAlpha();
			painter.setColor(16777215);
			painter.setAlpha(mNum0a);
			painter.fillRect(0,0,GameConstants.SCREEN_WIDTH,GameConstants.SCREEN_HEIGHT);
			painter.disableAlpha();
		}
		else
		{
			renderTail(painter, currentFrames);
			//Four pictures fade in and out one after another.
			int mNum0a = currentFrames;
			int mNum1a = 0;
			boolean mNum2a = false;
			// Each of the four pictures fades in over 8 frames and out over 9, and each starts 10
			// frames after the one before.
			if(mNum0a>=32&&mNum0a<=39)
			{
				// 85 per frame: 32 gives 85, 34 gives 255, and 35..39 go past 255 and are clamped
				// by drawFade.
				mNum1a = 85*(mNum0a-32+1);
				mNum2a = true;
			}
			else if(mNum0a>=40&&mNum0a<=48)
			{
				// 25 less per frame: 40 gives 230 and 48 gives 30.
				mNum1a = 255-25*(mNum0a-40+1);
				mNum2a = true;
			}
			if(mNum2a)
				drawFade(painter, pictures[9], mNum1a, 0, 0, 0);
			// The pictures sit at x 0, 80, 160 and 240, a quarter of the width apart.
			int mNum0b=width>>2;
			mNum1a = 0;
			mNum2a = false;
			if(currentFrames>=42&&currentFrames<=49)
			{
				mNum1a = 85*(currentFrames-42+1);
				mNum2a = true;
			}
			else if(currentFrames>=50&&currentFrames<=58)
			{
				mNum1a = 255-25*(currentFrames-50+1);
				mNum2a = true;
			}
			if(mNum2a)
				drawFade(painter, pictures[8], mNum1a, mNum0b, 0, 0);
			mNum0b=(width>>2)<<1;
			mNum1a = 0;
			mNum2a = false;
			if(currentFrames>=52&&currentFrames<=59)
			{
				mNum1a = 85*(currentFrames-52+1);
				mNum2a = true;
			}
			else if(currentFrames>=60&&currentFrames<=68)
			{
				mNum1a = 255-25*(currentFrames-60+1);
				mNum2a = true;
			}
			if(mNum2a)
				drawFade(painter, pictures[11], mNum1a, mNum0b, 0, 0);
			mNum0b=(width>>2)*3;
			mNum1a = 0;
			mNum2a = false;
			if(currentFrames>=62&&currentFrames<=69)
			{
				mNum1a = 85*(currentFrames-62+1);
				mNum2a = true;
			}
			else if(currentFrames>=70&&currentFrames<=78)
			{
				mNum1a = 255-25*(currentFrames-70+1);
				mNum2a = true;
			}
			if(mNum2a)
				drawFade(painter, pictures[10], mNum1a, mNum0b, 0, 0);
			animator.draw(painter);
			// Frames 89..93 draw three strips from pictures[5], treated as 12 columns of equal
			// width.
			if(currentFrames>=89 && currentFrames<=93)
			{
				int[] alphas = { 127,255,255,255,127 };
				int[] mNum0c = { 0,0,1,2,3 };
				int[] mNum0d = { 21,42,63 };
				int mNum0e = currentFrames-89, // 89 is the first frame of this animation.
					mNum0f=0;
				SpriteImage mTarget = pictures[5];
				// Each strip uses mNum0c for the frame: the first uses columns 0..3, the second
				// 4..7, the third 8..11. Frame 91 gives index 2, so columns 1, 5 and 9.
				int frameWidth = mTarget.getWidth()/12,
					mNum1b = mTarget.getHeight();
				// Alpha 255 draws without blending; only frames 89 and 93 use 127.
				if(alphas[mNum0e]!=255)
				{
					painter.enableAlpha();
					painter.setAlpha(alphas[mNum0e]);
					painter.drawRegion(mTarget, mNum0c[mNum0e]*frameWidth, mNum0f, frameWidth, mNum1b, 0, 48+mNum0d[0], height, 36);
					painter.disableAlpha();
				}
				else
					painter.drawRegion(mTarget, mNum0c[mNum0e]*frameWidth, mNum0f, frameWidth, mNum1b, 0, 48+mNum0d[0], height, 36);
				if(alphas[mNum0e]!=255)
				{
					painter.enableAlpha();
					painter.setAlpha(alphas[mNum0e]);
					painter.drawRegion(mTarget, (4+mNum0c[mNum0e])*frameWidth, mNum0f, frameWidth, mNum1b, 1, mNum0d[1]+118, 0, 0);
					painter.disableAlpha();
				}
				else
					painter.drawRegion(mTarget, (4+mNum0c[mNum0e])*frameWidth, mNum0f, frameWidth, mNum1b, 1, mNum0d[1]+118, 0, 0);
				if(alphas[mNum0e]!=255)
				{
					painter.enableAlpha();
					painter.setAlpha(alphas[mNum0e]);
					painter.drawRegion(mTarget, (8+mNum0c[mNum0e])*frameWidth, mNum0f, frameWidth, mNum1b, 0, mNum0d[2]+173, height, 36);
					painter.disableAlpha();
				}
				else
					painter.drawRegion(mTarget, (8+mNum0c[mNum0e])*frameWidth, mNum0f, frameWidth, mNum1b, 0, mNum0d[2]+173, height, 36);
			}
			renderBullets(painter);
			mNum0a = currentFrames;
			if(mNum0a>=169)
			{
				// 31 per frame from 169: 177 gives 248, and from 178 on the value is over 255, so
				// the picture is drawn opaque.
				mNum0b = (mNum0a-169)*31;
				if(mNum0b<=255)
				{
					painter.enableAlpha();
					painter.setAlpha(mNum0b);
					painter.drawImage(pictures[6],GameConstants.HALF_WIDTH,baseX,17);
					painter.disableAlpha();
				}
				else
					painter.drawImage(pictures[6],GameConstants.HALF_WIDTH,baseX,17);
			}
			if(mNum0a>=168&&mNum0a<=183)
			{
				// 16 per frame from 167: 168 gives alpha 239, and 183 reaches 256, capped to 255,
				// so alpha 0.
				mNum0b=(mNum0a-167)<<4;
				mNum0b=255-(mNum0b>=255?255:mNum0b);
				painter.enableAlpha();
				painter.setTint(255,255,255);
				painter.setAlpha(mNum0b);
				painter.drawImage(pictures[6],GameConstants.HALF_WIDTH,baseX,17);
				painter.disableAlpha();
			}
		}
	}

	/**
	 * Draws two sprite slices from pictures[1] during frames 93..118. The step count since 93,
	 * taken mod 5, picks an entry in pattern, which picks the frameRects row and the xSpacing or
	 * ySpacing position. The second slice is two steps ahead: at frame 95 the first uses rect 0 at
	 * 0 and the second uses rect 3 at 228.
	 */
	private void renderWave(Painter container, int currentFrames, int x)
	{
		if(currentFrames>=93&&currentFrames<=118)
		{
			SpriteImage target = pictures[1];
			int mNum0a=(currentFrames-93)%xSpacing.length;
			container.drawRegion(target, frameRects[pattern[mNum0a]][0], frameRects[pattern[mNum0a]][1], frameRects[pattern[mNum0a]][2], frameRects[pattern[mNum0a]][3], 0, xSpacing[mNum0a], x, 36);
			int mNum1a=(currentFrames-93+2)%xSpacing.length;
			container.drawRegion(target, frameRects[pattern[mNum1a]][0], frameRects[pattern[mNum1a]][1], frameRects[pattern[mNum1a]][2], frameRects[pattern[mNum1a]][3], 2, ySpacing[mNum1a], x, 36);
		}
	}

	private static void drawFade(Painter paint, SpriteImage target, int fadeValue, int x, int y0, int angle)
	{
		paint.enableAlpha();
		// Clamps the alpha to 0..255, so the unclamped fade values from render are accepted.
		paint.setAlpha(fadeValue<=0?0:fadeValue>=255?255:fadeValue);
		paint.drawImage(target, x, 0, 0);
		paint.disableAlpha();
	}

	private void renderFlash(Painter container, int currentFrames)
	{
		// 18 per frame from 112: 112 gives 0, 119 gives 126 and 124 gives 216.
		int mNum0a = (currentFrames-112)*18;
		mNum0a = mNum0a>=255?255:mNum0a;
		container.enableAlpha();
		container.setAlpha(mNum0a);
		container.drawImage(pictures[3],0,offsets[4],0);
		container.disableAlpha();
	}

	private void renderTail(Painter container, int currentFrames)
	{
		if(currentFrames>=125)
			container.drawImage(pictures[3],0,offsets[4],0);
	}

	private void renderLayer(Painter g, int currentFrames)
	{
		// Slides with offsets[3] through frames 104..124, past the end of the update slide at 119.
		if(currentFrames>=frameRanges[2][0]&&currentFrames<=frameRanges[2][2])
			g.drawImage(pictures[4],0,offsets[3],0);
	}

	/**
	 * Each call gives every track a new random rectangle from bulletFrames within slot 7, so a
	 * track's sprite can change between renders.
	 */
	private void renderBullets(Painter container)
	{
		if(bullets!=null&&bullets.size()>0)
			for(int mNum0a=bullets.size()-1;mNum0a>=0;mNum0a--) //Iterate backwards
			{
				Track target = (Track)bullets.elementAt(mNum0a);
				if(target!=null)
				{
					Scene mTarget = target.source;
					int display0a = FixedMath.roundToInt(target.startX), displan0b = FixedMath.roundToInt(target.startY);
					int mNum0c=Rng.randomBetween(0,mTarget.bulletFrames.length-1);
					container.drawRegion(mTarget.pictures[7], mTarget.bulletFrames[mNum0c][0], mTarget.bulletFrames[mNum0c][1], mTarget.bulletFrames[mNum0c][2], mTarget.bulletFrames[mNum0c][3], 0, display0a, displan0b, 0);
				}
			}
	}
}
