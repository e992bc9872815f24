// Host stand-in: Robolectric plays the Android device that runs the app here. This starts the app
// as a device would (the manifest's application, then its launcher activity, or the activity class
// or deep-link URI given as the argument), brings the screen to resumed, prints the texts that are
// visible on it and saves a screenshot. It builds no screen of its own.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ShadowActivityManagerNative.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        // A device's VM: Retrofit then hands its callbacks to the main thread, as on a phone
        // (on a plain JVM it calls them on OkHttp's thread and the screens' dialogs fail there).
        System.setProperty("java.vm.name", "Dalvik");
        // The test runs in Robolectric's own class loader: hand the arguments on as properties.
        // What to open: the launcher when empty, else an activity class name or a URI.
        System.setProperty("start.target", args.length > 0 ? args[0] : "");
        System.setProperty("start.screenshot", args.length > 1 ? args[1] : "target/screenshot.png");
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String target = System.getProperty("start.target", "");
        File screenshot = new File(System.getProperty("start.screenshot", "target/screenshot.png"));
        // The stand-in for the app's own server on localhost, once the app's Application has set
        // up its config; the app is pointed at it through its developer server settings.
        if (com.alnoro.wrenda.commonlibrary.data.AppConfig.getApplication() != null) {
            System.out.println("== server: " + stubs.server.StandInSetup.startAndPointApp().url());
        }
        List<Activity> screens = new ArrayList<>();
        follow(open(target.isEmpty() ? null : target), screens);
        // Each screen the start went through, bottom to top; the one on top is the screenshot
        // asked for, each one under it is saved beside it under its class name.
        for (int i = 0; i < screens.size(); i++) {
            Activity activity = screens.get(i);
            System.out.println("== " + activity.getClass().getName());
            for (String text : visibleTexts(activity)) {
                System.out.println(text);
            }
            File file = i == screens.size() - 1 ? screenshot : new File(screenshot.getParentFile(),
                    "screenshot-" + activity.getClass().getSimpleName() + ".png");
            save(activity, file);
            System.out.println("== screenshot: " + file.getAbsolutePath());
        }
    }


    /**
     * Lets the screen run for a few seconds, as a device does while the user looks at it, and
     * brings each activity it starts meanwhile to resumed on top of it, as a device would; adds
     * each to screens and returns the one on top.
     */
    public static Activity follow(Activity activity, List<Activity> screens) throws Exception {
        screens.add(activity);
        // Stops after five rounds of five seconds each, about 25 seconds in all, while a device
        // keeps the app running and its activities starting for as long as it is used.
        for (int hop = 0; hop < 5; hop++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Intent next = shadowOf(activity).getNextStartedActivity();
            // An implicit intent, one with no component, ends the following here, where a device
            // would resolve it to an activity and start that.
            if (next == null || next.getComponent() == null) {
                return activity;
            }
            // In the order they were started, each on top of the one before.
            for (; next != null && next.getComponent() != null; next = shadowOf(activity).getNextStartedActivity()) {
                System.out.println("== started " + next.getComponent().getClassName());
                Class<? extends Activity> type =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // The screen below stays resumed here, while a device pauses and stops it as the
                // new activity comes to the front.
                activity = Robolectric.buildActivity(type, next).setup().get();
                screens.add(activity);
            }
        }
        return activity;
    }

    /** Starts what a device would start for this target and brings it to resumed. */
    public static Activity open(String what) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A device with storage to spare: 32 GB, half of it free (blocks of 4 KB), mounted.
        ShadowStatFs.registerStats("/", 8 * 1024 * 1024, 4 * 1024 * 1024, 4 * 1024 * 1024);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent;
        if (what == null) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } else if (what.contains("://")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(what));
            ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                throw new IllegalArgumentException("no activity handles " + what);
            }
            intent.setClassName(context, info.activityInfo.name);
        } else {
            intent = new Intent().setClassName(context, what);
        }
        if (intent == null || intent.getComponent() == null) {
            throw new IllegalStateException("the manifest names no launcher activity");
        }
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The texts of the views shown on the activity and on its open dialogs, top to bottom. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                collect(dialog.getWindow().getDecorView(), texts);
            }
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window, and any open dialog over it, into a PNG file. */
    public static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                View decor = dialog.getWindow().getDecorView();
                canvas.drawColor(0x80000000);
                canvas.save();
                canvas.translate((width - decor.getWidth()) / 2f, (height - decor.getHeight()) / 2f);
                decor.draw(canvas);
                canvas.restore();
            }
        }
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
