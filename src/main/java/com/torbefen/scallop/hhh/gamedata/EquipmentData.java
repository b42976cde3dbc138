/*
 * Holds one equipment record: header fields, a fixed 39 by 6 float table and a template Equipment
 * that create copies. read fills the inherited ItemData fields first, then type, level limit,
 * score and the floats, and then the template, which is then given the float table. Other
 * Equipment objects can be registered through addLink, and release releases them along with the
 * template.
 */
package com.torbefen.scallop.hhh.gamedata;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class EquipmentData extends ItemData {

    private short limitLevel;
    private int score;
    private int key;
    private byte type;
    private Equipment equipmentData;
    /**
     * Equipment objects added by addLink, without duplicates; GameData.clearEquipmentLinks
     * releases and empties this list.
     */
    public List<Equipment> links;
    private float[][] values;

    protected EquipmentData(GameData gameData) {
        super(gameData);
        this.equipmentData = new Equipment(this, false);
        this.links = new ArrayList<Equipment>();
        // The size is fixed here, so read consumes exactly 39 * 6 = 234 floats.
        this.values = new float[39][6];
    }

    @Override
    public final void release() {
        super.release();
        this.values = null;
        this.equipmentData.release();
        this.equipmentData = null;
        Iterator<Equipment> iterator = this.links.iterator();
        while(iterator.hasNext()) {
            Equipment link = iterator.next();
            link.release();
        }

        this.links.clear();
        this.links = null;
    }

    public final boolean addLink(Equipment link) {
        // Returns false, leaving the list unchanged, for a link already present by equals.
        return this.links.contains(link) ? false : this.links.add(link);
    }

    public final float[][] getValues() {
        return this.values;
    }

    @Override
    public final DataRecord read(DataInputStream input) throws Exception {
        super.read(input);
        this.type = input.readByte();
        this.limitLevel = input.readShort();
        this.score = input.readInt();
        // Packs type from bit 28 and the id from bit 16; type 2 and id 5 give 0x20050000, and ids
        // above 0xFFF reach into the type bits.
        this.key = this.type << 28 | this.getId() << 16;
        for(int row = 0; row < this.values.length; ++row) {
            for(int column = 0; column < this.values[row].length; ++column) {
                this.values[row][column] = input.readFloat();
            }
        }

        this.equipmentData.read(input);
        // The float table is handed to the template only after the template has read its own data.
        this.equipmentData.setValues(0, this.values, true);
        return this;
    }

    /**
     * Each call returns a new copy of the template.
     */
    public final Equipment create() {
        return this.equipmentData.copy();
    }

    public final Equipment getEquipmentData() {
        return this.equipmentData;
    }

    @Override
    public final byte getItemType() {
        return 0;
    }

    public final short getLimitLevel() {
        return this.limitLevel;
    }

    public final int[] getPropertyDatas() {
        return this.equipmentData.getPropertyDatas();
    }

    public final int getScore() {
        return this.score;
    }

    public final byte getType() {
        return this.type;
    }
}
