package net.lordedex.atmos.welllog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.lordedex.api.WellLog;

/**
 * A well's lines awaiting collection. A line that repeats the last one — same actor, kind and target,
 * within {@link #FOLD_MILLIS} and not yet taken — adds to that line's count instead of being written
 * again. Lines older than a week are forgotten.
 */
public final class LogBook {

	/** One day in milliseconds. */
	static final long DAY_MILLIS = 24L * 3_600_000L;
	/** How long identical lines, one after another, fold into one. */
	static final long FOLD_MILLIS = 60_000L;
	/** The most lines kept; beyond it the oldest are dropped. */
	static final int LINES_MOST = 2_048;

	/** One line, kept as written until it is either read or forgotten. */
	static final class Entry {
		final long seq;
		final long at;
		final String actor;
		final String kind;
		final String what;
		long last;
		int count;

		Entry(long seq, long at, String actor, String kind, String what, long last, int count) {
			this.seq = seq;
			this.at = at;
			// Null actor and target become "" so the equals checks in add() never meet null.
			this.actor = actor == null ? "" : actor;
			this.kind = kind;
			this.what = what == null ? "" : what;
			this.last = last;
			// A count below 1 is stored as 1.
			this.count = Math.max(1, count);
		}

		WellLog.Line line() {
			return new WellLog.Line(at, actor, kind, what, count);
		}
	}

	final List<Entry> lines = new ArrayList<>();
	/**
	 * Numbers start at 1, so an `extracted` of 0 means nothing has been taken.
	 */
	long nextSeq = 1;
	/** Every line up to this number has been taken. */
	long extracted;

	/** Writes a line, or adds to the count of the last line when it is the same. */
	public void add(long now, String actor, String kind, String what, int count) {
		prune(now);
		String who = actor == null ? "" : actor;
		String to = what == null ? "" : what;
		if (!lines.isEmpty()) {
			Entry last = lines.get(lines.size() - 1);
			// Only a line not yet taken may fold.
			if (last.seq > extracted
					&& now - last.last <= FOLD_MILLIS
					&& last.actor.equals(who) && last.kind.equals(kind) && last.what.equals(to)) {
				last.count += Math.max(1, count);
				last.last = now;
				return;
			}
		}
		lines.add(new Entry(nextSeq++, now, who, kind, to, now, count));
		while (lines.size() > LINES_MOST) lines.remove(0);
	}

	/** Forgets the leading lines last touched more than a week ago. */
	public void prune(long now) {
		long oldest = now - DAY_MILLIS * 7;
		Iterator<Entry> each = lines.iterator();
		while (each.hasNext() && each.next().last < oldest) each.remove();
	}

	/** How many lines are waiting to be taken. */
	public int waiting(long now) {
		prune(now);
		int count = 0;
		for (Entry entry : lines) if (entry.seq > extracted) count++;
		return count;
	}

	/** The oldest untaken lines, up to {@code most}, marked as taken. */
	public List<WellLog.Line> take(long now, int most) {
		prune(now);
		List<WellLog.Line> taken = new ArrayList<>();
		for (Entry entry : lines) {
			// A `most` of 0 or less takes nothing.
			if (taken.size() >= most) break;
			if (entry.seq <= extracted) continue;
			taken.add(entry.line());
			// Numbers rise along the list, so moving the mark to this entry's number covers every
			// line before it.
			extracted = entry.seq;
		}
		return taken;
	}
}
