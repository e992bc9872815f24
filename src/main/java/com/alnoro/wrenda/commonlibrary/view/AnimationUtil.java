package com.alnoro.wrenda.commonlibrary.view;

/**
 * Another name of {@link ViewAnimator}; its static animations are reached through this one.
 */
public class AnimationUtil extends ViewAnimator {
}
