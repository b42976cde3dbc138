/*
 * Loads the game's data file into sixteen tables of DataRecord and owns the sound players opened
 * for sound records. load opens the file, and readTables reads header fields, an ActionRef, a list
 * of extra ints and a version, then sixteen tables, each a short count followed by that many
 * records whose class is chosen by table position. After the tables, the group ids those records
 * reference are gathered and passed to the resource created in onAttached. Getters return whole
 * tables or cast single records by index. release frees equipment links, then records, then sound
 * players.
 */
package com.torbefen.scallop.hhh.gamedata;

import com.torbefen.scallop.engine.GameEngine;
import com.torbefen.scallop.game.DataModule;
import com.torbefen.scallop.hhh.resources.ResourceSet;
import com.torbefen.squid.media.AssetLoader;
import com.torbefen.squid.media.AudioFactory;
import com.torbefen.squid.media.SoundPlayer;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class GameData extends DataModule {

    /**
     * depth, width and height are stored as signed bytes times 100, so a stored 12 becomes 1200.
     */
    private int depth;
    private int width;
    private int height;
    private int[] extraInts;
    /**
     * Read directly after the seed; its group id is the first one collected.
     */
    private ActionRef actions;
    /**
     * Read after the extra ints and before the sixteen tables.
     */
    private short version;
    private int seed;
    private byte kind;
    private byte flags;
    /**
     * Indexed by table position 0 to 15 as in the readTables switch; load allocates the outer
     * array before reading.
     */
    private DataRecord[][] tables;
    /**
     * Players keyed by the built sound path and filled by openStream; an entry may hold null.
     */
    private HashMap<String, SoundPlayer> streams;

    public GameData() {
        super();
        this.streams = new HashMap<String, SoundPlayer>();
    }

    /**
     * Reads the whole file in a fixed order with no tags or lengths per record, so each record's
     * read must consume exactly its own bytes or every later field is misread.
     */
    private void readTables(DataInputStream input) throws Exception {
        this.width = input.readByte() * 100;
        this.height = input.readByte() * 100;
        this.depth = input.readByte() * 100;
        this.kind = input.readByte();
        this.flags = input.readByte();
        this.seed = input.readInt();
        // The ActionRef takes its resource from this GameData as it is constructed.
        this.actions = new ActionRef(this);
        this.actions.read(input);
        // The count is a signed byte, so at most 127 ints follow.
        this.extraInts = new int[input.readByte()];
        for(int i = 0; i < this.extraInts.length; ++i) {
            this.extraInts[i] = input.readInt();
        }

        this.version = input.readShort();
        // Each table begins with a short count; the record class depends only on the table index.
        for(int tableIndex = 0; tableIndex < 16; ++tableIndex) {
            int count = input.readShort();
            this.tables[tableIndex] = new DataRecord[count];
            int entryIndex = 0;
            while(entryIndex < count) {
                DataRecord[] table = this.tables[tableIndex];
                DataRecord record = null;
                switch(tableIndex) {
                    case 0: {
                        record = new TaskData();
                        break;
                    }
                    case 1: {
                        record = new SystemVariate();
                        break;
                    }
                    case 2: {
                        record = new TextEntry();
                        break;
                    }
                    case 3: {
                        record = new WeaponData();
                        break;
                    }
                    case 4: {
                        record = new SkillData(this);
                        break;
                    }
                    case 5: {
                        record = new EquipmentData(this);
                        break;
                    }
                    case 6: {
                        record = new GoodsData(this);
                        break;
                    }
                    case 7: {
                        record = new FrameTemplate(this);
                        break;
                    }
                    case 8: {
                        record = new ExtraData();
                        break;
                    }
                    case 9: {
                        record = new HeroData(this);
                        break;
                    }
                    case 10: {
                        record = new PropertyTemplate(this);
                        break;
                    }
                    case 11: {
                        record = new TrapData();
                        break;
                    }
                    case 12: {
                        record = new SoundData();
                        break;
                    }
                    case 13: {
                        record = new StageData(this);
                        break;
                    }
                    case 14: {
                        record = new MapData();
                        break;
                    }
                    case 15: {
                        record = new SpriteTemplate(this);
                        break;
                    }
                    default: {
                        throw new IllegalArgumentException("gamedataFactory : type error!");
                    }
                }

                // The record is stored before it reads, so release can still free it if its read
                // throws.
                table[entryIndex] = record;
                this.tables[tableIndex][entryIndex].read(input);
                ++entryIndex;
            }
        }

        // Only these tables carry group ids: table 7 holds FrameTemplate records, and tables 13,
        // 14 and 15 hold stage, map and sprite records.
        short[] ids = GameData.collectItemIds(this.actions, this.getSkillDatas(), this.tables[7], this.getGoodsDatas(), this.getEquipments(), this.tables[14], this.tables[13], this.tables[15]);
        StringBuilder builder = AssetLoader.appendSegment(AssetLoader.appendSegment(new StringBuilder(), (byte) 6), (byte) 10);
        // The builder goes along with its own text as the base path for the groups.
        this.resource.loadGroups(builder.toString(), ids, builder);
    }

    // Collects the distinct group ids referenced by the data tables.
    private static short[] collectItemIds(ActionRef actions, DataRecord[] skills, DataRecord[] frames, DataRecord[] goods, DataRecord[] equipments, DataRecord[] maps, DataRecord[] stages, DataRecord[] sprites) {
        // A raw list of boxed Short values; contains compares by value, so an id is stored once
        // and its first occurrence fixes its position, e.g. action group 3, stages 3 and 4 and one
        // skill with group 1 give [3, 4, 1].
        List ids = new ArrayList();
        short actionGroup = actions.getGroupIndex();
        if(!ids.contains(actionGroup)) {
            ids.add(actionGroup);
        }

        int i = 0;
        while(i < stages.length) {
            short stageGroup = ((StageData)stages[i]).getGroupId();
            if(!ids.contains(stageGroup)) {
                ids.add(stageGroup);
            }

            ++i;
        }

        i = 0;
        while(i < skills.length) {
            short skillGroup = ((SkillData)skills[i]).getGroupIndex();
            if(!ids.contains(skillGroup)) {
                ids.add(skillGroup);
            }

            ++i;
        }

        i = 0;
        while(i < frames.length) {
            short frameGroup = ((FrameTemplate)frames[i]).getGroupIndex();
            if(!ids.contains(frameGroup)) {
                ids.add(frameGroup);
            }

            ++i;
        }

        i = 0;
        while(i < goods.length) {
            short goodsGroup = ((GoodsData)goods[i]).getGroupIndex();
            if(!ids.contains(goodsGroup)) {
                ids.add(goodsGroup);
            }

            ++i;
        }

        i = 0;
        while(i < equipments.length) {
            short equipmentGroup = ((EquipmentData)equipments[i]).getGroupIndex();
            if(!ids.contains(equipmentGroup)) {
                ids.add(equipmentGroup);
            }

            ++i;
        }

        i = 0;
        while(i < maps.length) {
            short mapGroup = ((MapData)maps[i]).getGroupId();
            if(!ids.contains(mapGroup)) {
                ids.add(mapGroup);
            }

            ++i;
        }

        i = 0;
        while(i < sprites.length) {
            SpriteTemplate sprite = (SpriteTemplate)sprites[i];
            int partIndex = 0;
            // Each sprite adds the group ids of exactly 8 parts.
            while(partIndex < 8) {
                short partGroup = sprite.getPart(partIndex).getGroupId();
                if(!ids.contains(partGroup)) {
                    ids.add(partGroup);
                }

                ++partIndex;
            }

            ++i;
        }

        // Unboxing keeps the collection order in the returned array.
        short[] result = new short[ids.size()];
        for(int index = 0; index < result.length; ++index) {
            result[index] = (Short) ids.get(index);
        }

        return result;
    }

    public final byte getKind() {
        return this.kind;
    }

    /**
     * Table 3 holds WeaponData records.
     */
    public final DataRecord[] getWeaponDatas() {
        return this.tables[3];
    }

    @Override
    public final void release() {
        // Links are released and emptied first, so each EquipmentData.release below finds an empty
        // list.
        this.clearEquipmentLinks();
        int tableIndex = 0;
        while(tableIndex < 16) {
            int entryIndex = 0;
            // A failed load leaves the tables after it null, and the rest of the table it stopped in.
            while(this.tables[tableIndex] != null && entryIndex < this.tables[tableIndex].length) {
                if(this.tables[tableIndex][entryIndex] != null) {
                    this.tables[tableIndex][entryIndex].release();
                }
                this.tables[tableIndex][entryIndex] = null;
                ++entryIndex;
            }

            // Each table slot is nulled after its records, and the outer array last.
            this.tables[tableIndex] = null;
            ++tableIndex;
        }

        this.tables = null;
        // Players are stopped and closed before the map is dropped.
        this.closeAllStreams();
        this.streams = null;
        this.extraInts = null;
    }

    public final int getDepth() {
        return this.depth;
    }

    public final DataRecord[] getTaskDatas() {
        return this.tables[0];
    }

    public final DataRecord[] getMapDatas() {
        return this.tables[14];
    }

    /**
     * Returns table 7, which readTables fills with FrameTemplate records.
     */
    public final DataRecord[] getBuffDatas() {
        return this.tables[7];
    }

    /**
     * Table 15 holds SpriteTemplate records; the index is not checked.
     */
    public final SpriteTemplate getScript(int index) {
        return (SpriteTemplate)this.tables[15][index];
    }

    /**
     * Players are cached by the built path, so a later call for the same sound returns the first
     * player whatever mode it asks for. Mode 0 uses createPlayer, mode 1 a streaming player, and
     * any other mode stores null, which the next call for that sound treats as a miss.
     */
    public final SoundPlayer openStream(int soundIndex, int mode) {
        StringBuilder builder = new StringBuilder();
        SoundData sound = (SoundData)this.tables[12][soundIndex];
        StringBuilder path = AssetLoader.appendName(AssetLoader.appendSegment(AssetLoader.appendSegment(builder, (byte) 6), (byte) 10), sound.getFileName());
        String key = path.toString();
        SoundPlayer player = this.streams.get(key);
        if(player == null) {
            switch(mode) {
                case 0: {
                    player = AudioFactory.createPlayer(path);
                    break;
                }
                case 1: {
                    player = AudioFactory.createStreamingPlayer(path);
                    break;
                }
                default: {
                    break;
                }
            }

            this.streams.put(key, player);
        }

        return player;
    }

    @Override
    public final void load(GameEngine engine) {
        String path = AssetLoader.appendGameDataPath(new StringBuilder()).toString();
        // Allocated before the file is opened, so release finds a sixteen-slot array even when
        // opening fails.
        this.tables = new DataRecord[16][];
        InputStream stream = null;
        try {
            stream = AssetLoader.open(path);
            DataInputStream input = new DataInputStream(stream);
            // An exception here keeps the tables and records read so far.
            this.readTables(input);
            input.close();
            stream.close();
        }
        catch(Exception e) {
            e.printStackTrace();
            // A failed read still closes the stream.
            try {
                if(stream != null) {
                    stream.close();
                }
            }
            catch(Exception closeError) {
            }
        }

        // Listeners are notified even after a failed read.
        super.notifyLoaded((Object) this);
    }

    public final ActionRef getActions() {
        return this.actions;
    }

    public final int getWidth() {
        return this.width;
    }

    public final short getVersion() {
        return this.version;
    }

    public final DataRecord[] getTrapDatas() {
        return this.tables[11];
    }

    @Override
    public final void onAttached(Object source) {
        // Only a ResourceSet source creates the resource that readTables later hands the collected
        // group ids to.
        if(source instanceof ResourceSet) {
            StringBuilder builder = AssetLoader.appendResourceName(AssetLoader.appendSegment(AssetLoader.appendSegment(new StringBuilder(), (byte) 6), (byte) 10));
            this.resource = ((ResourceSet)source).createResource(builder.toString());
        }
    }

    /**
     * Releases and drops every link but keeps the EquipmentData records themselves. Does nothing
     * when tables, or table 5, is null.
     */
    public final void clearEquipmentLinks() {
        if(this.tables != null && this.tables[5] != null) {
            // The loop stops at the first null record, so records after a gap keep their links.
            for(int i = 0; i < this.tables[5].length && this.tables[5][i] != null; ++i) {
                EquipmentData equipment = (EquipmentData)this.tables[5][i];
                Iterator<Equipment> iterator = equipment.links.iterator();
                while(iterator.hasNext()) {
                    Equipment link = iterator.next();
                    link.release();
                }

                // Each list is emptied after its links are released, so the records themselves
                // stay usable.
                equipment.links.clear();
            }

        }
    }

    /**
     * Rebuilds the same key as openStream; an entry holding null stays in the map. Exceptions from
     * stop or close are printed, and the entry is then not removed.
     */
    public final void closeStream(int soundIndex) {
        StringBuilder builder = new StringBuilder();
        SoundData sound = (SoundData)this.tables[12][soundIndex];
        String key = AssetLoader.appendName(AssetLoader.appendSegment(AssetLoader.appendSegment(builder, (byte) 6), (byte) 10), sound.getFileName()).toString();
        try {
            SoundPlayer player = this.streams.get(key);
            if(player != null) {
                player.stop();
                player.close();
                this.streams.remove(key);
            }

        }
        catch(Exception e) {
            e.printStackTrace();
        }

    }

    public final DataRecord[] getStageDatas() {
        return this.tables[13];
    }

    /**
     * Calls reset on each record of table 1; the tables must already be loaded.
     */
    public final void resetSystemVariates() {
        DataRecord[] variates = this.tables[1];
        int length = variates.length;
        for(int i = 0; i < length; ++i) {
            ((SystemVariate)variates[i]).reset();
        }

    }

    /**
     * Table 2 holds TextEntry records.
     */
    public final TextEntry getActorDescription(int index) {
        return (TextEntry)this.tables[2][index];
    }

    /**
     * Table 10 holds PropertyTemplate records.
     */
    public final PropertyTemplate getEnemyData(int index) {
        return (PropertyTemplate)this.tables[10][index];
    }

    public final EquipmentData getEquipment(int index) {
        return (EquipmentData)this.tables[5][index];
    }

    public final DataRecord[] getEquipments() {
        return this.tables[5];
    }

    public final GoodsData getGoods(int index) {
        return (GoodsData)this.tables[6][index];
    }

    public final DataRecord[] getGoodsDatas() {
        return this.tables[6];
    }

    public final HeroData getHeroData(int index) {
        return (HeroData)this.tables[9][index];
    }

    public final SkillData getSkillData(int index) {
        return (SkillData)this.tables[4][index];
    }

    public final DataRecord[] getSkillDatas() {
        return this.tables[4];
    }

    public final SystemVariate getSystemVariate(int index) {
        return (SystemVariate)this.tables[1][index];
    }

    public final TaskData getTask(int index) {
        return (TaskData)this.tables[0][index];
    }

    public final DataRecord[] getHeroDatas() {
        return this.tables[9];
    }

    /**
     * GameData loads no animations here; all four loadAnimation overloads return false and
     * loadMLGs does nothing.
     */
    @Override
    public final boolean loadAnimation(short id) {
        return false;
    }

    @Override
    public final boolean loadAnimation(short id, boolean first, boolean second) {
        return false;
    }

    @Override
    public final boolean loadAnimations(boolean first, boolean second, short... ids) {
        return false;
    }

    @Override
    public final boolean loadAnimations(short... ids) {
        return false;
    }

    @Override
    public final void loadMLGs(int... ids) {
    }

    public final DataRecord[] getEnemyDatas() {
        return this.tables[10];
    }

    public final int[] getExtraInts() {
        return this.extraInts;
    }

    public final byte getFlags() {
        return this.flags;
    }

    public final DataRecord[] getActorDatas() {
        return this.tables[2];
    }

    public final int getSeed() {
        return this.seed;
    }

    public final DataRecord[] getSystemVariateDatas() {
        return this.tables[1];
    }

    public final int getHeight() {
        return this.height;
    }

    public final void closeAllStreams() {
        if(this.streams != null) {
            // If stop or close throws, the remaining players are skipped and the map is not
            // cleared; the exception is printed.
            try {
                Iterator<String> iterator = this.streams.keySet().iterator();
                while(iterator.hasNext()) {
                    String key = iterator.next();
                    SoundPlayer player = this.streams.get(key);
                    // A mode other than 0 or 1 stored null.
                    if(player != null) {
                        player.stop();
                        player.close();
                    }
                }

                this.streams.clear();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}
