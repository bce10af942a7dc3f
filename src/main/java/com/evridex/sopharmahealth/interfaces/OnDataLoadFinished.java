/*
 * Lets a loader tell its activity that one language's advices were stored.
 */
package com.evridex.sopharmahealth.interfaces;

public interface OnDataLoadFinished {
	public void onEnLoadingDone(boolean downloaded);
	public void onBgLoadingDone(boolean downloaded);
}
