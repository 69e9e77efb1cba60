/*
 * Game canvas that routes key events into FeatureFlags and pauses through ResourceLoader when
 * hidden. super(false) keeps key events delivered. Each key update locks ResourceLoader.gameLoop,
 * so it does not interleave with code holding that lock. Pointer input is ignored.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

final class GameScreen2 extends GameCanvas {
	public final Graphics getGraphics() {
		return super.getGraphics();
	}

	protected GameScreen2() {
		super(false);
	}

	public final void hideNotify() {
		ResourceLoader.pause();
	}

	public final void showNotify() { }

	public final void keyPressed(int i) {
		synchronized(ResourceLoader.gameLoop) {
			FeatureFlags.press(i);
		}
	}

	public final void keyReleased(int i) {
		synchronized(ResourceLoader.gameLoop) {
			FeatureFlags.release(i);
		}
	}

	public final void pointerPressed(int i, int j) { }

	public final void pointerReleased(int i, int j) { }

	public final void pointerDragged(int i, int j) { }
}
