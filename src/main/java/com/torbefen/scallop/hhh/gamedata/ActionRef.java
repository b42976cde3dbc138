/*
 * Refers to one frame sequence of one Owner in the shared Resource, read from the stream as two
 * shorts, and plays it on request. activate checks both indices before using them and returns null
 * when either one is out of range.
 */
package com.torbefen.scallop.hhh.gamedata;

import com.torbefen.kit.action.ActionRunner;
import com.torbefen.kit.action.ActionSource;
import com.torbefen.scallop.hhh.resources.FrameSequence;
import com.torbefen.scallop.hhh.resources.Owner;
import com.torbefen.scallop.hhh.resources.Resource;
import com.torbefen.squid.media.Graphics;

import java.io.DataInputStream;

public class ActionRef implements ActionSource, DataRecord {

    /**
     * Index into the owner's sequences; read second.
     */
    private short slot;
    /**
     * Index into the Resource's owners; read first.
     */
    private short groupIndex;
    private Resource manager;

    public ActionRef(GameData gameData) {
        super();
        this.manager = gameData.getResource();
    }

    @Override
    public void release() {
        this.manager = null;
    }

    public final short getGroupIndex() {
        return this.groupIndex;
    }

    /**
     * Prepares the runner for the owner and slot, then plays at x, y and returns that sequence;
     * for example, groupIndex 2 with only 2 owners plays nothing and returns null.
     */
    @Override
    public final FrameSequence activate(Graphics graphics, ActionRunner runner, int x, int y, float first, float second) {
        FrameSequence sequence = null;
        Owner[] owners = this.manager.getOwners();
        if(this.groupIndex >= 0) {
            if(this.groupIndex < owners.length) {
                Owner owner = owners[this.groupIndex];
                if(this.slot >= 0) {
                    if(this.slot < owner.getSequenceCount()) {
                        runner.prepare(owner, this.slot, null, false);
                        runner.play(graphics, owner, this.slot, x, y, false, first, second);
                        sequence = owner.getSequences()[this.slot];
                    }
                }
            }
        }

        return sequence;
    }

    @Override
    public final Resource getManager() {
        return this.manager;
    }

    @Override
    public DataRecord read(DataInputStream input) throws Exception {
        // The group index comes first in the stream, then the slot.
        this.groupIndex = input.readShort();
        this.slot = input.readShort();
        return this;
    }

    @Override
    public final boolean isRepeatable() {
        return false;
    }
}
