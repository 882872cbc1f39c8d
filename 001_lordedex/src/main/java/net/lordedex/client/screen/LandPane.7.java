package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.lordedex.client.ClientState;
import net.lordedex.client.Pins;
import net.lordedex.client.Settings;
import net.lordedex.group.Group;
import net.lordedex.land.Title;

/** The land pane: the map of claimed ground with its plot, sieges and marks tabs. */
final class LandPane extends Pane {

	private static final MapCamera camera = new MapCamera();

	/** The key of the title last picked on the map, or {@code null}. */
	private static String selectedTitleKey;

	/** The sub-tabs beside the map. */
	private enum DetailTab {
		PLOT("polis.ui.plot"),
		SIEGES("polis.ui.sieges"),
		MARKS("polis.ui.marks");

		private final String label;

		DetailTab(String label) {
			this.label = label;
		}
	}

	private static DetailTab detailTab = DetailTab.PLOT;

	/** The chunk under the last pick. */
	private static Integer pickedChunkX, pickedChunkZ;

	private Rect landMap;
	private LogView log;
	private static boolean logFace;

	/** Whether a press on the map places a mark. */
	private static boolean placing;

	private final List<Rect> foundRows = new ArrayList<>();
	private final List<MapSearch.Found> foundShown = new ArrayList<>();
	private Rect noteStrip;
	private static Integer focusX;

	private static long focusAt = -1L;
	private static boolean legendOpen;

	/** The plot body's own clip. */
	private Rect plotBody;

	/** The holder's name on the plot, for a click to follow. */
	private Rect holderCard;

	private String holderLink;


	/** The player's homestead and the cities they may bind land to, with their holdings. */
	private void drawMyCities(Gfx graphics, Ui.Column column) {
		Title home = ClientState.homestead();
		List<Group> cities = ClientState.boundable();
		if (home == null && cities.isEmpty()) return;
		if (home != null) {
			column.gap(6);
			screen.line(graphics, column, 10, I18n.get("polis.ui.home_line", home.blockX(), home.blockZ()), -10562642);
			if (PolisScreen.charterClosed(home.owner().toString())) drawShut(graphics, column);
		}
		if (cities.isEmpty()) return;
		column.gap(6);
		if (column.fits(11)) Ui.heading(graphics, font(), column.row(11), I18n.get("polis.ui.my_cities"));
		int minutes = 30;
		boolean any = false;
		for (Group city : cities) {
			int held = city.holdings();
			if (held == 0) continue;
			any = true;
			screen.line(graphics, column, 10,
					Plural.get("polis.ui.city_line", held, city.name(), held, city.upkeep(), minutes),
					-856090);
			if (PolisScreen.charterClosed(city.id().toString())) drawShut(graphics, column);
		}
		if (!any) {
			Ui.paragraph(graphics, font(), column, I18n.get("polis.ui.city_none"), -7370113, 2);
			return;
		}
		Ui.paragraph(graphics, font(), column, I18n.get("polis.ui.land_growth"), -7370113, 3);
	}

	/** Foots a row with the "closed" notice, where the charter is shut. */
	private void drawShut(Gfx graphics, Ui.Column column) {
		if (!column.fits(10)) return;
		Ui.text(graphics, font(), column.row(10).rightOf(10), I18n.get("polis.ui.ground_shut"), -10562642);
	}

	/** A note centred at the foot of the stage, right of the legend; skipped when it does not fit. */
	private void footNote(Gfx graphics, String note, int colour) {
		int width = font().width(note);
		Rect stage = stage();
		int left = legendPlate == null ? stage.x() : legendPlate.right() + 6;
		int room = stage.right() - left;
		if (width + 12 > room - 8) return;
		Rect strip = new Rect(left + (room - width - 8) / 2, stage.bottom() - 9 - 8, width + 8, 13);
		noteStrip = strip;
		graphics.gradient(strip.x(), strip.y(), strip.right(), strip.bottom(),
				Ui.withAlpha(-16250873, 204), Ui.withAlpha(-16316665, 204));
		graphics.text(font(), note, strip.x() + 4, strip.y() + 3, colour, false);
	}

