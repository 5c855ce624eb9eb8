/*
 * Runnable that starts an animation on a view when run, holding the view through a weak reference
 * so a pending runnable does not keep it from being collected.
 */
package com.mivorio.dev710560.app759896;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
	
	private final WeakReference<View> viewRef;
	private final Animation animation;
	
	public AnimationStarter(View view, Animation animation) {
		this.viewRef = new WeakReference<View>(view);
		this.animation = animation;
	}
	
	@Override
    public final void run() {
		// Null once the view has been collected, in which case nothing is started.
		final View view = viewRef.get();
        final Animation anim = animation;
        if ((view != null) && (anim != null)) {
            //Need to be sure the animation will be effectively played on the view
            if (view.getVisibility() != View.GONE) {
            	view.startAnimation(anim);
            }
        }
	}
}
