package net.lordedex.client.screen;

/**
 * The court's ballot: the bench's roll, and nothing else.
 */
final class CouncilPane extends Pane {
    /**
     * Built as the bench roll, passing null for its second argument.
     */
    private final RollView roll = new RollView(RollView.Roll.BENCH, null);

    /** Resets the roll so the ballot shows. */
    void showBallot() { roll.reset(); }

    @Override
    void build(Rect area) {
        content = area;
        roll.build(screen, area);
    }

    @Override void draw(Gfx g, int mx, int my) { roll.draw(g, mx, my); }

    @Override
    boolean click(int mx, int my, int button) { return roll.click(mx, my); }

    @Override
    boolean scroll(double mx, double my, double dy) { return roll.scroll(mx, my, dy); }

    /**
     * Leaving resets the roll, so coming back opens on the ballot.
     */
    @Override void leave() { roll.reset(); }

    @Override
    GuideTopic guideTopic() { return GuideTopic.COURT; }
}
