package com.evridex.sopharmahealth.interfaces;

import android.view.View;

public interface OnButtonClickListener {
	/**
	 * Method that is used for handling button click events. Basically used for
	 * {@link Fragment} to {@link Activity} communication. <br>
	 * <b>Note:</b> Catch all of your onClick events in here if you are using it
	 * in your layout(This can be implemented in your {@link FragmentActivity}
	 * and this will force you to handle onClick event)
	 * 
	 * @param v
	 *            clicked {@link View}
	 */
	void onButtonClicked(View v);
}
