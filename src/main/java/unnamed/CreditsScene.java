/*
 * Runs a timed ending sequence driven entirely by the AnimationPlayer's frame cursor. update ticks
 * the EnemySpawner, counts the timer, starts music and scrolls the credits, each only inside fixed
 * cursor windows, and then advances the cursor by one. render draws the current animation frame,
 * then a clipped credit roll with a banner that fades out, and then story text and spawner sprites
 * whose layout depends on the spawner's phase. Both methods read the same cursor, scrollOffset and
 * phase. So render always sees the cursor that the last update already advanced. dispose nulls the
 * loader, so it must be the last call.
 */
package unnamed;

import java.util.Random;

public final class CreditsScene {
    /**
     * Its frame cursor is the only clock here: every window in update and render is a range of
     * cursor values.
     */
    private AnimationPlayer loader;
    /**
     * Passed to the player in the constructor and released on its own in dispose, after the
     * player.
     */
    private SpriteAnimation archive;
    private int screenWidth;
    private int screenHeight;
    private String[] imagePaths;
    /**
     * Index 0 is a strip of 34-pixel-wide frames for spawner slots 0-4. Index 1 is a strip of
     * 16-pixel-wide frames for slots 5-9.
     */
    private SpriteImage[] sprites;
    private SpriteImage[] altSprites;
    /**
     * Drawn centred under the credit list as it scrolls up.
     */
    private SpriteImage banner;
    /**
     * Grows by 2 per update while the cursor is in 440-749, which is 310 updates, so it tops out
     * at 620 pixels.
     */
    private int scrollOffset;
    /**
     * Indices into creditNames that are section headings (0 is 监制, 4 is 策划, and so on). The last
     * entry, 25, gets its own colour.
     */
    private int[] sectionStarts;
    /**
     * Render checks only the first five entries, which are all blank names. Those rows advance y
     * by 9 instead of 19, so index 21 keeps a full row.
     */
    private int[] highlightIndices;
    private String[] creditNames;
    private int timer;
    /**
     * Three story blocks. Render picks block 0, 1 or 2 by cursor window while the phase is 0.
     */
    private String[][] dialogueLines;
    /**
     * Its alive, xs, ages and frames arrays hold ten sprite slots. update bumps phase at cursor
     * 301 and 830, which switches render between its two layouts.
     */
    private EnemySpawner effects;

    public CreditsScene() {
        new Random();
        this.screenWidth = GameConstants.WIDTH;
        this.screenHeight = GameConstants.HEIGHT;
        this.imagePaths = new String[]{"/stage3_bg0.png", "/stage3_bg1.png", "/op/pictures/8.png", "/op/pictures/11.png", "/op/pictures/9.png", "/op/pictures/12.png", "/op/pictures/10.png", "/op/pictures/2.png", "/op/pictures/1.png", "/end/pictures/16.png", "/ui/sega.png"};
        this.scrollOffset = 0;
        this.sectionStarts = new int[]{0, 4, 7, 12, 16, 19, 25};
        this.highlightIndices = new int[]{3, 6, 11, 15, 18, 21};
        this.creditNames = new String[]{"监制", "山田太郎", "张　三", "", "策划", "张　三", "", "程序", "孙国庆", "周　平", "吴德才", "", "美术", "郑　安", "方　方", "", "音乐", "林　森", "", "主测试", "许　涛", "何　晨", "杨立新", "马建华", "", "技术支持", "朱春生", "钱光明", "罗志强", "", "", "", "", "", "", ""};
        this.timer = 0;
        int[] textOffsets = new int[]{120, 230};
        this.dialogueLines = new String[][]{new String[]{"邪恶的龙纹假面", "似乎和胧流派颇具渊源。", "焰香感到父亲的死", "一定和他有什么关系", "而救走焰香的神秘男子", "他又是谁呢？"}, new String[]{"焰香背负着族人的希望", "必须要找到失落的胧流秘典", "组织的爪牙也非等闲之辈", "前路危机四伏……"}, new String[]{"焰香心里明白，", "这,或许就是一个忍术继承者", "无法逃避的命运……"}};
        this.sprites = new SpriteImage[2];
        this.sprites[0] = SpriteImage.load(ResourceLoader.openResource("/op/pictures/14.png"));
        this.sprites[1] = SpriteImage.load(ResourceLoader.openResource("/end/pictures/21.png"));
        this.altSprites = new SpriteImage[2];
        this.altSprites[0] = SpriteImage.load(ResourceLoader.openResource("/end/pictures/17.png"));
        this.altSprites[1] = SpriteImage.load(ResourceLoader.openResource("/end/pictures/18.png"));
        this.banner = SpriteImage.load(ResourceLoader.openResource("/end/pictures/19.png"));
        this.effects = new EnemySpawner();
        this.archive = new SpriteAnimation("/end/eded.kti");
        this.loader = new AnimationPlayer(this.archive);
        // Hands the image list to the player before the first update, so frames exist once drawing
        // starts.
        this.loader.loadFrames(this.imagePaths);
    }

