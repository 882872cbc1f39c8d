package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.lordedex.client.ClientState;
import net.lordedex.client.Faces;

/**
 * The plenary floor: seats laid out as a hemicycle of concentric rows around the roll figure.
 *
 * <p>Rows share out the seats in proportion to their radius, by largest remainder. The whole plan
 * scales down through {@link #SIZES} and is drawn horizontally centred; if even the smallest size
 * does not fit, no plan is made.
 */
final class Hemicycle {

    /**
     * Seat sizes tried in order, largest first
     */
    static final int[] SIZES = {24, 16, 8};

    private static final String FIGURE = "polis.ui.roll_figure";
    /** Time for one seat to rise into place, and the delay between consecutive seats */
    private static final float RISE_MILLIS = 180f;
    private static final float STAGGER_MILLIS = 30f;
    /** Free space kept around a seat and around the figure, in pixels */
    private static final int ROW_GAP = 3;
    private static final int CLEARANCE = ROW_GAP;
    /**
     * How far a seat travels while rising into place
     */
    private static final int RISE_PIXELS = 4;
    /** Safety bound on the radius search */
    private static final int MAX_RADIUS_STEPS = 4096;

    /**
     * One seat, with its angle and the radius of its row
     */
    record Seat(Rect box, double angle, int radius) {

        /**
         * The same seat moved by {@code (dx, dy)}
         */
        Seat moved(int dx, int dy) {
            return new Seat(box.offset(dx, dy), angle, radius);
        }
    }

    /**
     * A settled layout; every seat and the figure lie inside {@link #bounds}
     */
    record Plan(int size, List<Seat> seats, Rect bounds, int centreX, int baseY,
                int outer, int inner, Rect figure, boolean big) {

        /**
         * The side of a seat's box, avatar and frame included
         */
        int outerSize() {
            return Avatar.outer(size);
        }

        /**
         * The same plan moved by {@code (dx, dy)}
         */
        Plan moved(int dx, int dy) {
            List<Seat> next = new ArrayList<>(seats.size());
            for (Seat seat : seats) {
                next.add(seat.moved(dx, dy));
            }
            return new Plan(size, next, bounds.offset(dx, dy), centreX + dx, baseY + dy,
                    outer, inner, figure.offset(dx, dy), big);
        }
    }

    private Plan plan;
    private List<ClientState.SeatRow> sitting = List.of();
    private int floor;
    private String figure = "";
    private Anim.Value[] hovers = new Anim.Value[0];
    private long enteredAt = Anim.now();

    /**
     * Rows for {@code seatCount} seats: about one row per 7.5 seats, rounded up, at least one
     */
    static int rowsFor(int seatCount) {
        // Worked values: 7 seats give 28/15 = 1 row, 8 give 30/15 = 2, 15 give 44/15 = 2 and 16
        // give 46/15 = 3.
        return Math.max(1, (2 * seatCount + 14) / 15);
    }

    /**
     * The plan at the largest size that fits inside {@code floor}, centred horizontally and aligned
     * to its top; {@code null} when the count is not positive, the room is empty, or no size fits
     */
    static Plan plan(Font font, int seatCount, Rect floor) {
        if (seatCount <= 0 || floor.width() <= 0 || floor.height() <= 0) {
            return null;
        }
        for (int size : SIZES) {
            Plan plan = at(font, seatCount, size);
            if (plan.bounds.width() <= floor.width() && plan.bounds.height() <= floor.height()) {
                return plan.moved(floor.x() + (floor.width() - plan.bounds.width()) / 2 - plan.bounds.x(),
                        floor.y() - plan.bounds.y());
            }
        }
        return null;
    }

    /**
     * The height of the plan at the smallest seat size, or {@code 0} when it does not fit in
     * {@code width} or there are no seats
     */
    static int smallestHeight(Font font, int seatCount, int width) {
        if (seatCount <= 0) {
            return 0;
        }
        Plan plan = at(font, seatCount, SIZES[SIZES.length - 1]);
        return plan.bounds.width() <= width ? plan.bounds.height() : 0;
    }

