package com.torbefen.scallop.hhh.resources;

import com.torbefen.scallop.engine.GameEngine;
import com.torbefen.scallop.engine.Module;

import java.util.ArrayList;
import java.util.List;

/**
 * A flat collection of created {@link Resource} objects, kept in a list
 * so they can be released together.
 */
public final class ResourceSet
extends Module {
    private List<Resource> items = new ArrayList<>();
    /**
     * The set cannot be used after release, since the list is set to null.
     */
    @Override
    public final void release() {
        final List<Resource> resources = items;
        int i = 0;
        while (i < resources.size()) {
            Resource r = resources.get(i);
            r.release();
            ++i;
        }
        items.clear();
        items = null;
    }

    /** Creates a named empty resource and registers it in this set. */
    public final Resource createResource(String name) {
        // Each resource created here is released later by release().
        Resource resource = new Resource(name);
        items.add(resource);
        return resource;
    }

    @Override
    public final void attach(GameEngine engine) {
        // Registers this set rather than the engine passed in.
        super.attach((Object) this);
    }

    @Override
    public final void onEvent(Object payload) {}
}
