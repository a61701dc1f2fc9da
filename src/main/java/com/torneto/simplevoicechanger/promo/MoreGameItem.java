/*
 * Holds one promoted app's id, install flag and shown view; its icon is the drawable named
 * moregames_ plus the decimal id, so 0x11 gives moregames_17.
 */
package com.torneto.simplevoicechanger.promo;

import android.content.Context;

public class MoreGameItem
{
	int id;
	boolean installed;
	int viewId;
	

	public MoreGameItem(int id){
		this.id = id;
	}

	
	public int getIconResId(Context context) {
		return context.getResources().getIdentifier("moregames_" + id, "drawable", context.getPackageName());
	}
}
