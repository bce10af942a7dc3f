/*
 * A ViewPager that adds only the constructor needed to inflate it from a layout.
 */
package com.evridex.sopharmahealth.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The tips pager that activity_main inflates.
 */
public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