    /**
     * The plan at one seat size, before placement. The figure sits at the centre of the base line;
     * the radius grows until no seat comes within {@link #CLEARANCE} of the figure and no two seats
     * crowd each other
     */
    private static Plan at(Font font, int seatCount, int size) {
        int seatOuter = Avatar.outer(size);
        int reach = seatOuter + CLEARANCE;
        // the row pitch leaves room for diagonal neighbours, plus one pixel
        int pitch = (int) Math.ceil(reach * Math.sqrt(2.0)) + 1;
        int rows = rowsFor(seatCount);
        boolean big = size >= 16;
        int scale = big ? 2 : 1;
        // The figure is sized as if every seat were taken. Layout later draws it with the seated
        // count, which never exceeds the roll count.
        String line = I18n.get(FIGURE, seatCount, seatCount);
        int glyphWidth = font.width(line) * scale;
        // The font's line height is 9 pixels, doubled with the text when seats are big.
        int glyphHeight = 9 * scale;
        // This is the distance from the origin to the figure's top corners, so a seat at radius
        // margin clears the whole text box by CLEARANCE.
        int margin = (int) Math.ceil(Math.hypot(glyphWidth / 2.0, glyphHeight)) + CLEARANCE;
        // The figure's bottom edge lines up with the bottom of the seats centred on the base line,
        // at angles 0 and pi.
        Rect figure = new Rect(-glyphWidth / 2, seatOuter / 2 - glyphHeight, glyphWidth, glyphHeight);

        // The search starts with the inner row at margin plus half a seat and grows one pixel per
        // step. Each step rebuilds every seat and rechecks every pair.
        int radius = margin + seatOuter / 2 + (rows - 1) * pitch;
        List<Seat> seats = seatsAt(seatCount, rows, radius, pitch, seatOuter);
        // After MAX_RADIUS_STEPS the last layout is kept, whether or not it passes the check.
        for (int step = 0; step < MAX_RADIUS_STEPS && !clear(seats, reach, figure); step++) {
            radius++;
            seats = seatsAt(seatCount, rows, radius, pitch, seatOuter);
        }
        // Bounds start from the figure, so the figure lies inside them even with no seats.
        int minX = figure.x();
        int minY = figure.y();
        int maxX = figure.right();
        int maxY = figure.bottom();
        for (Seat seat : seats) {
            minX = Math.min(minX, seat.box.x());
            minY = Math.min(minY, seat.box.y());
            maxX = Math.max(maxX, seat.box.right());
            maxY = Math.max(maxY, seat.box.bottom());
        }
        // The origin is the centre of the base line, and moved() shifts centreX and baseY with
        // everything else. inner is the radius of the innermost row.
        return new Plan(size, seats, new Rect(minX, minY, maxX - minX, maxY - minY),
                0, 0, radius, radius - (rows - 1) * pitch, figure, big);
    }

