package net.lordedex.client.screen;

/**
 * What you have: your {@linkplain BankPane balance} and your
 * {@linkplain StorePane goods}, the two ways to hold things.
 *
 * <p>One tab that selects the face, rather than two tabs that each show a
 * part of it; the two panes stay separate and this only picks which is shown.
 */
final class AssetsPane extends Pane {
    /** Which face the tab last carried, so the next visit opens on the same one. */
    private static boolean goods;

    private final BankPane bank;
    private final StorePane store;

    AssetsPane(BankPane bank, StorePane store) {
        this.bank = bank;
        this.store = store;
    }

    /** Asks for the coin face; harmless to say every visit. */
    void showCoins() {
        turnTo(false);
    }

    /** Asks for the goods face; harmless to say every visit. */
    void showGoods() {
        turnTo(true);
    }

    /** Switches faces, letting the face being left go first. */
    private void turnTo(boolean picked) {
        // Only a real change calls leave(), so repeated requests for the same face do nothing.
        if (picked != goods) {
            // Must run before goods flips, since shown() reads goods to pick the face being left.
            shown().leave();
            goods = picked;
        }
    }

    BankPane bank() {
        return bank;
    }

    /** The face being looked at. */
    private Pane shown() {
        return goods ? store : bank;
    }

    /** The face picker at the given width. */
    private SegmentedTabs faces(int width) {
        return screen.tabsFor(width, "polis.ui.assets_coins", "polis.ui.assets_goods");
    }

    @Override
    long dataRevision() {
        return shown().dataRevision();
    }

    @Override
    void build(Rect area) {
        content = area;
        // both faces are attached, whichever one is shown
        bank.attach(screen);
        store.attach(screen);
        SegmentedTabs faces = faces(area.width());
        // Index 1 is goods, matching the order of the labels in faces().
        screen.addTabs(faces, area.withHeight(faces.height()), goods ? 1 : 0, index -> {
            turnTo(index == 1);
            // A rebuild is needed so the newly chosen face gets its area built.
            screen.rebuild();
        });
        // The face gets the area below the picker, with a 6-pixel gap.
        shown().build(area.belowTop(faces.height() + 6));
    }

    @Override
    void draw(Gfx graphics, int mouseX, int mouseY) {
        shown().draw(graphics, mouseX, mouseY);
    }

    @Override
    boolean click(int mouseX, int mouseY, int button) {
        return shown().click(mouseX, mouseY, button);
    }

    @Override
    boolean scroll(double mouseX, double mouseY, double amount) {
        return shown().scroll(mouseX, mouseY, amount);
    }

    @Override
    boolean key(int keyCode) {
        return shown().key(keyCode);
    }

    @Override
    boolean ownsVerticalArrows() {
        return shown().ownsVerticalArrows();
    }

    @Override
    boolean back() {
        return shown().back();
    }

    @Override
    boolean drag(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return shown().drag(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    void release(int button) {
        shown().release(button);
    }

    @Override
    void leave() {
        shown().leave();
    }

    @Override
    void closed() {
        // Both faces are closed, since build() attaches both whichever is shown.
        bank.closed();
        store.closed();
    }

    @Override
    GuideTopic guideTopic() {
        return GuideTopic.MONEY;
    }
}
