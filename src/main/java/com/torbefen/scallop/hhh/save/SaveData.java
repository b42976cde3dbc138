/*
 * Saves and restores the SaveRegistry records as one file with the .v5 extension. read takes an
 * int count and, for each record, an int id, int kind, boolean flag, int value, long time and UTF
 * text, and passes them to restore in its own argument order.
 */
package com.torbefen.scallop.hhh.save;

import com.torbefen.scallop.storage.SaveFile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Iterator;
import java.util.Map;

public final class SaveData extends SaveFile {

    @Override
    protected final String getFileExtension() {
        return ".v5";
    }

    @Override
    public final void read(DataInputStream input) throws Exception {
        int count = input.readInt();
        SaveRegistry registry = SaveRegistry.getInstance();
        for(int i = 0; i < count; ++i) {
            int id = input.readInt();
            int kind = input.readInt();
            boolean flag = input.readBoolean();
            int value = input.readInt();
            long time = input.readLong();
            String text = input.readUTF();
            registry.restore(id, value, flag, kind, time, text);
        }

    }

    @Override
    public final void write(DataOutputStream output) throws Exception {
        Map<Integer, SaveRecord> records = SaveRegistry.getInstance().getRecords();
        // The count written is the map size, and each SaveRecord writes its own fields; they must
        // match the layout read expects for a saved file to load back.
        output.writeInt(records.size());
        Iterator<Map.Entry<Integer, SaveRecord>> iterator = records.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<Integer, SaveRecord> entry = iterator.next();
            entry.getValue().write(output);
        }

    }

    @Override
    public final void reset() {
        // The registry is cleared before the base file state is reset.
        SaveRegistry.getInstance().clear();
        super.reset();
    }
}
