/*
 * A Fragment whose view is the fragment_new_point layout, inflated without being attached to the
 * container so the framework can add it.
 */
package com.example.coastredwoodtech;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class NewPointActivityFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_point, container, false);
    }
}
