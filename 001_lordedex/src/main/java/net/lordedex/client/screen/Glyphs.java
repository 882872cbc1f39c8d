package net.lordedex.client.screen;

/**
 * The small tool marks drawn in one colour: chevrons, ticks, arrows and the map's controls.
 *
 * <p>Each mark is a 9×9 pixel picture, drawn centred on the point it is given, so it sits in
 * a button's 11-px mark slot or on a 9-px text row. A row of the picture is a string, {@code #}
 * for a lit pixel; each run of lit pixels is one fill.
 */
public final class Glyphs {
    /** The side of every mark's picture. */
    private static final int SIZE = 9;

    /**
     * Each picture is nine strings of nine characters; any character but '#' is dark, and rows
     * past the ninth are never expected.
     */
    public enum Mark {
        /** Back, or fold the rail. */
        CHEVRON_LEFT(
                ".........",
                ".....##..",
                "....##...",
                "...##....",
                "..##.....",
                "...##....",
                "....##...",
                ".....##..",
                "........."),
        /** Open, unfold, a card's disclosure. */
        CHEVRON_RIGHT(
                ".........",
                "..##.....",
                "...##....",
                "....##...",
                ".....##..",
                "....##...",
                "...##....",
                "..##.....",
                "........."),
        /** A drop-down, an expanded row. */
        CHEVRON_DOWN(
                ".........",
                ".........",
                ".#.....#.",
                ".##...##.",
                "..##.##..",
                "...###...",
                "....#....",
                ".........",
                "........."),
        /** Signed, voted, done. */
        CHECK(
                ".........",
                "........#",
                ".......##",
                "......##.",
                "#....##..",
                "##..##...",
                ".####....",
                "..##.....",
                "........."),
        /** Close, clear, refused. */
        CLEAR(
                ".........",
                ".##...##.",
                "..##.##..",
                "...###...",
                "....#....",
                "...###...",
                "..##.##..",
                ".##...##.",
                "........."),
        PLUS(
                ".........",
                "....#....",
                "....#....",
                "....#....",
                ".#######.",
                "....#....",
                "....#....",
                "....#....",
                "........."),
        MINUS(
                ".........",
                ".........",
                ".........",
                ".........",
                ".#######.",
                ".........",
                ".........",
                ".........",
                "........."),
        /** Money coming in: an arrow down into the tray. */
        IN(
                "....#....",
                "....#....",
                "....#....",
                "..#.#.#..",
                "...###...",
                "....#....",
                ".........",
                "#.......#",
                "#########"),
        /** Money going out: an arrow up out of the tray. */
        OUT(
                "....#....",
                "...###...",
                "..#.#.#..",
                "....#....",
                "....#....",
                "....#....",
                ".........",
                "#.......#",
                "#########"),
        /** A pencil. */
        EDIT(
                ".......#.",
                "......###",
                ".....###.",
                "....###..",
                "...###...",
                "..###....",
                ".###.....",
                ".##......",
                "#........"),
        /** A link: an arrow up and out. */
        GOTO(
                ".........",
                "..######.",
                "......##.",
                ".....#.#.",
                "....#..#.",
                "...#...#.",
                "..#......",
                ".#.......",
                "........."),
        /** A road between its verges. */
        WAY(
                ".#.....#.",
                ".#..#..#.",
                ".#..#..#.",
                ".#.....#.",
                ".#.....#.",
                ".#..#..#.",
                ".#..#..#.",
                ".#.....#.",
                ".#.....#."),
        TRASH(
                "...###...",
                "#########",
                ".#.....#.",
                ".#.#.#.#.",
                ".#.#.#.#.",
                ".#.#.#.#.",
                ".#.....#.",
                "..#####..",
                "........."),
        /** A magnifying glass. */
        SEARCH(
                ".###.....",
                "#...#....",
                "#...#....",
                "#...#....",
                ".###.....",
                "....##...",
                ".....##..",
                "......##.",
                "........."),
        /** An hourglass with the sand still high. */
        SANDS(
                ".........",
                ".#######.",
                "..#####..",
                "...###...",
                "....#....",
                "...#.#...",
                "..#.#.#..",
                ".#######.",
                "........."),
        /** A map pin. */
        MARK(
                "...###...",
                "..#####..",
                ".###.###.",
                ".##...##.",
                ".###.###.",
                "..#####..",
                "...###...",
                "....#....",
                "....#...."),
        /** A key, for the legend. */
        KEY(
                ".........",
                ".........",
                ".###.....",
                "#...#....",
                "#...#####",
                "#...#.#.#",
                ".###.....",
                ".........",
                "........."),
        /** A house, for the player's own land. */
        HOLDINGS(
                "....#....",
                "...###...",
                "..#####..",
                ".#######.",
                "..#...#..",
                "..#...#..",
                "..#.#.#..",
                "..#.#.#..",
                "..#####.."),
        /** Cross hairs: here, recentre. */
        HERE(
                "....#....",
                "....#....",
                "..#####..",
                "..#...#..",
                "###.#.###",
                "..#...#..",
                "..#####..",
                "....#....",
                "....#...."),
        HELP(
                "..#####..",
                ".##...##.",
                "......##.",
                ".....##..",
                "....##...",
                "....##...",
                ".........",
                "....##...",
                "........."),
        EYE(
                ".........",
                ".........",
                "..#####..",
                ".#..#..#.",
                "#..###..#",
                ".#..#..#.",
                "..#####..",
                ".........",
                "........."),
        /** The eye struck through. */
        EYE_OFF(
                "........#",
                ".......#.",
                "..#####..",
                ".#...#.#.",
                "#...#...#",
                ".#.#...#.",
                "..#####..",
                ".#.......",
                "#........"),
        /** A warning sign: something is happening now. */
        ALARM(
                "....#....",
                "...#.#...",
                "...#.#...",
                "..#.#.#..",
                "..#.#.#..",
                ".#.....#.",
                ".#..#..#.",
                "#.......#",
                "#########");

