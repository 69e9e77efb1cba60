/*
 * Shows wrapped text two lines at a time in typewriter style, using a three-phase state machine
 * driven by advance once per tick. Phase 0 reveals one more character per tick. Phase 1 decides
 * whether to scroll up by one line (phase 2) or jump to the next pair. draw sets finished, which
 * advance reads, so draw must run between advances for the reveal to end.
 */
package unnamed;

public final class TextScroller {
    private boolean finished = false;
    private int charIndex = 0;
    private int lineStart = 0;
    private String[] lines;
    private short pauseTicks = 0;
    private byte lineIndex = 0;
    private boolean done = false;
    private static short LINE_TOP;
    private byte phase = 0;
    private String currentLine;
    private int yPos;

    public TextScroller(NodeController nc, FrameData theInfo, int whichPage) {
        yPos = LINE_TOP;
        NodeController.loadTexts();
        charIndex = 0;
        lines = GameUtils.splitText(NodeController.textLines[theInfo.sizeX], 7, true);
        lineStart = whichPage == 0 ? 86 : 12;
        // lineStart is the x coordinate for every line drawn.
        lineStart = (whichPage == 0) ? 51 : 12;
        lineIndex = 0;
        phase = 0;
        prepareLine();
        // prepareLine left charIndex at the first line's length; zeroing it makes the opening pair
        // type from its first character.
        charIndex = 0;
    }

    public final void draw(GameGraphics g) {
        g.setFont(0);
        if (GameState.getStage() != 0 && GameState.getStage() != 9) {
            g.setRgb(153, 255, 255);
        } else {
            g.setRgb(76, 0, 0);
        }

        if (phase == 2) {
            // While scrolling, drawing is clipped to a 70-pixel band starting at LINE_TOP, so the
            // line moving above it disappears.
            g.setClip(0, LINE_TOP, Tuning.viewWidth, 70);
        }

        if (NodeController.textLines != null && currentLine != null) {
            String[] lines = this.lines;
            byte lineIndex = this.lineIndex;
            int charIndex = this.charIndex;
            int lineStart = this.lineStart;
            int yPos = this.yPos;

            // charIndex counts through both lines as one string. Example: "abc" and "de" give
            // length 5, and charIndex 4 draws "abc" plus "d" on the row 17 pixels lower.
            int length = lines[lineIndex].length();
            boolean hasNext = false;
            if (lineIndex < lines.length - 1) {
                length += lines[lineIndex + 1].length();
                hasNext = true;
            }

            if (charIndex >= length) {
                g.drawText(lines[lineIndex], lineStart, yPos, 0);
                if (hasNext) {
                    g.drawText(lines[lineIndex + 1], lineStart, yPos + 17, 0);
                }
            } else if (charIndex < lines[lineIndex].length()) {
                g.drawText(lines[lineIndex].substring(0, charIndex), lineStart, yPos, 0);
            } else {
                g.drawText(lines[lineIndex], lineStart, yPos, 0);
                if (hasNext) {
                    g.drawText(lines[lineIndex + 1].substring(0, charIndex - lines[lineIndex].length()), lineStart, yPos + 17, 0);
                }
            }

            finished = charIndex >= length;
        }

        g.setClip(0, 0, Tuning.viewWidth, Tuning.viewHeight);
    }

    /**
     * Leaves charIndex at the first line's length, so that line shows in full and typing resumes
     * on the second.
     */
    private void prepareLine() {
        currentLine = lines[lineIndex];
        charIndex = currentLine.length();
        if (lineIndex < lines.length - 1) {
            currentLine = currentLine + lines[lineIndex + 1];
        }
    }

    public final boolean advance() {
        if (done) {
            return done;
        } else if (phase == 0) {
            if (finished) {
                // Ends once the window holds the last two lines, or the text is a single line.
                if (lineIndex == lines.length - 2 || lines.length == 1) {
                    done = true;
                } else {
                    phase = 1;
                    pauseTicks = 0;
                }
            } else {
                ++charIndex;
            }
        } else if (phase == 1) {
            ++pauseTicks;
            if (pauseTicks >= 1) {
                boolean hasNextLine = false;
                // A next line that is a single space marks a break, so the pair is replaced rather
                // than scrolled.
                if (lineIndex + 2 < lines.length) {
                    String s;
                    if ((s = lines[lineIndex + 2]).equals(" ")) {
                        hasNextLine = false;
                    } else {
                        hasNextLine = true;
                    }
                }

                if (hasNextLine) {
                    phase = 2;
                } else {
                    phase = 0;
                    if (lineIndex == lines.length - 1) {
                        done = true;
                    } else {
                        lineIndex += 2;
                        currentLine = lines[lineIndex];
                        charIndex = 0;
                        finished = false;

                        String s;
                        // Skips single-space separator lines, stopping at the last line.
                        while ((s = currentLine).equals(" ") && lineIndex < lines.length - 1) {
                            ++lineIndex;
                            currentLine = lines[lineIndex];
                        }

                        if (lineIndex < lines.length - 1) {
                            currentLine = currentLine + lines[lineIndex + 1];
                        }
                    }
                }
            }
        } else if (phase == 2) {
            // At 2 pixels per tick, the test first passes when 2k >= 17, so a scroll takes 9
            // ticks.
            yPos -= 2;
            if (yPos + 17 <= LINE_TOP) {
                yPos = LINE_TOP;
                phase = 0;
                ++lineIndex;

                String s;
                while (lineIndex < lines.length && (s = lines[lineIndex]).equals(" ")) {
                    ++lineIndex;
                }

                phase = 0;
                // Zeroed before prepareLine, which then sets charIndex to the kept line's length,
                // so only the new second line is typed.
                charIndex = 0;
                prepareLine();
                finished = false;
            }
        }

        return done;
    }

    static {
        // The text starts 40 pixels above the bottom of the view.
        TextScroller.LINE_TOP = (short) (Tuning.viewHeight - 40);
        String[] characterNames = new String[]{"\u94f6\u72d0\u5927\u5e08", "\u51ef\u745f\u7433", "\u72c4\u5b89\u5a1c", "\u5e03\u83b1\u514b\u65af", "\u72c2\u86df", "\u6597\u7bf7\u7537", "\u7130\u9999"};
    }
}
