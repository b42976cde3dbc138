/*
 * Keeps animation templates that load on first request by catalog index, and hands out reusable
 * copies of them. load reads a catalog of names, sizes the template array from it and maps each
 * name to its position. Templates are loaded lazily through loadEntry, and getEntry reuses an idle
 * pooled copy or creates one. peekEntry looks without creating copies, and release frees all
 * templates and copies and drops both collections.
 */
package com.torbefen.scallop.game.cache;

import com.torbefen.render.animation.model.Animation;
import com.torbefen.scallop.engine.GameEngine;
import com.torbefen.scallop.game.GameModule;
import com.torbefen.squid.graphics.animation.AnimationFactory;
import com.torbefen.squid.media.AssetLoader;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ResourceCache extends GameModule {

    /**
     * Templates by catalog index, null until loadEntry fills a slot; the array itself stays null
     * when the catalog count is zero or less.
     */
    private Animation[] entries;

    /**
     * Catalog name to index, filled by load in file order; a name listed twice keeps its later
     * index.
     */
    private HashMap<String, Integer> indexByName;

    /**
     * Every copy created by getEntry; copies stay here after use and are handed out again once
     * isInUse reports false.
     */
    private List<Animation> pool = new ArrayList<Animation>();

    /**
     * Loads a template at most once and returns the cached object afterwards; if AnimationFactory
     * returns null, the slot stays empty and the next call tries again.
     */
    private Animation loadEntry(int index) {
        if(this.entries[index] == null) {
            StringBuilder path = AssetLoader.appendSegment(AssetLoader.appendSegment(new StringBuilder(), (byte) 6), (byte) 12);
            // The key is static and comes from the first path built, so all ResourceCache
            // instances share it.
            if(ResourceCache.indexKey == null) {
                ResourceCache.indexKey = path.toString();
            }

            StringBuilder entryPath = AssetLoader.appendIndex(path, index);
            this.entries[index] = AnimationFactory.load(entryPath, ResourceCache.indexKey);
            entryPath.delete(0, entryPath.length());
        }

        return this.entries[index];
    }

    private static String indexKey;

    public ResourceCache() {
        super();
        this.indexByName = new HashMap<String, Integer>();
    }

    @Override
    public final void release() {
        if(this.entries != null) {
            Animation[] cached = this.entries;
            int length = cached.length;
            int i = 0;
            while(i < length) {
                Animation entry = cached[i];
                if(entry != null) {
                    entry.release();
                }

                ++i;
            }

            this.entries = null;
        }

        Iterator<Animation> iterator = this.pool.iterator();
        while(iterator.hasNext()) {
            Animation entry = iterator.next();
            if(entry != null) {
                entry.release();
            }
        }

        this.pool.clear();
        this.pool = null;
        this.indexByName.clear();
        this.indexByName = null;
    }

    /**
     * Returns null when the template can't be loaded; for example, with two copies of a template
     * both in use, a third call creates and pools a third copy.
     */
    public final Animation getEntry(int index) {
        Animation candidate;
        Animation template = this.loadEntry(index);
        if(template == null) {
            return null;
        }

        // Reuse an idle pooled copy of the template, or create a new one.
        Iterator<Animation> iterator = this.pool.iterator();
        while(iterator.hasNext()) {
            candidate = iterator.next();
            if(candidate.isInUse()) {
                continue;
            }

            // Skips idle copies that were made from a different template.
            if(!candidate.isCopyOf(template)) {
                continue;
            }

            // A reused copy is reset before it is returned.
            candidate.reset();
            return candidate;
        }

        // The new copy is pooled so later calls can reuse it once it is idle.
        candidate = AnimationFactory.copy(template);
        this.pool.add(candidate);
        return candidate;
    }

    /**
     * An unknown name gives null without touching the pool.
     */
    public final Animation getEntry(String name) {
        Integer index = this.indexByName.get(name);
        return index != null ? this.getEntry(index.intValue()) : null;
    }

    @Override
    public final void load(GameEngine engine) {
        StringBuilder builder = AssetLoader.appendCatalogPath(new StringBuilder());
        String path = builder.toString();
        builder.delete(0, builder.length());
        try {
            InputStream stream = AssetLoader.open(path);
            DataInputStream input = new DataInputStream(stream);
            // Catalog layout is an int count followed by that many UTF names; any exception is
            // printed and loading continues.
            int count = input.readInt();
            if(count > 0) {
                this.entries = new Animation[count];
                for(int i = 0; i < count; ++i) {
                    String name = input.readUTF();
                    this.indexByName.put(name, i);
                }
            }

            input.close();
            stream.close();
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        // Listeners are notified even when reading the catalog failed.
        super.notifyLoaded((Object) this);
    }

    @Override
    public final void onAttached(Object source) {
    }

    /**
     * Returns the first pooled copy of the template, whether or not it is in use, or null when
     * none exists; it never creates a copy.
     */
    public final Animation peekEntry(int index) {
        Animation template = this.loadEntry(index);
        if(template == null) {
            return null;
        }

        Iterator<Animation> iterator = this.pool.iterator();
        while(iterator.hasNext()) {
            Animation candidate = iterator.next();
            if(!candidate.isCopyOf(template)) {
                continue;
            }

            return candidate;
        }

        return null;
    }

    /**
     * Unlike getEntry(String), this returns the template itself rather than a pooled copy.
     */
    public final Animation peekEntry(String name) {
        Animation entry = null;
        Integer index = this.indexByName.get(name);
        if(index != null) {
            entry = this.loadEntry(index.intValue());
        }

        return entry;
    }
}
