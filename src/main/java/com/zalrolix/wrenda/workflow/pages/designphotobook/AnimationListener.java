/*
 * Callbacks fired when an animation starts and when it ends.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook;

public interface AnimationListener {
	public void OnAnimationStart();
	public void OnAnimationEnd();
}
