/*
 * Adapters report when an ad is displayed and whether it finished completely.
 */
package com.torbefen.crab.prawn.escalator.adapter;

public interface AdCallback {
    void onAdDisplayed();
    void onAdFinished(boolean complete);
}
