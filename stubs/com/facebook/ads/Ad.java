// Stand-in for the Facebook Audience Network SDK (not served by the registries here): an ad.
package com.facebook.ads;

/**
 * Declares no methods here, while the SDK's Ad declares loadAd, destroy and getPlacementId.
 */
public interface Ad {
}
