/*
 * Names the kinds of player; the only one declared is STREAM.
 */
package com.mivorio.dev710560.app759896;

public enum PlayerType {
	STREAM
}
