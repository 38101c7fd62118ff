// Stand-in for the Naver Maps SDK's com.naver.maps.map.CameraAnimation (how a camera move is animated).
package com.naver.maps.map;

public enum CameraAnimation { None, Fly }
