/*
 * Stand-in for ByteX's PThreadExecutorsUtils, which the ByteX build plug-in puts in place of
 * java.util.concurrent.Executors and no registry serves: the pools come from java.util.concurrent.
 * The game ships the real class; this one is left out of the library jar.
 */
package com.ss.android.ugc.bytex.pthread.base;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class PThreadExecutorsUtils {
    public static ExecutorService newFixedThreadPool(int nThreads, ThreadFactory threadFactory) {
        return Executors.newFixedThreadPool(nThreads, threadFactory);
    }
}
