/*
 * Application subclass whose constructor stores the instance in a static field, so static helpers
 * anywhere can reach the application context. On top of that context it provides dp-to-pixel
 * conversion and the display's pixel size. It also keeps three sets of integer ids for new store
 * items and categories, which stay null until their setters are called.
 */
package com.welvador.mycloud.util;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;

import java.util.Set;

public class MyZoneApplication extends Application {
	/**
	 * The sets are stored by reference, so callers that change a set they passed in or got back
	 * also change the state held here.
	 */
	private Set<Integer> newStoreItems;
	private Set<Integer> newItemsCategories;
	private Set<Integer> newItemsFixedCategories;

	private static MyZoneApplication instance = null;

	public MyZoneApplication() {
		instance = this;
	}

	public static Context getAppContext() {
		return instance.getApplicationContext();
	}

	public static float dpToPx(float dp) {
		DisplayMetrics metrics = MyZoneApplication.getAppContext()
				.getResources().getDisplayMetrics();
		// For example, 11dp at density 1.5 gives 16.5 + 0.5 = 17.0, so a caller casting to int
		// gets 17 rather than 16.
		float px = dp * metrics.density + 0.5f; // 0.5f for rounding
		return px;
	}

	public static int getDisplayH() {
		DisplayMetrics metrics = MyZoneApplication.getAppContext()
				.getResources().getDisplayMetrics();
		// Values are in raw pixels for the current display metrics, so they can change when the
		// orientation changes.
		return metrics.heightPixels;
	}

	public static int getDisplayW() {
		DisplayMetrics metrics = MyZoneApplication.getAppContext()
				.getResources().getDisplayMetrics();
		return metrics.widthPixels;
	}

	public void setNewStoreItems(Set<Integer> newStoreItems) {
		this.newStoreItems = newStoreItems;
	}

	public void setNewItemsCategories(Set<Integer> newItemsCategories) {
		this.newItemsCategories = newItemsCategories;
	}

	public void setNewItemsFixedCategories(Set<Integer> newItemsFixedCategories) {
		this.newItemsFixedCategories = newItemsFixedCategories;
	}

	public Set<Integer> getNewStoreItems() {
		return newStoreItems;
	}

	public Set<Integer> getNewItemsCategories() {
		return newItemsCategories;
	}

	public Set<Integer> getNewItemsFixedCategories() {
		return newItemsFixedCategories;
	}
}