    /**
     * The seats with the outermost row at {@code radius}: rows split the total in proportion to
     * their radius, and each row's seats are spread evenly by their centres over the upper half
     * circle. Seats are sorted from left to right, the outer row first at equal angles
     */
    private static List<Seat> seatsAt(int count, int rows, int radius, int pitch, int seatOuter) {
        int[] radii = new int[rows];
        // The radii stand in for the row lengths, since the factor of pi cancels out of every
        // share.
        long circumference = 0;
        for (int r = 0; r < rows; r++) {
            radii[r] = radius - r * pitch;
            circumference += radii[r];
        }
        int[] share = new int[rows];
        double[] remainder = new double[rows];
        int assigned = 0;
        for (int r = 0; r < rows; r++) {
            // Worked shares: 10 seats over radii 50 and 30 (sum 80) give quotas 6.25 and 3.75, so
            // floors of 6 and 3 plus one spare.
            double quota = (double) count * radii[r] / circumference;
            share[r] = (int) Math.floor(quota);
            remainder[r] = quota - share[r];
            assigned += share[r];
        }
        // Each spare goes to the largest remaining fraction, which is the 0.75 row in the example,
        // giving 6 and 4. On ties the outer row wins, and setting the remainder to -1 gives each
        // row at most one spare.
        for (int spare = count - assigned; spare > 0; spare--) {
            int best = 0;
            for (int r = 1; r < rows; r++) {
                if (remainder[r] > remainder[best]) {
                    best = r;
                }
            }
            share[best]++;
            remainder[best] = -1;
        }

        List<Seat> seats = new ArrayList<>(count);
        double half = seatOuter / 2.0;
        for (int r = 0; r < rows; r++) {
            int rowCount = share[r];
            for (int i = 0; i < rowCount; i++) {
                // Angles run from pi at the left end to 0 at the right end. A lone seat sits at
                // the top.
                double theta = rowCount == 1 ? Math.PI / 2
                        : Math.PI - i * Math.PI / (rowCount - 1);
                int left = (int) Math.round(radii[r] * Math.cos(theta) - half);
                // The sine is negated because screen y grows downward, which puts the rows above
                // the base line.
                int top = (int) Math.round(-radii[r] * Math.sin(theta) - half);
                seats.add(new Seat(new Rect(left, top, seatOuter, seatOuter), theta, radii[r]));
            }
        }
        // This order fixes what a seat index means: the occupant in sitting, the hover slot, the
        // rise delay and the quorum split all use it.
        seats.sort(Comparator.<Seat>comparingDouble(s -> s.angle).reversed()
                .thenComparing(Comparator.<Seat>comparingInt(s -> s.radius).reversed()));
        return seats;
    }

