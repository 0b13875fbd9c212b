package org.telmerel.eh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does what Android does for a user who opens the app (here Robolectric is the host),
 * with the stand-in server from stubs/ in place of the real one. It launches the launcher
 * activity, follows the activity that it starts, prints the texts shown and saves a screenshot
 * of each screen under target/. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends AppTestSupport {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        for (int screen = 1; activity != null; screen++) {
            show(activity, "target/start-" + screen + ".png");
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null && activity instanceof CarouselActivity) {
                // the user swipes through the carousel's pages, then taps Skip
                ViewFlipper flipper = activity.findViewById(R.id.view_flipper);
                for (int page = 1; page < flipper.getChildCount(); page++) {
                    flipper.setDisplayedChild(page);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                    show(activity, "target/start-" + screen + "-" + page + ".png");
                }
                activity.findViewById(R.id.button_skip).performClick();
                next = shadowOf(activity).getNextStartedActivity();
            }
            if (activity instanceof MainActivity && !activity.isFinishing()) {
                // the user opens the drawer
                ((DrawerLayout) activity.findViewById(R.id.drawer)).openDrawer(GravityCompat.START, false);
                show(activity, "target/start-" + screen + "-drawer.png");
            }
            activity = next == null ? null : (Activity) Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            waitFor(() -> true);
        }
    }

    private static void show(Activity activity, String png) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(png))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
