/*
 * Stand-in for the ad service's banner view: the ad service is not rebuilt here.
 * A plain view that layouts can carry; it shows no ads.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View
{
	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
