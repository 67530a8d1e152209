/**
 * The current race and its track data. RaceScene sets both when built; GameScreen clears them.
 */
final class RaceCache {

    static RaceScene scene;

    static int[][] track;
}
