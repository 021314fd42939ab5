package com.transsion.aigallery.arch.component;

/** A component, such as an activity, that ComponentRegistry holds while it lives. */
public interface ComponentListener {
}
