/*
 * Types out dialog text two lines at a time, then pauses and either scrolls up one line or jumps
 * past blank lines until the text runs out. The constructor splits
 * NodeController.textLines[frame.right] into lines and picks the left or right x position. render
 * draws the visible part through drawPausedString, which is the only place lineDone is set.
 * advance, called once per tick, reads lineDone to move between BLINK, PAUSE and SCROLL and
 * returns true once finished, so typing can only complete if render runs between advance calls.
 */
package unnamed;

public final class DialogBox
{
	private String[]				lines;
	static
	{
		String[] names =
		{
			"\u94f6\u72d0\u5927\u5e08",
			"\u51ef\u745f\u7433",
			"\u72c4\u5b89\u5a1c",
			"\u5e03\u83b1\u514b\u65af",
			"\u72c2\u86df",
			"\u6597\u7bf7\u7537",
			"\u7130\u9999",
		};
	}
	private String			currentText;
	private boolean			lineDone		= false;
	private int					charIndex		= 0;
	private int					xPos				= 0;
	private int					scrollY			= scrollLimit;
	private boolean			finished		= false;
	private byte				lineIndex		= 0;
	private short				pauseTicks	= 0;
	private byte				state				= 0;
	/**
	 * Top of the text band, HEIGHT - 48; scrolling text is clipped to the 70 pixels below it.
	 */
	private final static short	scrollLimit		= (short) (GameConstants.HEIGHT - 70 + 14
																										+ 2 * 4);
	
	private final static byte	BLINK					= 0; // Typing out text
	private final static byte	PAUSE					= 1; // Waiting before
																									// scroll
	private final static byte	SCROLL				= 2; // Moving lines up
	
	public DialogBox(NodeController scene, SpriteFrame frame, int side)
	{
		NodeController.loadTexts();
		charIndex		 = 0;
		lines				 = GameUtils.splitText(NodeController.textLines[frame.right], 8, true);
		// Side 0 places the text at x 106 (144 - 8 - 30); any other side at 30.
		xPos				 = side == 0 ? ((144 - 8) - 30) : 30;
		lineIndex		 = 0;
		// The condition is constant, so typing starts in BLINK.
		state				 = 0 == 0 ? BLINK : SCROLL;
		prepareLine();
		// prepareLine sets charIndex to the first line's length, so this reset makes the first
		// pair type from its first character.
		charIndex = 0;
	}
	
	public final void render(Painter g)
	{
		g.setFontSize(0);
		if(StageManager.getStageType() != 0 && StageManager.getStageType() != 9)
		{
			g.setRgb(0x99, 0xff, 0xff);
		}
		else
		{
			g.setRgb(0x4c, 0x00, 0x00);
		}
		
// Clip the text area while scrolling
		if(state == SCROLL)
		{
			g.setClip(0, scrollLimit, GameConstants.WIDTH, 70);
		}
// Draw text
		if(NodeController.textLines != null && currentText != null)
		{
			drawPausedString(g, lines, lineIndex, charIndex, xPos, scrollY);
		}
		
		// Restores the full-screen clip for whatever is drawn next.
		g.setClip(0, 0, GameConstants.WIDTH, GameConstants.HEIGHT);
	}
	
// Loads the current pair of lines and its length
	private void prepareLine()
	{
		currentText = lines[lineIndex];
		// Counting the top line as already typed lets a scrolled-in pair resume typing on its
		// bottom line.
		charIndex		= currentText.length();
		if(lineIndex < lines.length - 1)
		{
			currentText += lines[lineIndex + 1];
		}
	}
// Paints up to two lines and displays only 'numChars' characters
// Sets 'lineDone' when all characters have been displayed
	private void drawPausedString(Painter g, String[] topLines, int topIndex, int numChars, int xPos, int yPos)
	{
		// Three cases: everything typed, still inside the top line, or into the bottom line; with
		// top "abc", bottom "de" and numChars 4 it draws "abc" and "d".
		int totalChars = topLines[topIndex].length();
		boolean hasBottom = false;
		if(topIndex < topLines.length - 1)
		{
			totalChars += topLines[topIndex + 1].length();
			hasBottom = true;
		}
		if(numChars >= totalChars)
		{
			g.drawString(topLines[topIndex], xPos, yPos, 0);
			if(hasBottom)
			{
				// The bottom line sits 17 pixels (14 + 3) lower, the same step SCROLL moves before
				// switching lines.
				g.drawString(topLines[topIndex + 1], xPos, yPos + 14 + 3,  0);
			}
			lineDone = true;
		}
		else if(numChars < topLines[topIndex].length())
		{
			String s1 = topLines[topIndex];
			g.drawString(s1.substring(0, numChars), xPos, yPos, 0);
			lineDone = false;
		}
		else
		{
			g.drawString(topLines[topIndex], xPos, yPos, 0);
			if(hasBottom)
			{
				String s1 = topLines[topIndex + 1];
				g.drawString(s1.substring(0, numChars - topLines[topIndex].length()), xPos, yPos + 14 + 3,  0);
			}
			lineDone = false;
		}
	}
	public final boolean advance()
	{
		if(finished)
		{
			return finished;
		}
		
// Mealy state machine
		if(state == BLINK)
		{
			if(lineDone)
			{
				// Ends once the pair on screen is the last two lines, or the text is a single
				// line.
				if(lineIndex == (lines.length - 2) || lines.length == 1)
				{
					finished = true;
				}
				else
				{
					state		= PAUSE;
					pauseTicks = 0;
				}
			}
			else
			{
				charIndex++;
			}
		}
		else if(state == PAUSE)
		{
			pauseTicks++;
			boolean newPage = false;
			// The pause lasts one tick before a decision.
			if(pauseTicks >= 1)
			{
				newPage = false;
// Not the last page
				if(lineIndex + 2 < lines.length)
				{
					String nextLine = lines[lineIndex + 2];
					if(nextLine.equals(" "))
					{
						newPage = false;
					}
					else
					{
						newPage = true;
					}
				}
				
				if(newPage)
				{
					state = SCROLL;
				}
				else
				{
// Finish on the last line, else skip blank lines
					state = BLINK;
					if(lineIndex == (lines.length - 1))
					{
						finished = true;
					}
					else
					{
						lineIndex += 2;
						currentText = lines[lineIndex];
						charIndex = 0;
						// Blank " " lines are skipped, stopping at the last line so the index
						// stays in range.
						while(currentText.equals(" ") && lineIndex < lines.length - 1)
						{
							lineIndex++;
							currentText = lines[lineIndex];
						}
						if (lineIndex < lines.length - 1)
							currentText += lines[lineIndex + 1];
					}
				}
			}
		}
// newPage
		else if(state == SCROLL)
		{
			// Moves up 2 pixels per tick; from scrollLimit it takes 9 ticks to reach 18 above,
			// passing the 17-pixel line height.
			scrollY -= 2;
			if(scrollY + 14 + 3 <= scrollLimit )
			{
				scrollY = scrollLimit;
				state		= BLINK;
				// Advances one line, so the old bottom line becomes the new top line.
				lineIndex++;
				while(lineIndex < lines.length && lines[lineIndex].equals(" "))
				{
					lineIndex++;
				}
				state = BLINK;
				charIndex = 0;
				// Runs after the charIndex reset, so the new top line shows at once and only the
				// new bottom line is typed.
				prepareLine();
				lineDone = false;
			}
		}
		return finished;
	}
}
