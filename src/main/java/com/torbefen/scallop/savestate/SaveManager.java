/*
 * Saves and restores game state per numbered slot, and builds the scene for a slot through a
 * three-step progress chain. loadScene runs the create, load and apply steps in order, and
 * createScene reads the slot's record and data and names the new scene. saveRecord and loadRecord
 * write and read byte records through RecordStorage, optionally mirrored to a backup file. The
 * ".v" record holds the format version that readState checks to decide which fields exist.
 * Technical data lives in a map keyed by slot and index, written with the state and read back into
 * the map.
 */
package com.torbefen.scallop.savestate;

import com.torbefen.scallop.engine.Engine;
import com.torbefen.scallop.core.savestate.layer.SharedLayerState;
import com.torbefen.scallop.core.savestate.layer.LayerCache;
import com.torbefen.scallop.core.savestate.layer.LayerResources;
import com.torbefen.scallop.core.savestate.layer.Layer;
import com.torbefen.scallop.core.data.ValueEntry;
import com.torbefen.scallop.core.data.GameDataAddin;
import com.torbefen.scallop.core.data.VersionedEntry;
import com.torbefen.squid.storage.RecordNames;
import com.torbefen.squid.storage.RecordStorage;
import com.torbefen.squid.tap.Application;
import com.torbefen.common.lifecycle.Disposable;
import com.torbefen.scallop.config.SaveSettings;
import com.torbefen.scallop.core.data.DataEntry;
import com.torbefen.scallop.core.record.SceneRecord;
import com.torbefen.scallop.core.resource.RecordData;
import com.torbefen.scallop.engine.BaseEngine;
import com.torbefen.scallop.progress.ProgressChain;
import com.torbefen.scallop.progress.ProgressListener;
import com.torbefen.scallop.progress.ProgressStep;
import com.torbefen.shared.io.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class SaveManager implements Disposable {

	/**
	 * Supplies the record manager, data loader, runtime and event state, and layer creation used
	 * throughout.
	 */
	private SceneContext context;

	/**
	 * Currently loaded slot index.
	 */
	int slot;

	/**
	 * The slot index of the previously loaded slot. Technical data entries are keyed with it when stored.
	 */
	int previousSlot;

	/**
	 * The constructor adds these steps to the chain in this order, so creating, loading and
	 * applying the scene run one after another.
	 */
	private ProgressStep firstListener = new CreateSceneStep(this);

	private ProgressStep secondListener = new LoadSceneStep(this);

	private ProgressStep thirdListener = new ApplySceneStep(this);

	private Application application;
	private ProgressChain listenerChain;

	protected SaveManager(SceneContext context) {
		this.context = context;
		technical = new HashMap<>();
		application = Engine.getInstance().getApplication();

		listenerChain = new ProgressChain();
		listenerChain.add(firstListener);
		listenerChain.add(secondListener);
		listenerChain.add(thirdListener);
	}

	public final int getSlot() {
		return slot;
	}

	/**
	 * Remembers the outgoing slot, which putData then uses as the slot half of each key.
	 */
	public final void setSlot(int slot) {
		this.previousSlot = this.slot;
		this.slot = slot;
	}

	/**
	 * The currently loaded scene.
	 */
	Scene scene;

	public final Scene getScene() {
		return scene;
	}

	/**
	 * Runs the chain over the progress range from max to 100 for the slot, then returns whatever
	 * scene is held afterwards; must not be called after dispose, which nulls the chain.
	 */
	protected final Scene loadScene(int slot, ProgressListener loadListener, float max) {
		listenerChain.run(loadListener, max, 100f, slot);
		return scene;
	}

	/**
	 * Destroys all data it currently holds, including the scene, the layers and the progress chain, and releases
	 * the shared layer data.
	 */
	@Override
	public final void dispose() {
		if (scene != null) {
			scene.dispose();
			scene = null;
		}

		// Layers live in a static array on Scene, so they are disposed and nulled in place rather
		// than through the scene.
		for (int i = 0; i < Scene.getLayers().length; i++) {
			Layer layer = Scene.getLayers()[i];
			if (layer != null) {
				layer.dispose();
				Scene.getLayers()[i] = null;
			}
		}

		listenerChain.dispose();
		listenerChain = null;

		LayerCache.clear();
		LayerResources.release();
	}

	private Scene createScene(ProgressListener initListener, float begin, float end,
			int slot) {
		Scene scene;

		this.slot = slot;
		// end becomes the width of the range and is split into thirds; with begin 0 and end 90,
		// progress is reported at 30 after the record and at 60 after the data.
		end -= begin;
		final float third = end / 3;
		begin += third;

		try {
			SceneRecord record = context.getRecordManager().getRecord(this.slot);
			initListener.onProgress((int) begin);

			StringBuilder nameRecord = RecordNames.appendDataName(new StringBuilder(), this.slot);
			RecordData[] recordData = context.getDataLoader().load(nameRecord.toString());
			begin += third;
			initListener.onProgress((int) begin);

			scene = new DefaultScene(context, this);
			scene.setRecord(record);
			scene.setRecordData(recordData);
			nameRecord.delete(0, nameRecord.length());
			scene.setName(RecordNames.appendSceneName(nameRecord, this.slot).toString());
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure yields null rather than a partly built scene.
			scene = null;
		}

		return scene;
	}

	/**
	 * Does not dispose; use {@link #dispose()} for that.
	 */
	public final void clear() {
		// Unlike dispose, this keeps the progress chain and the shared layer data, so the manager
		// can load again afterwards.
		context.getRecordManager().clearRecords();
		context.getRuntimeState().clear();
		context.getEventState().reset();

		for (int i = 0; i < Scene.getLayers().length; i++) {
			Layer layer = Scene.getLayers()[i];
			if (layer != null) {
				layer.dispose();
				Scene.getLayers()[i] = null;
			}
		}

		if (scene != null) {
			scene.dispose();
			scene = null;
		}

		technical.clear();
	}

	/**
	 * Entries stay across slot changes until clear or removeEntries drops them.
	 */
	HashMap<Integer, int[][]> technical;

	/**
	 * With previousSlot 2 and index 5 the key is 0x00020005.
	 */
	public final void putData(int index, int[][] data) {
		// key: slot in the upper 16 bits, index in the lower 16 bits
		technical.put((short) previousSlot << 16 | (short) index, data);
	}

	/**
	 * Hands the technical data stored for the current slot to the scene.
	 */
	private void restoreTechnicalData() {
		for (Integer key : technical.keySet()) {
			int intValue = key;
			if (slot == (short) ((~0xffff & intValue) >> 16)) {
				int[][] data = technical.get(intValue);
				scene.applyTechnicalData(0xffff & intValue, data);
			}
		}
		previousSlot = slot;
	}

	public final void removeEntries(int... slots) {
		Iterator<Map.Entry<Integer, int[][]>> iter = technical.entrySet().iterator();
		while (iter.hasNext()) {
			// Masks the upper half and shifts it down, so key 0x00020005 gives slot 2; an empty
			// slots argument removes nothing.
			short slot = (short) ((iter.next().getKey() & 0xFFFF0000) >> 16);
			for (int s : slots) {
				if (slot == s) {
					iter.remove();
					break;
				}
			}
		}
	}

	/**
	 * ".v1" first saves the ".v" record, which holds only format version 3, then writes the full
	 * state; ".v2" holds the shared versioned entries; any other extension writes an empty record.
	 * Failures are printed and swallowed.
	 */
	public final void saveRecord(int slot, int slotOverride, String ext) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream nos = new DataOutputStream(bos);

			if (ext.equals(".v1")) {
				saveRecord(slot, slotOverride, ".v");
				writeState(nos, slotOverride);
			} else if (ext.equals(".v2")) {
				writeVersionedData(nos, (byte) 0);
			} else if (ext.equals(".v")) {
				nos.writeInt(3);
			}

			byte[] bytesRecord = bos.toByteArray();

			// Set right before writing, because the nested ".v" save has just switched this shared
			// extension.
			RecordStorage.setExtension(ext);
			RecordStorage.write(slot, bytesRecord, bytesRecord.length);
			nos.close();
			bos.close();

			if (SaveSettings.fileBackup) {
				StringBuilder path = new StringBuilder();
				path.append(slot).append(ext);
				// For slot 4 and ".v1" the backup is written as "4.v1" under "/record/".
				Application.writeFile("/record/", path.toString(), bytesRecord);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void writeState(DataOutputStream nos, int slot) throws Exception {
		BaseEngine engine = Engine.getInstance();
		GameDataAddin data = Engine.getInstance().getGameDataAddin();

		nos.writeLong(System.currentTimeMillis());
		nos.writeInt(engine.stateCounter);

		/* Slot and layer count, packed into one int */
		Layer[] layers = Scene.getLayers();
		// A negative slot argument keeps the current slot; both halves are packed as shorts.
		nos.writeInt(StreamUtils.packShorts((short) (slot < 0 ? this.slot : slot),
				(short) layers.length));

		nos.writeShort(Scene.getLayerFlags());
		for (int i = 0; i < layers.length; i++) {
			Layer layer = (Layer) scene.getLayer(i);
			// Buffs are paused only while they are written and resumed before the extras.
			layer.pauseBuffs();
			StreamUtils.writeShorts(layer.info, nos);
			StreamUtils.writeInts(layer.counters, nos);
			StreamUtils.writeInts(layer.properties, nos);
			StreamUtils.writeInts(layer.extraProperties, nos);
			layer.writeBuffs(nos);
			layer.resumeBuffs();
			layer.writeExtras(nos);
		}
		SharedLayerState.getInstance().write(nos);
		DataEntry[] values = data.getValues();
		nos.writeInt(values.length);
		for (DataEntry value : values) {
			// Each value is written as 16 bits, matching the shorts readState reads back.
			nos.writeShort(((ValueEntry) value).getValue());
		}

		writeVersionedData(nos, (byte) 1);

		// Runs before the map's size is taken, so anything stored into the map during this call is
		// included.
		scene.storeTechnicalData();
		nos.writeInt(technical.size());
		for (Integer key : technical.keySet()) {
			int[][] entry = technical.get(key);

			// Each entry is laid out as an int key, a short row count, then each row through
			// writeInts.
			nos.writeInt(key);
			nos.writeShort((short) entry.length);
			for (int[] row : entry) {
				StreamUtils.writeInts(row, nos);
			}
		}
	}

	/**
	 * Returns true only when a record was found and parsed without an exception; when storage has
	 * nothing, the backup file is tried only if fileBackup is on.
	 */
	public final boolean loadRecord(int slot, int slotOverride, String ext) {
		boolean loaded = false;
		try {
			RecordStorage.setExtension(ext);
			byte[] record = RecordStorage.read(slot);

			if (record == null) {
				if (SaveSettings.fileBackup) {
					record = application.readFile("/record/", slot + ext);
				}
				if (record == null) {
					return loaded;
				}
			}

			ByteArrayInputStream bis = new ByteArrayInputStream(record);
			DataInputStream nis = new DataInputStream(bis);

			if (ext.equals(".v1")) {
				// The ".v" record is read first because it sets SaveSettings.saveVersion, which
				// readState checks to know which fields the stored state has.
				loadRecord(slot, slotOverride, ".v");
				readState(nis, slotOverride);
			} else if (ext.equals(".v2")) {
				readVersionedData(nis, (byte) 0, (byte) 3);
			} else if (ext.equals(".v")) {
				// Zeroed first so that a record too short to hold the int leaves version 0 rather
				// than the previous value.
				SaveSettings.saveVersion = 0;
				SaveSettings.saveVersion = nis.readInt();
			}

			nis.close();
			bis.close();
			loaded = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loaded;
	}

	private void readState(DataInputStream nis, int slotOverride) throws Exception {
		GameDataAddin data = Engine.getInstance().getGameDataAddin();

		/* Time stamp */
		nis.readLong();
		Engine.getInstance().stateCounter = nis.readInt();

		/* Slot and layer count */
		int packed = nis.readInt();

		slot = StreamUtils.unpackFirst(packed);
		short layerCount = StreamUtils.unpackSecond(packed);
		this.previousSlot = slot;
		// A non-negative override replaces both slot fields, so a record can be loaded into a
		// different slot.
		if (slotOverride >= 0) {
			slot = this.previousSlot = slotOverride;
		}

		Scene.setLayerFlags(nis.readShort());
		Layer[] layers = Scene.getLayers();
		// A stored count of 0 means every entry of the static layer array.
		int count = layerCount == 0 ? layers.length : layerCount;

		for (int i = 0; i < count; i++) {
			short[] info = StreamUtils.readShorts(nis);
			int[] counters = StreamUtils.readInts(nis);
			int[] properties = StreamUtils.readInts(nis);

			// V#=2
			int[] extraProperties = SaveSettings.saveVersion < 2 ? null : StreamUtils
					.readInts(nis);

			if (layers[i] == null) {
				// Missing layers are created from the type in info[0] before being restored.
				layers[i] = (Layer) context.createLayer(info[0]);
			}
			layers[i].restore(info, properties, extraProperties);
			// Counters are copied into the layer's existing array, so the stored length must not
			// exceed it.
			System.arraycopy(counters, 0, layers[i].counters, 0, counters.length);
			if (SaveSettings.saveVersion >= 3) { // V#=3
				layers[i].readBuffs(nis);
			}
			layers[i].readExtras(nis);
		}
		SharedLayerState.getInstance().read(nis);

		DataEntry[] values = data.getValues();
		// Every stored entry is read; those beyond the current entries are skipped.
		int valueCount = nis.readInt();
		for (int i = 0; i < valueCount; i++) {
			if (i < values.length) {
				((ValueEntry) values[i]).setValue(nis.readShort());
			} else {
				nis.readShort();
			}
		}
		// Reads state entries of type 1 plus the deprecated type 4, matching what the writer emits
		// for header 1.
		readVersionedData(nis, (byte) 1, (byte) 4);

		/* Technical data */
		int entryCount = nis.readInt();
		// The count is consumed for every version, but entries are parsed only from version 2 on;
		// they are added to the map, replacing equal keys without clearing others.
		if (SaveSettings.saveVersion >= 2) { // V#=2
			for (int i = 0; i < entryCount; i++) {
				int key = nis.readInt();
				int[][] entry = new int[nis.readShort()][];
				for (int j = 0; j < entry.length; j++) {
					entry[j] = StreamUtils.readInts(nis);
				}

				technical.put(key, entry);
			}
		}
	}

	private static void writeVersionedData(DataOutputStream nos, byte header) throws Exception {

		int end;
		// Header 1 selects state entries of types 1 and 4, header 0 shared ones of types 0 and 3;
		// any other header writes a zero count and no entries. The reader stops at this count, so
		// it must equal the number of entries written.
		switch (header) {
		default:
			end = 0;
			break;
		case 1:
			end = VersionedEntry.countStateEntries();
			break;
		case 0:
			end = VersionedEntry.countSharedEntries();
			break;
		}

		nos.writeInt(end);

		DataEntry[] values = Engine.getInstance().getGameDataAddin()
				.getVersionedEntries();
		for (int i = 0, length = values.length; i < length; i++) {
			VersionedEntry v = (VersionedEntry) values[i];
			byte type = v.getType();
			switch (header) {
			case 0:
				if (type == 0 || type == 3) {
					v.write(nos);
				}
				break;
			case 1:
				if (type == 1 || type == 4) {
					v.write(nos);
				}
				break;
			}
		}
	}

	/**
	 * Reads matching entries in array order and stops once the stored count is reached, so later
	 * current entries of those types keep their values.
	 */
	private static void readVersionedData(DataInputStream nis, byte current, byte deprecated) throws Exception {
		int end = nis.readInt();
		DataEntry[] values = Engine.getInstance().getGameDataAddin()
				.getVersionedEntries();
		int found = 0;
		for (int i = 0, length = values.length; i < length; i++) {
			VersionedEntry v = (VersionedEntry) values[i];
			byte type = v.getType();
			if (type == current || type == deprecated) {
				v.read(nis);
				if (++found == end) {
					return;
				}
			}
		}
	}

}
