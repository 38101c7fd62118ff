/*
 * Six action kinds as plain constants; ordinals follow declaration order.
 */
package com.valdevio.zto.banbantaxi.model2;

public enum ActionType {
    NONE,
    APP_UPDATE,
    MOVE_NATIVE,
    WEBVIEW,
    IMAGE_POPUP,
    BROWSER,
}
