/*
 * Settings screen fragment that shows the current units setting in two labels and picks one of two
 * account panels according to whether a user is logged in. Both are refreshed in onResume, so
 * changes to GlobalSettings made elsewhere appear when the fragment comes back into view.
 */
package com.evdafen.kuaifit_android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SettingsFragment extends Fragment {
    private String TAG = "settingsFragment";
    private TextView current_setting_center;
    private TextView current_setting_bottom;

    public SettingsFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // Kept as fields so onResume can update them on every resume without looking them up
        // again.
        current_setting_center = (TextView)view.findViewById(R.id.current_setting_units_center);
        current_setting_bottom = (TextView)view.findViewById(R.id.current_setting_units_bottom);

        return view;
    }

    /**
     * A CURRENT_UNITS_SETTING of 1 gives the metric label; any other value gives the US label.
     */
    private String getCurrentSettingName() {
        String name = getString(R.string.units_us);
        if (GlobalSettings.CURRENT_UNITS_SETTING == 1) {
            name = getString(R.string.units_metric);
        }
        return name;
    }

    @Override
    public void onResume() {
        current_setting_center.setText(getCurrentSettingName());
        current_setting_bottom.setText(getCurrentSettingName());

        //Show different page if the user has logged in
        if(GlobalSettings.CURRENT_USER_ID==0 || GlobalSettings.TOKEN.equals("")){
            getActivity().findViewById(R.id.settingWithoutAccount).setVisibility(View.GONE);
            getActivity().findViewById(R.id.settingWithAccount).setVisibility(View.VISIBLE);
        }else{
            getActivity().findViewById(R.id.settingWithAccount).setVisibility(View.GONE);
            getActivity().findViewById(R.id.settingWithoutAccount).setVisibility(View.VISIBLE);
        }
        super.onResume();
    }

}
