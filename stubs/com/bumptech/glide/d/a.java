/*
 * Stand-in for Glide's module interface under the shortened name the app implements
 * (com.bumptech.glide.d.a): a(builder) applies the module's options to Glide's builder.
 */
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
	void a(f_2 builder);
}
