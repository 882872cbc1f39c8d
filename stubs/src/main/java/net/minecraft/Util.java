// Stand-in for Minecraft's Util: the millisecond clock, and the IO pool (in the stand-in its work runs at once, on the calling thread).
package net.minecraft;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public final class Util {
    private Util() {}

    /** Milliseconds from a steady clock. */
    public static long getMillis() { return System.nanoTime() / 1_000_000L; }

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
