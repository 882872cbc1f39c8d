package net.lordedex.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.lordedex.money.Currency;

/**
 * A figure drawn in the guide instead of a paragraph that describes it: either
 * a texture with numbered callouts, or a flow of items, tags, keys and buttons
 * joined by arrows and pluses.
 */
interface FigureArt {
    /** The extra density the textures were cut at. */
    int DENSITY = 2;

    /** A recipe's slot: an item's own size, not the slot's. */
    int ICON = 16;

    /** The height it takes in {@code room} pixels of width. */
    int heightAt(Font font, int room);

    /** Draw in {@code at}, showing tooltips for what is under the mouse. */
    void draw(Gfx graphics, Font font, Rect at, int mouseX, int mouseY);

    /** Whether every thing it refers to is still in the game. */
    boolean available();

    /** What to say instead of drawing it. */
    List<String> legend();

    /** A texture from the guide's folder, with numbered callouts over it. */
    static FigureArt picture(String namespace, String path, int width, int height,
            Callout... callouts) {
        // tryParse gives null for an invalid location, which makes the figure unavailable instead
        // of failing here.
        return new Picture(ResourceLocation.tryParse(namespace + ":textures/gui/guide/" + path + ".png"),
                width, height, java.util.List.of(callouts));
    }

    // --- A picture -------------------------------------------------------

    /** Which number, where in the image, and what it is. */
    record Callout(int number, int x, int y, String item) {
    }

    static Callout callout(int number, int x, int y, String item) {
        return new Callout(number, x, y, item);
    }

    static FigureArt flow(Node... nodes) {
        return new Flow(List.of(nodes));
    }

    /** A texture of {@code width} by {@code height}, drawn doubled when there is room. */
    record Picture(ResourceLocation texture, int width, int height, List<Callout> callouts)
            implements FigureArt {

        private int scale(int room) {
            // heightAt() and draw() must be given the same room, or the height reserved and the
            // size drawn differ.
            return width * 2 <= room ? 2 : 1;
        }

        @Override
        public int heightAt(Font font, int room) {
            return height * scale(room);
        }

        @Override
        public void draw(Gfx graphics, Font font, Rect at, int mouseX, int mouseY) {
            int scale = scale(at.width());
            int x = at.x() + Math.max(0, (at.width() - width * scale) / 2);
            int y = at.y();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // The texture is cut at DENSITY times the figure's size and sampled whole into width *
            // scale pixels. An 80-wide figure is a 160-pixel texture, drawn 160 wide when doubled
            // and halved when not.
            graphics.raw().blit(texture, x, y, width * scale, height * scale, 0.0F, 0.0F,
                    width * DENSITY, height * DENSITY, width * DENSITY, height * DENSITY);
            RenderSystem.disableBlend();
            // A callout answers the mouse within a few pixels of its point.
            int reach = 5 * scale;
            for (Callout callout : callouts) {
                int cx = x + callout.x() * scale;
                int cy = y + callout.y() * scale;
                if (Math.abs(mouseX - cx) <= reach && Math.abs(mouseY - cy) <= reach) {
                    graphics.setTooltipForNextFrame(Component.literal(callout.number() + " "
                            + Things.nameOf(callout.item())), mouseX, mouseY);
                }
            }
        }

        @Override
        public boolean available() {
            return texture != null && callouts.stream().allMatch(callout -> known(callout.item()));
        }

        @Override
        public List<String> legend() {
            List<String> said = new java.util.ArrayList<>();
            for (Callout callout : callouts) said.add(callout.number() + " " + Things.nameOf(callout.item()));
            // Always one line. With no callouts it is one empty line, where a flow gives none.
            return List.of(String.join(" · ", said));
        }
    }

