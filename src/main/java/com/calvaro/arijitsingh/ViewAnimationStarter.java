package com.calvaro.arijitsingh;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Starts an animation on a view, unless the view is gone or no longer reachable.
 */
final class ViewAnimationStarter implements Runnable {

  private final Animation animation;
  /**
   * Held weakly so a pending run does not keep the view alive; once it is collected, run does
   * nothing.
   */
  private final WeakReference<View> viewRef;

  /** Animates the given view. */
  public ViewAnimationStarter(View view, Animation animation) {
    viewRef = new WeakReference<View>(view);
    this.animation = animation;
  }

  @Override public final void run() {
    // Read once so the checks and the start use the same view.
    View view = viewRef.get();
    if (view == null || animation == null) return; // View collected or no animation
    if (view.getVisibility() == View.GONE) return; // Gone views are not animated

    view.startAnimation(animation);
  }
}
