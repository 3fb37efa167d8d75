// Stand-in for Google Maps' SupportMapFragment (not served here): a plain androidx Fragment whose view
// is an empty FrameLayout; getMapAsync hands out its GoogleMap once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty FrameLayout stands in for the map view, so nothing is drawn here, unlike Google
        // Maps, which shows the map in this view.
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final List<OnMapReadyCallback> ready = new ArrayList<>(pending);
        pending.clear();
        view.post(new Runnable() {
            @Override
            public void run() {
                for (OnMapReadyCallback c : ready) {
                    c.onMapReady(map);
                }
            }
        });
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        View view = getView();
        if (view == null) {
            pending.add(callback);
            return;
        }
        view.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
