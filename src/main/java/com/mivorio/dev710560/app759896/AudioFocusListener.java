/*
 * Told when audio focus is gained or lost, and whether ducking suffices.
 */
package com.mivorio.dev710560.app759896;

public interface AudioFocusListener {
	void onFocusGained();
	void onFocusLost(boolean canDuck);
}
