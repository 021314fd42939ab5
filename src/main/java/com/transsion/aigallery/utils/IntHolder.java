/*
 * Mutable int holder whose value can be replaced and tested for equality but never read back.
 */
package com.transsion.aigallery.utils;

public class IntHolder {
    private int value;

    public IntHolder(int value) {
        this.value = value;
    }

    public boolean matchesValue(int x) {
        return this.value == x;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