	/** Draws the map's key in the stage's lower left corner, when it is open and there is room for it. */
	private void drawLandLegend(Gfx graphics) {
		legendPlate = null;
		legendHits.clear();
		if (!legendOpen || landMap == null) return;
		List<Key> keys = legendKeys();
		int widest = 0;
		for (Key key : keys) widest = Math.max(widest, font().width(I18n.get(key.label())));
		String head = hidden().isEmpty() ? I18n.get("polis.ui.legend_pick")
				: I18n.get("polis.ui.legend_all", hidden().size());
		Rect room = stage();
		int width = Math.min(room.width() - 8, Math.max(widest + 31, font().width(head) + 12));
		int rows = Math.min(keys.size() + 1, Math.max(0, (room.height() - 8 - 5) / 10));
		if (rows < 3 || width < 60) return;
		int height = rows * 10 + 5;
		legendPlate = new Rect(room.x() + 4, room.bottom() - height - 4, width, height);
		graphics.gradient(legendPlate.x(), legendPlate.y(), legendPlate.right(), legendPlate.bottom(),
				Ui.withAlpha(-14737635, 232), Ui.withAlpha(-15987701, 232));
		Skin.frame(graphics, legendPlate, -10593196);
		Ui.Column legend = new Ui.Column(legendPlate.inset(5, 3));
		// The heading is a hit with an empty label: it shows every layer again.
		Rect heading = legend.row(10);
		legendHits.add(new Hit(heading, ""));
		Ui.fitted(graphics, font(), head, heading.x(), heading.y(), heading.width(),
				hidden().isEmpty() ? -7370113 : -609188, false);
		for (int index = 0; index < rows - 1; index++) {
			Key key = keys.get(index);
			Rect row = legend.row(10);
			legendHits.add(new Hit(row, key.label()));
			legendRow(graphics, row, key, row.contains(screen.hoverX(), screen.hoverY()));
		}
	}

	/** One legend entry: its translation key, swatch colour and how the swatch is drawn. */
	private record Key(String label, int colour, Wash.Form form) {}

	/** One row the legend drew this frame; an empty label is the heading. */
	private record Hit(Rect bounds, String label) {}

	private final List<Hit> legendHits = new ArrayList<>();
	private Rect legendPlate;

	/** The legend's entries: the present keys before the washes, every wash, then the present keys after. */
	private List<Key> legendKeys() {
		List<Key> keys = new ArrayList<>();
		for (Key key : LEGEND_BEFORE_WASHES) if (present(key.label())) keys.add(key);
		for (Wash wash : Wash.values()) {
			keys.add(new Key(wash.label(), wash.form() == Wash.Form.FILL ? wash.colour() : wash.base(), wash.form()));
		}
		for (Key key : LEGEND_AFTER_WASHES) if (present(key.label())) keys.add(key);
		return keys;
	}

	private static final List<Key> LEGEND_BEFORE_WASHES = List.of(
			new Key("polis.ui.legend_focus", -856090, Wash.Form.FILL)
	);

	private static final List<Key> LEGEND_AFTER_WASHES = List.of(
			new Key("polis.ui.legend_frontier", -10562642, Wash.Form.HATCH),
			new Key("polis.ui.legend_dark_zone", -2857905, Wash.Form.FILL),
			new Key("polis.ui.legend_commons", -856090, Wash.Form.FRAME),
			new Key("polis.ui.legend_wonders", -609188, Wash.Form.FILL),
			new Key("polis.ui.legend_damage", -2857905, Wash.Form.FILL),
			new Key("polis.ui.legend_hunt", -2857905, Wash.Form.FILL),
			new Key("polis.ui.legend_outposts", -8599569, Wash.Form.FILL),
			new Key("polis.ui.legend_seeps", -5856874, Wash.Form.FILL),
			new Key("polis.ui.legend_archive", -5856874, Wash.Form.FRAME),
			new Key("polis.ui.legend_marks", -856090, Wash.Form.FILL)
	);

