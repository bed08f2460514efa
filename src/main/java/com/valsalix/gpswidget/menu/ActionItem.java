package com.valsalix.gpswidget.menu;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * One popup menu entry: an id, title and icon, plus an optional thumb and selected and sticky
 * flags.
 */
public class ActionItem {
	/**
	 * -1 marks an item with no action id. The no-argument and icon-only constructors keep it.
	 */
	private int actionId = -1;
	private Drawable icon;
	private Bitmap thumb;
	private String title;
	/**
	 * Selected and sticky start false and change only through their setters.
	 */
	private boolean selected;
	private boolean sticky;

	/**
	 * Constructor
	 */
	public ActionItem() {
		this(-1, null, null);
	}

	/**
	 * Constructor
	 * 
	 * @param actionId
	 *            Action id of the item
	 */
	public ActionItem(int actionId, String title) {
		this(actionId, title, null);
	}

	/**
	 * Constructor
	 * 
	 * @param icon
	 *            {@link Drawable} action icon
	 */
	public ActionItem(Drawable icon) {
		this(-1, null, icon);
	}

	/**
	 * Constructor
	 * 
	 * @param actionId
	 *            Action id of the item
	 * @param icon
	 *            {@link Drawable} action icon
	 */
	public ActionItem(int actionId, Drawable icon) {
		this(actionId, null, icon);
	}

	/**
	 * Constructor
	 * 
	 * @param actionId
	 *            Action id for case statements
	 * @param title
	 *            Title
	 * @param icon
	 *            {@link Drawable} action icon
	 */
	public ActionItem(int actionId, String title, Drawable icon) {
		// All constructors chain here. Title and icon may be null, and thumb stays null until
		// setThumb.
		this.title = title;
		this.icon = icon;
		this.actionId = actionId;
	}

	/**
	 * Get action id
	 * 
	 * @return Action id
	 */
	public int getActionId() {
		return actionId;
	}

	/**
	 * Get icon
	 * 
	 * @return {@link Drawable} action icon
	 */
	public Drawable getIcon() {
		return icon;
	}

	/**
	 * Get thumb
	 * 
	 * @return {@link Bitmap} thumb
	 */
	public Bitmap getThumb() {
		return thumb;
	}

	/**
	 * Get title
	 * 
	 * @return Action title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return the selected
	 */
	public boolean isSelected() {
		return selected;
	}

	/**
	 * @return the sticky
	 */
	public boolean isSticky() {
		return sticky;
	}

	/**
	 * Set action id
	 * 
	 * @param actionId
	 *            Action id for this action
	 */
	public void setActionId(int actionId) {
		// No check is made, so any int, including -1, can be set.
		this.actionId = actionId;
	}

	/**
	 * Set icon
	 * 
	 * @param icon
	 *            {@link Drawable} action icon
	 */
	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	/**
	 * @param selected
	 *            the selected to set
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * @param sticky
	 *            the sticky to set
	 */
	public void setSticky(boolean sticky) {
		this.sticky = sticky;
	}

	/**
	 * Set thumb
	 * 
	 * @param thumb
	 *            Thumb image
	 */
	public void setThumb(Bitmap thumb) {
		this.thumb = thumb;
	}

	/**
	 * Set title
	 * 
	 * @param title
	 *            action title
	 */
	public void setTitle(String title) {
		this.title = title;
	}
}
