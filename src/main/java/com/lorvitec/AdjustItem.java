/*
 * Holds one adjust-strip entry: a normal icon, a selected icon and a title.
 */
package com.lorvitec;

public class AdjustItem {
	
	   public int selectedIconResId;
	   public int iconResId;
	   public String title;
	   
	public AdjustItem(int icon, int selectedIcon, String text)
	   {
		   this.iconResId = icon;
		   this.selectedIconResId = selectedIcon;
		   this.title = text;
	   }
	   
}
