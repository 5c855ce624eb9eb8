/*
 * Holds one instance, created when the nested Holder class is first initialized.
 */
package com.mivorio.dev710560.app759896;

public final class AppSingleton {

	private AppSingleton() {}

	static final class Holder {
		public static final AppSingleton INSTANCE = new AppSingleton();
	}
}
