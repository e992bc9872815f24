/*
 * Abstract fragment base on BaseFragment, exposing one option-menu ID constant for subclasses.
 */
package com.zalrolix.fplib;

import com.alnoro.wrenda.commonlibrary.base.BaseFragment;

abstract public class FBYBaseFragment extends BaseFragment {

    private final static String TAG = "FBYBaseFragment";

    public static final int OPTIONMENU_LIVECHAT = 10001;


}
