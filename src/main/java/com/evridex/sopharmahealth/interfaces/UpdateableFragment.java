package com.evridex.sopharmahealth.interfaces;

public interface UpdateableFragment {
	
	/**
	 * This method is used for updating fragments content
	 * */
	public void update();
}
