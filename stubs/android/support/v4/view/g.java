/*
 * Stand-in for the support library's MenuItemCompat under the shortened name the screens call
 * (android.support.v4.view.g): shows and removes the refresh spinner on a menu item.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.widget.ProgressBar;

public final class g {

	private g() {}

	/** Shows an indeterminate spinner in place of the item's icon, in the menu's own context. */
	public static MenuItem b(MenuItem item) {
		MenuItemCompat.setActionView(item, android.R.layout.simple_list_item_1);
		return MenuItemCompat.setActionView(item, new ProgressBar(item.getActionView().getContext()));
	}

	/** Removes the spinner, so that the item shows its icon again. */
	public static MenuItem a(MenuItem item) {
		return MenuItemCompat.setActionView(item, null);
	}
}
