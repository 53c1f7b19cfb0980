/*
 * Stand-in for ByteX's DefaultThreadFactory, which no registry serves: it names each thread after
 * the given name and a running number. The game ships the real class; this one is left out of the
 * library jar.
 */
package com.ss.android.ugc.bytex.thread_rename.base;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class DefaultThreadFactory implements ThreadFactory {
    private final String mName;
    private final AtomicInteger mCount = new AtomicInteger(1);

    public DefaultThreadFactory(String name) {
        mName = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, mName + "-" + mCount.getAndIncrement());
    }
}
