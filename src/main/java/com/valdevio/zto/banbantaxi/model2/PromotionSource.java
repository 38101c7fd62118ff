/*
 * Five promotion sources as plain constants; NONE is one of them.
 */
package com.valdevio.zto.banbantaxi.model2;

public enum PromotionSource {
	APP, WEB, POINT_CODE, INVITE, NONE
}
