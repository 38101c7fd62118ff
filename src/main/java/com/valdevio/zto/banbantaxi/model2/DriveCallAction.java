/*
 * Four call actions as plain constants with no attached data.
 */
package com.valdevio.zto.banbantaxi.model2;

public enum DriveCallAction {
    CHANGE_NORMAL_CALL, TAXI_NO_SHOW, CONTACT_DRIVER, DRIVING
}
