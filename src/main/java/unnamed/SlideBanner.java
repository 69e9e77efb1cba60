package unnamed;

/**
 * Stage title banner shown during level transitions.
 *
 * <h3>Phases:</h3>
 * <ul>
 * <li><b>Show</b>: the dialog strip slides up, the stage image moves in from its side,
 * then the label panel scrolls in</li>
 * <li><b>Dismiss</b>: the same movements run in reverse until everything is off screen</li>
 * </ul>
 *
 * <h3>Dialog rows:</h3>
 * <ul>
 * <li>Stages 0 and 9: rows starting at 0</li>
 * <li>Stages 1-8: rows starting at 3</li>
 * </ul>
 */
final class SlideBanner {
    protected FrameData config;
    private NodeController screen;
    private int side = 0; // 0 = left, 1 = right
    private boolean sliding = true; // Dialog strip moving
    private boolean returning = true; // Stage image moving
    private int panelX;
    private int panelWidth;
    private int slideOffset;
    private static short slideLimit = Tuning.viewHeight;
    private int targetX;
    private int offsetY;
    private int spare;

    // Label panel position at which the dismiss phase ends
    private int limitY;

    // Dialog content
    private byte pieceIndex;

    // Dismissing state
    private boolean dismissed;

    private short textY = (short) (Tuning.viewHeight - 60);
    private short[] widths = { 46, 15 };
    private byte exitFlag;

    public SlideBanner(NodeController screen, FrameData config) {
        this.sliding = true;
        this.returning = true;
        this.dismissed = false;
        this.panelX = 0;
        this.panelWidth = 0;
        // Starts 43 px below slideLimit. At 8 px per frame the strip arrives in 6 frames: 43, 35,
        // 27, 19, 11, 3, then -5 clamped.
        this.slideOffset = Tuning.viewHeight + 43;
        this.offsetY = 0;
        this.spare = 0;
        this.limitY = 0;
        this.pieceIndex = 0;
        this.exitFlag = 0;

        // Store config

        this.config = config;
        this.screen = screen;

        // Store config fields
        this.pieceIndex = (byte) this.config.sizeX;

        // Load images
        NodeController.loadImages(this.config.sizeX);

        NodeController.loadDialog();

        // Stage image width
        if (NodeController.bstImage != null) {
            // Without a stage image panelWidth stays 0, so start and target coincide and the move
            // ends in one step.
            this.panelWidth = NodeController.bstImage.getWidth();
        }

        // sizeY indicates side: 0=left panel, 1=right panel
        this.side = this.config.sizeY;

        // Initialize panel positions
        // Left panel starts half off-screen, right starts off-screen right
        if (this.side == 0) {
            this.panelX = -this.panelWidth / 2;  // Left panel: half off left edge
        } else {
            this.panelX = Tuning.viewWidth + this.panelWidth;  // Right panel: fully off right edge
        }

        this.limitY = -180;
        // The label starts 180 px left of its rest position 0. It moves 13 px per frame on show
        // (14 frames) and 26 px on dismiss (7 frames).
        this.offsetY = -180;

        // Calculate target X positions
        this.targetX = (this.side == 1) ? (Tuning.viewWidth - panelWidth / 2) : (panelWidth / 2);
    }

    /**
     * Starts the dismiss phase, which slides the panels back out
     */
    public final void dismiss(int unused) {
        if (this.dismissed) {
            return; // Already dismissing
        }

        // Re-arming sliding, returning and exitFlag makes the dismiss branch of advance run every
        // movement again; a second call is ignored.
        this.dismissed = true;
        if (this.dismissed) {
            this.sliding = true;
            this.returning = true;
            this.exitFlag = 0;
        }
    }

    /**
     * Render the banner
     */
    public final void draw(GameGraphics g) {
        // Select sprite row based on stage
        int spriteRow = 0;
        if (GameState.getStage() == 0 || GameState.getStage() == 9) {
            spriteRow = 0;
        } else {
            spriteRow = 3;
        }

        // Y offset of the label text, depends on the stage
        int yOffset = 1;
        if (GameState.getStage() > 0 && GameState.getStage() < 9) {
            yOffset = 4;
        }

        // Stages 0 and 9 use rows 0 to 2 and the others use 3 to 5; the strip is drawn every frame
        // at slideOffset.
        NodeController.dialog.setRow(spriteRow + 0);
        NodeController.dialog.drawAt(g, 0, slideOffset);

        // offsetY starts negative and slides to 0
        if ((!returning && !sliding) || dismissed) { // Draw when panels are positioned, and while dismissed
            NodeController.dialog.setRow(spriteRow + (side == 0? 1: 2));

            NodeController.dialog.drawAt(g, offsetY, Tuning.viewHeight);

            int textOriginY = textY + yOffset;
            NodeController.drawLabel(g, offsetY + widths[side] + 8, textOriginY,
                    NodeController.mapKind(pieceIndex), 17);
        }

        GameUtils.drawFrame(g, NodeController.bstImage, panelX, Tuning.viewHeight, 33);
    }

    /**
     * Update panel animation
     * @return true when the current phase is complete
     */
    public final boolean advance() {
        if (!dismissed) {
            // === SHOW PHASE ===
            // Dialog strip
            if (sliding) {
                // The strip and the stage image move together; the label waits for both.
                this.slideOffset -= 8;
                if (this.slideOffset <= slideLimit) {
                    this.slideOffset = slideLimit;
                    this.sliding = false;
                }
            }

            // Horizontal panel movement
            if (returning) {
                if (this.side == 0) {
                    // Left panel moves right
                    this.panelX += 13;
                    if (this.panelX >= this.targetX) {
                        this.panelX = this.targetX;
                        this.returning = false;
                    }
                } else {
                    // Right panel moves left
                    this.panelX -= 13;
                    if (this.panelX <= this.targetX) {
                        this.panelX = this.targetX;
                        this.returning = false;
                    }
                }
            }

            // Label panel (only after the other movements)
            if (!sliding && !returning) {
                // The last step overshoots 180 to 2 and is clamped to 0; exitFlag -1 marks the
                // label as done.
                this.offsetY += 13;
                if (this.offsetY >= 0) {
                    this.offsetY = 0;
                    this.exitFlag = -1;
                }
            }

            // This is true only after all three movements have finished.
            boolean complete = !returning && !sliding && this.exitFlag < 0;
            return complete;
        } else {
            // === DISMISS PHASE: Panels slide back and disappear ===
            // Dialog strip
            if (sliding) {
                this.slideOffset += 8;
                // Not clamped: starting from slideLimit it takes 6 steps and ends 48 px lower.
                if (this.slideOffset >= Tuning.viewHeight + 43) {
                    this.sliding = false;
                }
            }

            // Horizontal retraction
            if (returning) {
                if (this.side == 1) {
                    // Right panel slides off the right edge
                    this.panelX += 13;
                    // The panel is gone once it lies more than half its width past the edge.
                    if (this.panelX - this.panelWidth / 2 > Tuning.viewWidth) {
                        this.returning = false;
                    }
                } else {
                    // Left panel slides off the left edge
                    this.panelX -= 13;
                    if (this.panelX < -this.panelWidth / 2) {
                        this.returning = false;
                    }
                }
            }

            // Label panel retraction
            this.offsetY -= 26;
            // The label retracts from the first dismiss frame, unlike during show; from 0 it
            // passes -180 after 7 frames, at -182.
            if (this.offsetY <= this.limitY) {
                this.exitFlag = -1;
            }

            boolean complete = !returning && !sliding && this.exitFlag < 0;
            return complete;
        }
    }
}
