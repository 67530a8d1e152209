/*
 * Runs one race on one of three built-in tracks and draws it, along with translucent panel helpers
 * that other screens call statically. The constructor fills per-car arrays from VehicleData stats
 * and publishes the scene and its track through RaceCache, which curveAt reads. update advances
 * the race one fixed step per call, the key handlers change the player's controls or the pause and
 * result menus, and paint projects the road and cars from the same arrays. At the end of a race,
 * finish and leave hand the result to GameScreen. release drops the position arrays, so neither
 * update nor paint may run after it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The race, and the translucent drawing helpers the menus use. A track is a closed list of
 * segments {length in metres, curve}; a car is a distance along the track, a lateral offset in
 * road half-widths (beyond 1 it is off the road) and a speed. Car 0 is the player's. Each update
 * is 63 ms of race time.
 */
final class RaceScene {

    /**
     * Indexed by trackNumber - 1. In the first track the segment lengths add up to a lap of 3750
     * m.
     */
    private static final int[][][] tracks = {{{400, 0}, {300, 2}, {250, 0}, {350, -2}, {300, 0}, {200, 3}, {300, 0}, {250, -1}, {400, 0}, {250, -3}, {350, 0}, {300, 1}, {100, 0}},
            {{500, 0}, {300, -2}, {200, 0}, {300, 3}, {400, 0}, {250, -1}, {250, 1}, {300, 0}, {350, -3}, {250, 0}, {300, 2}, {400, 0}, {350, -2}},
            {{300, 0}, {400, 1}, {500, 0}, {300, -3}, {600, 0}, {400, 2}, {300, -2}, {700, 0}, {500, 3}, {400, 0}, {600, -1}, {500, 0}, {400, 2}, {300, -3}, {500, 0}, {400, 1}}};

    /**
     * The same 63 ms that update subtracts from countdown and adds to raceTime, given in seconds;
     * change them together.
     */
    private static final double STEP = 0.063;

    /**
     * Sideways push per unit of curve and metre a second of speed, in half-widths a second.
     */
    private static final double PUSH = 0.007;

    /**
     * Half a car's width, in road half-widths: cars closer than twice this overlap.
     */
    private static final double HALF_CAR = 0.18;

    /**
     * Static, so it holds the player's car from the most recent scene built; paint draws the
     * player's car with it.
     */
    static int carIndex;

    /**
     * Starts at 1, so each array lookup subtracts one.
     */
    int trackNumber;

    /**
     * 25 is a four-car race, 26 a solo run against the best time-attack time, and 27 a two-car
     * chase; finish picks the records array from this value.
     */
    int raceMode;

    boolean paused;

    /**
     * One of the six pause rows, 0 to 5.
     */
    int pauseSelection;

    /**
     * Set by confirming pause row 1, 4 or 5.
     */
    boolean quit;

    boolean raceOver;

    private final GameScreen game;

    private final int laps;

    /**
     * The sum of the segment lengths. Distances are not wrapped, so a lap number and curveAt both
     * derive from it.
     */
    final int lapLength;

    double[] distance;

    double[] lateral;

    double[] speed;

    /**
     * Top speed and acceleration of each car, in metres a second and metres a second squared.
     */
    private double[] topSpeed;

    private double[] acceleration;

    /**
     * Body colour of each car, as a VehicleData car index.
     */
    private int[] bodies;

    private boolean accelerating;

    private boolean braking;

    private int steering;

    /**
     * Milliseconds of the countdown left, then of racing.
     */
    int countdown = 3000;

    int raceTime;

    boolean finished;

    boolean won;

    private boolean newRecord;

