/*
 * Three point actions as plain constants without any fields.
 */
package com.valdevio.zto.banbantaxi.model2;

public enum PointAction {
	ADD, USE, EXP
}