    /**
     * Returns true only when, after advancing, the cursor is exactly 866 and
     * FeatureFlags.isPressed(-1) holds. Every other call returns false, so the caller must keep
     * calling until then.
     */
    public final boolean update() {
        boolean exit = false;
        if (this.loader.getFrameCursor() >= 4 && this.loader.getFrameCursor() <= 830) {
            this.effects.update();
            if (this.loader.getFrameCursor() >= 16 && this.loader.getFrameCursor() <= 300) {
                // Counts the 285 updates in cursor 16-300. Nothing shown here reads it.
                this.timer++;
            } else if (this.loader.getFrameCursor() == 301) {
                this.effects.phase++;
                GameUtils.playMusic(6, false);
            } else if (this.loader.getFrameCursor() >= 440 && this.loader.getFrameCursor() <= 749) {
                // This window sits in an else-if chain, but none of the earlier branches overlaps
                // 440-749, so scrolling is never skipped.
                this.scrollOffset += 2;
            } else if (this.loader.getFrameCursor() == 830) {
                this.effects.phase++;
            }
            // From 301 to 650, track 7 is restarted whenever nothing is playing, so the track
            // loops through the credits.
            if (this.loader.getFrameCursor() >= 301 && this.loader.getFrameCursor() <= 650 && !SoundManager.isPlaying()) {
                GameUtils.playMusic(7, false);
            }
        }
        // At cursor 830 this second window overlaps the first, so the spawner updates twice on
        // that one call.
        if (this.loader.getFrameCursor() >= 830 && this.loader.getFrameCursor() <= 950) {
            this.effects.update();
        }
        this.loader.advanceFrame();
        if (this.loader.getFrameCursor() == 866 && FeatureFlags.isPressed(-1)) {
            exit = true;
        }
        return exit;
    }