    RaceScene(GameScreen game, int track, int car, int mode, int laps) {
        this.game = game;
        this.laps = laps;
        trackNumber = track;
        carIndex = car;
        raceMode = mode;
        RaceCache.scene = this;
        RaceCache.track = tracks[track - 1];
        int length = 0;

        for (int i = 0; i < RaceCache.track.length; i++) {
            length += RaceCache.track[i][0];
        }

        lapLength = length;
        // The car count also sets the length of every per-car array, and position and the HUD show
        // it as the field size.
        int count = mode == 25 ? 4 : mode == 27 ? 2 : 1;
        distance = new double[count];
        lateral = new double[count];
        speed = new double[count];
        topSpeed = new double[count];
        acceleration = new double[count];
        bodies = new int[count];

        for (int i = 0; i < count; i++) {
            // rivals are a little slower than the player's car; the fleeing one starts well ahead
            topSpeed[i] = VehicleData.stats[car][4] / 3.6 * (i == 0 ? 1 : mode == 27 ? 0.92 : 0.87 + 0.03 * i);
            // stats[3] is the 0-100 km/h time in hundredths, and 100 km/h is 27.78 m/s, so 27.78 /
            // (t / 100) = 2778 / t. The starter car's 720 gives about 3.86 m/s². Rivals use the
            // player's car figures too.
            acceleration[i] = 2778.0 / VehicleData.stats[car][3];
            // Rivals start 10, 20 and 30 m ahead of the player, alternating between 0.6 and -0.6
            // of a half-width. Their body colours step by two cars: starter car 1 gives bodies 1,
            // 3, 0, 2.
            distance[i] = mode == 27 && i > 0 ? 150 : 10 * i;
            lateral[i] = i == 0 ? 0 : i % 2 == 0 ? 0.6 : -0.6;
            bodies[i] = (car + 2 * i) % VehicleData.stats.length;
        }
    }

    void update() {
        // While paused or finished, neither the clock nor the cars move.
        if (paused || finished) {
            return;
        }

        // The countdown uses up whole steps before racing begins, so raceTime starts counting only
        // after it reaches zero or below.
        if (countdown > 0) {
            countdown -= 63;
            return;
        }

        raceTime += 63;
        // Scheme 1 accelerates whenever the brake is not held.
        boolean automatic = GameScreen.controlScheme == 1;

        for (int i = 0; i < distance.length; i++) {
            double top = topSpeed[i];

            if (i == 0) {
                int curve = curveAt(distance[0]);
                // Steering gives up to 1.6 half-widths a second, reaching full strength at 15 m/s.
                // A curve of 2 at 50 m/s pushes outward at 2 × 50 × 0.007 = 0.7 a second, about
                // 0.044 per step.
                lateral[0] += (steering * 1.6 * Math.min(1, speed[0] / 15) - curve * speed[0] * PUSH) * STEP;
                lateral[0] = Math.max(-2.5, Math.min(2.5, lateral[0]));

                if (Math.abs(lateral[0]) > 1) {
                    // off the road the top speed drops
                    top *= 0.4;
                }

                // Brake 12 m/s², engine as set up, coasting 2 m/s². Braking wins over the
                // accelerate key.
                if (braking) {
                    speed[0] -= 12 * STEP;
                } else if (accelerating || automatic) {
                    speed[0] += acceleration[0] * STEP;
                } else {
                    speed[0] -= 2 * STEP;
                }

                // Above the top speed the car loses at most 10 m/s² instead of snapping down.
                // Leaving the road at 58 m/s drops the top to about 23 m/s, and speed falls 0.63
                // m/s a step until it gets there.
                if (speed[0] > top) {
                    speed[0] = Math.max(top, speed[0] - 10 * STEP);
                }

                speed[0] = Math.max(0, speed[0]);
            } else {
                // Rivals only ever accelerate to their top speed; they do not steer, except for
                // the chase car.
                speed[i] = Math.min(top, speed[i] + acceleration[i] * STEP);

                if (raceMode == 27) {
                    // the fleeing car weaves across the road
                    lateral[i] = 0.5 * Math.sin(distance[i] / 120);
                } else if (distance[i] > distance[0] && distance[i] - distance[0] < 6 && Math.abs(lateral[i] - lateral[0]) < 2 * HALF_CAR) {
                    // a rival just ahead blocks the player
                    speed[0] = Math.min(speed[0], speed[i]);
                }
            }

            // The player's car moves after its speed is clamped, and a rival's block can still
            // lower speed[0] later in the same loop. Because of that, the player's new distance
            // this step never uses the blocked speed.
            distance[i] += speed[i] * STEP;
        }

        int total = laps * lapLength;

        // Catching is tested before escaping: within 6 m behind the fleeing car, with the cars
        // overlapping sideways, the chase is won even on the step it crosses the finish distance.
        if (raceMode == 27 && distance[1] - distance[0] >= 0 && distance[1] - distance[0] <= 6 && Math.abs(lateral[1] - lateral[0]) < 2 * HALF_CAR) {
            finish(true);
        } else if (raceMode == 27 && distance[1] >= total) {
            finish(false);
        } else if (raceMode != 27 && distance[0] >= total) {
            // A race is won by finishing first; a time attack is won by beating the stored best
            // time-attack time.
            finish(raceMode == 25 ? position() == 1 : raceTime < game.bestTimeAttackTimes[trackNumber - 1]);
        }
    }

