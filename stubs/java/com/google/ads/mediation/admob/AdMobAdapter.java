// Stand-in for the ad SDK (not served by any registry here): the key under which an AdRequest
// carries its network extras, such as "npa" = "1" for non-personalised ads.
package com.google.ads.mediation.admob;

/**
 * Empty here, unlike the class in the ad SDK, which is the AdMob mediation adapter and not just a
 * key.
 */
public class AdMobAdapter {
}
