package com.alnoro.wrenda.commonlibrary.base;

/**
 * The library base fragment under the name the app's fragments extend.
 */
public abstract class CommonBaseFragment extends BaseFragment {
}
