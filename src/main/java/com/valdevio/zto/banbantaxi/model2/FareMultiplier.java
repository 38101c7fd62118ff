/*
 * Three multiplier levels as constants; no numeric factor is stored.
 */
package com.valdevio.zto.banbantaxi.model2;

public enum FareMultiplier {
    NONE, X2, X3
}
