package com.valdevio.zto.banbantaxi.model2;

/**
 * Renaming a constant changes the name valueOf and name() use for it.
 */
public enum ServiceOperationState {
	MAINTENANCE,  // 유지 보수 표시
	CLOSED,       // 배차 작업을 받지 않음
	RUNNING       // 현재 운행 중으로 표시
}
