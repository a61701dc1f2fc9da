/*
 * Shows icons for promoted apps that are not installed on the device, and tapping one opens that
 * app's store page. setViewIds must be called before setupIcons, because setupIcons reads the
 * static viewIds array. setupIcons checks each entry of allGames with the package manager, hides
 * every listed view, then fills the views in order with the games that are not installed.
 * openStore tries the market: scheme and falls back to a web URL if starting that activity throws.
 */
package com.torneto.simplevoicechanger.promo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.torneto.simplevoicechanger.DebugLog;

import java.util.ArrayList;

public class MoreGames
{
	/**
	 * Array order is display priority, since earlier entries get earlier view slots. Each id needs
	 * a case in getGamePackage and a moregames_ drawable.
	 */
	public static final MoreGameItem[] allGames = new MoreGameItem[]
	{
		new MoreGameItem(0x11),
		new MoreGameItem(0x18),
		new MoreGameItem(0x08),
		new MoreGameItem(0x12),
		new MoreGameItem(0x0a),
		new MoreGameItem(0x0e),
		new MoreGameItem(0x09),
		new MoreGameItem(0x0b),
		new MoreGameItem(0x15),
		new MoreGameItem(0x13),
		
		new MoreGameItem(0x00),
		new MoreGameItem(0x02),
		new MoreGameItem(0x17),
	};
	
	static int[] viewIds;
	static ArrayList<MoreGameItem> visibleGames;
	/**
	 * Unmatched ids return the literal string "null", which isInstalled then looks up as a package
	 * name.
	 */
	private static final String getGamePackage(int id){
		switch(id){
			case 0x11: return "com.torneto.mouseonscreen";
			case 0x12: return "com.torneto.antsonscreen";
			case 0x18: return "com.torneto.snakeonscreen";
			case 0x08: return "com.torneto.xrayscanner";
			case 0x09: return "com.torneto.buginphone";
			case 0x0a: return "com.torneto.spiderinphone";
			case 0x0b: return "com.torneto.lizardinphone";
			case 0x0e: return "com.torneto.firephonescreen";
			case 0x13: return "com.torneto.earthworminphone";
			case 0x15: return "com.torneto.butterflyinphone";
			case 0x17: return "com.torneto.frogwalkingonscreen";
			case 0x00: return "com.torneto.addghost";
			case 0x02: return "com.torneto.crackscreen";
		}
		return "null";
	}

	public static void setViewIds(int[] viewIds){
		MoreGames.viewIds = viewIds;
	}
	
	public static void setupIcons(final Activity activity){
		for(int i=0; i<allGames.length; i++){
			// Recomputed on every call, so a later call reflects apps installed since the previous
			// one.
			allGames[i].installed = isInstalled(getGamePackage(allGames[i].id), activity); 
		}

		visibleGames = new ArrayList<MoreGameItem>();

		// All slots are hidden first so that slots left without a game stay hidden. Ids not found
		// in this layout give null views and are skipped.
		for (int i = 0; i < viewIds.length; i++) {
			ImageView view = (ImageView) activity.findViewById(viewIds[i]);
			if (view != null)
				view.setVisibility(View.GONE);
		}

		// fill the free views with games that are not installed yet
		int j = 0;
		// The loop stops when games or slots run out. With three slots and the first two games
		// installed, the third, fourth and fifth games fill slots 0, 1 and 2.
		for (int i = 0; i < allGames.length && j<viewIds.length; i++) {
			final MoreGameItem item = allGames[i];
			if(item.installed)
				continue;
			final ImageView view = (ImageView) activity.findViewById(viewIds[j]);

			if (view != null) {
				DebugLog.log("Daje=" + item.id);
				visibleGames.add(item);

				view.setImageResource(item.getIconResId(activity));
				view.setVisibility(View.VISIBLE);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DebugLog.log("Id=" + item.id);

						openStore(activity, MoreGames.getGamePackage(item.id));
					}
				});
				item.viewId = viewIds[j];
			}
			// Runs even when the view is null, so that slot is used up without showing a game.
			j++;
		}
	}
	// uruchomienie ze sklepu
	public static void openStore(Context context, String packname){
		DebugLog.log("Uruchamiam=" + packname);
		// FLAG_ACTIVITY_NEW_TASK allows a non-Activity context to start this intent.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packname));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packname));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			context.startActivity(i);
		}
	}

	private static boolean isInstalled(String packageName, Context context) {
		PackageManager pm = context.getPackageManager();
		boolean installed = false;
		try {
			// The returned info is discarded; only whether NameNotFoundException is thrown decides
			// the result.
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}
}
