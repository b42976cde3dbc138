/*
 * Holds two text ids read from the data file and resolves them through the TextBank singleton on
 * each call, so the text returned follows whatever TextBank holds at that time.
 */
package com.torbefen.scallop.hhh.gamedata;

import com.torbefen.scallop.engine.TextBank;

import java.io.DataInputStream;

public final class TextEntry implements DataRecord {

    private int nameId;
    private int descriptionId;

    protected TextEntry() {
        super();
    }

    @Override
    public final void release() {
    }

    @Override
    public final DataRecord read(DataInputStream input) throws Exception {
        // The name id comes first in the stream, then the description id.
        this.nameId = input.readInt();
        this.descriptionId = input.readInt();
        return this;
    }

    public final String getDescription() {
        return TextBank.getInstance().getText(this.descriptionId);
    }

    public final String getName() {
        return TextBank.getInstance().getText(this.nameId);
    }
}