    public final void render(Painter painter) {
        painter.setColor(0);
        painter.fillRect(0, 0, this.screenWidth, this.screenHeight);
        painter.setFontSize(0);
        this.loader.draw(painter);
        if (this.loader.getFrameCursor() >= 440 && this.loader.getFrameCursor() <= 749) {
            // The list starts 70 pixels above the bottom edge and moves up by scrollOffset. With
            // 620 pixels of scroll, the first row sits 690 pixels higher than at the start.
            int y = (this.screenHeight - 70) - this.scrollOffset;
            int count = 0;
            // Names are only visible inside this 260x120 box. The box is reset to the full screen
            // after the banner.
            painter.setClip(80, 60, 260, 120);
            for (int i = 0; i < this.creditNames.length; i++) {
                boolean indentOnly = false;
                painter.setColor(16764108);
                // The loop stops one short of the end, so the last heading index, 25, is checked
                // separately below with a different colour.
                for (int j = 0; j < this.sectionStarts.length - 1; j++) {
                    if (i == this.sectionStarts[j]) {
                        painter.setColor(13395711);
                        break;
                    }
                }
                if (i == this.sectionStarts[this.sectionStarts.length - 1]) {
                    painter.setColor(16763904);
                }
                for (int j = 0; j < this.highlightIndices.length - 1; j++) {
                    if (i == this.highlightIndices[j]) {
                        indentOnly = true;
                        break;
                    }
                }
                if (!indentOnly) {
                    painter.drawString(this.creditNames[i], this.screenWidth >> 1, y, 17);
                    y += 19;
                } else {
                    y += 9;
                }
            }
            // Simplifies to screenHeight + 448 - scrollOffset. After subtracting half of 6 rows of
            // 19 pixels (57), the banner top is screenHeight + 391 - scrollOffset, floored at
            // mid-screen.
            int bannerY = (((this.screenHeight - 70) + 513) - this.scrollOffset) + 5;
            int y2 = bannerY - ((this.highlightIndices.length * 19) / 2);
            int bannerY2 = y2 < this.screenHeight >> 1 ? this.screenHeight >> 1 : y2;
            if (this.loader.getFrameCursor() > 741) {
                // Fades over the last eight frames. Cursor 742 gives 252, 745 gives 144 and 749
                // gives 0, and the result is clamped to 0-255 before use.
                int v = (749 - this.loader.getFrameCursor()) * 36;
                if (v < 0) {
                    v = 0;
                }
                painter.enableAlpha();
                painter.setAlpha(v <= 0 ? 0 : v >= 255 ? 255 : v);
                painter.drawImage(this.banner, this.screenWidth >> 1, bannerY2, 17);
                painter.disableAlpha();
            } else {
                painter.drawImage(this.banner, this.screenWidth >> 1, bannerY2, 17);
            }
            painter.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
        if (this.loader.getFrameCursor() <= 950) {
            // Zeroed here and incremented once after the switch, so every render leaves it at 1.
            this.effects.spawnCount = 0;
            // slots 5-9 hold the small 16x16 sprites, slots 0-4 the large 34x32 ones
            switch (this.effects.phase) {
                case 0:
                    for (int i = 5; i < 10; i++) {
                        if (this.effects.alive[i]) {
                            painter.setClip(this.effects.xs[i] - 8, this.effects.ages[i], 16, 16);
                            // The clip shows a single 16-pixel cell. The strip is shifted left by
                            // frames[i]*16 so that this slot's frame falls into the cell.
                            painter.drawImage(this.sprites[1], (this.effects.xs[i] - (this.effects.frames[i] << 4)) - 8, this.effects.ages[i], 20);
                        }
                    }
                    int color = 4737096;
                    int type = 0;
                    boolean feature = false;
                    int frame = this.loader.getFrameCursor();
                    painter.setClip(0, 0, this.screenWidth, this.screenHeight);
                    // Cursor 141 and 229 fall between blocks, so no text is drawn on those frames.
                    if (frame >= 16 && frame <= 140) {
                        feature = true;
                        type = 0;
                        // The colour is one integer stepped by 592137 per frame and clamped below.
                        // Frame 16 gives 4737096, and the ramp first hits the 16777215 ceiling at
                        // frame 37. At frame 140 the fade-out reaches 16777215 - 16*592137 =
                        // 7303023.
                        color = frame <= 124 ? 4737096 + ((frame - 16) * 592137) : 16777215 - ((16 - (140 - frame)) * 592137);
                    } else if (frame >= 142 && frame <= 228) {
                        feature = true;
                        type = 1;
                        color = frame <= 212 ? 4737096 + ((frame - 142) * 592137) : 16777215 - ((16 - (228 - frame)) * 592137);
                    } else if (frame >= 230 && frame <= 290) {
                        feature = true;
                        type = 2;
                        color = frame <= 274 ? 4737096 + ((frame - 230) * 592137) : 16777215 - ((16 - (290 - frame)) * 592137);
                    }
                    if (color > 16777215) {
                        color = 16777215;
                    } else if (color < 4737096) {
                        color = 4737096;
                    }
                    if (feature) {
                        int centerY = 0 + (this.screenHeight >> 1);
                        for (int i = 0; i < this.dialogueLines[type].length; i++) {
                            // Centres the block vertically. The six-line block 0 starts 57 pixels
                            // above screen centre and steps down 19 per line.
                            int yy = (centerY - ((this.dialogueLines[type].length * 19) / 2)) + (i * 19);
                            painter.setColor(color);
                            painter.drawString(this.dialogueLines[type][i], this.screenWidth >> 1, yy, 17);
                        }
                    }
                    // The large sprites are drawn after the text, so they stay in front of it.
                    for (int i = 0; i < 5; i++) {
                        if (this.effects.alive[i]) {
                            painter.setClip(this.effects.xs[i] - 17, this.effects.ages[i], 34, 32);
                            painter.drawImage(this.sprites[0], (this.effects.xs[i] - (34 * this.effects.frames[i])) - 17, this.effects.ages[i], 20);
                        }
                    }
                    break;
                // Any phase other than 0 draws only the sprites, with no story text.
                default:
                    for (int i = 5; i < 10; i++) {
                        if (this.effects.alive[i]) {
                            painter.setClip(this.effects.xs[i] - 8, this.effects.ages[i], 16, 16);
                            painter.drawImage(this.sprites[1], (this.effects.xs[i] - (this.effects.frames[i] << 4)) - 8, this.effects.ages[i], 20);
                        }
                    }
                    for (int i = 0; i < 5; i++) {
                        if (this.effects.alive[i]) {
                            painter.setClip(this.effects.xs[i] - 17, this.effects.ages[i], 34, 32);
                            painter.drawImage(this.sprites[0], (this.effects.xs[i] - (34 * this.effects.frames[i])) - 17, this.effects.ages[i], 20);
                        }
                    }
                    break;
            }
            this.effects.spawnCount++;
            painter.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
    }

    /**
     * Releases the player before its archive. Both are nulled, so a second call skips them.
     */
    public final void dispose() {
        if (this.loader != null) {
            this.loader.release();
            this.loader = null;
        }
        if (this.archive != null) {
            this.archive.release();
            this.archive = null;
        }
        StageManager.clearImages(this.sprites);
        this.sprites = null;
        StageManager.clearImages(this.altSprites);
        this.altSprites = null;
        this.sectionStarts = null;
        this.creditNames = null;
        this.dialogueLines = null;
        // Runs after every reference above has been dropped, so the released images can be
        // collected.
        System.gc();
    }
}
