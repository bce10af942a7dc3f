/*
 * Runs the settings menu. Each row either opens another screen (about, calendar, push settings) in
 * fragment_content, starts an external share, email or store intent, or toggles the app language.
 * The host activity must implement OnButtonClickListener, which onAttach checks, and must
 * implement ITipsHolder for the calendar row. Labels follow the saved language once the view
 * exists; a language switch rewrites them, stores the new language, starts push-language
 * synchronization and then notifies the activity. showInViews and showOutViews fade the rows and
 * their container, and showOutViews removes the fragment at the end.
 */
package com.evridex.sopharmahealth.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.evridex.sopharmahealth.MainActivity;
import com.evridex.sopharmahealth.R;
import com.evridex.sopharmahealth.interfaces.OnButtonClickListener;
import com.evridex.sopharmahealth.sync.PushLanguageSynchronizer;
import com.evridex.sopharmahealth.utils.Consts;
import com.evridex.sopharmahealth.utils.Language;

public class MenuFragment extends Fragment implements OnClickListener {

    private View about;
    /**
     * Clickable rows; menuInner is the container they sit in and is animated as a whole.
     */
    private View calendar, share, send, rate, notifications, menuInner, language;
    private SharedPreferences prefs;
    /**
     * Created once in onCreate and reused for each language change; apply() writes the change
     * asynchronously.
     */
    private Editor edit;
    private TextView mAbout, mCalendar, mShareTxt, mSendComment, mPlayStore, mPushSettings, mChangeLang;
    private OnButtonClickListener mBtnClickListener;

