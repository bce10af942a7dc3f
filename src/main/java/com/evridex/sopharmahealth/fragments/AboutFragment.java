/*
 * Shows the about screen in the stored language. It reads the language preference, sets the
 * activity header, and sets the HTML-formatted body text from Bulgarian or English resources. It
 * also wires a cancel label that returns to the menu. The language is read once, when the view is
 * created, and captured for the click handler, so the header set on cancel matches the text shown.
 */
package com.evridex.sopharmahealth.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evridex.sopharmahealth.MainActivity;
import com.evridex.sopharmahealth.R;
import com.evridex.sopharmahealth.utils.Consts;
import com.evridex.sopharmahealth.utils.Language;

public class AboutFragment extends Fragment {

    private MainActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_about, container, false);
        activity = (MainActivity) getActivity();
        TextView text = (TextView) root.findViewById(R.id.about_text);
        TextView cancel = (TextView) root.findViewById(R.id.about_cancel);
        // Falls back to Bulgarian when no language has been saved; any value other than LANG_BG is
        // treated as English.
        final int language = getActivity().getSharedPreferences("prefs",
                Context.MODE_PRIVATE).getInt(Consts.LANGUAGE, Language.LANG_BG);
        if(language == Language.LANG_BG) {
            activity.styleHeader(R.color.blue, R.string.about, "AboutFragment", false);

            text.setText(Html.fromHtml(getString(R.string.about_text)));

            cancel.setText(R.string.cancel);
        } else {
            activity.styleHeader(R.color.blue, R.string.about_en, "AboutFragment", false);

            text.setText(Html.fromHtml(getString(R.string.about_text_en)));

            cancel.setText(R.string.cancel_en);
        }

        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The removal and the replacement are committed as two separate transactions; the
                // replace puts a fresh MenuFragment into fragment_content, tagged with its simple
                // class name.
                activity.getSupportFragmentManager().beginTransaction().remove(AboutFragment.this).commit();
                activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, new MenuFragment(), MenuFragment.class.getSimpleName()).commit();
                if(language == Language.LANG_BG) {
                    activity.styleHeader(R.color.cyan, R.string.settings, "MenuFragment", false);
                } else {
                    activity.styleHeader(R.color.cyan, R.string.settings_en, "MenuFragment", false);
                }
            }
        });
        return root;
    }
}
