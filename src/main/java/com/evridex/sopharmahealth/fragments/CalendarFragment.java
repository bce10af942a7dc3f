/*
 * Builds an expandable list of tips grouped by month, taken from an ITipsHolder. The holder must
 * be set with setTipsHolder before the view is created; otherwise the list stays empty. Tips are
 * walked from the highest SparseArray key down, tips later than today in the current month are
 * skipped, and each run of tips sharing a month becomes one group. Tapping a child removes this
 * fragment, resets the header and tells the activity to jump to that tip's id.
 */
package com.evridex.sopharmahealth.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;

import com.evridex.sopharmahealth.CalendarAdapter;
import com.evridex.sopharmahealth.MainActivity;
import com.evridex.sopharmahealth.R;
import com.evridex.sopharmahealth.data.Tip;
import com.evridex.sopharmahealth.utils.Consts;
import com.evridex.sopharmahealth.utils.Language;

import java.util.ArrayList;
import java.util.Calendar;

public class CalendarFragment extends Fragment implements OnChildClickListener {

    private static final String TAG = CalendarFragment.class.getSimpleName();
    private MainActivity activity;
    private ITipsHolder mTipsHolder;
    /**
     * Maps group position (0, 1, 2...) to that group's tips, group 0 built from the highest keys,
     * so a group's key always equals its position.
     */
    private SparseArray<ArrayList<Tip>> mTipsData;
    private int language;

    public void setTipsHolder(ITipsHolder tipsHolder) {
        mTipsHolder = tipsHolder;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calendar, container, false);
        activity = (MainActivity) getActivity();
        SharedPreferences prefs = getActivity().getSharedPreferences("prefs",
                Context.MODE_PRIVATE);
        language = prefs.getInt(Consts.LANGUAGE, Language.LANG_BG);
        if(language == Language.LANG_BG) {
            activity.styleHeader(R.color.pink, R.string.calendar, "CalendarFragment", false);
        } else {
            activity.styleHeader(R.color.pink, R.string.calendar_en, "CalendarFragment", false);
        }

        activity.setBckBtnVisibility(true);

        if(mTipsHolder != null && mTipsHolder.areTipsInitialized()) {
            mTipsData = new SparseArray<>(mTipsHolder.getTipsSize());
            int tipsSize = mTipsHolder.getTipsSize();
            final Calendar today = Calendar.getInstance();
            int currDay = today.get(Calendar.DAY_OF_MONTH);
            int currMonth = today.get(Calendar.MONTH);
            int currYear = today.get(Calendar.YEAR);

            int groupPos = 0;
            // Example: with tips at indices 0..4 in months Jan, Feb, Feb, Mar, Mar, i=4 starts a
            // March group. The inner loop adds index 3, stops at index 2 (February) and restores i
            // to 3, and the outer i-- then starts the next group at index 2. The result is group 0
            // March, group 1 February, group 2 January.
            for (int i = tipsSize-1; i >= 0; i--) {
                Tip fTip = mTipsHolder.getTips().get(mTipsHolder.getTips().keyAt(i));

                if( fTip != null ) {

                    // don't add tomorrow's tip and further
                    if( fTip.getMonth() == currMonth &&
                            fTip.getDayOfMonth() > currDay &&
                            currYear == fTip.getYear())
                        continue;

                    ArrayList<Tip> month = new ArrayList<Tip>();
                    month.add(fTip);

                    if( i > 0 ) {
                        i--;
                        for (int j = i; j >= 0; j--) {
                            Tip nTip = mTipsHolder.getTips().get(mTipsHolder.getTips().keyAt(j));
                            if( nTip != null ) {
                                // i drops once per tip added, so on the first tip of another month
                                // i++ cancels the pending outer decrement and the outer loop
                                // resumes exactly at that tip; a null entry is passed over without
                                // touching i.
                                if( nTip.getMonth() != fTip.getMonth()) {
                                    i++;
                                    mTipsData.put(groupPos, month);
                                    groupPos++;
                                    break;
                                }
                                i--;
                                month.add(nTip);
                            }
                        }
                    }
                    // Stored whether or not lower-index tips followed, so a month whose only tip
                    // is at index 0 gets its own group too.
                    mTipsData.put(groupPos, month);
                }
            }

            final CalendarAdapter adapter = new CalendarAdapter(getActivity(), mTipsData);

            ExpandableListView list=(ExpandableListView) view.findViewById(R.id.exp_calendar);
            list.setGroupIndicator(null);
            list.setAdapter(adapter);
            list.setOnChildClickListener(this);
            // Opens the first group, the one built from the highest keys.
            list.expandGroup(0);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // The back button is hidden only when the whole activity is finishing, not when this
        // fragment alone is removed.
        if(activity != null && activity.isFinishing()) {
            activity.setBckBtnVisibility(false);
        }
        super.onDestroy();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
                                int groupPosition, int childPosition, long id) {
        activity.getSupportFragmentManager().beginTransaction().remove(this).commit();
        activity.styleHeader(R.color.cyan, R.string.app_name, MainActivity.DEF_FRAGMENT, false);
        // Keys were assigned as consecutive positions from 0, so keyAt(groupPosition) gives the
        // tapped group's key.
        int key = mTipsData.keyAt(groupPosition);
        ArrayList<Tip> tips = mTipsData.get(key);
        Tip tip = tips.get(childPosition);
        activity.goToDay(tip.getId());
        activity.rotateArrow();
        // Returning false reports the click as not handled to the ExpandableListView.
        return false;
    }
}
