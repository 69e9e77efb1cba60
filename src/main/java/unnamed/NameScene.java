/*
 * Ending sequence driven by one frame counter: tick advances it and handles music and the exit
 * key, and render draws from the same counter. Three groups of dialogue lines fade in and out
 * between frames 16 and 290. Credit entries scroll upward between frames 350 and 760, with a title
 * image rising over them from frame 621. One image slides up from frame 300, and another appears
 * centered from frame 770. The scene reports done once frame is at least 755 and key -1 is
 * pressed.
 */
package unnamed;

import java.util.Random;

/** Staff credits / ending roll scene: scrolls staff names, displays dialogue text, plays ending music. */
public final class NameScene {
    /**
     * frame starts at 15 so the first tick makes it 16, the frame at which the first dialogue
     * group begins.
     */
    public NameScene() {
        String[] resources = new String[]{
            "/stage3_bg0.png", "/stage3_bg1.png", "/op/pictures/8.png", "/end/pictures/18.png"};
        new Random();
        int[] textStartFrames = new int[]{120, 230};
        frame = 15;
        // All four images load at construction and are held until releaseImages.
        titleImage = ImageWrapper.load(AppLifecycle.openResource("/end/pictures/19.png"));
        footerLogo = ImageWrapper.load(AppLifecycle.openResource("/ui/sega.png"));
        endLogo = ImageWrapper.load(AppLifecycle.openResource("/end/pictures/16.png"));
        opLogo = ImageWrapper.load(AppLifecycle.openResource("/op/pictures/8.png"));
    }

    private int width = 176;
    private int height = 208;
    private int scrollOffset = 0;
    /**
     * The indices of heading entries in creditNames, drawn in a second color. The last one, 25,
     * gets a third color.
     */
    private int[] pageBreaks = new int[]{0, 4, 7, 12, 16, 19, 25};
    /**
     * Entries at the first five of these indices are not drawn and advance the scroll by 10
     * instead of 21.
     */
    private int[] sectionBreaks = new int[]{3, 6, 11, 15, 18, 21};
    /**
     * Each group is a heading, its entries and an empty string. Trailing empty strings still
     * advance 21 each, which lengthens the scroll.
     */
    private String[] creditNames = new String[]{
        "\u76d1\u5236", "Sun Mei", "Lu Feng", "",
        "\u7b56\u5212", "Lu Feng", "",
        "\u7a0b\u5e8f", "Zhou Ke", "Ma Ning", "He Shan", "",
        "\u7f8e\u672f", "Guo Tao", "Xu Lei", "",
        "\u97f3\u4e50", "Fan Bo", "",
        "\u4e3b\u6d4b\u8bd5", "Deng Rui", "Song Jie", "Peng Fei", "Luo Ming", "",
        "\u6280\u672f\u652f\u6301", "Tian Kai", "Yao Nan", "Shi Pu", "", "", "", "", "", "", ""};
    private int textTimer = 0;
    /**
     * One array of lines per dialogue group, chosen by frame range in render.
     */
    private String[][] creditLines = new String[][]{
        {"\u90aa\u6076\u7684\u9f99\u7eb9\u5047\u9762", "\u4f3c\u4e4e\u548c\u80e7\u6d41\u6d3e\u9887\u5177\u6e0a\u6e90\u3002",
            "\u7130\u9999\u611f\u5230\u7236\u4eb2\u7684\u6b7b", "\u4e00\u5b9a\u548c\u4ed6\u6709\u4ec0\u4e48\u5173\u7cfb",
            "\u800c\u6551\u8d70\u7130\u9999\u7684\u795e\u79d8\u7537\u5b50", "\u4ed6\u53c8\u662f\u8c01\u5462\uff1f"},
        {"\u7130\u9999\u80cc\u8d1f\u7740\u65cf\u4eba\u7684\u5e0c\u671b", "\u5fc5\u987b\u8981\u627e\u5230\u5931\u843d\u7684\u80e7\u6d41",
            "\u79d8\u5178, \u7ec4\u7ec7\u7684\u722a\u7259\u4e5f\u975e", "\u7b49\u95f2\u4e4b\u8f88 ,  \u524d\u8def\u5371\u673a", "\u56db\u4f0f\u2026\u2026"},
        {"\u7130\u9999\u5fc3\u91cc\u660e\u767d\uff0c", "\u8fd9,\u6216\u8bb8\u5c31\u662f\u4e00\u4e2a\u5fcd\u672f",
            "\u7ee7\u627f\u8005, \u65e0\u6cd5\u9003\u907f\u7684", "\u547d\u8fd0\u2026\u2026"}};

    /** Advance animation. */
    public final boolean tick() {
        boolean done = false;

        frame++;
        // Music is handled only from frame 4 through 830. Track 6 starts once at frame 301, and
        // from 301 to 650 track 7 starts whenever nothing is playing.
        if (frame >= 4 && frame <= 830) {
            if (frame >= 16 && frame <= 300) textTimer++;
            else if (frame == 301) GameUtils.playMusic(6, false);

            if (frame >= 301 && frame <= 650) {
                if (!MusicManager.isPlaying()) GameUtils.playMusic(7, false);
            }
        }

        // Exit is accepted only from frame 755 on. tick puts no upper bound on frame.
        if (frame >= 755 && KeyState.isPressed(-1)) done = true;

        return done;
    }

