/*
 * Displays one tip as a page. onCreate reads the stored language and the Tip passed in the
 * arguments; onViewCreated binds the views and calls setup. setup fills the date, weekday, title
 * and content, then loads the tip's image in the background when a URL is present and a connection
 * is available. The day and month name arrays are static, so each setup call replaces them for
 * every instance.
 */
package com.evridex.sopharmahealth.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evridex.sopharmahealth.ImageCacher;
import com.evridex.sopharmahealth.R;
import com.evridex.sopharmahealth.data.Tip;
import com.evridex.sopharmahealth.utils.Consts;
import com.evridex.sopharmahealth.utils.Language;
import com.evridex.sopharmahealth.utils.Utils;

public class PageFragment extends Fragment {

    private static final String TAG = PageFragment.class.getSimpleName();

    /**
     * Argument key under which the caller must put a Parcelable Tip; getArguments() must not
     * return null.
     */
    public static final String TIP = "current_tip";
    public static final int DAY_OFFSET = 28;
    private int dayMonth, month, dayWeek, adviceId;
    private Spanned contentStr;
    private TextView date, subtitle, content;
    private TextView title;
    private ImageView img;
    private Tip tip;
    private String titleStr, url;
    private ProgressBar progress;
    private int language = 0;
    public static String[] days, months;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        language = getActivity().getSharedPreferences("prefs",
                Context.MODE_PRIVATE).getInt(Consts.LANGUAGE, Language.LANG_BG);
        // With no tip, dayMonth, dayWeek and month stay 0, so the page shows day 0 with the first
        // month name and the first weekday.
        tip = getArguments().getParcelable(TIP);
        if( tip != null ) {
            dayMonth = tip.getDayOfMonth();
            Log.d(TAG, "onCreate.dayOfMonth:" + dayMonth);
            this.dayWeek = tip.getDayOfWeek();
            this.month = tip.getMonth();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        date = (TextView) view.findViewById(R.id.text_date);
        title = (TextView) view.findViewById(R.id.text_title);
        subtitle = (TextView) view.findViewById(R.id.text_subtitle);
        content = (TextView) view.findViewById(R.id.text_content);
        img = (ImageView) view.findViewById(R.id.image);
        progress = (ProgressBar) view.findViewById(R.id.progress);
        setup();
    }


    public void setup() {
        if(language == Language.LANG_BG) {
            days  = getActivity().getResources().getStringArray(R.array.days);
            months  = getActivity().getResources().getStringArray(R.array.months);
        } else {
            days  = getActivity().getResources().getStringArray(R.array.days_en);
            months = getActivity().getResources().getStringArray(R.array.months_en);
        }

        // month and dayWeek serve directly as array indices and must lie inside the loaded arrays;
        // CalendarFragment compares month with Calendar.MONTH, which counts from 0.
        date.setText(dayMonth + " " + months[month]);
        String bullet = getString(R.string.bullet);
        subtitle.setText(bullet + " " + days[dayWeek] + " " + bullet);

        // populateByDate has to run before the texts are set, since it fills contentStr, titleStr
        // and url from the tip.
        populateByDate();
        content.setText(contentStr);
        title.setText(titleStr);

        // Without a URL or a connection, the spinner is hidden and the image is left as inflated.
        if(!TextUtils.isEmpty(url) && Utils.isConnectionAvailable(getActivity())) {
            new ImageDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            progress.setVisibility(View.INVISIBLE);
        }
    }

    public void populateByDate() {
        if(tip != null) {
            contentStr = tip.getContent();
            titleStr = tip.getTitle();
            url = tip.getUrl();
            adviceId = tip.getId();
        }
    }

    /**
     * Returns 0 until populateByDate has copied the id from a non-null tip.
     */
    public int getAdviceId() {
        return adviceId;
    }

    private class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            ImageCacher cacher = new ImageCacher();
            // Reads the url field, the same value setup passes to executeOnExecutor, and ignores
            // params.
            return cacher.getBitmap(url);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            progress.setVisibility(View.INVISIBLE);
            // A null bitmap only hides the spinner and leaves the image view unchanged.
            if(result != null) {
                img.setImageBitmap(result);
            }
        }
    }
}
