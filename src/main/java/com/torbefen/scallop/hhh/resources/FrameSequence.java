package com.torbefen.scallop.hhh.resources;

import java.io.DataInputStream;

/**
 * A flat sequence of resource frames.
 * <p>
 * The frame length is the sum over all entries of their recursive
 * frame count plus one.
 *
 * @see FrameEntry
 */
public final class FrameSequence
extends ResourceItem {
    private int frameLength;
    private FrameEntry[] frames;
    private Owner owner;

    /**
     * The owner is kept until release.
     */
    protected FrameSequence(Owner owner) {
        this.owner = owner;
    }

    @Override
    public final void release() {
        int i = 0;
        while (i < frames.length) {
            FrameEntry entry = frames[i];
            entry.release();
            ++i;
        }
        frames = null;
        owner = null;
    }

    protected final FrameSequence read(DataInputStream in, Resource resource)
    throws Exception {
        bindResource(resource);
        frameLength = 0;
        // Count is a signed short; a negative value throws NegativeArraySizeException.
        int count = in.readShort();
        frames = new FrameEntry[count];
        int i = 0;
        while (i < count) {
            FrameEntry entry = new FrameEntry(this);
            frames[i] = entry.read(in, resource);
            // Each entry adds its nested frames plus itself, so counts 2 and 0 give 3 + 1 = 4.
            frameLength = frameLength + entry.recursiveFrameCount() + 1;
            ++i;
        }
        return this;
    }

    public final FrameEntry[] getFrames() { return frames; }
    public final int getFrameLength() { return frameLength; }
}
