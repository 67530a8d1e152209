import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The phone creates it and calls startApp; the game itself runs in GameScreen.
 */
public final class Asphalt3D extends MIDlet {

    static Asphalt3D instance;

    private GameScreen screen;

    public Asphalt3D() {
        instance = this;
    }

    /**
     * The first start creates the game screen, which makes itself current and starts its thread;
     * a start after a pause shows it again.
     */
    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen();
        } else {
            screen.show();
        }
    }

    /**
     * The canvas's hideNotify already pauses the game.
     */
    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
