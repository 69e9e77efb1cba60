package unnamed;

import com.calvotor.mobile.framework.MFMain;

final class GameLoop implements Runnable
{
	public final void run()
	{
		// Fonts first: create copies the medium font into the new Painter.
		Painter.loadFonts();
		ResourceLoader.setGraphics(Painter.create(ResourceLoader.canvas.getGraphics(), 320, 240));
		ResourceLoader.clearPaused();
		ResourceLoader.clearExitRequest();
		// The records must be in memory before the entry state's init reads one.
		ResourceLoader.loadRecords();
		ResourceLoader.setFrameTime(System.currentTimeMillis());
		SoundManager.init();
		FeatureFlags.reset();
		while (!ResourceLoader.isExitRequested())
		{
			// Key edges are computed once per frame under the ResourceLoader.gameLoop lock.
			synchronized (ResourceLoader.gameLoop)
			{
				FeatureFlags.poll();
			}
			SoundManager.update();
			// The old state is torn down (update) before the pending one becomes current. The new
			// state gets its init before the pending slot is cleared.
			if (ResourceLoader.getEntryState() != null)
			{
				if (ResourceLoader.getNextState() != null)
				{
					ResourceLoader.getNextState().update();
				}
				ResourceLoader.setNextState(ResourceLoader.getEntryState());
				ResourceLoader.getNextState().init();
				ResourceLoader.clearEntryState();
			}
			ResourceLoader.getGraphics().flushTranslation(0, 0);
			ResourceLoader.getGraphics().setClip(0, 0, 320, 240);
			if (ResourceLoader.isStopped())
			{
				if (MFMain.getInstance().logicDeviceSuspend())
				{
					ResourceLoader.resume();
				}
				MFMain.getInstance().drawDeviceSuspend(ResourceLoader.getGraphics());
			}
			else
			{
				ResourceLoader.getNextState().dispose();
				// Rendering is skipped if the update just ended the game or handed the loop to
				// another state (the old state may have released what it draws).
				if (!ResourceLoader.isExitRequested() && ResourceLoader.getEntryState() == null)
				{
					ResourceLoader.getNextState().draw(ResourceLoader.getGraphics());
				}
			}
			ResourceLoader.canvas.flushGraphics();
			// Sleeps in 10 ms steps until the state's getFrameRate (ms) has passed since the last
			// frame.
			// With no current state it continues at once.
			while (true)
			{
				try
				{
					Thread.sleep(10L);
				}
				catch (Exception ex)
				{}
				if (ResourceLoader.getNextState() == null || System.currentTimeMillis() - ResourceLoader.getFrameTime() >= ResourceLoader.getNextState().getFrameRate())
				{
					ResourceLoader.setFrameTime(System.currentTimeMillis());
					break;
				}
			}
		}
		ResourceLoader.getNextState().update();
		if (ResourceLoader.getCurrentUrl() != null)
		{
			ResourceLoader.openUrl(ResourceLoader.getCurrentUrl(), false);
		}
		MFMain.getInstance().notifyDestroyed();
	}
}