    private void finish(boolean won) {
        finished = true;
        this.won = won;
        // before is read before onRaceFinished and compared after it, so a change to this array
        // made inside that call marks a new record.
        int[] best = raceMode == 25 ? game.bestRaceTimes : raceMode == 26 ? game.bestTimeAttackTimes : game.bestChaseTimes;
        int before = best[trackNumber - 1];
        game.onRaceFinished(trackNumber - 1, raceMode, raceTime, won);
        newRecord = best[trackNumber - 1] != before;
    }

    /**
     * 1 for the leader; ahead means farther along.
     */
    int position() {
        int position = 1;

        for (int i = 1; i < distance.length; i++) {
            if (distance[i] > distance[0]) {
                position++;
            }
        }

        return position;
    }

    /**
     * Counted at the line, and no more than the race's laps.
     */
    int lap() {
        // With a lap of 3750 m, a distance of 4000 gives lap 2; after the finish the value stays
        // at the race's lap count.
        return Math.min(laps, (int) (distance[0] / lapLength) + 1);
    }

    private int curveAt(double d) {
        // Paint passes distances up to 4 m behind the start. Their remainder is negative and falls
        // in segment 0. Any other remainder is below lapLength, so the loop always ends inside the
        // table.
        int at = (int) (d % lapLength);

        // On the first track, 800 m goes 800 - 400 - 300 = 100, then 100 - 250 < 0, so segment 2
        // with curve 0.
        for (int i = 0; ; i++) {
            at -= RaceCache.track[i][0];

            if (at < 0) {
                return RaceCache.track[i][1];
            }
        }
    }

    /**
     * After a win in career mode the last race of the event goes on to its rewards and another
     * race to the next one; otherwise the race can be run again.
     */
    private void leave(boolean confirm) {
        // The action number goes to prepareReturn. confirm is true for the right softkey and key
        // 5.
        int action;

        if (game.careerMode && won && game.isEventFinished()) {
            action = 2;
        } else if (game.careerMode && won) {
            action = confirm ? 3 : 1;
        } else {
            action = confirm ? 0 : 4;
        }

        game.prepareReturn(action);
        raceOver = true;
    }

    void onKeyPressed(int code) {
        if (paused) {
            if (code == -1 || code == Canvas.KEY_NUM2) {
                // Adding 5 modulo 6 moves up one row and wraps from row 0 to row 5.
                pauseSelection = (pauseSelection + 5) % 6;
            } else if (code == -2 || code == Canvas.KEY_NUM8) {
                pauseSelection = (pauseSelection + 1) % 6;
            } else if (code == -6 || (code == -5 || code == Canvas.KEY_NUM5) && pauseSelection == 0) {
                paused = false;
            } else if ((code == -5 || code == Canvas.KEY_NUM5) && pauseSelection == 2) {
                // soundOn flips between 0 and 1.
                GameScreen.soundOn = (byte) (1 - GameScreen.soundOn);
                GameScreen.stopSound(32767);
            } else if ((code == -5 || code == Canvas.KEY_NUM5) && pauseSelection == 3) {
                GameScreen.controlScheme = (byte) (1 - GameScreen.controlScheme);
            } else if (code == -5 || code == Canvas.KEY_NUM5) {
                quit = true;
            }
        } else if (finished) {
            if (code == -6 || code == -7 || code == Canvas.KEY_NUM5) {
                leave(code != -6);
            }
        } else if (code == -6) {
            paused = true;
            pauseSelection = 0;
        } else {
            setKey(code, true);
        }
    }

