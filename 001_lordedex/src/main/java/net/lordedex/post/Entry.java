package net.lordedex.post;

import java.util.ArrayList;
import java.util.List;

/**
 * One line in a person's inbox: a message key with its arguments, the link it points along, how many
 * further messages it stands for, and whether it is grave.
 *
 * <p>The kind is a key and its arguments, never a translation, so whoever displays the line turns it
 * into words.
 */
public final class Entry {

    /** The time of the latest message on this line. */
    private long at;

    /** The message key. */
    private String key = "";

    /** The arguments of the latest message. */
    private List<String> args = new ArrayList<>();

    /** The link it points along, blank for a line that points nowhere. */
    private String link = "";

    /** How many more messages of this kind the line stands for, beyond the first one. */
    private int more;

    /** Whether the line is grave. */
    private boolean grave;

    /** An empty line, for deserialization. */
    public Entry() {
    }

    /** A fresh line for one arriving message. */
    public Entry(long at, String key, List<String> args, String link) {
        this.at = at;
        this.key = key;
        // The arguments are copied, so later changes to the caller's list leave the line alone. A
        // null list fails here.
        this.args = new ArrayList<String>(args);
        // A null link becomes NONE, so the equals checks in Inbox.recent never see null.
        this.link = link == null ? Link.NONE : link;
    }

    public long at() { return this.at; }

    public String key() { return this.key; }

    /**
     * Returns the line's own list, so changes made through it change the line.
     */
    public List<String> args() { return this.args; }

    public String link() { return this.link; }

    public int more() { return this.more; }

    public boolean grave() { return this.grave; }

    public Entry grave(boolean grave) {
        this.grave = grave;
        return this;
    }

    /** Another message of the same thing now stands on this line, its time and arguments are taken over. */
    public void fold(long at, List<String> args) {
        // The time only moves forward, so a late, older message cannot push the line back. After
        // one fold, more is 1 and the line stands for two messages.
        this.more++;
        this.at = Math.max(this.at, at);
        if (args != null) this.args = new ArrayList<String>(args);
    }

    /** Another message of the same thing now stands on this line, only the count grows. */
    public void foldQuietly() {
        // The time is left alone, so unread() does not count the line again.
        this.more++;
    }

    /** The line laid out as semicolon-separated fields: time, link, key, argument count, arguments, more, grave. */
    public String row() {
        // For example at 5, link case:7, key k, args [a, b], more 1, grave gives
        // "5;case:7;k;2;a;b;1;1". The argument count lets the fields after the arguments be
        // located.
        StringBuilder row = new StringBuilder();
        row.append(this.at).append(';').append(this.link).append(';').append(this.key).append(';')
                .append(this.args.size());
        for (String arg : this.args) row.append(';').append(arg);
        row.append(';').append(this.more).append(';').append(this.grave ? 1 : 0);
        return row.toString();
    }
}
