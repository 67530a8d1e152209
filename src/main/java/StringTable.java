/**
 * The game's texts, by table and id. A table is loaded from a text file and an offset file: the
 * offsets are little-endian 16-bit, and string i is the UTF-8 text from offset i to offset i + 1.
 */
final class StringTable {

    private static final String[][] tables = new String[1][];

    static void load(int table, byte[] text, byte[] offsets) throws java.io.UnsupportedEncodingException {
        String[] strings = new String[offsets.length / 2 - 1];

        for (int i = 0; i < strings.length; i++) {
            int start = offsets[2 * i] & 0xff | (offsets[2 * i + 1] & 0xff) << 8;
            int end = offsets[2 * i + 2] & 0xff | (offsets[2 * i + 3] & 0xff) << 8;
            strings[i] = new String(text, start, end - start, "UTF-8");
        }

        tables[table] = strings;
    }

    static String get(int table, int id) {
        return tables[table][id];
    }

    static void clear(int table) {
        tables[table] = null;
    }
}
