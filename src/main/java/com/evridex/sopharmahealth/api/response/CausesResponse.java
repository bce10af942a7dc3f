/*
 * Gson model for the causes reply: a numeric success flag, an error message, the user's email and
 * the list of causes, exposed through getters only. Gson fills the fields by reflection, and any
 * key missing from the JSON leaves its field at 0 or null, so getCauses can return null.
 */
package com.evridex.sopharmahealth.api.response;

import com.evridex.sopharmahealth.JFields;
import com.evridex.sopharmahealth.data.Cause;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CausesResponse {

    @SerializedName(JFields.SUCCESS)
    private int mSuccess;

    @SerializedName(JFields.ERROR)
    private String mError;

    @SerializedName("user_email")
    private String mUserEmail;

    @SerializedName(JFields.CAUSES)
    private List<Cause> mCauses;

    public int getSuccess() {
        return this.mSuccess;
    }

    public String getError() {
        return this.mError;
    }

    public String getUserEmail() {
        return this.mUserEmail;
    }

    public List<Cause> getCauses() {
        return this.mCauses;
    }

}
