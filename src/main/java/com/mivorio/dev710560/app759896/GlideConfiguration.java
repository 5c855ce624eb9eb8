/*
 * Gives the builder passed to its single callback Glide's PREFER_ARGB_8888 decode format.
 */
package com.mivorio.dev710560.app759896;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {

	@Override
	public final void a(f_2 builder) {
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}

}
