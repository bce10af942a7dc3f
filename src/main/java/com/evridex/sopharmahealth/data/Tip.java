/*
 * Holds one tip's fields and turns them into a Parcel and back, so a Tip can travel inside a
 * Bundle. writeToParcel writes the fields and the private Parcel constructor reads them back, in
 * the same order. CREATOR is the hook Android calls to rebuild a Tip, or an array of them, from a
 * Parcel.
 */
package com.evridex.sopharmahealth.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannedString;
import android.text.Spanned;
import android.text.TextUtils;

/**
 * One day's tip. It travels to its page as a Parcelable in PageFragment's arguments.
 */
public class Tip implements Parcelable {

	private int id;
	private String dateStr;
	private Spanned content;
	private String title;
	private String url;
	private int dayOfMonth;
	private int dayOfYear;
	private int dayOfWeek;
	private int month;
	private int year;
	private long date;

	public Tip() {
	}

	private Tip(Parcel in) {
		id = in.readInt();
		dateStr = in.readString();
		// TextUtils writes the text together with its spans, but reading it back only gives a
		// CharSequence. Wrapping that in a SpannedString fits the Spanned field and keeps the
		// formatting, and a null content stays null.
		CharSequence text = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
		content = text != null ? new SpannedString(text) : null;
		title = in.readString();
		url = in.readString();
		dayOfMonth = in.readInt();
		dayOfYear = in.readInt();
		dayOfWeek = in.readInt();
		month = in.readInt();
		year = in.readInt();
		date = in.readLong();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This order must match the private constructor field for field. A field added in only one
		// of them, or at a different position, shifts every later read onto the wrong bytes.
		out.writeInt(id);
		out.writeString(dateStr);
		TextUtils.writeToParcel(content, out, flags);
		out.writeString(title);
		out.writeString(url);
		out.writeInt(dayOfMonth);
		out.writeInt(dayOfYear);
		out.writeInt(dayOfWeek);
		out.writeInt(month);
		out.writeInt(year);
		out.writeLong(date);
	}

	@Override
	public int describeContents() {
		// 0 because no field holds a file descriptor.
		return 0;
	}

	public static final Parcelable.Creator<Tip> CREATOR = new Parcelable.Creator<Tip>() {
		@Override
		public Tip createFromParcel(Parcel in) {
			return new Tip(in);
		}

		@Override
		public Tip[] newArray(int size) {
			return new Tip[size];
		}
	};

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDateStr() {
		return dateStr;
	}

	public void setDateStr(String dateStr) {
		this.dateStr = dateStr;
	}

	public Spanned getContent() {
		return content;
	}

	public void setContent(Spanned content) {
		this.content = content;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getDayOfMonth() {
		return dayOfMonth;
	}

	public void setDayOfMonth(int dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	public void setDayOfYear(int dayOfYear) {
		this.dayOfYear = dayOfYear;
	}

	public int getDayOfWeek() {
		return dayOfWeek;
	}

	public void setDayOfWeek(int dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}
}
