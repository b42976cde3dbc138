/*
 * Holds one adapter per supported ad network and routes readiness checks, show requests and
 * lifecycle calls to them. The constructor creates each adapter by reflection in a fixed order and
 * gives every one the same callback and configuration; a class that fails to build or init leaves
 * a null slot that every loop skips. isReady and show first ask the WayProvider component for a
 * list of adapter names and try only those, in that order, falling back to array order when there
 * is no list. Each search stops at the first adapter that answers true.
 */
package com.torbefen.crab.prawn.escalator.adapter;

import com.torbefen.core.lifecycle.Destroyable;
import com.torbefen.crab.prawn.escalator.adapter.network.AdMobAdapter;
import com.torbefen.crab.prawn.escalator.adapter.network.AppLovinAdapter;
import com.torbefen.crab.prawn.escalator.adapter.network.FacebookAdapter;
import com.torbefen.crab.prawn.escalator.adapter.network.UnityAdapter;
import com.torbefen.crab.prawn.way.WayInfo;
import com.torbefen.crab.prawn.way.WayProvider;
import com.torbefen.crab.tap.Entry;

import java.util.Properties;

public final class AdManager implements Destroyable {
    private Entry entry;
    private WayProvider wayProvider;
    /**
     * Slots may be null when construction failed; destroy sets the array itself to null, so
     * isReady, show, showFor, pause and resume must not run after destroy.
     */
    private AdAdapter[] adapters;

    public AdManager(Entry context, AdCallback callback, Properties config) {
        this.entry = context;
        // This order is the fallback priority used when no name list is available.
        Class<? extends AdAdapter>[] classes = new Class[]{
                FacebookAdapter.class,
                UnityAdapter.class,
                AppLovinAdapter.class,
                AdMobAdapter.class
        };
        adapters = new AdAdapter[classes.length];
        for (int i = 0; i < adapters.length; i++) {
            try {
                // newInstance needs a public no-argument constructor; any exception, including one
                // thrown by init, is printed and leaves this slot null.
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
            // The provider is cached after the first successful lookup; a failed lookup leaves the
            // field null, so the next call looks it up again.
            wayProvider = (WayProvider) entry.getComponent(WayProvider.class);
            if (wayProvider == null) {
                return null;
            }
        }
        WayInfo info = wayProvider.getInfo();
        return (info != null)? info.getAdapterNames(): null;
    }

    /**
     * Linear search by adapter name: the first match wins and an unknown name gives null.
     */
    private AdAdapter findAdapter(String name) {
        for (int i = 0; i < adapters.length; i++) {
            if (adapters[i] != null && adapters[i].getName().equals(name)) {
                return adapters[i];
            }
        }
        return null;
    }

    public final boolean isReady() {
        String[] names = getAdapterNames();
        if (names != null) {
            // An empty name list makes this return false without consulting any adapter, unlike a
            // null list, which falls back to all of them.
            for (int i = 0; i < names.length; i++) {
                AdAdapter adapter = findAdapter(names[i]);
                if (adapter != null && adapter.isReady()) {
                    return true;
                }
            }
            return false;
        }
        for (int i = 0; i < adapters.length; i++) {
            if (adapters[i] != null && adapters[i].isReady()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries adapters named by the arguments' toString values in argument order, ignoring the
     * WayProvider list; a null element throws NullPointerException. Calling it with no arguments
     * passes an empty array and returns false, so only an explicit null array falls back to every
     * adapter.
     */
    public final boolean showFor(Object ... args) {
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                String name = args[i].toString();
                AdAdapter adapter = findAdapter(name);
                if (adapter != null && adapter.show()) {
                    return true;
                }
            }
            return false;
        }
        for (int i = 0; i < adapters.length; i++) {
            if (adapters[i] != null && adapters[i].show()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same selection as isReady, but true can mean the show was only queued, because the AdMob and
     * Facebook adapters post the display to the UI thread.
     */
    public final boolean show() {
        String[] names = getAdapterNames();
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                AdAdapter adapter = findAdapter(names[i]);
                if (adapter != null && adapter.show()) {
                    return true;
                }
            }
            return false;
        }
        for (int i = 0; i < adapters.length; i++) {
            if (adapters[i] != null && adapters[i].show()) {
                return true;
            }
        }
        return false;
    }

    public final void pause() {
        // Only the AdMob adapter acts on pause and resume; the other three implement them as
        // no-ops.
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
        // A second call finds adapters null and does nothing beyond clearing the provider.
        wayProvider = null;
        if (adapters != null) {
            for (int i = 0; i < adapters.length; i++) {
                if (adapters[i] != null) {
                    adapters[i].destroy();
                    adapters[i] = null;
                }
            }
        }
        adapters = null;
    }
}