    void onKeyReleased(int code) {
        // Releases reach setKey even when paused or finished, so a key held while the race pauses
        // still clears on release.
        setKey(code, false);
    }

    private void setKey(int code, boolean down) {
        if (code == Canvas.KEY_NUM2) {
            accelerating = down;
        } else if (code == Canvas.KEY_NUM8) {
            braking = down;
        } else if (code == Canvas.KEY_NUM4 || code == Canvas.KEY_NUM6) {
            // KEY_NUM4 and KEY_NUM6 are one code below and above KEY_NUM5, so steering becomes -1
            // or 1. Releasing either key zeroes it, even while the other key is held.
            steering = down ? code - Canvas.KEY_NUM5 : 0;
        }
    }

    void release() {
        distance = null;
        lateral = null;
        speed = null;
    }

    static String formatTime(int ms) {
        int hundredths = ms / 10 % 100;
        // 83456 ms gives 1, then 8 % 6 = 2, 83 % 10 = 3 and hundredths 45, so 1'23"45.
        return ms / 60000 + "'" + (ms / 10000 % 6) + (ms / 1000 % 10) + "\"" + hundredths / 10 + hundredths % 10;
    }

    // screen: horizon y, camera height (m), focal length (px), road half-width (m)
    private static final int HORIZON = 62;

    private static final double HEIGHT = 1.6;

    private static final double FOCAL = 90;

    private static final double HALF_WIDTH = 5;

    /**
     * Each road slice is this many times as far as the one before: 250 to the power 1/60, so
     * that 61 slices reach from 1.2 m to 300 m.
     */
    private static final double RATIO = 1.096391517388348;

