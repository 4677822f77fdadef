/*
 * Shows one page of a tutorial, choosing its title, text and image from the "type" integer in the
 * fragment's arguments. On pages 1–4 the button asks the host activity, through
 * OnButtonNextSelected, to move on. On page 5 the button finishes the tutorial itself. The first
 * time that happens, a "first" flag in the NiederPrefs preferences is set and NiederActivity is
 * started before the host closes; once the flag is set, the host simply closes.
 */
package com.sysato.radar.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.radar.NiederActivity;
import com.sysato.radar.R;

public class TutorialFragment extends Fragment {

    OnButtonNextSelected mCallback;
    public static final String PREFS_NAME = "NiederPrefs";
    
    // Container Activity must implement this interface
    public interface OnButtonNextSelected {
        public void onButtonNextSelected();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
         // Casting at attach time makes a host without the interface fail as soon as the fragment
         // is added, with the message below.
         mCallback = (OnButtonNextSelected) activity;
        } catch (ClassCastException e) {
         throw new ClassCastException(activity.toString() + " must implement OnButtonNextListener");
        }

    }

    TextView title, text;
    ImageView image;
    Button next;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Declared final so the page-5 click listener below can read and edit it.
        final SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        View view = inflater.inflate(R.layout.tutorial_layout, container, false);
        title = (TextView) view.findViewById(R.id.yolo);
        text = (TextView) view.findViewById(R.id.text);
        image = (ImageView) view.findViewById(R.id.image_tut);
        next = (Button) view.findViewById(R.id.back_button);
        
        // When the button is clicked, call up to owning activity
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send the event to the host activity
                mCallback.onButtonNextSelected();
            }
        });
        // getArguments() must be non-null, so the fragment has to be created with a Bundle; a
        // missing "type" reads as 0, which matches no case and leaves the layout's own views and
        // the host callback on the button.
        switch (getArguments().getInt("type")) {
            case 1:

                // Welcome Case
                title.setText(R.string.welcome);
                image.setImageResource(R.drawable.willkommen_tut);
                text.setText(R.string.welcome_text);
                break;
            case 2:
                // Controls Case
                title.setText(R.string.controls);
                image.setImageResource(R.drawable.player_kompakt_tut);
                text.setText(R.string.controls_text);
                break;
            case 3:
                // Adv Controls Case
                title.setText(R.string.adv_controls);
                image.setImageResource(R.drawable.player_detail_v2_tut);
                text.setText(R.string.adv_controls_tut);
                break;
            case 4:
                // Navigation Case
                title.setText(R.string.navigation);
                image.setImageResource(R.drawable.menu_tut);
                text.setText(R.string.naviation_tut);
                break;
            case 5:
                // Weather Case, last page: the button finishes the tutorial
                title.setText(R.string.weather_for);
                image.setImageResource(R.drawable.wettericon_tut);
                next.setBackgroundResource(R.drawable.button_orange);
                text.setText(R.string.weather_tut);
                next.setText(R.string.done);
                // Replaces the listener set above, so on this page the host's onButtonNextSelected
                // is never called.
                next.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // The flag defaults to false, so the first completion sets it and opens
                        // NiederActivity; any later completion only finishes the host activity.
                        if(!settings.getBoolean("first", false)){
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("first", true);
                            // commit() writes the flag before returning, so it is saved before the
                            // screens change.
                            editor.commit();
                            startActivity(new Intent(
                                    getActivity()
                                            .getApplicationContext(),
                                    NiederActivity.class));
                            // overridePendingTransition applies only when called right after
                            // startActivity or finish, which is why it follows the launch here.
                            getActivity().overridePendingTransition(
                                    R.anim.fade_in,
                                    R.anim.fade_out);
                            getActivity().finish();
                            
                        } else{
                            getActivity().finish();
                        }
                    }
                    
                    
                });
                break;
        }

        return view;
    }
}
