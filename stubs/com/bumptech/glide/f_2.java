/*
 * Stand-in for Glide's builder under the shortened name the app's module is given
 * (com.bumptech.glide.f_2): field g is the decode format, of the real Glide DecodeFormat.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public final class f_2 {
	public DecodeFormat g = DecodeFormat.DEFAULT;
}