    /**
     * The road from behind the player's car, the cars on it, the HUD, and the countdown, pause
     * menu or results over them.
     */
    void paint(Graphics g, Image backdrop) {
        // fillTranslucentRect trims to the current clip, so the full screen is set first.
        g.setClip(0, 0, 128, 160);
        g.setColor(0x5088d8);
        g.fillRect(0, 0, 128, HORIZON);

        if (backdrop != null) {
            g.drawImage(backdrop, 64, HORIZON, Graphics.HCENTER | Graphics.BOTTOM);
        }

        // slices from 1.2 m to 300 m ahead of the camera, which is 4 m behind the car
        double camera = distance[0] - 4;
        // slope gains curve × 0.0004 per metre of depth and roadX gains slope per metre, so curves
        // bend the road centre sideways, more and more with distance.
        double roadX = 0;
        double slope = 0;
        int nearY = 160;
        int nearLeft = 0;
        int nearRight = 0;
        int nearEdge = 0;
        int nearLine = 0;
        double[] centre = new double[61];
        double[] depth = new double[61];

        for (int i = 0; i <= 60; i++) {
            double z = depth[i] = i == 0 ? 1.2 : depth[i - 1] * RATIO;
            double previousZ = i == 0 ? 0 : depth[i - 1];
            slope += curveAt(camera + z) * 0.0004 * (z - previousZ);
            roadX += slope * (z - previousZ);
            centre[i] = roadX;
            // Height 1.6 over depth puts the nearest slice at y 62 + 1.6 × 90 / 1.2 = 182, below
            // the screen, and the 300 m slice at 62. At 10 m the road is 45 px each side of its
            // centre.
            double scale = FOCAL / z;
            int y = HORIZON + (int) (HEIGHT * scale);
            int x = 64 + (int) ((roadX - lateral[0] * HALF_WIDTH) * scale);
            int half = (int) (HALF_WIDTH * scale);
            int edge = half / 8 + 1;
            int line = half / 30 + 1;

            // A band is filled only when its slice lies higher on screen than the last drawn one.
            // Slices that round to the same row merge into the next band, and slice 0 only sets
            // the near edge.
            if (i > 0 && y < nearY) {
                // Colours alternate every 8 m of track: light bands get a white kerb and a centre
                // line, dark ones a red kerb and no line.
                boolean light = ((int) ((camera + z) / 8)) % 2 == 0;
                g.setColor(light ? 0x30a030 : 0x208820);
                g.fillRect(0, y, 128, nearY - y);
                g.setColor(light ? 0xe0e0e0 : 0xc02020);
                // The kerb trapezoid is wider by edge on each side, and the road is painted over
                // it.
                quad(g, nearLeft - nearEdge, nearRight + nearEdge, nearY, x - half - edge, x + half + edge, y);
                g.setColor(light ? 0x707070 : 0x666666);
                quad(g, nearLeft, nearRight, nearY, x - half, x + half, y);

                if (light) {
                    g.setColor(0xf0f0f0);
                    quad(g, (nearLeft + nearRight) / 2 - nearLine, (nearLeft + nearRight) / 2 + nearLine, nearY, x - line, x + line, y);
                }
            }

            if (i == 0 || y < nearY) {
                nearY = y;
                nearLeft = x - half;
                nearRight = x + half;
                nearEdge = edge;
                nearLine = line;
            }
        }

        // the other cars, farthest first, then the player's
        for (int far = 300; far > 0; ) {
            int next = -1;

            for (int i = 1; i < distance.length; i++) {
                double z = distance[i] - camera;

                if (z > 2.5 && z < far && (next < 0 || z > distance[next] - camera)) {
                    next = i;
                }
            }

            if (next < 0) {
                break;
            }

            double z = distance[next] - camera;
            far = (int) z;
            int slice = 0;

            // the nearest slice at or before the car
            while (slice < 59 && depth[slice + 1] <= z) {
                slice++;
            }

            double scale = FOCAL / z;
            VehicleData.drawCar(g, bodies[next], 0, 64 + (int) ((centre[slice] + (lateral[next] - lateral[0]) * HALF_WIDTH) * scale), HORIZON + (int) (HEIGHT * scale), (int) scale);
        }

        // The player's car sits 4 m ahead of the camera, at y 62 + 1.6 × 22.5 = 98 and 22 px per
        // metre, turned 8 degrees while steering.
        VehicleData.drawCar(g, carIndex, steering * 8, 64, HORIZON + (int) (HEIGHT * FOCAL / 4), (int) (FOCAL / 4));
        drawHud(g);
    }

    /**
     * Two triangles fill the trapezoid between the near and far edges.
     */
    private static void quad(Graphics g, int nearLeft, int nearRight, int nearY, int farLeft, int farRight, int farY) {
        g.fillTriangle(nearLeft, nearY, nearRight, nearY, farRight, farY);
        g.fillTriangle(nearLeft, nearY, farRight, farY, farLeft, farY);
    }

