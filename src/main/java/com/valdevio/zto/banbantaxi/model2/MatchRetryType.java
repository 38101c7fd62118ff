/*
 * Seven retry kinds as plain constants; ordinals follow declaration order.
 */
package com.valdevio.zto.banbantaxi.model2;

public enum MatchRetryType {
	RETRY_ECONOMY, RETRY_EXPRESS, RETRY_CAMPUS, RETRY_NORMAL, RETRY_EE_SHARE, RETRY_FRANCHISEE, DELETE_ALL_MATCHING_INFO
}
