/*
 * Decides if an interstitial may show: three rounds and ninety seconds elapsed.
 */
package com.sydalor.games;

final class AdFrequency {
    static boolean eligible(int rounds, long now, long lastInterstitial) {
        return rounds >= 3 && now - lastInterstitial >= 90_000;
    }
}