    /**
     * Whether no seat comes within {@link #CLEARANCE} of the figure and no two seats are closer
     * than {@code reach} on both axes
     */
    private static boolean clear(List<Seat> seats, int reach, Rect figure) {
        for (int a = 0; a < seats.size(); a++) {
            Rect first = seats.get(a).box;
            // The seat box is widened by CLEARANCE on every side before testing it for overlap
            // with the figure.
            if (first.x() - CLEARANCE < figure.right() && first.right() + CLEARANCE > figure.x()
                    && first.y() - CLEARANCE < figure.bottom() && first.bottom() + CLEARANCE > figure.y()) {
                return false;
            }
            for (int b = a + 1; b < seats.size(); b++) {
                Rect second = seats.get(b).box;
                // All boxes are the same size, so the distance between top-left corners is the
                // distance between boxes. Below reach on both axes, the gap is under CLEARANCE.
                if (Math.max(Math.abs(first.x() - second.x()), Math.abs(first.y() - second.y())) < reach) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Settles the plan for {@code rollCount} seats inside {@code floor}, the seated members, the
     * quorum mark and the roll figure
     */
    Plan layout(Font font, Rect floor, int rollCount, List<ClientState.SeatRow> list, int quorum) {
        this.plan = plan(font, rollCount, floor);
        this.sitting = List.copyOf(list);
        // This holds the quorum as a seat count, read by drawQuorum.
        this.floor = quorum;
        this.figure = I18n.get(FIGURE, Math.min(list.size(), rollCount), rollCount);
        // Existing hover values carry over by index so running hover fades continue. A negative
        // roll count leaves the array empty.
        if (hovers.length != rollCount) {
            Anim.Value[] kept = new Anim.Value[Math.max(0, rollCount)];
            for (int i = 0; i < kept.length; i++) {
                kept[i] = i < hovers.length ? hovers[i] : new Anim.Value();
            }
            hovers = kept;
        }
        return plan;
    }

    /**
     * Restarts the seats' rise animation
     */
    void enter() {
        enteredAt = Anim.now();
    }

    /**
     * Drops the current plan until the next {@link #layout}
     */
    void forget() {
        plan = null;
    }

    Plan plan() {
        return plan;
    }

    /**
     * The seat under {@code (mouseX, mouseY)}, or {@code -1}
     */
    int seatAt(double mouseX, double mouseY) {
        if (plan == null) {
            return -1;
        }
        for (int i = 0; i < plan.seats.size(); i++) {
            if (plan.seats.get(i).box.contains(mouseX, mouseY)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The occupant of a seat, or {@code null} for an empty one
     */
    ClientState.SeatRow occupant(int index) {
        return index >= 0 && index < sitting.size() ? sitting.get(index) : null;
    }

    /**
     * The seat's box by index, or {@code null} when there is no such seat
     */
    Rect seatBox(int index) {
        return plan != null && index >= 0 && index < plan.seats.size()
                ? plan.seats.get(index).box : null;
    }

    /**
     * Draws the quorum line, the seats and the roll figure
     */
    void draw(Gfx graphics, Font font, int mouseX, int mouseY) {
        if (plan == null) {
            return;
        }
        drawQuorum(graphics);
        int hoveredSeat = seatAt(mouseX, mouseY);
        long now = Anim.now();
        for (int i = 0; i < plan.seats.size(); i++) {
            float amount = i < hovers.length
                    ? hovers[i].toward(i == hoveredSeat ? 1 : 0, 55) : 0;
            // Seat i starts rising i * 30 ms after enter() and takes 180 ms. For example, seat 10
            // moves from 300 ms to 480 ms.
            float rise = Anim.easeOut((now - enteredAt - i * STAGGER_MILLIS) / RISE_MILLIS);
            // The rise starts RISE_PIXELS lower on screen and ends at rest, and hovering lifts the
            // seat by the rounded hover amount.
            int lift = Math.round((1 - rise) * RISE_PIXELS) - Math.round(amount);
            Rect stone = plan.seats.get(i).box.offset(0, lift);

            // Seats past the end of the sitting list are drawn empty.
            ClientState.SeatRow deputy = occupant(i);
            if (deputy == null) {
                Avatar.empty(graphics, stone.x(), stone.y(), plan.size);
                if (amount > 0.01f) {
                    Skin.frame(graphics, stone, Skin.mix(0xFF050505, 0xFF8F8A7F, amount));
                }
            } else {
                if (amount > 0.3f) {
                    // a hovered seat casts a shadow
                    Skin.shadow(graphics, stone);
                }
                Avatar.draw(graphics, deputy.player(), deputy.name(), stone.x(), stone.y(),
                        plan.size, Faces.online(deputy.player()));
                if (deputy.me()) {
                    Skin.frame(graphics, stone, Skin.mix(0xFFE0842A, 0xFFF6B45C, 0.5f + amount / 2));
                } else if (amount > 0.01f) {
                    Skin.frame(graphics, stone, Skin.mix(0xFF050505, 0xFFA6A196, amount));
                }
            }
        }
        drawFigure(graphics, font);
    }

    /**
     * Draws a dotted radial line between the last seat within the quorum and the first one past it
     */
    private void drawQuorum(Gfx graphics) {
        List<Seat> seats = plan.seats;
        // A quorum of 0, or one that covers every seat, draws no line. Otherwise both floor - 1
        // and floor are valid indices.
        if (floor <= 0 || floor >= seats.size()) {
            return;
        }
        // Seats are ordered left to right, so the mean angle falls between the two seats that
        // straddle the quorum.
        double theta = (seats.get(floor - 1).angle + seats.get(floor).angle) / 2;
        int reach = plan.outerSize() / 2;
        // The line runs from just inside the inner row to the outer seats' far edge, and stepping
        // by 2 makes it dotted.
        int from = Math.max(0, plan.inner - reach - ROW_GAP);
        int to = plan.outer + reach - 1;
        double dx = Math.cos(theta);
        double dy = Math.sin(theta);
        for (int d = from; d <= to; d += 2) {
            int px = plan.centreX + (int) Math.round(d * dx);
            int py = plan.baseY - (int) Math.round(d * dy);
            graphics.fill(px, py, px + 1, py + 1, 0xFFE0842A);
        }
    }

    private void drawFigure(Gfx graphics, Font font) {
        Rect slot = plan.figure;
        if (plan.big) {
            int width = Gfx.bigWidth(font, figure, 2);
            graphics.bigText(font, figure, slot.centerX() - width / 2, slot.y(), 0xFFF2EFE6, 2);
        } else {
            graphics.centeredText(font, figure, slot.centerX(), slot.y(), 0xFFF2EFE6);
        }
    }
}
