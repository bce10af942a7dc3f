package com.evridex.sopharmahealth.data;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one cause. Points and the active flag arrive as strings, not numbers.
 */
public class Cause {

    @SerializedName("cause_id")
    private int mId;

    @SerializedName("cause_title")
    private String mTitle;

    @SerializedName("cause_short_description")
    private String mShortDescription;

    @SerializedName("cause_long_description")
    private String mLongDescription;

    /**
     * Kept as the raw string; parse it before any arithmetic.
     */
    @SerializedName("cause_total_points")
    private String mPoints;

    @SerializedName("cause_image_url")
    private String mImgUrl;

    @SerializedName("cause_is_active")
    private String mIsActive;

    public int getId() {
        return this.mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getPoints() {
        return this.mPoints;
    }

    public String getTitle() {
        return this.mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getShortDesc() {
        return this.mShortDescription;
    }

    public void setShortDesc(String shortDesc) {
        this.mShortDescription = shortDesc;
    }

    public String getLongDescription() {
        return this.mLongDescription;
    }

    public void setLongDescription(String longDescription) {
        this.mLongDescription = longDescription;
    }

    public String getImgUrl() {
        return this.mImgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.mImgUrl = imgUrl;
    }

    public boolean isActive() {
        // Only the exact string "1" counts as active. Null, empty, "0" or "true" all give false.
        return !TextUtils.isEmpty(this.mIsActive) && this.mIsActive.equals("1");
    }
}
