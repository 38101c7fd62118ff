/*
 * Two constants, M and F, carrying no extra data.
 */
package com.valdevio.zto.banbantaxi.model2;

public enum Gender {
	M, F;
}
