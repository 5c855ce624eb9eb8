/*
 * Stand-in for the support library's ContextCompat under the shortened name the screens call
 * (android.support.v4.content.a_2); hands on to the real ContextCompat.
 */
package android.support.v4.content;

import android.content.Context;

public final class a_2 {

	private a_2() {}

	public static int checkSelfPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission);
	}
}
