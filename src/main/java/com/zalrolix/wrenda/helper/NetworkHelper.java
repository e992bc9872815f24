/*
 * Checks connectivity; when offline it shows the shared network-error dialog on parent and returns
 * false, otherwise it returns true.
 */
package com.zalrolix.wrenda.helper;

import android.content.Context;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.wrenda.PurpleRainApp;

public class NetworkHelper
{
    public static boolean checkNetworkAvailableAndAlert(Context parent)
    {
        if (!CommonUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
            AlertDialogHelper.sharedController().showNetworkErrorDialog(parent);
            return false;
        }
        return true;
    }
}
