import javax.microedition.lcdui.Graphics;

/**
 * The five cars and the car screen. Car 1 is the starter; the others are won in reward order.
 * The car is drawn as flat-shaded boxes in its body colour, here and in the race.
 */
final class VehicleData {

    static final int starterCar = 1;

    static final int secondCar = 0;

    static final int thirdCar = 2;

    static final int fourthCar = 3;

    static final int fifthCar = 4;

    /**
     * File name parts of /Res/logo_<name>.png.
     */
    static final String[] brandNames = {"falk", "kito", "varetti", "ambry", "sorrani"};

    /**
     * Country per car, the frame of flag_car.png and an index into countryNameIds.
     */
    static final int[] countryOf = {1, 2, 0, 3, 0};

    static final int[] countryNameIds = {15, 16, 17, 18};

    // per car: {engine a, engine b, power, 0-100 km/h in hundredths of a second, top speed km/h}
    static final int[][] stats = {{3, 0, 265, 560, 245},
            {2, 0, 180, 720, 210},
            {3, 6, 330, 490, 270},
            {4, 6, 410, 440, 290},
            {5, 2, 520, 380, 320}};

    static final int[] bodyColors = {0x2060d0, 0xd02020, 0xf0c000, 0x20a040, 0xe0e0e0};

    // boxes of the model, {x0, x1, y0, y1, z0, z1} in tenths of a metre, the front at +z, then
    // the colour, -1 for the body colour
    private static final int[][] model = {{-9, -7, 0, 5, 11, 17, 0x202020},
            {7, 9, 0, 5, 11, 17, 0x202020},
            {-9, -7, 0, 5, -17, -11, 0x202020},
            {7, 9, 0, 5, -17, -11, 0x202020},
            {-8, 8, 2, 7, -22, 22, -1},
            {-7, 7, 7, 11, -12, 6, 0x304060}};

    int selected;

    private boolean[] unlocked;

    /**
     * Degrees the car on the car screen has turned.
     */
    private int viewAngle;

    VehicleData(boolean[] unlocked) {
        this.unlocked = unlocked;

        while (selected < count() - 1 && !unlocked[selected]) {
            selected++;
        }
    }

    int count() {
        return stats.length;
    }

    boolean isUnlocked(int car) {
        return unlocked[car];
    }

    void setUnlocked(boolean[] flags) {
        unlocked = flags;
    }

    /**
     * Cyclic, and locked cars are included.
     */
    void scroll(boolean right) {
        selected = (selected + (right ? 1 : count() - 1)) % count();
    }

    int nameId() {
        return 10 + selected;
    }

    void resetView() {
        viewAngle = 30;
    }

    /**
     * The selected car in the band y 47 to 103, turning a step each frame.
     */
    void paint(Graphics g) {
        drawCar(g, selected, viewAngle, 64, 82, 20);
        viewAngle = (viewAngle + 6) % 360;
    }

    void release() {
        unlocked = null;
    }

    /**
     * Draws a car turned by angle degrees (0 shows its back), seen a little from above; the
     * point (x, y) is under the car's middle and scale is pixels per metre.
     */
    static void drawCar(Graphics g, int car, int angle, int x, int y, int scale) {
        double sin = Math.sin(Math.toRadians(angle));
        double cos = Math.cos(Math.toRadians(angle));
        double[] depth = new double[model.length];
        int[] order = new int[model.length];

        for (int i = 0; i < model.length; i++) {
            order[i] = i;
            depth[i] = (model[i][4] + model[i][5]) * cos - (model[i][0] + model[i][1]) * sin;

            for (int j = i; j > 0 && depth[order[j]] > depth[order[j - 1]]; j--) {
                int swap = order[j];
                order[j] = order[j - 1];
                order[j - 1] = swap;
            }
        }

        for (int i = 0; i < model.length; i++) {
            int[] box = model[order[i]];
            int color = box[6] < 0 ? bodyColors[car] : box[6];

            // faces: {axis 0 x, 1 y, 2 z; which end 0 or 1}
            for (int face = 0; face < 6; face++) {
                int axis = face / 2;
                int end = face % 2;
                double sign = end == 0 ? -1 : 1;
                // the face's normal turned and tilted: depth part and light
                double nx = axis == 0 ? sign * cos : axis == 2 ? sign * sin : 0;
                double nz = axis == 0 ? -sign * sin : axis == 2 ? sign * cos : 0;
                double ny = axis == 1 ? sign : 0;

                if (nz * 0.94 - ny * 0.34 >= 0) {
                    continue;
                }

                double light = 0.5 + 0.5 * Math.max(0, ny * 0.8 - nz * 0.4 - nx * 0.3);
                g.setColor((int) ((color >> 16 & 0xff) * light) << 16 | (int) ((color >> 8 & 0xff) * light) << 8 | (int) ((color & 0xff) * light));
                int[] px = new int[4];
                int[] py = new int[4];

                for (int corner = 0; corner < 4; corner++) {
                    // corners of the face in order around it
                    int a = corner == 1 || corner == 2 ? 1 : 0;
                    int b = corner >= 2 ? 1 : 0;
                    int[] c = new int[3];
                    c[axis] = end;
                    c[(axis + 1) % 3] = a;
                    c[(axis + 2) % 3] = b;
                    double bx = box[c[0]] / 10.0;
                    double by = box[2 + c[1]] / 10.0;
                    double bz = box[4 + c[2]] / 10.0;
                    double rx = bx * cos + bz * sin;
                    double rz = bz * cos - bx * sin;
                    px[corner] = x + (int) (rx * scale);
                    py[corner] = y - (int) ((by * 0.94 + rz * 0.34) * scale);
                }

                g.fillTriangle(px[0], py[0], px[1], py[1], px[2], py[2]);
                g.fillTriangle(px[0], py[0], px[2], py[2], px[3], py[3]);
            }
        }
    }
}
