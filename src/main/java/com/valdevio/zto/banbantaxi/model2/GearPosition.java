/*
 * Two gear positions as plain constants without fields or behavior.
 */
package com.valdevio.zto.banbantaxi.model2;

public enum GearPosition {
    P,
    D
}
