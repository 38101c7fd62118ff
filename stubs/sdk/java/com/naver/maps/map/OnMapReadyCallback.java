// Stand-in for the Naver Maps SDK's com.naver.maps.map.OnMapReadyCallback.
package com.naver.maps.map;

import androidx.annotation.NonNull;

public interface OnMapReadyCallback {
    void onMapReady(@NonNull NaverMap naverMap);
}