	/** Whether the map currently has anything for this legend entry; unknown entries count as present. */
	private boolean present(String label) {
		return switch (label) {
			case "polis.ui.legend_focus" -> focusX != null;
			case "polis.ui.legend_dark_zone" -> ClientState.hasDarkZone();
			case "polis.ui.legend_commons" -> !ClientState.commonsHere().isEmpty();
			case "polis.ui.legend_wonders" -> !ClientState.wondersHere().isEmpty();
			case "polis.ui.legend_damage" -> !damageByChunk().isEmpty();
			case "polis.ui.legend_hunt" -> ClientState.huntCell() != null || !ClientState.quarry().isEmpty();
			case "polis.ui.legend_outposts" -> {
				String here = ClientState.dimension();
				yield ClientState.outposts().stream().anyMatch(outpost -> outpost.dimension().equals(here));
			}
			case "polis.ui.legend_seeps" -> {
				String here = ClientState.dimension();
				yield ClientState.seeps().stream().anyMatch(seep -> seep.dimension().equals(here));
			}
			case "polis.ui.legend_archive" -> {
				String here = ClientState.dimension();
				yield ClientState.archive().stream().anyMatch(old -> old.dimension().equals(here));
			}
			case "polis.ui.legend_marks" -> !Pins.here().isEmpty();
			default -> true;
		};
	}

	/** Whether the stored hidden layers have been pruned to the known ones yet. */
	private static boolean layersPruned;

	private Rect marksList;

	/** The hidden layers, pruned once to the layers that exist. */
	private static Set<String> hidden() {
		if (!layersPruned) {
			layersPruned = true;
			Settings.keepOnlyLayers(layers());
		}
		return Settings.hiddenLayers();
	}

	/** Every layer label there is: the washes and both legend lists. */
	private static Set<String> layers() {
		Set<String> known = new HashSet<>();
		for (Wash wash : Wash.values()) known.add(wash.label());
		for (Key key : LEGEND_BEFORE_WASHES) known.add(key.label());
		for (Key key : LEGEND_AFTER_WASHES) known.add(key.label());
		return known;
	}

	private static boolean shows(String label) {
		return !hidden().contains(label);
	}

	private void legendRow(Gfx graphics, Rect row, Key key, boolean over) {
		boolean showing = shows(key.label());
		if (over) graphics.fill(row.x() - 3, row.y() - 1, row.right() + 3, row.bottom(), Ui.withAlpha(-856090, 34));
		// The swatch is drawn in the wash's own form.
		Rect swatch = new Rect(row.x(), row.y(), 7, 7);
		if (key.form() == Wash.Form.FRAME) {
			Skin.frame(graphics, new Rect(swatch.x() + 1, swatch.y() + 1, swatch.width() - 2, swatch.height() - 2), key.colour());
		} else if (key.form() == Wash.Form.HATCH) {
			// A faint body with diagonal hatch lines over it.
			graphics.fill(swatch.x(), swatch.y(), swatch.right(), swatch.bottom(), Ui.withAlpha(key.colour(), 48));
			for (int step = -6; step < 7; step += 3)
				for (int along = 0; along < 7; along++) {
					int x = swatch.x() + step + along;
					if (x >= swatch.x() && x < swatch.right()) graphics.fill(x, swatch.y() + along, x + 1, swatch.y() + along + 1, key.colour());
				}
		} else {
			graphics.fill(swatch.x(), swatch.y(), swatch.right(), swatch.bottom(), key.colour());
		}
		Skin.frame(graphics, swatch, -16448251);
		// The check box: filled while the layer is shown.
		Rect box = new Rect(row.right() - 7, row.y(), 7, 7);
		Skin.frame(graphics, box, showing ? -609188 : -16448251);
		if (showing) graphics.fill(box.x() + 2, box.y() + 2, box.right() - 2, box.bottom() - 2, -609188);
		int wordX = swatch.right() + 4;
		Ui.fitted(graphics, font(), I18n.get(key.label()), wordX, row.y(), box.x() - 3 - wordX, showing ? -5856874 : -11119281, false);
	}

