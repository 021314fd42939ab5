package com.common;

/** An exact ratio num:den, compared without rounding. */
public class XAspectRatio {
    private final long num;
    private final long den;

    private XAspectRatio(long num, long den) {
        this.num = num;
        this.den = den;
    }

    public static XAspectRatio create(int num, int den) {
        return new XAspectRatio(num, den);
    }

    /** -1, 0 or 1 as this ratio is below, equal to or above the other. */
    public int compare(XAspectRatio other) {
        return Long.signum(num * other.den - other.num * den);
    }
}
