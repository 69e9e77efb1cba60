/*
 * Game canvas that feeds raw key codes into KeyState and pauses the application through
 * AppLifecycle when the canvas is hidden. The pointer callbacks do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

final class MainCanvas extends GameCanvas {

    protected MainCanvas() {
        super(false);  // do not suppress key events
    }

    public final void hideNotify() {
        AppLifecycle.pause();
    }

    public final void showNotify() {
    }

    public final void pointerPressed(int x, int y) {
        // touch input disabled
    }

    public final void pointerReleased(int x, int y) {
        // touch input disabled
    }

    public final void pointerDragged(int x, int y) {
        // touch input disabled
    }

    public final Graphics getGraphics() {
        Graphics g = super.getGraphics();
        return g;
    }

    public final void keyPressed(int keyCode) {
        // Key changes take AppLifecycle.lock, so they are serialized with any other code holding
        // that lock.
        synchronized (AppLifecycle.lock) { KeyState.pressKey(keyCode); }
    }

    public final void keyReleased(int keyCode) {
        synchronized (AppLifecycle.lock) { KeyState.releaseKey(keyCode); }
    }
}
