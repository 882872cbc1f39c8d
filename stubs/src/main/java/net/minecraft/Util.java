// Stand-in for Minecraft's Util: the millisecond clock, and the IO pool (in the stand-in its work runs at once, on the calling thread).
package net.minecraft;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public final class Util {
    private Util() {}

    /** The milliseconds the stand-in's ticks ran ahead of the wall clock. */
    private static volatile long ahead;

    /**
     * Milliseconds from a steady clock: the real time, plus 50 ms for each client tick the stand-in ran (it runs them at
     * once; in the game a tick takes 50 ms), so what the client times by this clock moves on with `tick`.
     */
    public static long getMillis() { return System.nanoTime() / 1_000_000L + ahead; }

    /** A client tick ran: the clock moves on by a tick's 50 ms (the stand-in's Minecraft.tick calls this). */
    public static void ticked() { ahead += 50; }

    private static final ExecutorService IO = new AbstractExecutorService() {
        @Override public void execute(Runnable work) { work.run(); }

        @Override public void shutdown() {}

        @Override public List<Runnable> shutdownNow() { return List.of(); }

        @Override public boolean isShutdown() { return false; }

        @Override public boolean isTerminated() { return false; }

        @Override public boolean awaitTermination(long timeout, TimeUnit unit) { return true; }
    };

    public static ExecutorService ioPool() { return IO; }
}
