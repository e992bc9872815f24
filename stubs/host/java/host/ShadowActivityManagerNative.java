// Host stand-in: on a device ActivityManagerNative.getDefault() is the system's activity manager,
// whose getConfiguration() hands out a copy of the global configuration. Robolectric's own shadow
// answers null to every call; this one answers the global configuration (Resources.getSystem())
// and leaves the other calls to Robolectric's answers.
package host;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ActivityManagerNative.class, isInAndroidSdk = false)
public class ShadowActivityManagerNative {

    @Implementation
    protected static IActivityManager getDefault() {
        final IActivityManager robolectric = org.robolectric.shadows.ShadowActivityManagerNative.getDefault();
        return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                new Class<?>[] {IActivityManager.class}, (proxy, method, args) ->
                        method.getName().equals("getConfiguration")
                                ? new Configuration(Resources.getSystem().getConfiguration())
                                : method.invoke(robolectric, args));
    }
}
