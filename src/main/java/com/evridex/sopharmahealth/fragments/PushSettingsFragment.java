/*
 * Lets the user pick one push-notification mode (daily, weekly or none) with three switches that
 * act like radio buttons. The choice lives in the static selectedSwitch, so it carries over
 * between instances within the process, and each new choice starts SetSettingsAsync. Labels follow
 * the stored language, and cancel swaps in a new MenuFragment.
 */
package com.evridex.sopharmahealth.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Switch;
import android.widget.TextView;

import com.evridex.sopharmahealth.MainActivity;
import com.evridex.sopharmahealth.R;
import com.evridex.sopharmahealth.SetSettingsAsync;
import com.evridex.sopharmahealth.utils.Consts;
import com.evridex.sopharmahealth.utils.Language;

public class PushSettingsFragment extends Fragment implements OnCheckedChangeListener {

    private static final String TAG = PushSettingsFragment.class.getSimpleName();
    private Switch dailySwitch;
    private Switch weeklySwitch;
    private Switch noSwitch;
    /**
     * 1 = daily, 2 = weekly, 3 = none; any other value leaves the switches as inflated.
     */
    public static int selectedSwitch = 1;
    private MainActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_push_settings, container, false);
        activity = (MainActivity) getActivity();
        activity.styleHeader(R.color.gray, R.string.notifications_title, TAG, false);
        
        // Captured as final so the cancel handler uses the language read at view creation.
        final int language = getActivity().getSharedPreferences("prefs",
                Context.MODE_PRIVATE).getInt(Consts.LANGUAGE, Language.LANG_BG);
        
        TextView daily = (TextView) root.findViewById(R.id.daily);
        TextView week = (TextView) root.findViewById(R.id.week);
        TextView noPush = (TextView) root.findViewById(R.id.no_push);
        TextView cancel = (TextView) root.findViewById(R.id.notifications_cancel);

        if(language == Language.LANG_BG) {
            daily.setText(R.string.notifications_daily);
            week.setText(R.string.notifications_weekly);
            noPush.setText(R.string.notifications_no);
            cancel.setText(R.string.cancel);
        } else {
            daily.setText(R.string.notifications_daily_en);
            week.setText(R.string.notifications_weekly_en);
            noPush.setText(R.string.notifications_no_en);
            cancel.setText(R.string.cancel_en);
        }
        
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Replaces this fragment with a new MenuFragment tagged by its class name, then
                // restores the cyan settings header in the saved language.
                activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, new MenuFragment(), MenuFragment.class.getSimpleName()).commit();
                if(language == Language.LANG_BG) {
                    activity.styleHeader(R.color.cyan, R.string.settings, "MenuFragment", false);
                } else {
                    activity.styleHeader(R.color.cyan, R.string.settings_en, "MenuFragment", false);
                }
            }
        });

        dailySwitch =  (Switch) root.findViewById(R.id.daily_switch);
        weeklySwitch = (Switch) root.findViewById(R.id.weekly_switch);
        noSwitch = (Switch) root.findViewById(R.id.no_switch);

        // Called before the listeners are attached, so setting the initial state does not trigger
        // onCheckedChanged or a settings request.
        setSwitches();

        dailySwitch.setOnCheckedChangeListener(this);
        weeklySwitch.setOnCheckedChangeListener(this);
        noSwitch.setOnCheckedChangeListener(this);

        return root;
    }

    private void setSwitches() {
        switch (selectedSwitch) {
            case 1:
                dailySwitch.setChecked(true);
                weeklySwitch.setChecked(false);
                noSwitch.setChecked(false);
                break;
            case 2:
                dailySwitch.setChecked(false);
                weeklySwitch.setChecked(true);
                noSwitch.setChecked(false);
                break;
            case 3:
                dailySwitch.setChecked(false);
                weeklySwitch.setChecked(false);
                noSwitch.setChecked(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Example: turning on weeklySwitch sets selectedSwitch to 2 and sends settings.
        // setSwitches then turns daily and none off, and each of those changes reenters here with
        // isChecked false, which only reapplies the same state.
        if(isChecked) {
            if(dailySwitch == buttonView) {
                selectedSwitch = 1;
            } else if(weeklySwitch == buttonView) {
                selectedSwitch = 2;
            } else if(noSwitch == buttonView) {
                selectedSwitch = 3;
            }
            setPushSettings();
        }
        // Runs on unchecks too, so turning off the selected switch is undone here and one switch
        // stays on. The re-check passes back through this listener with isChecked true.
        setSwitches();
    }

    private void setPushSettings() {
        Log.d(TAG, "setPushSettings!");
        // A new task is created on each call, since an AsyncTask instance can run only once.
        new SetSettingsAsync().execute();
    }
}
