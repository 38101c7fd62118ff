package com.valdevio.zto.banbantaxi.model2;

/**
 * Constants are not listed in ride order; ETC and NONE come first.
 */
public enum RideStatus {
	ETC,
	NONE,
	/**
	 * Entries marked [동승] apply to shared rides only.
	 */
	TAXI_CANCEL_REQUEST,           // [동승]택시 취소 요청
	MATE_CANCEL_REQUEST,           // 손님 호출 취소 Call 건 취소
	MATE_MATCHED,                  // 매칭 완료	
	MATE_MATCH_FIRST_TURN,         //택시 대기 상태
	REGISTERED,                    // 콜 접수
	TAXI_MATCHED,                  // [동승]택시 매칭
	FIRST_BOARDED,                 // 1차 승차 손님
	FIRST_BOARDED_WAITING,         // [동승]1차 대기 손님
	SECOND_BOARDED,                // [동승]2차 승차 손님
	RUNNING,                       // 손님 목적지를 향해 태우고 가는 중
	ARRIVED,                       // 기사님이 승객을 태우고 출발지에 도착
	PASSENGER_ARRIVE,              // 손님이 목적지 도착
	TAXI_FEE_PAID,                 // 기사님이 손님에게서 택시비 결제 완료
	MATE_MATCH_ERROR,              // 손님 매칭 오류
	TAXI_MATCH_ERROR,              // 택시 기사 미배정으로 종료
	/**
	 * NO_SHOW, MATE_NO_SHOW and TAXI_NO_SHOW are separate end states.
	 */
	NO_SHOW,                       // 부재중으로 완료
	MATE_NO_SHOW,                  // 손님 미탑승으로 완료
	TAXI_NO_SHOW,                  // 기사님이 미탑승으로 콜 종료
	MATE_CANCEL_REQUEST_WITHOUT_TIMER, // 손님 측에서 취소(타이머 존재X) 
	CANCELED,                      // 취소
	SYSTEM_CALL_CANCEL,            // 시스템에 의해서 콜 취소
	DRIVER_ASSESSMENT              // 택시 기사 Assessment 진행 시
}
