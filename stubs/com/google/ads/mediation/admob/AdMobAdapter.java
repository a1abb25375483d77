/*
 * Stand-in for AdMob's mediation adapter (an ad service, not rebuilt): only its class names the
 * extras of an ad request.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
