/**
 * GameScreen keeps a static reference to a sprite font and only tests it for null.
 */
final class SpriteFont {
}
