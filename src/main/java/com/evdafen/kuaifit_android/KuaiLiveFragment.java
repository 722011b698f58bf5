/*
 * Shows the static fragment_kuai_live layout, inflated without attaching it to the container and
 * with no behaviour added.
 */
package com.evdafen.kuaifit_android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class KuaiLiveFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_kuai_live, container, false);
    }

}
