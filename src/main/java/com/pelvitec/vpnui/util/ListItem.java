/*
 * Holds the display data for one list row: an icon plus title, subtitle and summary text. The
 * three strings start empty rather than null. Only the title and the icon can be read back.
 */
package com.pelvitec.vpnui.util;

import android.graphics.drawable.Drawable;

public final class ListItem {

	/**
	 * Null until setIcon is called.
	 */
	private Drawable icon;
	private String title = "";
	private String subtitle = "";
	private String summary = "";
	@SuppressWarnings("unused")
	private int count = 0;
	@SuppressWarnings("unused")
	private Boolean selected = false;
	
	public ListItem() {
		super();
	}

	public final String getTitle() {
		return title;
	}

	public final void setIcon(final Drawable drawable) {
		icon = drawable;
	}

	public final void setTitle(final String newTitle) {
		title = newTitle;
	}

	public final Drawable getIcon() {
		return icon;
	}

	public final void setSubtitle(final String newSubtitle) {
		subtitle = newSubtitle;
	}

}
