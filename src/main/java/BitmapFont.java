import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap text for the 128x160 screen. commonData (pack entry 0) lists the characters every font
 * covers, in glyph order, as UTF-8. A font entry holds: height, palette count and colours per
 * palette (a byte each), the palettes as big-endian ARGB ints, one width byte per glyph, then per
 * glyph its rows of 1-bit pixels, each row (width + 7) / 8 bytes, high bit first. Pixels take
 * colour 0 of the current palette. A character with no glyph advances like a space.
 */
final class BitmapFont {

    static byte[] commonData;

    /**
     * Height in pixels of the text last measured.
     */
    static int textHeight;

    private static String characters;

    private byte[] data;

    private int height;

    private int colors;

    private int[] palettes;

    private int[] widths;

    private int[] glyphStart;

    private Image[][] glyphImages;

    private int palette;

    private int spacing;

    void load(byte[] data, int offset) {
        try {
            characters = new String(commonData, "UTF-8");
        } catch (java.io.UnsupportedEncodingException exception) {
            characters = new String(commonData);
        }

        this.data = data;
        height = data[offset++];
        int count = data[offset++];
        colors = data[offset++];
        palettes = new int[count * colors];

        for (int i = 0; i < palettes.length; i++, offset += 4) {
            palettes[i] = (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
        }

        widths = new int[characters.length()];
        glyphStart = new int[widths.length];

        for (int i = 0; i < widths.length; i++) {
            widths[i] = data[offset++] & 0xff;
        }

        for (int i = 0; i < widths.length; i++) {
            glyphStart[i] = offset;
            offset += height * ((widths[i] + 7) / 8);
        }

        glyphImages = new Image[count][widths.length];
    }

    /**
     * Spacing back to 0.
     */
    void reset() {
        spacing = 0;
    }

    void setPalette(int palette) {
        this.palette = palette;
    }

    /**
     * Entry index of the palette becomes (old & ~mask) | (color & mask).
     */
    void setPaletteColor(int palette, int index, int color, int mask) {
        int entry = palette * colors + index;
        palettes[entry] = palettes[entry] & ~mask | color & mask;
        glyphImages[palette] = new Image[widths.length];
    }

    /**
     * Extra pixels between characters.
     */
    void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    private int advance(char c) {
        int glyph = characters.indexOf(c);

        if (glyph < 0) {
            glyph = characters.indexOf(' ');
        }

        return (glyph < 0 ? height / 3 : widths[glyph]) + spacing;
    }

    private int lineWidth(String line) {
        int width = 0;

        for (int i = 0; i < line.length(); i++) {
            width += advance(line.charAt(i));
        }

        return width;
    }

    /**
     * Returns the widest line of the text and sets textHeight to the height of all its lines.
     */
    int measure(String text) {
        int width = 0;
        int lines = 1;
        int start = 0;

        for (int end; (end = text.indexOf('\n', start)) >= 0; start = end + 1, lines++) {
            width = Math.max(width, lineWidth(text.substring(start, end)));
        }

        textHeight = lines * height;
        return Math.max(width, lineWidth(text.substring(start)));
    }

    void drawString(Graphics g, String text, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= lineWidth(text) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= lineWidth(text);
        }

        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= height;
        }

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int glyph = characters.indexOf(c);

            if (glyph >= 0 && widths[glyph] > 0) {
                if (glyphImages[palette][glyph] == null) {
                    glyphImages[palette][glyph] = glyphImage(glyph);
                }

                g.drawImage(glyphImages[palette][glyph], x, y, Graphics.TOP | Graphics.LEFT);
            }

            x += advance(c);
        }
    }

    private Image glyphImage(int glyph) {
        int width = widths[glyph];
        int rowBytes = (width + 7) / 8;
        int[] argb = new int[width * height];

        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                if ((data[glyphStart[glyph] + row * rowBytes + col / 8] & 0x80 >> col % 8) != 0) {
                    argb[row * width + col] = palettes[palette * colors];
                }
            }
        }

        return Image.createRGBImage(argb, width, height, true);
    }

    /**
     * Lines split at '\n'. The vertical anchor places the whole block, the horizontal one each
     * line.
     */
    void drawLines(Graphics g, String text, int x, int y, int anchor) {
        measure(text);

        if ((anchor & Graphics.VCENTER) != 0) {
            y -= textHeight / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= textHeight;
        }

        int start = 0;

        for (int end; (end = text.indexOf('\n', start)) >= 0; start = end + 1, y += height) {
            drawString(g, text.substring(start, end), x, y, anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT));
        }

        drawString(g, text.substring(start), x, y, anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT));
    }

    void drawLinesById(Graphics g, int id, int x, int y, int anchor) {
        drawLines(g, StringTable.get(0, id), x, y, anchor);
    }

    /**
     * Also breaks at spaces so that every line fits the screen width.
     */
    void drawWrappedById(Graphics g, int id, int x, int y, int anchor) {
        drawLines(g, wrap(StringTable.get(0, id), 124), x, y, anchor);
    }

    String wrap(String text, int width) {
        StringBuffer out = new StringBuffer();
        int lineStart = 0;
        int lastSpace = -1;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            if (c == '\n') {
                lineStart = out.length() + 1;
                lastSpace = -1;
            } else if (c == ' ') {
                lastSpace = out.length();
            }

            out.append(c);

            if (lastSpace > lineStart && lineWidth(out.toString().substring(lineStart)) > width) {
                out.setCharAt(lastSpace, '\n');
                lineStart = lastSpace + 1;
                lastSpace = -1;
            }
        }

        return out.toString();
    }
}