    private static final String shareName = "http://health-tips.example/";
    private static final String storeName = "market://details?id=com.evridex.sopharmahealth";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mBtnClickListener = (OnButtonClickListener) activity;
        } catch (ClassCastException e) {
            // Rethrows with a message naming the host, so an activity without the interface fails
            // at attach time rather than on the first language click.
            throw new ClassCastException(activity + " must implements " + OnButtonClickListener.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getActivity().getSharedPreferences("prefs",
                Context.MODE_PRIVATE);
        // prefs is read in onViewCreated and onClick, so it has to be set here before the view
        // exists.
        edit = prefs.edit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_menu, container, false);
        about = root.findViewById(R.id.about);
        about.setOnClickListener(this);

        calendar = root.findViewById(R.id.calendar);
        calendar.setOnClickListener(this);

        share = root.findViewById(R.id.share);
        share.setOnClickListener(this);

        send = root.findViewById(R.id.send);
        send.setOnClickListener(this);

        rate = root.findViewById(R.id.rate);
        rate.setOnClickListener(this);

        notifications = root.findViewById(R.id.notifications);
        notifications.setOnClickListener(this);

        menuInner = root.findViewById(R.id.menu_inner);

        language = root.findViewById(R.id.language);
        language.setOnClickListener(this);

        mAbout = (TextView) root.findViewById(R.id.about_txt);
        mCalendar = (TextView) root.findViewById(R.id.calendar_txt);
        mShareTxt = (TextView) root.findViewById(R.id.share_txt);
        mSendComment = (TextView) root.findViewById(R.id.send_comment);
        mPlayStore = (TextView) root.findViewById(R.id.play_store);
        mPushSettings = (TextView) root.findViewById(R.id.push_settings);
        mChangeLang = (TextView) root.findViewById(R.id.change_language);

        // Runs only after every row and menuInner are bound, since the animation starts them
        // directly.
        showInViews();
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Defaults to Bulgarian when no language is stored; every other value selects English.
        int languageId = prefs.getInt(Consts.LANGUAGE, Language.LANG_BG);
        if(languageId == Language.LANG_BG) {
            changeToBG();
        } else {
            changeToEN();
        }
    }

    private void share() {
        final Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, shareName);
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        // The plain text type lets any app that accepts shared text handle the intent;
        // startActivity is called without a chooser.
        share.setType("text/plain");
        startActivity(share);
    }

    private void showInViews() {
        Animation fadeInLayout = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        final Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        // The rows share one Animation instance delayed by 500 ms, so they appear together half a
        // second after the container fade begins.
        fadeIn.setStartOffset(500);
        fadeInLayout.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                about.startAnimation(fadeIn);
                calendar.startAnimation(fadeIn);
                share.startAnimation(fadeIn);
                send.startAnimation(fadeIn);
                rate.startAnimation(fadeIn);
                notifications.startAnimation(fadeIn);
                language.startAnimation(fadeIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

        menuInner.startAnimation(fadeInLayout);
    }

    public void showOutViews() {
        final Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        final Animation fadeOutLayout = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        // Here the container's fade is the delayed one. The rows start fading from its start
        // callback, and the fragment removes itself in its end callback.
        fadeOutLayout.setStartOffset(500);
        fadeOutLayout.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                about.startAnimation(fadeOut);
                calendar.startAnimation(fadeOut);
                share.startAnimation(fadeOut);
                send.startAnimation(fadeOut);
                rate.startAnimation(fadeOut);
                notifications.startAnimation(fadeOut);
                language.startAnimation(fadeOut);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs after the animation, so the fragment must still be attached to an activity
                // when the fade ends.
                getActivity().getSupportFragmentManager().beginTransaction().remove(MenuFragment.this).commit();
            }
        });

        menuInner.startAnimation(fadeOutLayout);
    }

    private void presentFragment(Fragment f) {
        // Records the fragment's simple class name in the static MainActivity.currFragment and
        // uses the same name as the transaction tag.
        MainActivity.currFragment = f.getClass().getSimpleName();
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, f, MainActivity.currFragment).commit();
    }

    @Override
    public void onClick(View v) {
        // Read on each click, so the email subject and the toggle use the language saved at that
        // moment.
        final int language = prefs.getInt(Consts.LANGUAGE, Language.LANG_BG);
        switch (v.getId()) {
            case R.id.about:
                presentFragment(new AboutFragment());
                break;
            case R.id.calendar:
                CalendarFragment fragment = new CalendarFragment();
                // The calendar only gets tips through the host activity, so the host must
                // implement ITipsHolder or this cast throws.
                ITipsHolder holder = (ITipsHolder) getActivity();
                fragment.setTipsHolder(holder);
                presentFragment(fragment);
                break;
            case R.id.share:
                share();
                break;
            case R.id.send:

                final Intent send = new Intent(Intent.ACTION_SEND);
                send.putExtra(Intent.EXTRA_EMAIL, new String[] { "comments@health-tips.example" });

                if(language == Language.LANG_BG) {
                    send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
                } else {
                    send.putExtra(Intent.EXTRA_SUBJECT, "New comment for Zdravi app");
                }

                // message/rfc822 asks for apps that handle email messages.
                send.setType("message/rfc822");
                startActivity(send);
                break;
            case R.id.rate:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeName)));
                break;
            case R.id.notifications:
                presentFragment(new PushSettingsFragment());
                break;
            case R.id.language:
                // Toggles between two languages: a Bulgarian setting switches to English and any
                // other value switches to Bulgarian. The labels change first, then the stored
                // preference, then a background push-language sync starts on the thread pool.
                if(language == Language.LANG_BG) {

                    changeToEN();
                    edit.putInt(Consts.LANGUAGE, Language.LANG_EN).apply();
                    // Synchronize the new push language
                    new PushLanguageSynchronizer(getActivity(), PushLanguageSynchronizer.Language.EN).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    changeToBG();
                    edit.putInt(Consts.LANGUAGE, Language.LANG_BG).apply();
                    // Synchronize the new push language
                    new PushLanguageSynchronizer(getActivity(), PushLanguageSynchronizer.Language.BG).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                // The activity is notified only for the language row, after the new value has been
                // handed to the editor.
                mBtnClickListener.onButtonClicked(v);
                break;
            default:
                break;
        }
    }

    /**
     * Writes the Bulgarian labels; the language button shows the name of the other language, the
     * one a click switches to.
     */
    private void changeToBG() {
        mAbout.setText(R.string.about);
        mCalendar.setText(R.string.calendar);
        mShareTxt.setText(R.string.share);
        mSendComment.setText(R.string.send);
        mPlayStore.setText(R.string.rate);
        mPushSettings.setText(R.string.notifications);
        mChangeLang.setText("English");
    }

    /**
     * English counterpart of changeToBG.
     */
    private void changeToEN() {
        mAbout.setText(R.string.about_en);
        mCalendar.setText(R.string.calendar_en);
        mShareTxt.setText(R.string.share_en);
        mSendComment.setText(R.string.send_en);
        mPlayStore.setText(R.string.rate_en);
        mPushSettings.setText(R.string.notifications_en);
        mChangeLang.setText("Български");
    }
}
