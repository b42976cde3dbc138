// Stand-in for the AppLovin SDK (not served as a jar by the registries here): a loaded ad.
package com.applovin.sdk;

public interface AppLovinAd {
}
