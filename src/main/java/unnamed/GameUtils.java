/*
 * Static helpers shared across the game: music playback by index, volume presets, text wrapping
 * into lines, rectangle overlap tests, loading UTF-8 text resources, full-screen fills,
 * fixed-point wrappers and a screen fade. The fade keeps its state in static fields. setFadeMode
 * starts it, updateFade steps alpha by 16 per call and drawFade paints it, all reading the same
 * fadeState, fadeAlpha and fadeColors.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

public final class GameUtils {
    /**
     * Base names of MIDI tracks, which playMusic plays by index as /au/<name>.mid.
     */
    private static String[] musicFiles;
    /**
     * Volume presets for setVolumeLevel, index 0 to 2.
     */
    public static final int[] volumeLevels;
    public static final int halfVolumeLevel;
    /**
     * ASCII and full-width punctuation marks that splitText keeps on the line they follow.
     */
    private static char[] punctuationChars;
    /**
     * Fade direction: 2 raises alpha, 1 lowers it, and 0 means idle, so drawFade paints nothing.
     */
    public static int fadeState;
    private static int fadeAlpha;
    /**
     * One 20 by 20 tile of the fade color with a row length of 20; all 400 entries hold the same
     * value.
     */
    private static int[] fadeColors;
    
    static {
        musicFiles = new String[] { "menu", "fail", "clear", "0_app", "op", "menu_intro", "0_intro", "sce1", "sce2", "sce2", "sce5", "sce3", "sce3", "sce4", "sce4", "sce5", "sce1" };
        volumeLevels = new int[] { 100, 60, 40 };
        halfVolumeLevel = FixedMath.piFixed >> 1;
        punctuationChars = new char[] { '?', '\uff1f', '\uff01', '!', '\u3001', ',', '\uff0c', '.', '.', '.', '\u3002' };
        GameUtils.fadeColors = new int[400];
    }
    
    public static boolean isNotEmpty(final Vector vector) {
        return vector != null && vector.size() > 0;
    }
    
    public static void playMusic(final int n, final boolean b) {
        // Indexes outside musicFiles are ignored and no sound call is made.
        if (n >= 0 && n < GameUtils.musicFiles.length) {
            SoundManager.play("/au/" + GameUtils.musicFiles[n] + ".mid", b);
        }
    }
    
    public static void setVolumeLevel(final int n) {
        // n must be 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException.
        SoundManager.setVolume(GameUtils.volumeLevels[n]);
    }
    
    private static boolean isPunctuation(final char c) {
        for (int i = 0; i < GameUtils.punctuationChars.length; ++i) {
            if (c == GameUtils.punctuationChars[i]) {
                return true;
            }
        }
        return false;
    }
    
    // '|' starts a new line; when wrapping, a line also ends after lineLength characters,
    // taking along a punctuation mark that directly follows
    public static String[] splitText(final String s, final int lineLength, final boolean b) {
        // Null or empty text gives null rather than an empty array.
        if (s == null || s.equals("")) {
            return null;
        }
        final StringBuffer sb = new StringBuffer();
        final Vector v = new Vector<String>();
        for (int i = 0; i < s.length(); ++i) {
            final char char1 = s.charAt(i);
            // The last character ends the final line, and a trailing '|' is dropped, so "ab|"
            // gives just "ab".
            if (i + 1 >= s.length()) {
                if (char1 != '|') {
                    sb.append(char1);
                }
                v.addElement((sb.length() == 0) ? " " : sb.toString());
                break;
            }
            if (char1 == '|') {
                // Empty lines are stored as one space, so callers never get an empty string.
                if (sb.length() == 0) {
                    v.addElement(" ");
                }
                else {
                    v.addElement(sb.toString());
                }
                if (sb.length() > 0) {
                    sb.delete(0, sb.length());
                }
            }
            else {
                sb.append(char1);
                // Example with lineLength 4: "abcd!ef" gives "abcd!" and "ef", because the '!'
                // directly follows the cut and joins the first line.
                if (b && lineLength > 0 && sb.length() >= lineLength) {
                    if (i + 1 < s.length() && isPunctuation(s.charAt(i + 1))) {
                        ++i;
                        sb.append(s.charAt(i));
                    }
                    v.addElement(sb.toString());
                    sb.delete(0, sb.length());
                    // A '|' right after a cut is skipped so that it adds no empty line: "abcd|ef"
                    // gives "abcd" and "ef".
                    if (i + 1 < s.length() && s.charAt(i + 1) == '|') {
                        ++i;
                    }
                }
            }
        }
        if (v.size() > 0) {
            final String[] array = new String[v.size()];
            for (int i = 0; i < v.size(); ++i) {
                array[i] = (String)v.elementAt(i);
            }
            return array;
        }
        return null;
    }
    
    /**
     * Rectangles are given as x, y, width, height. The comparisons are strict, so rectangles that
     * only share an edge, such as (0,0,10,10) and (10,0,5,5), do not overlap. The sums are
     * computed in int, so short inputs cannot wrap.
     */
    public static boolean overlaps(final short n, final short n2, final short n3, final short n4, final short n5, final short n6, final short n7, final short n8) {
        return n5 < n + n3 && n5 + n7 > n && n6 < n2 + n4 && n6 + n8 > n2;
    }
    
    public static boolean overlaps(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        return n5 < n + n3 && n5 + n7 > n && n6 < n2 + n4 && n6 + n8 > n2;
    }
    
    public static boolean overlaps(final int[] array, final int[] array2) {
        return array2[0] < array[0] + array[2] && array2[0] + array2[2] > array[0] && array2[1] < array[1] + array[3] && array2[1] + array2[3] > array[1];
    }
    
    public static boolean overlaps(final short[] array, final short[] array2) {
        // Unlike the int array form, null arrays give false here.
        return array != null && array2 != null && array2[0] < array[0] + array[2] && array2[0] + array2[2] > array[0] && array2[1] < array[1] + array[3] && array2[1] + array2[3] > array[1];
    }
    
    // Splits CR LF terminated text into lines and strips a leading byte order mark
    private static String[] parseLines(final String s) {
        // The array is sized by the count of newline characters and filled at each CR, skipping
        // the LF after it; text after the last CR is not kept. A leading '?' is removed just like
        // the byte order mark. With no newline the array is empty and reading element 0 throws,
        // which readLines turns into null.
        int n = 0;
        Object o = null;
        int n2 = 0;
        int beginIndex = 0;
        final String s2 = s;
        int indexOf = 0;
        while ((indexOf = s2.indexOf("\n", indexOf)) != -1) {
            ++indexOf;
            ++n2;
        }
        n = n2;
        o = new String[n2];
        int n3 = 0;
        while ((n = s.indexOf(13, beginIndex)) != -1) {
            ((String[])o)[n3++] = s.substring(beginIndex, n);
            beginIndex = n + 2;
        }
        if (((String[])o)[0] != null && ((String[])o)[0].length() > 0) {
            final StringBuffer sb = new StringBuffer(new String(((String)((String[])o)[0]).toCharArray()));
            Integer n4;
            if ((n4 = new Integer(sb.charAt(0))).hashCode() == 63 || n4.hashCode() == 65279 || n4.hashCode() == -257) {
                sb.deleteCharAt(0);
            }
            ((String[])o)[0] = sb.toString();
        }
        return (String[])o;
    }
    
    public static final String[] readLines(final String s) {
        try {
            // Returns null when the resource is missing or any step throws.
            return parseLines(new String(readResource(s), "UTF-8"));
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Copies the stream one byte at a time. Names resolve as class-path resources relative to
     * java.lang.String, so absolute names start with '/'. Returns null if the resource is not
     * found or reading fails.
     */
    private static byte[] readResource(final String s) {
        InputStream inputStream = null;
        byte[] byteArray = null;
        try {
            if ((inputStream = "".getClass().getResourceAsStream(s)) != null) {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                for (int read = inputStream.read(); read >= 0; read = inputStream.read()) {
                    dataOutputStream.writeByte(read);
                }
                byteArray = byteArrayOutputStream.toByteArray();
                byteArrayOutputStream.close();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // The stream is closed on both the normal and the failing path.
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        }
        return byteArray;
    }
    
    public static void drawSprite(final Painter painter, final SpriteImage spriteImage, final int n, final int n2, final int n3) {
        if (spriteImage != null) {
            painter.drawImage(spriteImage, n, n2, n3);
        }
    }
    
    public static void renderScene(final Painter painter, final int color) {
        // Fills the whole GameConstants.WIDTH by HEIGHT area with one color.
        painter.setColor(color);
        painter.fillRect(0, 0, GameConstants.WIDTH, GameConstants.HEIGHT);
    }
    
    public static final int roundToInt(final int n) {
        return FixedMath.roundToInt(n);
    }
    
    public static final int fromInt(final int n) {
        return FixedMath.fromInt(n);
    }
    
    public static void setFadeMode(final int fadeState) {
        // Starting a fade: mode 2 begins at alpha 0 and mode 1 at 255, while other modes keep the
        // current alpha. The tile colors are rebuilt right away so drawFade matches.
        switch (GameUtils.fadeState = fadeState) {
            case 2: {
                GameUtils.fadeAlpha = 0;
                break;
            }
            case 1: {
                GameUtils.fadeAlpha = 255;
                break;
            }
        }
        // black with the fade alpha in the top byte
        final int n = 0x0 | GameUtils.fadeAlpha << 24 & 0xFF000000;
        for (int i = 0; i < GameUtils.fadeColors.length; ++i) {
            GameUtils.fadeColors[i] = n;
        }
    }
    
    public static void updateFade() {
        // Steps alpha by 16 per call. Example for mode 2: 0, 16, ..., 240, then 256 clamped to 255
        // on the 16th call, which also sets fadeState to 0, so drawFade stops drawing.
        switch (GameUtils.fadeState) {
            case 2: {
                final int fadeAlpha = GameUtils.fadeAlpha + 16;
                GameUtils.fadeAlpha = fadeAlpha;
                if (fadeAlpha >= 255) {
                    GameUtils.fadeAlpha = 255;
                    GameUtils.fadeState = 0;
                    break;
                }
                break;
            }
            case 1: {
                final int fadeAlpha2 = GameUtils.fadeAlpha - 16;
                GameUtils.fadeAlpha = fadeAlpha2;
                if (fadeAlpha2 <= 0) {
                    GameUtils.fadeAlpha = 0;
                    GameUtils.fadeState = 0;
                    break;
                }
                break;
            }
        }
        final int n = 0x0 | GameUtils.fadeAlpha << 24 & 0xFF000000;
        for (int i = 0; i < GameUtils.fadeColors.length; ++i) {
            GameUtils.fadeColors[i] = n;
        }
    }
    
    public static void drawFade(final Painter painter) {
        if (GameUtils.fadeState == 0) {
            return;
        }
        int n = GameConstants.WIDTH;
        int n2 = GameConstants.HEIGHT;
        // Sub-stage mode 3 uses a fixed 320 by 240 area instead of the screen size.
        if (StageManager.subStageMode == 3) {
            n = 320;
            n2 = 240;
        }
        // cover the screen with 20x20 tiles of the fade color
        for (int i = 0; i < n / 20 + 1; ++i) {
            // The extra tile per axis covers any remainder: a width of 330 gives 17 columns
            // reaching 340.
            for (int j = 0; j < n2 / 20 + 1; ++j) {
                painter.drawRGB(GameUtils.fadeColors, 0, 20, i * 20, j * 20, 20, 20, true);
            }
        }
    }
    
    /**
     * Returns its argument unchanged; callers wrap plain offsets in it.
     */
    public static int identity(final int n) {
        return n;
    }
}