	/** A tap on the legend: a layer's row turns that layer off or back on, the
	 *  heading puts every layer back.  {@code true} when the legend took the click. */
	private boolean clickLegend(int mouseX, int mouseY) {
		if (legendPlate == null || !legendPlate.contains(mouseX, mouseY)) return false;
		for (Hit hit : legendHits) {
			if (!hit.bounds().contains(mouseX, mouseY)) continue;
			if (hit.label().isEmpty()) {
				Settings.showEveryLayer();
			} else {
				Settings.hideLayer(hit.label(), shows(hit.label()));
			}
			screen.rebuild();
			return true;
		}
		return true;
	}

	private final ScrollList<Pins.Pin> markRows = new ScrollList<>(31, 28);
	private final List<Rect> markCrosses = new ArrayList<>();
	private final List<Rect> markEdits = new ArrayList<>();
	private final List<Pins.Pin> markShown = new ArrayList<>();

	/** The marks tab: one card a mark, newest first, its colour the card's stripe, a cross to remove it. */
	private void drawMarks(Gfx graphics, Rect area) {
		List<Pins.Pin> rows = Pins.here();
		rows = new ArrayList<>(rows);
		rows.sort((one, other) -> Long.compare(other.at(), one.at()));
		marksList = area;
		markRows.bind(area, rows);
		markCrosses.clear();
		markEdits.clear();
		markShown.clear();
		if (rows.isEmpty()) {
			EmptyState.draw(graphics, font(), area,
					EmptyState.Spec.of("map", "polis.ui.no_marks_title", "polis.ui.no_marks_hint"));
			return;
		}
		graphics.enableScissor(area.x(), area.y(), area.right(), area.bottom());
		for (int index = 0; index < rows.size(); index++) {
			Pins.Pin pin = rows.get(index);
			Rect card = markRows.rowAt(index);
			if (!markRows.showing(card)) continue;
			int stripe = markColour(pin);
			boolean over = card.contains(screen.hoverX(), screen.hoverY());
			Skin.card(graphics, card, screen.hover("mark:" + pin.at(), over), false, stripe);
			graphics.fill(card.x(), card.y(), card.x() + 2, card.bottom(), stripe);
			Rect cross = new Rect(card.right() - 14, card.y() + 4, 10, 10);
			markCrosses.add(cross);
			markShown.add(pin);
			boolean onCross = cross.contains(screen.hoverX(), screen.hoverY());
			Skin.cross(graphics, cross.x() + cross.width() / 2, cross.y() + cross.height() / 2, 3,
					onCross ? -2857905 : -7370113);
			if (onCross) {
				graphics.setTooltipForNextFrame(Component.translatable("polis.ui.mark_remove"), cross.right(), cross.bottom());
			}
			// The edit button sits just left of the cross; death marks have none.
			Rect edit = pin.death() ? null : new Rect(cross.x() - 3 - 11, card.y() + 3, 11, 11);
			markEdits.add(edit);
			if (edit != null) {
				boolean onEdit = edit.contains(screen.hoverX(), screen.hoverY());
				Glyphs.draw(graphics, Glyphs.Mark.EDIT, edit.x() + edit.width() / 2, edit.y() + edit.height() / 2,
						onEdit ? -609188 : -7370113);
				if (onEdit) {
					graphics.setTooltipForNextFrame(Component.translatable("polis.ui.mark_edit"), edit.right(), edit.bottom());
				}
			}
			int end = edit == null ? cross.x() : edit.x();
			Ui.Column inner = new Ui.Column(card.inset(8, 4));
			Rect head = inner.row(10);
			Ui.fitted(graphics, font(), nameOf(pin), head.x(), head.y(), end - 3 - head.x(), -856090);
			Rect where = inner.row(10);
			Ui.text(graphics, font(), where, I18n.get("polis.ui.mark_at", pin.blockX(), pin.blockZ()), ColourPicker.readable(stripe));
		}
		graphics.disableScissor();
		markRows.drawBar(graphics, screen.hoverX(), screen.hoverY());
	}