    /** Whether {@code id} names an item or a block that is registered. */
    static boolean known(String id) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        // An id counts if it names either an item or a block.
        return key != null && (BuiltInRegistries.ITEM.containsKey(key) || BuiltInRegistries.BLOCK.containsKey(key));
    }

    /** What joins two nodes: an arrow leads to the next, a plus puts two together. */
    enum Join {
        ARROW, PLUS
    }

    /** One step of a flow - items, a tag, a sprite, a key, a tab, a button or a tab rail. */
    final class Node {

        private enum Kind {
            ITEMS, TAG, SPRITE, KEY, TAB, BUTTON, RAIL
        }

        private final Kind kind;
        private final List<String> ids;
        private final String sprite;
        private final String key;
        /** A thing named at draw time - a key's caps are the held key's, not a string's. */
        private final Supplier<String> keyName;
        /**
         * The join stored on a node leads into it from the node before. The first node's join is
         * never drawn.
         */
        private Join join = Join.ARROW;

        private Node(Kind kind, List<String> ids, String sprite, String key,
                Supplier<String> keyName) {
            this.kind = kind;
            this.ids = ids;
            this.sprite = sprite;
            this.key = key;
            this.keyName = keyName;
        }

        /** Sprite/label pairs, drawn as one tab rail. */
        static Node rail(String... spritesAndKeys) {
            return new Node(Kind.RAIL, List.of(spritesAndKeys), null, null, null);
        }

        private int railCount() {
            // Ids are sprite/label pairs; an unpaired last entry is ignored.
            return ids.size() / 2;
        }

        static Node item(String... ids) {
            return new Node(Kind.ITEMS, List.of(ids), null, null, null);
        }

        /** The metal ingots, keeping only those the currency gives a worth. */
        static Node metals() {
            // "metal" is the marker stacks() filters on, not a label. The name and legend use the
            // items' own names.
            return new Node(Kind.ITEMS, List.of(
                            "minecraft:iron_ingot",
                            "minecraft:gold_ingot",
                            "minecraft:netherite_ingot"),
                    null, "metal", null);
        }

        static Node tag(String tag) {
            return new Node(Kind.TAG, List.of(tag), null, null, null);
        }

        static Node sprite(String sprite, String key) {
            return new Node(Kind.SPRITE, List.of(), sprite, key, null);
        }

        static Node key(Supplier<String> name) {
            return new Node(Kind.KEY, List.of(), null, null, name);
        }

        static Node tab(String sprite, String key) {
            return new Node(Kind.TAB, List.of(), sprite, key, null);
        }

        static Node button(String key) {
            return new Node(Kind.BUTTON, List.of(), null, key, null);
        }

        /** Joins this node to the one before it with a plus instead of an arrow. */
        Node with() {
            join = Join.PLUS;
            return this;
        }

        private boolean pictured() {
            return kind == Kind.ITEMS || kind == Kind.TAG || kind == Kind.SPRITE || kind == Kind.RAIL;
        }

        /** Every item it may show: the members of its tag, or its listed items that exist. */
        private List<ItemStack> stacks() {
            List<ItemStack> stacks = new java.util.ArrayList<>();
            if (kind == Kind.TAG) {
                // An invalid tag id or an empty tag gives no stacks, so the node is unavailable.
                ResourceLocation id = ResourceLocation.tryParse(ids.get(0));
                if (id != null) {
                    for (Holder<Item> entry : BuiltInRegistries.ITEM.getTagOrEmpty(
                            TagKey.create(Registries.ITEM, id))) {
                        stacks.add(new ItemStack(entry.value()));
                    }
                }
                return stacks;
            }
            for (String id : ids) {
                ResourceLocation key = ResourceLocation.tryParse(id);
                if (key == null) continue;
                BuiltInRegistries.ITEM.getOptional(key).ifPresent(item -> {
                    // Only the metals node filters; an ingot with no worth is left out.
                    if (!"metal".equals(this.key) || Currency.worthOf(item) > 0) {
                        stacks.add(new ItemStack(item));
                    }
                });
            }
            return stacks;
        }

        /** The one shown now - the stacks take turns, one a second. */
        private net.minecraft.world.item.ItemStack shown() {
            List<net.minecraft.world.item.ItemStack> stacks = stacks();
            if (stacks.isEmpty()) return net.minecraft.world.item.ItemStack.EMPTY;
            // Turns once a second. With three stacks, at 7.5 seconds 7 % 3 = 1 shows the second
            // one.
            return stacks.get((int) (Util.getMillis() / 1000 % stacks.size()));
        }

        /** Whether there is anything to put in it. */
        boolean available() {
            return switch (kind) {
                case ITEMS, TAG -> !stacks().isEmpty();
                case SPRITE, KEY, TAB, BUTTON, RAIL -> true;
            };
        }

        /** Its name as shown now, for a tooltip. */
        String name() {
            return switch (kind) {
                case ITEMS, TAG -> shown().getHoverName().getString();
                case SPRITE, TAB, BUTTON -> I18n.get(key);
                case KEY -> keyName.get();
                case RAIL -> {
                    List<String> names = new java.util.ArrayList<>();
                    // Odd positions hold the labels' translation keys.
                    for (int i = 0; i < railCount(); i++) names.add(I18n.get(ids.get(i * 2 + 1)));
                    yield String.join(" · ", names);
                }
            };
        }

        /**
         * Its one name, for the legend: items and tags are named by their first
         * member rather than by the one currently shown.
         */
        String legendName() {
            if (kind != Kind.ITEMS && kind != Kind.TAG) return name();
            List<net.minecraft.world.item.ItemStack> stacks = stacks();
            return stacks.isEmpty() ? "" : stacks.get(0).getHoverName().getString();
        }

        int width(Font font) {
            return switch (kind) {
                case ITEMS, TAG, SPRITE -> ICON;
                // The label plus 4 pixels of inset each side, matching draw(), and never narrower
                // than an item.
                case KEY -> Math.max(ICON, font.width(keyName.get()) + 6 + 2);
                // 3 pixels of padding, the 16-pixel icon and 3 more before the label, then 3 after
                // it, as draw() places them.
                case TAB -> 19 + font.width(I18n.get(key)) + 6;
                // 6 pixels of padding each side, as draw() fits the label.
                case BUTTON -> font.width(I18n.get(key)) + 12;
                // Three tabs come to 3 * 17 - 1 + 6 = 56: the last gap is dropped and there are 3
                // pixels of padding each side.
                case RAIL -> railCount() * 17 - 1 + 6;
            };
        }

        /**
         * Drawn from the top-left of {@code cell}; text is centred vertically
         * against the cell's own height.
         */
        void draw(Gfx graphics, Font font, Rect cell) {
            int textY = cell.y() + (cell.height() - 9) / 2 + 1;
            switch (kind) {
                case ITEMS, TAG -> graphics.item(shown(), cell.x(), cell.y());
                case SPRITE -> graphics.icon(sprite, cell.x(), cell.y());
                case KEY -> {
                    Skin.plate(graphics, cell);
                    Ui.fitted(graphics, font, keyName.get(), cell.x() + 3 + 1, textY,
                            cell.width() - 6 - 2, 0xFFF2EFE6);
                }
                case TAB -> {
                    Skin.well(graphics, cell);
                    graphics.icon(sprite, cell.x() + 3, cell.y());
                    int textX = cell.x() + 3 + ICON + 3;
                    Ui.fitted(graphics, font, I18n.get(key), textX, textY, cell.right() - 3 - textX,
                            0xFFF2EFE6);
                }
                case BUTTON -> {
                    Skin.plate(graphics, cell, 0xFF5A3A16, 0xFF3E2810, 0xFFE0842A);
                    Ui.fitted(graphics, font, I18n.get(key), cell.x() + 6, textY, cell.width() - 12,
                            0xFFF2EFE6);
                }
                case RAIL -> {
                    Skin.well(graphics, cell);
                    for (int i = 0; i < railCount(); i++) {
                        // Even positions hold the sprites. Tabs are 17 apart: a 16-pixel icon and
                        // a 1-pixel gap.
                        graphics.icon(ids.get(i * 2), cell.x() + 3 + i * 17, cell.y());
                    }
                }
            }
        }
    }

    /**
     * Nodes across, wrapping to keep the join that led to them: the arrow is
     * never stranded at the end of a line with its node moved to the next.
     */
    record Flow(List<Node> nodes) implements FigureArt {

        private record Placed(Node node, Rect cell, int jointX) {
        }

        private static final int JOINT = 13;

        private List<Placed> lay(Font font, Rect at) {
            List<Placed> placed = new java.util.ArrayList<>();
            int x = at.x();
            int y = at.y();
            for (int i = 0; i < nodes.size(); i++) {
                Node node = nodes.get(i);
                // A node is never wider than a line less its joint, so it always fits on a fresh
                // line. Only the first node, which has no joint, may take the whole width.
                int width = Math.min(at.width() - (i == 0 ? 0 : JOINT), node.width(font));
                int joint = i == 0 ? 0 : JOINT;
                // The joint is counted with its node, so a wrapped node takes its arrow or plus to
                // the start of the new line.
                if (i > 0 && x + joint + width > at.right()) {
                    x = at.x();
                    // Rows are 22 apart: a 16-pixel cell and a 6-pixel gap.
                    y += 22;
                }
                // -1 marks the first node, which has no joint; draw() tests for it.
                int jointX = i == 0 ? -1 : x;
                x += joint;
                // Every cell is ICON high whatever its kind, and key, tab and button text is
                // centred against that height.
                placed.add(new Placed(node, new Rect(x, y, width, ICON), jointX));
                x += width;
            }
            return placed;
        }

        @Override
        public int heightAt(Font font, int width) {
            // Laid out at the origin by the same rules as draw(), so the height is the last row's
            // bottom. Two rows give 22 + 16 = 38.
            List<Placed> placed = lay(font, new Rect(0, 0, width, 0));
            return placed.isEmpty() ? 0 : placed.get(placed.size() - 1).cell().bottom();
        }

        @Override
        public void draw(Gfx graphics, Font font, Rect at, int mouseX, int mouseY) {
            for (Placed placed : lay(font, at)) {
                Rect cell = placed.cell();
                if (placed.jointX() >= 0) {
                    int middle = cell.y() + ICON / 2;
                    if (placed.node().join == Join.PLUS) {
                        // The plus is centred in the 13-pixel joint. The 7-pixel arrow starts 3
                        // pixels in, leaving 3 each side.
                        plus(graphics, placed.jointX() + JOINT / 2, middle, 0xFFE0842A);
                    } else {
                        arrow(graphics, placed.jointX() + 3, middle, 0xFFE0842A);
                    }
                }
                placed.node().draw(graphics, font, cell);
                // Only pictured nodes get a tooltip; keys, tabs and buttons carry their own text.
                if (placed.node().pictured() && cell.contains(mouseX, mouseY)) {
                    graphics.setTooltipForNextFrame(Component.literal(placed.node().name()), mouseX, mouseY);
                }
            }
        }

        @Override
        public boolean available() {
            return nodes.stream().allMatch(Node::available);
        }

        @Override
        public List<String> legend() {
            List<String> said = new java.util.ArrayList<>();
            for (Node node : nodes) if (node.pictured()) said.add(node.legendName());
            // When no node is pictured there is no legend line at all.
            return said.isEmpty() ? java.util.List.of() : List.of(String.join(" · ", said));
        }
    }

    /** A pixelated arrow. */
    static void arrow(Gfx graphics, int x, int middle, int colour) {
        graphics.fill(x, middle - 1, x + 4, middle + 1, colour);            // shaft
        graphics.fill(x + 4, middle - 3, x + 5, middle + 3, colour);        // head
        graphics.fill(x + 5, middle - 2, x + 6, middle + 2, colour);
        graphics.fill(x + 6, middle - 1, x + 7, middle + 1, colour);
    }

    /** A pixelated plus. */
    static void plus(Gfx graphics, int centre, int middle, int colour) {
        graphics.fill(centre - 3, middle - 1, centre + 4, middle + 1, colour);
        graphics.fill(centre - 1, middle - 3, centre + 1, middle + 4, colour);
    }
}
