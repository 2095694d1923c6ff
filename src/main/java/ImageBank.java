import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bank of palette images. Stream format: palette count, colours per palette (a byte each), the
 * palettes as 32-bit little-endian ARGB, a 16-bit little-endian frame count, then per frame its
 * 16-bit offset x and y, width and height (a byte each) and one colour index per pixel. Index 0 is
 * transparent. Frames are turned into ARGB per palette when first drawn.
 */
final class ImageBank {
    /**
     * Shared by all banks: the drawing target, and the size of the frame last selected.
     */
    static Graphics graphics;
    static int width;
    static int height;

    int[][] palettes;
    int[] colors;
    int[][][] rgbCache;
    /** Per frame: offset x, offset y, width, height. */
    short[][] frames;
    private byte[][] pixels;
    private int palette;

    /** Reads one bank and leaves the stream at the next one. */
    void load(InputStream in) {
        try {
            int paletteCount = in.read();
            int colorCount = in.read();
            palettes = new int[paletteCount][colorCount];
            for (int p = 0; p < paletteCount; ++p) {
                for (int c = 0; c < colorCount; ++c) {
                    // Low half first, giving the 32-bit little-endian colour.
                    palettes[p][c] = read16(in) | read16(in) << 16;
                }
            }

            int frameCount = read16(in);
            frames = new short[frameCount][4];
            pixels = new byte[frameCount][];
            for (int f = 0; f < frameCount; ++f) {
                // Cast to short so 0xffff reads back as -1, which allows negative offsets.
                frames[f][0] = (short) read16(in);
                frames[f][1] = (short) read16(in);
                frames[f][2] = (short) in.read();
                frames[f][3] = (short) in.read();
                pixels[f] = new byte[frames[f][2] * frames[f][3]];
                in.read(pixels[f]);
            }

            // Per palette, filled on first use by applyPalette and draw.
            rgbCache = new int[paletteCount][][];
        } catch (IOException e) {
        }
    }

    private static int read16(InputStream in) throws IOException {
        // Masking turns the -1 of an ended stream into 255, never a negative value.
        return in.read() & 255 | (in.read() & 255) << 8;
    }

    void select(int frame) {
        width = frames[frame][2];
        height = frames[frame][3];
    }

    void applyPalette(int p) {
        palette = p;
        colors = palettes[p];
        if (rgbCache[p] == null) {
            rgbCache[p] = new int[frames.length][];
        }
    }

    /** Draws a frame at its offset from (x, y) on the static graphics; this game's flags are 0. */
    void draw(int frame, int x, int y, int flags) {
        select(frame);
        // Before any applyPalette call, this uses palette 0.
        if (colors == null || rgbCache[palette] == null) {
            applyPalette(palette);
        }

        int[] rgb = rgbCache[palette][frame];
        if (rgb == null) {
            rgb = new int[width * height];
            for (int i = 0; i < rgb.length; ++i) {
                int index = pixels[frame][i] & 255;
                // Index 0 becomes ARGB 0, fully transparent. Every other index must be below the
                // palette's colour count.
                rgb[i] = index == 0 ? 0 : colors[index];
            }
            rgbCache[palette][frame] = rgb;
        }

        // Image.createRGBImage rejects a zero width or height. Anchor 20 is TOP | LEFT.
        if (rgb.length > 0) {
            // As an image, so that the host clips and blends it as a phone's drawRGB would.
            graphics.drawImage(Image.createRGBImage(rgb, width, height, true), x + frames[frame][0], y + frames[frame][1], 20);
        }
    }
}