	/** One siege: an enclosure the server reported, anchored at a chunk. */
	private record Siege(String uuid, String name, int anchorX, int anchorZ, boolean corridor) {}

	/** Parses the reported enclosures; malformed lines are skipped. */
	private static List<Siege> sieges() {
		List<Siege> rows = new ArrayList<>();
		for (String line : ClientState.enclosures()) {
			String[] parts = line.split(";");
			if (parts.length < 4) continue;
			String[] anchor = parts[3].split(":");
			if (anchor.length < 2) continue;
			try {
				rows.add(new Siege(parts[0], parts[1], Integer.parseInt(anchor[0]), Integer.parseInt(anchor[1]), parts.length >= 5));
			} catch (NumberFormatException ignored) {
				// drop it
			}
		}
		return rows;
	}

	private final ScrollList<Siege> siegeRows = new ScrollList<>(31, 28);
	private Rect siegeList;
	private static Integer selAnchorX;
	private static Integer selAnchorZ;
	private static Integer selEndX;
	private static Integer selEndZ;
	private boolean dragSelecting;

	/** The sieges tab: one card a siege, its colour the card's stripe. */
	private void drawSieges(Gfx graphics, Rect area) {
		List<Siege> rows = sieges();
		siegeList = area;
		siegeRows.bind(area, rows);
		if (rows.isEmpty()) {
			EmptyState.draw(graphics, font(), area,
					EmptyState.Spec.of("shield", "polis.ui.no_sieges", "polis.ui.no_sieges_hint"));
			return;
		}
		graphics.enableScissor(area.x(), area.y(), area.right(), area.bottom());
		for (int index = 0; index < rows.size(); index++) {
			Siege siege = rows.get(index);
			Rect card = siegeRows.rowAt(index);
			if (!siegeRows.showing(card)) continue;
			int stripe = siege.corridor() ? -3376729 : -2857905;
			boolean over = card.contains(screen.hoverX(), screen.hoverY());
			Skin.card(graphics, card, screen.hover("siege:" + siege.uuid() + ":" + siege.anchorX() + ":" + siege.anchorZ(), over), false, stripe);
			graphics.fill(card.x(), card.y(), card.x() + 2, card.bottom(), stripe);
			Ui.Column inner = new Ui.Column(card.inset(8, 4));
			Rect head = inner.row(10);
			Ui.fitted(graphics, font(), siege.name(), head.x(), head.y(), head.width(), -856090);
			Rect status = inner.row(10);
			Ui.text(graphics, font(), status, I18n.get(siege.corridor() ? "polis.ui.siege_open" : "polis.ui.siege_sealed", siege.anchorX(), siege.anchorZ()), stripe);
		}
		graphics.disableScissor();
		siegeRows.drawBar(graphics, screen.hoverX(), screen.hoverY());
	}

	/**
	 * The reported offences split into fields, keeping lines of at least ten fields whose tenth
	 * field marks them as against the player ({@code "h"}) or not, as asked.
	 */
	static List<String[]> journalRows(boolean againstMe) {
		List<String[]> rows = new ArrayList<>();
		for (String raw : ClientState.offences()) {
			String[] parts = raw.split(";");
			if (parts.length < 10 || parts[9].equals("h") == againstMe) continue;
			rows.add(parts);
		}
		return rows;
	}

	/** The title picked by key, falling back to the title under the picked chunk. */
	private Title selectedTitle() {
		Title byKey = selectedTitleKey == null ? null : ClientState.titleByKey(selectedTitleKey);
		return byKey != null ? byKey : pickedTitle();
	}

