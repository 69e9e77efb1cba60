/*
 * Concrete MIDlet whose entry state is one lazily built GameCore, given the MIDlet-Version
 * property on every request. While suspended it draws nothing and always reports true.
 */
package unnamed;

import com.calvotor.mobile.framework.GameState;
import com.calvotor.mobile.framework.MFMain;

public class MainMidlet extends MFMain
{
	private GameCore gameState;

	public GameState getEntryGameState()
	{
		if( gameState == null )
		{
			gameState = new GameCore( this );
		}

		gameState.setVersion( getAppProperty( "MIDlet-Version" ) );
		return gameState;
	}

	public void drawDeviceSuspend( Painter painter )
	{

	}

	public boolean logicDeviceSuspend()
	{
		return true;
	}
}
