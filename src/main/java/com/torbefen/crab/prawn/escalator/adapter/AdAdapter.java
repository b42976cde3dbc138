/*
 * Base type for one ad network adapter: init stores the host entry, the owning manager and the
 * shared callback, subclasses report readiness and show ads, and destroy drops the entry and
 * callback references.
 */
package com.torbefen.crab.prawn.escalator.adapter;

import com.torbefen.core.lifecycle.Destroyable;
import com.torbefen.crab.tap.Entry;

import java.util.Properties;

public abstract class AdAdapter implements Destroyable {
    /**
     * The AdMob and Facebook adapters reset this on a successful load and raise it after a full
     * failed pass over their unit ids.
     */
    protected int failCount = 0;
    protected Entry context;
    protected AdManager adManager;
    public AdCallback callback;

    public abstract String getName();

    public void init(Entry context, AdManager adManager, AdCallback callback, Properties properties) {
        this.context = context;
        this.callback = callback;
        this.adManager = adManager;
    }

    public abstract boolean show();

    public abstract boolean isReady();

    public abstract void pause();

    public abstract void resume();

    @Override
    public void destroy() {
        this.context = null;
        this.callback = null;
    }
}
