/*
 * Two ride kinds as constants; the trailing comma adds none.
 */
package com.valdevio.zto.banbantaxi.model2;

public enum RideType {
        NORMAL,     //일반
        SHARE,      //합승
}
