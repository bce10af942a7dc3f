/*
 * Gson model of one cause that can receive points. Gson fills every field from the JSON, and
 * setters let code change the id and text fields afterward. The points value and the active flag
 * arrive as strings.
 */
package com.evridex.sopharmahealth.data;

import android.text.TextUtils;

import com.evridex.sopharmahealth.JFields;
import com.google.gson.annotations.SerializedName;

public class Cause {

    @SerializedName(JFields.CAUSE_ID)
    private int mId;

    @SerializedName(JFields.CAUSE_TITLE)
    private String mTitle;

    @SerializedName(JFields.CAUSE_SHORT_DESCRIPTION)
    private String mShortDescription;

    @SerializedName(JFields.CAUSE_LONG_DESCRIPTION)
    private String mLongDescription;

    /**
     * Kept as the raw JSON string and returned unparsed by getPoints; it has no setter.
     */
    @SerializedName(JFields.CAUSE_TOTAL_POINTS)
    private String mPoints;

    @SerializedName(JFields.CAUSE_IMAGE_URL)
    private String mImgUrl;

    @SerializedName(JFields.CAUSE_IS_ACTIVE)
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

    /**
     * Only the exact string "1" counts as active, so null, empty, "0" or "true" all give false.
     * The isEmpty check keeps a null value from reaching equals.
     */
    public boolean isActive() {
        return !TextUtils.isEmpty(this.mIsActive) && this.mIsActive.equals("1");
    }
}
