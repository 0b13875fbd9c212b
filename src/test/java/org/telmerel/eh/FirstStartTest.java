/*
 * Drives the first-start screens through Robolectric. An empty database sends MainActivity to the
 * carousel, whose buttons start MainActivity with a login or sync action, and the main toolbar's
 * info and sync items lead back to the carousel and the sync screen. Each test builds its
 * activities on the fresh app state that AppTestSupport prepares. It reads the intents they start
 * from the activity's shadow instead of launching them.
 */
package org.telmerel.eh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telmerel.eh.dao.DatabaseHelper;
import org.telmerel.eh.sync.DataSynchronizer;
import org.telmerel.eh.ui.fragment.SyncFragment;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest extends AppTestSupport {

    @Test
    public void emptyDatabaseShowsCarouselWithBundledContent() {
        // No bundled content is loaded in this test, so setup is expected to start the carousel
        // and finish MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CarouselActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        CarouselActivity carousel = Robolectric.buildActivity(CarouselActivity.class, next).setup().get();
        assertEquals("Health", ((TextView) carousel.findViewById(R.id.title_health)).getText().toString());
        assertTrue(((TextView) carousel.findViewById(R.id.text_before_you_go)).getText().length() > 0);
        assertEquals("EMERGENCY", ((TextView) carousel.findViewById(R.id.title_emergency)).getText().toString());
        // By this point the carousel's setup has loaded the bundled content: four main-menu topics
        // and the About page under static page id 1.
        assertEquals(4, DatabaseHelper.getMainMenu(app).size());
        assertEquals("About", DatabaseHelper.getHelper(app).getStaticPageDao().getStaticPage(1).getName());

        // a finger tap pauses the automatic flipping, a second tap resumes it
        ViewFlipper flipper = carousel.findViewById(R.id.view_flipper);
        // The flipper starts flipping on its own, so the first tap must stop it and the second
        // must start it again.
        tap(carousel, flipper);
        assertTrue(!flipper.isFlipping());
        tap(carousel, flipper);
        assertTrue(flipper.isFlipping());
    }

    /** A finger's down and up in the middle of the view, through the activity's dispatch. */
    private static void tap(CarouselActivity carousel, View view) {
        // getLocationInWindow fills the view's window coordinates, so for a view at (0, 100) sized
        // 400 by 200 the tap lands at (200, 200).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        // A down at time 0 and an up at 50 ms make a short press at one point, which reaches the
        // carousel's touch handling as a tap; idling afterwards runs anything the handler posted.
        carousel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        carousel.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void carouselLoginAndSkipOpenMainWithTheirActions() {
        CarouselActivity carousel = Robolectric.buildActivity(CarouselActivity.class).setup().get();
        carousel.findViewById(R.id.button_sign_in).performClick();
        assertEquals("login", shadowOf(carousel).getNextStartedActivity().getStringExtra("action"));
        // Skip asks for a sync until the first sync is done
        carousel.findViewById(R.id.button_skip).performClick();
        assertEquals("sync", shadowOf(carousel).getNextStartedActivity().getStringExtra("action"));
        // Marking the first sync as done switches Skip's target to a plain MainActivity; commit
        // writes synchronously, so the next click already sees the flag.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.initial_sync_done), true).commit();
        carousel.findViewById(R.id.button_skip).performClick();
        Intent main = shadowOf(carousel).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertNull(main.getStringExtra("action"));
    }

    @Test
    public void toolbarInfoReopensCarouselAndSyncOpensSyncScreen() {
        // The bundled content is loaded by hand so that MainActivity opens its main screen instead
        // of redirecting to the carousel.
        DataSynchronizer.getInstance(app).loadInitialTopics();
        DataSynchronizer.getInstance(app).loadInitialTranslations();
        DataSynchronizer.getInstance(app).loadInitialStaticPages();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_main_info);
        assertEquals(CarouselActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_sync);
        // The sync item only queues the fragment change; running pending transactions lets
        // findFragmentById see the new fragment.
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SyncFragment);
    }
}