    /** Draw credits scroll, dialogue text, and logo animations. */
    public final void render(GameGraphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);

        //*****************************************************************
        //
        // Credits scroll
        //
        //*****************************************************************
        if (frame >= 350 && frame <= 760) {
            // Entries start at y 138 (height minus 70) and move up 2 pixels per render call,
            // because scrollOffset advances in render rather than in tick.
            int y = height - 70 - scrollOffset;
            // The clip keeps the entries inside a 20-pixel margin at top and bottom.
            g.setClip(0, 20, width, height - 40);

            for (int i = 0; i < creditNames.length; i++) {
                boolean sectionBreak = false;

                g.setColor(16764108);
                for (int j = 0; j < pageBreaks.length - 1; j++) {
                    if (i == pageBreaks[j]) {
                        g.setColor(13395711);
                        break;
                    }
                }
                if (i == pageBreaks[pageBreaks.length - 1]) g.setColor(16763904);

                for (int j = 0; j < sectionBreaks.length - 1; j++) {
                    if (i == sectionBreaks[j]) { sectionBreak = true; break; }
                }

                if (!sectionBreak) {
                    // Only entries near the clip window are drawn, but y advances for every entry,
                    // so spacing stays fixed.
                    if (y >= g.getTopGap() - 20
                        && y < g.getTopGap() + g.getClipHeight()) {
                        g.drawText(creditNames[i], width >> 1, y, 17);
                    }
                    y += 21;
                }
                else {
                    y += 10;
                }
            }

            if (frame > 620) {
                // The title image rises 1 pixel per frame from frame 621. Its y starts at height
                // minus half the image height and stops at height / 2 (104).
                int logoY = height - titleImage.getHeight() / 2 - (frame - 620);
                if (logoY <= height / 2) logoY = height / 2;
                g.drawSprite(titleImage, width >> 1, logoY, 3);
            }

            g.setClip(0, 0, width, height);
            scrollOffset += 2;
        }

        //*****************************************************************
        //
        // Dialogue text
        //
        //*****************************************************************
        if (frame <= 950) {
            g.setClip(0, 0, width, height);
            int color = 0x484848;  // dark grey fade-in start
            boolean active = false;
            int group = 0;

            // Each group starts at 0x484848, adds 592137 per frame and is clamped to 0xffffff,
            // then fades down over its last 16 frames. For group 0, frame 36 gives 0x484848 + 20 *
            // 592137 = 0xfcfcfc, frame 37 exceeds white and is clamped, and frames 125 to 140 step
            // from 0xf6f6f6 down to 0x6f6f6f. Frames 141 and 229 show no text.
            if (frame >= 16 && frame <= 140) {
                active = true;
                group = 0;
                if (frame <= 124) color += (frame - 16) * 592137;
                else color = 0xffffff - (16 - (140 - frame)) * 592137;
            }
            else if (frame >= 142 && frame <= 228) {
                active = true;
                group = 1;
                if (frame <= 212) color += (frame - 142) * 592137;
                else color = 0xffffff - (16 - (228 - frame)) * 592137;
            }
            else if (frame >= 230 && frame <= 290) {
                active = true;
                group = 2;
                if (frame <= 274) color += (frame - 230) * 592137;
                else color = 0xffffff - (16 - (290 - frame)) * 592137;
            }

            if (color > 0xffffff) color = 0xffffff;
            else if (color < 0x484848) color = 0x484848;

            if (active) {
                for (int i = 0; i < creditLines[group].length; i++) {
                    // Lines are 21 pixels apart and centered as a block, so a group of four lines
                    // starts at y 104 - 42 = 62.
                    int y = 0 + (height >> 1) - creditLines[group].length * 21 / 2 + i * 21;
                    g.setColor(color);
                    int x = width >> 1;
                    g.drawText(creditLines[group][i], x, y, 17);
                }
            }
        }

        //*****************************************************************
        //
        // OP logo (slides up)
        //
        //*****************************************************************
        if (frame >= 300) {
            // Rises 2 pixels per frame from a start 15 pixels plus its own height above the
            // bottom, and never stops.
            g.drawSprite(opLogo, width >> 1, height - 15 - opLogo.getHeight() - ((frame - 300) << 1), 17);
        }

        //*****************************************************************
        //
        // End logo
        //
        //*****************************************************************
        if (frame >= 770) g.drawSprite(endLogo, width >> 1, height >> 1, 3);

        g.drawSprite(footerLogo, width >> 1, height, 33);
    }

    /**
     * Drops the image references, so render must not run afterward.
     */
    public final void releaseImages() {
        footerLogo = null;
        endLogo = null;
        titleImage = null;
        opLogo = null;
    }

    private ImageWrapper opLogo;
    private ImageWrapper endLogo;
    private ImageWrapper footerLogo;
    /**
     * Shared clock for tick and render.
     */
    private int frame;
    private ImageWrapper titleImage;
}
