package com.ralvavel.doorbell.screen;

import android.view.Menu;

/**
 * Contract for screens: type, id, menu and back handling.
 */
public interface IBaseScreen {
	BaseScreen.SCREEN_TYPE getType();
	String getId();

	boolean hasMenu();
	boolean createOptionsMenu(Menu menu);

	boolean hasBack();
	boolean back();

	// Check whether the other screen is in my brothers
	boolean screenInScreens(String screenId);
	
}
