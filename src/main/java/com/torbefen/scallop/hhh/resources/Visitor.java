package com.torbefen.scallop.hhh.resources;

/**
 * Callback interface for frame entries.
 */
public interface Visitor {

    /**
     * Returns an int result for the entry.
     */
    int visit(FrameEntry entry);

    /**
     * Variant carrying a fenced flag.
     */
    void visit(FrameEntry entry, boolean fenced);
}
