/*
 * Runnable that reloads the Facebook adapter; destroy removes this same instance from the handler.
 */
package com.torbefen.crab.prawn.escalator.adapter.network;

final class LoadFacebookAdTask implements Runnable {
    final FacebookAdapter adapter;
    LoadFacebookAdTask(FacebookAdapter adapter) {
        this.adapter = adapter;
    }
    @Override
    public final void run() {
        adapter.loadAd();
    }
}
