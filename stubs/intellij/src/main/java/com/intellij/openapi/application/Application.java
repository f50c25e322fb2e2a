/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.application;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;

/** The running IDE: the event thread and a pool of background threads. */
public class Application {

    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Pooled thread");
        t.setDaemon(true);
        return t;
    });

    /** Runs {@code runnable} later on the Swing event thread. */
    public void invokeLater(Runnable runnable) {
        SwingUtilities.invokeLater(runnable);
    }

    public Future<?> executeOnPooledThread(Runnable runnable) {
        return pool.submit(runnable);
    }

    /** Runs {@code action} at once: the stand-in has no read/write locks. */
    public void runWriteAction(Runnable action) {
        // Runs on any calling thread, while the IDE requires the event thread for write actions.
        action.run();
    }
}
