/*
 * Inflates the home screen and gives its start button a pressed look by swapping the button's
 * background image as touch events arrive.
 */
package com.evdafen.kuaifit_android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class HomeFragment extends Fragment {
    private String TAG = "homeFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_home, container, false);
        View start_button = view.findViewById(R.id.start_button);
        start_button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i(TAG, ""+event.getAction());
                // Down and move show the pressed image; up, cancel and any other action restore
                // the normal one.
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    v.setBackgroundResource(R.mipmap.valencell_bottombar_button_large_green_pressed);
                } else {
                    v.setBackgroundResource(R.mipmap.valencell_bottombar_button_large_green);
                }
                // Returning false leaves the touch unconsumed, so the button's other touch and
                // click handling still receives the events.
                return false;
            }
        });
        return view;
    }
}
