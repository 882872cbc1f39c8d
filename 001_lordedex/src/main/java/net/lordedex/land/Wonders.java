package net.lordedex.land;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The wonders of a world, read from a file under the world's folder.
 */
public final class Wonders {

	/** Under the world's own folder. */
	public static final String FILE = "polis-wonders.json";

	private static final String OVERWORLD = "minecraft:overworld";

	/** Longest slug accepted. */
	private static final int SLUG_MAX = 32;

	public record Wonder(String slug, String dimension, int x, int z) {
		/**
		 * The language key of the wonder.
		 */
		public String key() {
			return "polis.wonder." + slug;
		}
	}

	private static final Wonders NONE = new Wonders(List.of());

	private final List<Wonder> all;

	private Wonders(List<Wonder> all) {
		this.all = Collections.unmodifiableList(all);
	}

	public static Wonders none() {
		return NONE;
	}

	/**
	 * The wonders listed in the world's file, all placed in the overworld, or the empty set for a world with no such file.
	 *
	 * <p>A slug that is not plain lowercase letters and underscores is dropped.
	 *
	 * @throws IOException when the file is there and unreadable
	 */
	public static Wonders load(Path worldRoot) throws IOException {
		Path file = worldRoot.resolve(FILE);
		if (!Files.isRegularFile(file)) {
			// A missing file is no error; only a file that is there but unreadable throws.
			return NONE;
		}
		try {
			JsonObject root = JsonParser.parseString(
				Files.readString(file, StandardCharsets.UTF_8)
			).getAsJsonObject();
			JsonArray rows = root.getAsJsonArray("wonders");
			List<Wonder> out = new ArrayList<>();
			if (rows != null) {
				for (JsonElement element : rows) {
					JsonObject row = element.getAsJsonObject();
					// A row missing slug, x or z, or holding the wrong type, throws and fails the
					// whole file rather than being skipped.
					String slug = row.get("slug").getAsString();
					if (plain(slug)) {
						// Every wonder from the file is placed in the overworld. A bad slug drops
						// only its own row.
						out.add(new Wonder(slug, OVERWORLD, row.get("x").getAsInt(), row.get("z").getAsInt()));
					}
				}
			}
			return new Wonders(out);
		} catch (RuntimeException unreadable) {
			// Parse and shape errors from Gson come out as IOException, so callers handle a single
			// exception type.
			throw new IOException(file + " is not a list of wonders: " + unreadable, unreadable);
		}
	}

	public List<Wonder> all() {
		return all;
	}

	/**
	 * The wonders standing in one dimension.
	 */
	public List<Wonder> in(String dimension) {
		List<Wonder> out = new ArrayList<>();
		for (Wonder wonder : all) {
			if (wonder.dimension().equals(dimension)) {
				out.add(wonder);
			}
		}
		return out;
	}

	/**
	 * One row per wonder: "dimension;slug;x;z".
	 */
	public List<String> rows() {
		List<String> out = new ArrayList<>();
		for (Wonder wonder : all) {
			out.add(wonder.dimension() + ";" + wonder.slug() + ";" + wonder.x() + ";" + wonder.z());
		}
		return out;
	}

	/**
	 * Reads {@link #rows} back. Malformed rows are skipped.
	 */
	public static Wonders read(List<String> rows) {
		List<Wonder> out = new ArrayList<>();
		for (String row : rows) {
			String[] parts = row.split(";");
			if (parts.length >= 4 && plain(parts[1])) {
				try {
					// Unlike load, this takes the dimension from the row itself.
					out.add(new Wonder(
						parts[1],
						parts[0],
						Integer.parseInt(parts[2]),
						Integer.parseInt(parts[3])
					));
				} catch (NumberFormatException ignored) {
					continue;
				}
			}
		}
		// An empty result shares NONE instead of making a new empty set.
		return out.isEmpty() ? NONE : new Wonders(out);
	}

	private static boolean plain(String slug) {
		// Slugs are 1 to 32 characters of a-z and underscore only; digits and capitals are
		// refused.
		return !slug.isEmpty()
			&& slug.length() <= SLUG_MAX
			&& slug.chars().allMatch(c -> c == '_' || (c >= 'a' && c <= 'z'));
	}
}
