/*
 * Binds Cause objects to rows with a title, points line, description, read-more link, donate
 * button and icon. Icons come from a static ImageCacher shared by all instances, fetched by a
 * background task on each bind; the icon view's tag holds the URL so a late result lands only on a
 * row still showing that cause. Descriptions expanded through the link are remembered by cause id,
 * so recycled rows show the right state. The donate button's tag carries the cause id as a string
 * for the listener the caller supplies.
 */
package com.evridex.sopharmahealth;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evridex.sopharmahealth.data.Cause;
import com.evridex.sopharmahealth.utils.Consts;
import com.evridex.sopharmahealth.utils.Language;

import java.util.ArrayList;
import java.util.Objects;

public class CauseAdapter extends ArrayAdapter<Cause> implements
		View.OnClickListener {
	private ArrayList<Cause> causes;
	private LayoutInflater inflater;
	private static ImageCacher cache = new ImageCacher();
	private View.OnClickListener donateListener;
	/**
	 * Read once at construction; LANG_BG picks the BG strings and any other value the _en strings.
	 */
	private int languageId;
	/** The ids of the causes whose description is expanded. */
	private SparseBooleanArray expanded = new SparseBooleanArray();

	public CauseAdapter(Context context, int textViewResourceId,
			ArrayList<Cause> objects, View.OnClickListener donateListener) {
		super(context, textViewResourceId, objects);

		// The same list the ArrayAdapter holds, so clear and addAll on the adapter are seen
		// through causes.
		causes = objects;
		inflater = LayoutInflater.from(context);
		this.donateListener = donateListener;
		
		languageId = context.getSharedPreferences("prefs",
				Context.MODE_PRIVATE).getInt(Consts.LANGUAGE, Language.LANG_BG);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Cause c = causes.get(position);
		Holder h;
		// Listeners are attached only when a row is first inflated; recycled rows keep them.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.cause_entry_active, parent,
					false);

			h = new Holder();
			h.title = (TextView) convertView.findViewById(R.id.title);
			h.points = (TextView) convertView.findViewById(R.id.points);
			h.content = (TextView) convertView.findViewById(R.id.content);
			h.more = (TextView) convertView.findViewById(R.id.read_more);
			h.donate = (Button) convertView.findViewById(R.id.give_btn);
			h.img = (ImageView) convertView.findViewById(R.id.cause_icon);
			h.donate.setOnClickListener(donateListener);
			h.more.setOnClickListener(this);

			convertView.setTag(h);
		} else {
			h = (Holder) convertView.getTag();
		}
		// Updated on every bind so a read-more click resolves the cause currently shown, not the
		// one the row was made for.
		h.pos = position;

		h.donate.setTag(String.valueOf(c.getId()));
		h.img.setTag(c.getImgUrl());
		// A new download starts on every bind, recycled rows included; the tag set just before
		// decides whether its result is shown.
		ImageDownloaderTask task = new ImageDownloaderTask(h.img);
		task.execute(c.getImgUrl());

		if (languageId == Language.LANG_BG) {
			h.donate.setText(R.string.give);
			h.more.setText(R.string.read_more);
		} else {
			h.donate.setText(R.string.give_en);
			h.more.setText(R.string.read_more_en);
		}
		

		int bgk;
		// Active causes get the light background, a formatted points count and a donate button;
		// inactive ones hide the points but keep their space, and drop the button from the layout.
		if (c.isActive()) {
			bgk = R.color.cal_child_light;

			h.points.setVisibility(View.VISIBLE);
			h.donate.setVisibility(View.VISIBLE);
			if (languageId == Language.LANG_BG) {
				h.points.setText(String.format(
					getContext().getString(R.string.points_n), c.getPoints()));
			} else {
				h.points.setText(String.format(
					getContext().getString(R.string.points_n_en), c.getPoints()));
			}
		} else {
			bgk = R.color.cal_child_dark;

			h.points.setVisibility(View.INVISIBLE);
			h.donate.setVisibility(View.GONE);
		}

		// Ids not in the array read as false, so descriptions start collapsed.
		boolean isReadMore = expanded.get(c.getId());
		setDesc(h, c, isReadMore);

		h.title.setText(c.getTitle());

		convertView.setBackgroundColor(getContext().getResources().getColor(
				bgk));

		return convertView;
	}

	/**
	 * Collapsed shows the short description in at most three lines with the link visible; expanded
	 * shows the long description with no line limit and hides the link.
	 */
	private void setDesc(Holder h, Cause c, boolean isReadMore) {
		int maxLines = -1;
		int readMoreVisibility = -1;

		if (isReadMore) {
			h.content.setText(c.getLongDescription());
			maxLines = Integer.MAX_VALUE;
			readMoreVisibility = View.GONE;
		} else {
			h.content.setText(c.getShortDesc());
			maxLines = 3;
			readMoreVisibility = View.VISIBLE;
		}

		h.more.setVisibility(readMoreVisibility);
		h.content.setMaxLines(maxLines);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.read_more:
			// Relies on the link sitting two levels below the row root, whose tag holds the
			// Holder. Expansion is recorded by id and applied straight to this row without a full
			// refresh, and nothing collapses it again.
			View parent = (View) v.getParent().getParent();
			Holder h = (Holder) parent.getTag();

			Cause c = getItem(h.pos);
			expanded.put(c.getId(), true);

			setDesc(h, c, true);
			break;
		}

	}

	private class Holder {
		public int pos;
		public TextView title;
		public TextView points;
		public TextView content;
		public Button donate;
		public TextView more;
		public ImageView img;
	}

	private class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {
		private ImageView img;
		private String url;

		public ImageDownloaderTask(ImageView img) {
			this.img = img;
		}

		@Override
		protected Bitmap doInBackground(String... uris) {
			// Kept so onPostExecute can compare it against the view's current tag.
			url = uris[0];
			// The cache lookup runs on the background thread, off the main thread.
			return cache.getBitmap(uris[0]);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// a row view reused for another cause meanwhile keeps that cause's image
			if (Objects.equals(url, img.getTag())) {
				img.setImageBitmap(result);
			}
		}

	}
}