        /** The lit runs, three numbers each: column, row and length. */
        private final int[] runs;

        /**
         * Runs are read left to right and top to bottom, so the draw order follows the picture's
         * reading order.
         */
        Mark(String... rows) {
            // Sized for one run per pixel of a 9×9 picture, which no picture can exceed; rows
            // longer than SIZE, or more than SIZE rows, would outgrow this buffer.
            int[] found = new int[SIZE * SIZE * 3];
            int count = 0;
            for (int y = 0; y < rows.length; y++) {
                String row = rows[y];
                int x = 0;
                while (x < row.length()) {
                    // Only '#' is lit; '.' or any other character is skipped as dark.
                    if (row.charAt(x) != '#') {
                        x++;
                        continue;
                    }
                    int from = x;
                    while (x < row.length() && row.charAt(x) == '#') x++;
                    found[count++] = from;
                    found[count++] = y;
                    // The run's length is the count of '#' just passed: "..##....." gives column
                    // 2, length 2.
                    found[count++] = x - from;
                }
            }
            // Trimmed to the runs found, so draw() steps by three over exactly those and nothing
            // else.
            this.runs = java.util.Arrays.copyOf(found, count);
        }
    }

    /**
     * Only static drawing; no instances.
     */
    private Glyphs() {}

    /** Draws {@code mark} centred on ({@code cx}, {@code cy}) in {@code argb}; a null mark draws nothing. */
    public static void draw(Gfx g, Mark mark, int cx, int cy, int argb) {
        // A null Gfx also draws nothing.
        if (g == null || mark == null) return;
        // SIZE / 2 is 4, so column 4 of the picture lands on cx: with cx = 10 the picture spans 6
        // to 14.
        int left = cx - SIZE / 2;
        int top = cy - SIZE / 2;
        int[] runs = mark.runs;
        for (int i = 0; i < runs.length; i += 3) {
            int x = left + runs[i];
            int y = top + runs[i + 1];
            // One fill per run, one pixel high, from the run's first column to just past its last.
            g.fill(x, y, x + runs[i + 2], y + 1, argb);
        }
    }
}
