package com.mivorio.dev710560.app759896;

import android.content.Context;

final class PodcastPreferences {

	private PodcastPreferences() {}

	/** The player type chosen in the app's preferences, STREAM when none was chosen. */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(context.getSharedPreferences("com.mivorio.dev710560.app759896.PodcastPreferences", 0)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
