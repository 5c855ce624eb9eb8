/*
 * Stand-in for the support library's AlertDialog under the shortened name the screens call
 * (android.support.v7.app.c). Only the builder members the screens use; each hands on to the
 * real android.support.v7.app.AlertDialog.Builder.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public final class c {

	private c() {}

	public static final class a {
		private final AlertDialog.Builder builder;

		public a(Context context) {
			builder = new AlertDialog.Builder(context);
		}

		/** The setter whose argument the callers do not give: the dialog can be cancelled. */
		public a a() {
			builder.setCancelable(true);
			return this;
		}

		public a a(View view) {
			builder.setView(view);
			return this;
		}

		public a a(DialogInterface.OnClickListener listener) {
			builder.setPositiveButton(android.R.string.ok, listener);
			return this;
		}

		public a b(DialogInterface.OnClickListener listener) {
			builder.setNegativeButton(android.R.string.cancel, listener);
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			builder.setOnCancelListener(listener);
			return this;
		}

		public a b(String message) {
			builder.setMessage(message);
			return this;
		}

		public AlertDialog b() {
			return builder.create();
		}
	}
}
