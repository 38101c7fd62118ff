/*
 * Seven service kinds as plain constants, with NONE declared first.
 */
package com.valdevio.zto.banbantaxi.model2;

public enum ServiceType {
    NONE,
    ECONOMY_LONG_SHARE,
    ECONOMY_CAMPUS_SHARE,
    EXPRESS_SHARE,
    BASIC_NORMAL,
    EE_SHARE,
    FRANCHISEE
}
