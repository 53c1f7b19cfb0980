/*
 * Holds a shared one-element int array reused as the pid buffer for memory queries.
 */
package com.weltara.performance.thread;

public class GlobalVars {

    public final static int[] arrInt1 = new int[1];
}