	@Override
	boolean click(int mouseX, int mouseY, int button) {
		if (logFace) return log.click(mouseX, mouseY, button);
		if (clickOverlayPill(mouseX, mouseY)) return true;
		if (detailTab == DetailTab.PLOT && holderCard != null && plotBody != null
				&& plotBody.contains(mouseX, mouseY) && holderCard.contains(mouseX, mouseY)) {
			screen.follow(holderLink);
			return true;
		}
		if (detailTab == DetailTab.MARKS && marksList != null && marksList.contains(mouseX, mouseY)) {
			for (int index = 0; index < markCrosses.size(); index++) {
				if (markCrosses.get(index).contains(mouseX, mouseY)) {
					Pins.remove(markShown.get(index));
					screen.rebuild();
					return true;
				}
				Rect edit = index < markEdits.size() ? markEdits.get(index) : null;
				if (edit != null && edit.contains(mouseX, mouseY)) {
					editMark(markShown.get(index));
					return true;
				}
			}
			Pins.Pin picked = markRows.pick(mouseX, mouseY);
			if (picked == null) return false;
			showFocus(picked.blockX(), picked.blockZ(), false);
			return true;
		}
		if (detailTab == DetailTab.SIEGES && siegeList != null && siegeList.contains(mouseX, mouseY)) {
			Siege picked = siegeRows.pick(mouseX, mouseY);
			if (picked == null) return false;
			detailTab = DetailTab.PLOT;
			// The anchor is a chunk; focus on its block coordinates.
			showFocus(picked.anchorX() << 4, picked.anchorZ() << 4, true);
			return true;
		}
		for (int index = 0; index < foundRows.size(); index++) {
			if (foundRows.get(index).contains(mouseX, mouseY)) {
				goTo(foundShown.get(index));
				screen.rebuild();
				return true;
			}
		}
		if (clickLegend(mouseX, mouseY)) return true;
		if (landMap != null && landMap.contains(mouseX, mouseY)) {
			if (overlaid(mouseX, mouseY)) return true;
			if (placing && button == 0) {
				markAt((int) Math.floor(camera.blockAtX(mouseX)), (int) Math.floor(camera.blockAtZ(mouseY)));
				return true;
			}
			// A shift-press within reach of the player starts a selection; any other press is
			// held here and only acts on release, or pans if it turns into a drag.
			int pressedX = camera.chunkAtX(mouseX);
			int pressedZ = camera.chunkAtZ(mouseY);
			if (button == 0 && Screen.hasShiftDown()
					&& inReachX(pressedX) == pressedX && inReachZ(pressedZ) == pressedZ) {
				beginSelection(pressedX, pressedZ);
				return true;
			}
			pressButton = button;
			pressX = mouseX;
			pressY = mouseY;
			panning = false;
			return true;
		}
		return false;
	}

	/** The press held on the map: which button, where it began, and whether it became a pan. */
	private int pressButton = -1;
	private double pressX, pressY;
	private boolean panning;
	private static final double CLICK_SLOP = 3.0D;
	private static final int MENU_FACTS = 3;

	/** Starts a drag selection at a chunk and picks it. */
	private void beginSelection(int chunkX, int chunkZ) {
		byHand();
		pickedChunkX = chunkX;
		pickedChunkZ = chunkZ;
		selAnchorX = chunkX;
		selAnchorZ = chunkZ;
		selEndX = chunkX;
		selEndZ = chunkZ;
		dragSelecting = true;
		pick(chunkX, chunkZ);
	}

	/** A chunk held within sixteen chunks of the player's. */
	private static int inReachX(int chunkX) {
		return Mth.clamp(chunkX, ClientState.chunkX() - 16, ClientState.chunkX() + 16);
	}

	private static int inReachZ(int chunkZ) {
		return Mth.clamp(chunkZ, ClientState.chunkZ() - 16, ClientState.chunkZ() + 16);
	}

	private void pick(int chunkX, int chunkZ) {
		pickedChunkX = chunkX;
		pickedChunkZ = chunkZ;
		// Select the title under the clicked chunk, if any.
		Title title = ClientState.titleAtChunk(chunkX, chunkZ);
		selectedTitleKey = title == null ? null : title.key();
		// A pick inside the focused place clears the focus time; elsewhere the picked place is followed.
		if (focusCells().contains(packed(chunkX, chunkZ))) {
			focusAt = -1L;
		} else {
			followPlace(title);
		}
	}

}
