package org.telmerel.eh;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.telmerel.eh.dao.DatabaseHelper;
import org.telmerel.eh.model.EntriesForUpdate;
import org.telmerel.eh.model.User;
import org.telmerel.eh.stub.StubServer;
import org.telmerel.eh.sync.ConnectionDetector;
import org.telmerel.eh.sync.DataSynchronizer;
import org.telmerel.eh.sync.SyncService;

/**
 * The host's part for the tests: a fresh app state and a running stand-in server per test, the
 * storage permission granted as a user would, and waiting for the app's background work.
 */
public abstract class AppTestSupport {
    protected Application app;
    protected StubServer server;

    @Before
    public void startHost() throws Exception {
        // The app keeps process-wide singletons; Android starts each test as a new process.
        resetStatic(DatabaseHelper.class, "instance");
        resetStatic(DataSynchronizer.class, "instance");
        resetStatic(User.class, "instance");
        resetStatic(EntriesForUpdate.class, "instance");
        resetStatic(ConnectionDetector.class, "offlineToast");
        SyncService.isSyncActive = false;
        app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        server = new StubServer();
        server.start();
    }

    @After
    public void stopHost() {
        server.stop();
        DatabaseHelper.getHelper(app).close();
    }

    private static void resetStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A user's first start and first sync: the bundled content that the carousel loads, then the
     * sync screen that Skip opens, Synchronise, and the SyncService that the app asks for.
     */
    protected MainActivity syncedMain() {
        DataSynchronizer sync = DataSynchronizer.getInstance(app);
        sync.loadInitialTopics();
        sync.loadInitialTranslations();
        sync.loadInitialStaticPages();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("action", "sync")).setup().get();
        waitFor(() -> EntriesForUpdate.getInstance().isChecked()
                && main.findViewById(R.id.button_synchronise).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.button_synchronise).performClick();
        runStartedSyncService(Shadows.shadowOf(main).getNextStartedService());
        return main;
    }

    /**
     * Starts the SyncService that the app asked for, as Android would, and waits for its end: it
     * stops itself after its restart of MainActivity.
     */
    public static void runStartedSyncService(Intent intent) {
        SyncService service = Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1).get();
        waitFor(() -> Shadows.shadowOf(service).isStoppedBySelf());
    }
}
