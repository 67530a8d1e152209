import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An lcdui Image with the drawing calls the screens use.
 */
final class SpriteImage {

    private final Image image;

    private SpriteImage(Image image) {
        this.image = image;
    }

    /**
     * Throws when the resource is missing.
     */
    static SpriteImage load(String path) throws java.io.IOException {
        return new SpriteImage(Image.createImage(path));
    }

    /**
     * Draws nothing for null.
     */
    static void draw(Graphics g, SpriteImage sprite, int x, int y, int anchor) {
        if (sprite != null) {
            g.drawImage(sprite.image, x, y, anchor);
        }
    }

    void drawFrame(Graphics g, int srcX, int srcY, int w, int h, int transform, int x, int y, int anchor) {
        g.drawRegion(image, srcX, srcY, w, h, transform, x, y, anchor);
    }

    int getWidth() {
        return image.getWidth();
    }

    int getHeight() {
        return image.getHeight();
    }
}
