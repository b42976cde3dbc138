package com.torbefen.crab.prawn.escalator.adapter;

import com.torbefen.core.lifecycle.Destroyable;
import com.torbefen.crab.prawn.escalator.adapter.network.AdMobAdapter;
import com.torbefen.crab.prawn.escalator.adapter.network.AppLovinAdapter;
import com.torbefen.crab.prawn.escalator.adapter.network.FacebookAdapter;
import com.torbefen.crab.prawn.escalator.adapter.network.UnityAdapter;
import com.torbefen.crab.tap.Entry;

import java.util.Properties;

/**
 * Tries adapters in a preferred or fixed order and stops at the first one that reports ready or
 * shows.
 */
public final class AdManager implements Destroyable {
    private Entry entry;
    private com.torbefen.crab.prawn.way.WayProvider wayProvider;
    private AdAdapter[] adapters;

    public AdManager(Entry context, AdCallback callback, Properties config) {
        this.entry = context;
        // This array order is the fallback priority when no preferred names are available.
        Class<? extends AdAdapter>[] classes = new Class[]{
                FacebookAdapter.class,
                UnityAdapter.class,
                AppLovinAdapter.class,
                AdMobAdapter.class
        };
        adapters = new AdAdapter[classes.length];
        for (int i = 0; i < adapters.length; i++) {
            try {
                // An adapter that fails to construct or init leaves a null slot; every loop below
                // skips null slots.
                AdAdapter adapter = classes[i].newInstance();
                adapter.init(context, this, callback, config);
                adapters[i] = adapter;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Preferred adapter order; null means every adapter is tried in default order.
    private String[] getAdapterNames() {
        if (wayProvider == null) {
            // The provider is looked up once and cached; if the lookup returns null it is repeated
            // on the next call.
            wayProvider = (com.torbefen.crab.prawn.way.WayProvider) entry.getComponent(com.torbefen.crab.prawn.way.WayProvider.class);
            if (wayProvider == null) {
                return null;
            }
        }
        com.torbefen.crab.prawn.way.WayInfo info = wayProvider.getInfo();
        return (info != null)? info.getAdapterNames(): null;
    }

    private AdAdapter findAdapter(String name) {
        for (int i = 0; i < adapters.length; i++) {
            if (adapters[i] != null && adapters[i].getName().equals(name)) {
                return adapters[i];
            }
        }
        return null;
    }

    public final boolean isReady() {
        boolean ready = false;
        String[] whfStrings = getAdapterNames();
        // A non-null list, even an empty one, replaces the default order. Names matching no
        // adapter are ignored, and an empty list gives false.
        if (whfStrings != null) {
            for (int i = 0; i < whfStrings.length; i++) {
                AdAdapter adapter = findAdapter(whfStrings[i]);
                if (adapter != null && adapter.isReady()) {
                    return true;
                }
            }
            return ready;
        }
        for (int i = 0; i < adapters.length; i++) {
            if (adapters[i] != null && adapters[i].isReady()) {
                ready = true;
                break;
            }
        }
        return ready;
    }

    /**
     * Each argument's toString is matched against adapter names, first match that shows wins; a
     * null array uses the default order.
     */
    public final boolean showFor(Object ... args) {
        boolean success = false;
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                String name = args[i].toString();
                AdAdapter adapter = findAdapter(name);
                if (adapter != null && adapter.show()) {
                    return true;
                }
            }
            return success;
        }
        for (int i = 0; i < adapters.length; i++) {
            if (adapters[i] != null && adapters[i].show()) {
                success = true;
                break;
            }
        }
        return success;
    }

    public final boolean show() {
        boolean show = false;
        String[] whfStrings = getAdapterNames();
        // Same rule as isReady: a non-null list replaces the default order, and if none of its
        // names shows, the result is false.
        if (whfStrings != null) {
            for (int i = 0; i < whfStrings.length; i++) {
                AdAdapter adapter = findAdapter(whfStrings[i]);
                if (adapter != null && adapter.show()) {
                    return true;
                }
            }
            return show;
        }
        for (int i = 0; i < adapters.length; i++) {
            if (adapters[i] != null && adapters[i].show()) {
                show = true;
                break;
            }
        }
        return show;
    }

    public final void pause() {
        for (int i = 0; i < adapters.length; i++) {
            if (adapters[i] != null) {
                adapters[i].pause();
            }
        }
    }

    public final void resume() {
        for (int i = 0; i < adapters.length; i++) {
            if (adapters[i] != null) {
                adapters[i].resume();
            }
        }
    }

    @Override
    public final void destroy() {
        wayProvider = null;
        if (adapters != null) {
            for (int i = 0; i < adapters.length; i++) {
                if (adapters[i] != null) {
                    adapters[i].destroy();
                    adapters[i] = null;
                }
            }
        }
        // After destroy the array is null, so no other method may be called.
        adapters = null;
    }
}
