/*
 * Produces random identifier strings or longs from one shared java.util.Random created at class
 * load, taking the absolute value of nextLong. next(prefix) puts the prefix in front of the
 * digits.
 */
package jrun.jms.core.util;

import java.util.Random;

public class UUID {

    private static Random _seed = new Random();


    public static String next(String prefix) {

        return new StringBuffer().append(prefix).append(Long.toString(Math.abs(_seed.nextLong()))).toString();
    }

    public static String next() {

        return Long.toString(Math.abs(_seed.nextLong()));
    }

    /**
     * This only upto Long.MAX_VALUE.
     */

    public static long nextAsLong() {

        return Math.abs(_seed.nextLong());
    }
}
