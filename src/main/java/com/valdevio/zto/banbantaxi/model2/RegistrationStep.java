/*
 * Three registration steps as plain constants with no attached data.
 */
package com.valdevio.zto.banbantaxi.model2;

public enum RegistrationStep {
	CARD, PROMOTION_CODE, SKIP
}
