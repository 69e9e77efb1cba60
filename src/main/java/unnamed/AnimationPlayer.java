/*
 * Plays the first animation of a .kti timeline (SpriteAnimation) one frame per advanceFrame: the
 * cursor is the time written into state[7] before each draw; it stops at the time bound of
 * getFrameCount, where the animation is finished (a caller waiting on a last frame sees it held).
 * The images are those the .kti names, in its name order: loadFramesFrom reads them from a folder
 * by those names, loadFrames from a list of paths.
 */
package unnamed;

public final class AnimationPlayer {
	private SpriteAnimation animation;
	private int[] state;
	private SpriteImage[] images;
	private int cursor;

	public AnimationPlayer(SpriteAnimation animation) {
		this.animation = animation;
		this.state = animation.findAnimation(animation.getName(0));
	}

	public final void loadFramesFrom(String folder) {
		String[] paths = new String[animation.names.length];
		for (int i = 0; i < paths.length; i++)
			paths[i] = folder + "/" + animation.names[i];
		loadFrames(paths);
	}

	public final void loadFrames(String[] paths) {
		images = new SpriteImage[paths.length];
		for (int i = 0; i < paths.length; i++)
			images[i] = SpriteImage.load(ResourceLoader.openResource(paths[i]));
	}

	public final int getFrameCursor() {
		return cursor;
	}

	public final void advanceFrame() {
		if (!isFinished())
			cursor++;
	}

	public final void draw(Painter g) {
		state[7] = cursor;
		animation.draw(g, state, images);
	}

	public final boolean isFinished() {
		return cursor >= animation.getFrameCount(state);
	}

	public final void release() {
		images = null;
		state = null;
		animation = null;
	}
}
