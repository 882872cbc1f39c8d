package net.lordedex.watch;

import static org.junit.jupiter.api.Assertions.fail;

import net.lordedex.Polis;

/** The running world's block log, as the tests that read it wait on it: its writer numbers what it is offered on its own thread. */
public final class Settled {
    private Settled() {}

    /** Waits, up to ten seconds, until the log has written all it was offered (what Restorer waits on before it reads). */
    public static void await() {
        try {
            // The log's writer sits in a private static field of Polis, so it is read by
            // reflection. A renamed field ends the test with an AssertionError.
            var field = Polis.class.getDeclaredField("book");
            field.setAccessible(true);
            WatchBook book = (WatchBook) field.get(null);
            // Polls every 5 ms. The deadline uses nanoTime, so a wall-clock change cannot shorten
            // or stretch the wait.
            for (long until = System.nanoTime() + 10_000_000_000L; !book.settled(); Thread.sleep(5)) {
                if (System.nanoTime() > until) fail("the block log did not write what it was offered");
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
