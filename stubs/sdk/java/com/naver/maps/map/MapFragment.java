// Stand-in for the Naver Maps SDK's com.naver.maps.map.MapFragment: shows a MapView and hands its NaverMap to the
// getMapAsync callbacks once the view exists (posted on the main looper; at once if already ready).
package com.naver.maps.map;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
    private NaverMapOptions options;
    private MapView mapView;
    private NaverMap map;
    private boolean ready;
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    @NonNull public static MapFragment newInstance(@NonNull NaverMapOptions options) {
        MapFragment fragment = new MapFragment();
        fragment.options = options;
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mapView = new MapView(inflater.getContext());
        map = new NaverMap(mapView, options != null ? options : new NaverMapOptions());
        mapView.map = map;
        new Handler(Looper.getMainLooper()).post(this::deliver);
        return mapView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView = null;
        map = null;
        ready = false;
    }

    @Nullable public MapView getMapView() { return mapView; }

    public void getMapAsync(@NonNull OnMapReadyCallback callback) {
        if (ready) callback.onMapReady(map);
        else pending.add(callback);
    }

    private void deliver() {
        if (map == null || ready) return;
        ready = true;
        List<OnMapReadyCallback> callbacks = new ArrayList<>(pending);
        pending.clear();
        for (OnMapReadyCallback c : callbacks) c.onMapReady(map);
    }
}
