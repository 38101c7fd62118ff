/*
 * Four assessment states as plain constants without any fields.
 */
package com.valdevio.zto.banbantaxi.model2;

public enum AssessmentStatus {
	ASSESSED, NOT_ASSESSED, EXPIRED, NONE
}
