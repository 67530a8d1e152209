import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The race, and the translucent drawing helpers the menus use.
 */
final class RaceScene {

    static int carIndex;

    int trackNumber;

    int raceMode;

    boolean paused;

    int pauseSelection;

    boolean quit;

    boolean raceOver;

    RaceScene(GameScreen game, int track, int car, int mode, int laps) {
        trackNumber = track;
        carIndex = car;
        raceMode = mode;
        RaceCache.scene = this;
    }

    void update() {
    }

    void paint(Graphics g, Image backdrop) {
    }

    void onKeyPressed(int code) {
    }

    void onKeyReleased(int code) {
    }

    void release() {
    }

    /**
     * Blends the ARGB colour over the area.
     */
    static void fillTranslucentRect(Graphics g, int argb, int x, int y, int w, int h) {
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        w = Math.min(x + w, g.getClipX() + g.getClipWidth()) - left;
        h = Math.min(y + h, g.getClipY() + g.getClipHeight()) - top;

        if (w > 0 && h > 0) {
            int[] pixels = new int[w * h];

            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = argb;
            }

            g.drawRGB(pixels, 0, w, left, top, w, h, true);
        }
    }

    static void drawTranslucentPanel(Graphics g, int argb, int x, int y, int w, int h) {
        fillTranslucentRect(g, argb, x, y, w, h);
        g.setColor(12045259);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * A centred panel with the text wrapped to fit it.
     */
    static void drawMessageBox(Graphics g, String text) {
        text = GameScreen.textFont.wrap(text, 112);
        GameScreen.textFont.setPalette(0);
        GameScreen.textFont.measure(text);
        int h = BitmapFont.textHeight + 12;
        drawTranslucentPanel(g, -1608507360, 4, 80 - h / 2, 120, h);
        GameScreen.textFont.drawLines(g, text, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
    }
}
