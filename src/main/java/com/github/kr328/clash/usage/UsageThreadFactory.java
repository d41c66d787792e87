/*
 * Creates threads named "CL-usage" that run as daemons at minimum priority.
 */
package com.github.kr328.clash.usage;

import java.util.concurrent.ThreadFactory;

public final class UsageThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable r) {
        // Daemon threads never keep the JVM alive.
        Thread thread = new Thread(r, "CL-usage");
        thread.setDaemon(true);
        // Minimum priority is only a hint to the system's thread scheduling.
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    }
}
