/*
 * Stands in for the phone that starts the app: it starts StandInServer, points the JVM's proxy at
 * it, boots the app under Robolectric from its own manifest, resources and assets (the tests'
 * configuration), starts the manifest's MAIN/LAUNCHER activity and runs the main looper in step
 * with the clock for some seconds, starting the app's activities as they ask. Then it prints the
 * top activity's class and the texts of its visible views and of a showing dialog, and writes a
 * screenshot PNG. It neither taps nor types.
 * Arguments: seconds to run (default 5) and the PNG's path (default target/start-screen.png).
 */
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private static final long STEP_MS = 100;

    public static void main(String[] args) throws Exception {
        StandInServer standIn = StandInServer.start(0, new File(StandInServer.DATA_DIR));
        // Plain HTTP goes to the stand-in; HTTPS too, where it is refused, so nothing leaves the machine.
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(standIn.getPort()));
        }
        // Robolectric runs this class in its own class loader, so the arguments go as properties.
        System.setProperty("launch.seconds", args.length > 0 ? args[0] : "5");
        System.setProperty("launch.png", new File(args.length > 1 ? args[1] : "target/start-screen.png").getAbsolutePath());
        System.out.println("Stand-in server for the quote feed and the IP lookup on 127.0.0.1:" + standIn.getPort());
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        standIn.stop();
        // Robolectric's main thread is no daemon: without exit the JVM would wait for it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        List<ActivityController<? extends Activity>> activities = new ArrayList<>();
        activities.add(startActivity(launch));

        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long runMs = (long) (Double.parseDouble(System.getProperty("launch.seconds")) * 1000);
        for (long ms = 0; ms < runMs; ms += STEP_MS) {
            Thread.sleep(STEP_MS);
            looper.idleFor(Duration.ofMillis(STEP_MS));
            // Robolectric hands the started intents back newest first; they start oldest first.
            List<Intent> started = new ArrayList<>();
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                started.add(0, next);
            }
            for (Intent next : started) {
                ResolveInfo info = app.getPackageManager().resolveActivity(next, 0);
                if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                    System.out.println("Asked to start outside the app: " + next);
                    continue;
                }
                activities.get(activities.size() - 1).pause().stop();
                activities.add(startActivity(next.setClassName(app, info.activityInfo.name)));
            }
            for (int i = activities.size() - 1; i >= 0 && activities.size() > 1; i--) {
                if (activities.get(i).get().isFinishing()) {
                    if (i < activities.size() - 1) {
                        activities.remove(i).destroy();
                    } else {
                        activities.remove(i).pause().stop().destroy();
                        activities.get(i - 1).restart().resume();
                    }
                }
            }
        }

        Activity top = activities.get(activities.size() - 1).get();
        System.out.println("Top activity: " + top.getClass().getName() + (top.isFinishing() ? " (finishing)" : ""));
        View screen = top.getWindow().getDecorView();
        printTexts("  ", screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View dialogView = null;
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + dialog.getClass().getName());
            dialogView = dialog.getWindow().getDecorView();
            printTexts("  ", dialogView);
        }

        File png = new File(System.getProperty("launch.png"));
        png.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialogView != null) {
            // The dialog's window lies centred over the screen, which it dims.
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
            }
            canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f, (bitmap.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getPath());
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> startActivity(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Prints the text of each shown TextView (buttons included) under the view, in layout order. */
    private static void printTexts(String indent, View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(indent, group.getChildAt(i));
            }
        }
    }
}
