/*
 * Stand-in for the analytics agent's session listener (com.flurry.android.b): a() is called when
 * a session starts.
 */
package com.flurry.android;

public interface b {
	void a();
}
