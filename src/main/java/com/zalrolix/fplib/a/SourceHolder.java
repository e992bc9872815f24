/*
 * Holds a weak reference to an Activity and a Source; the empty constructor leaves both null, so
 * getters return null until the package-private fields are set.
 */
package com.zalrolix.fplib.a;

import android.app.Activity;

import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.lang.ref.WeakReference;

public class SourceHolder {

    WeakReference<Activity> activityReference ;
    Source source ;
    public SourceHolder() {

    }

    public WeakReference<Activity> getActivityWeakReference() {
        return activityReference;
    }

    public Source getSource() {
        return source;
    }
}
