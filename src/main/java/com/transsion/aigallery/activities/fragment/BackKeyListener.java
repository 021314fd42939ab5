/*
 * Back-press hook for fragments, with an optional no-op toolbar setup step.
 */
package com.transsion.aigallery.activities.fragment;

public interface BackKeyListener {

    boolean onBackPressed();

    default void setupToolbar() {
    }
}
