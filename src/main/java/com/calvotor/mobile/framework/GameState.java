/*
 * Lifecycle, per-frame update and draw, and frame rate of one game screen.
 */
package com.calvotor.mobile.framework;

import unnamed.Painter;

public interface GameState
{
	void init();

	void dispose();

	void pause();

	void draw( Painter painter );

	void update();

	int getFrameRate();
}
