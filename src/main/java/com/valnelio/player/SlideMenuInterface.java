/*
 * Declares the callback that reports a clicked slide-menu item by id.
 */
package com.valnelio.player;

public interface SlideMenuInterface {
	public interface OnSlideMenuItemClickListener{ 
		public void onSlideMenuItemClick(int itemId); 	 
		} 
}
