// Stand-in for Google Play services' SupportMapFragment: shows an empty view and hands out one
// GoogleMap stand-in per fragment.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    /**
     * Always the same map for this fragment; never null.
     */
    public final GoogleMap getMap() {
        // Made on demand; Play services returns null before onCreateView.
        if (map == null) {
            map = new GoogleMap();
        }
        return map;
    }
}
