/*
 * Keeps one process-wide list under the class lock. Registering an equal component twice keeps a
 * single entry, and unregistering one that is absent does nothing.
 */
package com.transsion.aigallery.arch.component;

import java.util.ArrayList;
import java.util.List;

/** The live components, in the order they were registered. */
public class ComponentRegistry {
    private static final List<ComponentListener> components = new ArrayList<>();

    public static synchronized void register(ComponentListener component) {
        if (!components.contains(component)) {
            components.add(component);
        }
    }

    public static synchronized void unregister(ComponentListener component) {
        components.remove(component);
    }
}
