package unnamed;

import com.calvotor.mobile.framework.MFMain;

final class GameLoop implements Runnable
{
	public final void run()
	{
		AppLifecycle.setGraphics(GameGraphics.create(AppLifecycle.canvas.getGraphics(), 176, 208));
		AppLifecycle.initGame();
		AppLifecycle.loadResources();
		AppLifecycle.setLastFrameTime(System.currentTimeMillis());
		AppLifecycle.initScreens();
		GameGraphics.initFonts();
		MusicManager.init();
		KeyState.reset();
		while (!AppLifecycle.isFinished())
		{
			// Key edges are computed once per frame under AppLifecycle.lock.
			synchronized (AppLifecycle.lock)
			{
				KeyState.updateKeys();
			}
			MusicManager.update();
			// The old scene is released before the pending one becomes current. The new scene gets
			// one tick before the pending slot is cleared.
			if (AppLifecycle.getPendingScene() != null)
			{
				if (AppLifecycle.getCurrentScene() != null)
				{
					AppLifecycle.getCurrentScene().release();
				}
				AppLifecycle.setScene(AppLifecycle.getPendingScene());
				AppLifecycle.getCurrentScene().tick();
				AppLifecycle.clearPendingScene();
			}
			AppLifecycle.getBackBuffer().clipToOffset(0, 0);
			AppLifecycle.getBackBuffer().setClip(0, 0, 176, 208);
			if (AppLifecycle.isDeviceSuspended())
			{
				if (MFMain.getInstance().logicDeviceSuspend())
				{
					AppLifecycle.onSuspend();
				}
				MFMain.getInstance().drawDeviceSuspend(AppLifecycle.getBackBuffer());
			}
			else
			{
				AppLifecycle.getCurrentScene().update();
				// Rendering is skipped if the update just ended the game.
				if (!AppLifecycle.isFinished())
				{
					AppLifecycle.getCurrentScene().render(AppLifecycle.getBackBuffer());
				}
			}
			AppLifecycle.canvas.flushGraphics();
			// Sleeps in 10 ms steps until the scene's frameDelay has passed since the last frame.
			// With no current scene it continues at once.
			while (true)
			{
				try
				{
					Thread.sleep(10L);
				}
				catch (Exception ex)
				{}
				if (AppLifecycle.getCurrentScene() == null || System.currentTimeMillis() - AppLifecycle.getLastFrameTime() >= AppLifecycle.getCurrentScene().frameDelay())
				{
					AppLifecycle.setLastFrameTime(System.currentTimeMillis());
					break;
				}
			}
		}
		AppLifecycle.getCurrentScene().release();
		if (AppLifecycle.getMusicTrack() != null)
		{
			AppLifecycle.playMusic(AppLifecycle.getMusicTrack(), false);
		}
		MFMain.getInstance().notifyDestroyed();
	}
}