    private void drawHud(Graphics g) {
        BitmapFont font = GameScreen.infoFont;
        font.setPalette(0);
        fillTranslucentRect(g, 0x80000000, 0, 0, 128, 24);
        font.drawString(g, formatTime(raceTime), 2, 1, Graphics.LEFT | Graphics.TOP);
        font.drawString(g, StringTable.get(0, 36) + " " + lap() + "/" + laps, 126, 1, Graphics.RIGHT | Graphics.TOP);

        if (raceMode == 25) {
            font.drawString(g, StringTable.get(0, 37) + " " + position() + "/" + distance.length, 2, 12, Graphics.LEFT | Graphics.TOP);
        } else if (raceMode == 26) {
            font.drawString(g, StringTable.get(0, 39) + " " + formatTime(game.bestTimeAttackTimes[trackNumber - 1]), 2, 12, Graphics.LEFT | Graphics.TOP);
        } else {
            // The chase line shows the gap to the fleeing car in whole metres; it goes negative
            // once the player is in front.
            font.drawString(g, StringTable.get(0, 75) + " " + (int) (distance[1] - distance[0]) + StringTable.get(0, 76), 2, 12, Graphics.LEFT | Graphics.TOP);
        }

        fillTranslucentRect(g, 0x80000000, 70, 147, 58, 13);
        font.drawString(g, (int) (speed[0] * 3.6) + StringTable.get(0, 34), 126, 149, Graphics.RIGHT | Graphics.TOP);

        if (countdown > 0) {
            // Adding 999 rounds up: 3000 and 2937 both show 3, and 63 shows 1.
            GameScreen.extraFont.drawString(g, "" + (countdown + 999) / 1000, 64, 50, Graphics.HCENTER | Graphics.VCENTER);
        } else if (raceTime < 800) {
            GameScreen.extraFont.drawString(g, StringTable.get(0, 40), 64, 50, Graphics.HCENTER | Graphics.VCENTER);
        }

        if (paused) {
            drawTranslucentPanel(g, -1608507360, 14, 28, 100, 98);
            font.drawString(g, StringTable.get(0, 43), 64, 32, Graphics.HCENTER | Graphics.TOP);
            // String ids of the six pause rows, in pauseSelection order.
            int[] rows = {92, 41, 128, 101, 42, 72};

            for (int i = 0; i < rows.length; i++) {
                if (i == pauseSelection) {
                    fillTranslucentRect(g, 0xa0c02020, 16, 45 + 13 * i, 96, 12);
                }

                String label = StringTable.get(0, rows[i]);

                if (i == 2) {
                    // Row 2 adds the sound state text, and row 3 shows the control scheme counted
                    // from 1.
                    label += " " + StringTable.get(0, 140 + GameScreen.soundOn);
                } else if (i == 3) {
                    label += " " + (GameScreen.controlScheme + 1);
                }

                GameScreen.textFont.drawString(g, label, 64, 46 + 13 * i, Graphics.HCENTER | Graphics.TOP);
            }
        } else if (finished) {
            drawTranslucentPanel(g, -1608507360, 8, 36, 112, 70);
            font.drawString(g, StringTable.get(0, raceMode == 27 ? (won ? 46 : 47) : won ? 44 : 45), 64, 42, Graphics.HCENTER | Graphics.TOP);
            font.drawString(g, StringTable.get(0, 38) + " " + formatTime(raceTime), 64, 58, Graphics.HCENTER | Graphics.TOP);

            if (raceMode == 25) {
                font.drawString(g, StringTable.get(0, 37) + " " + position() + "/" + distance.length, 64, 72, Graphics.HCENTER | Graphics.TOP);
            }

            if (newRecord) {
                font.drawString(g, StringTable.get(0, 52), 64, 86, Graphics.HCENTER | Graphics.TOP);
            }

            g.setColor(0);
            g.fillRect(0, 147, 128, 13);
            boolean career = game.careerMode && won;
            // The right label matches the three cases in leave. The left label is left out when
            // the career event is over, although the keys still work.
            GameScreen.textFont.drawString(g, StringTable.get(0, career && game.isEventFinished() ? 92 : career ? 70 : 53), 126, 148, Graphics.RIGHT | Graphics.TOP);

            if (!career || !game.isEventFinished()) {
                GameScreen.textFont.drawString(g, StringTable.get(0, 74), 2, 148, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Blends the ARGB colour over the area.
     */
    static void fillTranslucentRect(Graphics g, int argb, int x, int y, int w, int h) {
        // Trimming to the clip keeps the pixel array no larger than the visible part; an area
        // wholly outside the clip draws nothing.
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        w = Math.min(x + w, g.getClipX() + g.getClipWidth()) - left;
        h = Math.min(y + h, g.getClipY() + g.getClipHeight()) - top;

        if (w > 0 && h > 0) {
            int[] pixels = new int[w * h];

            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = argb;
            }

            // With alpha processing on, drawRGB blends each pixel by the colour's alpha; 0x80
            // covers about half.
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
        // wrap inserts line breaks at spaces so that lines fit 112 px. measure then sets
        // textHeight, and the panel is 12 px taller than the text and centred on y 80.
        text = GameScreen.textFont.wrap(text, 112);
        GameScreen.textFont.setPalette(0);
        GameScreen.textFont.measure(text);
        int h = BitmapFont.textHeight + 12;
        drawTranslucentPanel(g, -1608507360, 4, 80 - h / 2, 120, h);
        GameScreen.textFont.drawLines(g, text, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
    }
}
