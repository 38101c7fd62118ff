/*
 * Two coupon states as plain constants without fields or methods.
 */
package com.valdevio.zto.banbantaxi.model2;

public enum CouponStatus {
	AVAILABLE,
	DONE,
}
