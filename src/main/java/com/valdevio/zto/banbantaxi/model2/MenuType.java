package com.valdevio.zto.banbantaxi.model2;

/**
 * 메인화면 하단 메뉴
 * - myinfo: 내정보
 * - usageHistory: 이용내역
 * - card: default card, Card 등록
 * - point: 포인트 쿠폰
 * - setting: 설정
 * - invite: Banban 초대하기
 * - notice: 공지사항
 * - prefer: Preferences
 */
public enum MenuType {
        /**
         * Keep these constants in step with the menu list in the comment above.
         */
        MENU_MYINFO, MENU_USAGE_HISTORY, MENU_CARD, MENU_POINT, MENU_SETTING, MENU_INVITE, MENU_NOTICE, MENU_PREFER
    }
