/*
 * Robolectric tests that drive the app's account flows through its real screens against the test
 * server from AppTestSupport. They cover login, failed login, profile editing, logout, account
 * creation, password recovery, password change, token refresh and the root menu's sync prompt.
 * Each test starts from bundledMain, which loads the bundled topics, translations and static pages
 * before building MainActivity. Screens are reached by clicking views. current() runs pending
 * fragment transactions before looking up the shown fragment, and waitFor polls until background
 * work has produced the expected state. Tests that hold the lock on server.store() keep the server
 * from answering until the block ends.
 */
package org.telmerel.eh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.telmerel.eh.dao.DatabaseHelper;
import org.telmerel.eh.model.EntriesForUpdate;
import org.telmerel.eh.model.User;
import org.telmerel.eh.sync.DataSynchronizer;
import org.telmerel.eh.ui.fragment.ChangePasswordFragment;
import org.telmerel.eh.ui.fragment.LoginFragment;
import org.telmerel.eh.ui.fragment.MenuFragment;
import org.telmerel.eh.ui.fragment.MyAccountFragment;
import org.telmerel.eh.ui.fragment.NewUserFragment;
import org.telmerel.eh.ui.fragment.NodeFragment;
import org.telmerel.eh.ui.fragment.RecoverAccountFragment;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestSupport {
    private static final String EMAIL = "user@example.org";

    @Test
    public void menuListsBundledTopicsOpensOneAndPromptsForUpdatesWhenShownAgain() {
        MainActivity main;
        // a slow server: the start-up check ends only after the user has opened a topic
        synchronized (server.store()) {
            main = bundledMain();
            ListView list = ((MenuFragment) current(main)).getListView();
            // Four root topics are expected from the bundled data, with Health at position 1;
            // clicking it opens the topic with id 2 in browse mode.
            assertEquals(4, list.getAdapter().getCount());
            assertEquals("Health", text(list.getAdapter().getView(1, null, list), R.id.topic_name));
            list.performItemClick(null, 1, 1);
        }
        NodeFragment node = (NodeFragment) current(main);
        assertEquals("browse", node.getViewMode());
        assertEquals(2L, node.getArguments().getLong(NodeFragment.ARG_TOPIC_ID));

        // First the start-up check must finish, then 300 ms pass in which no dialog may appear,
        // because the node screen is on top. The prompt comes only after Back shows the menu again
        // and its onResume runs.
        waitFor(() -> EntriesForUpdate.getInstance().isChecked());
        long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > end);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        main.onBackPressed();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("There are 3 new updates. Synchronise now?",
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void loginOpensAccountScreenAndDrawerSaysMyAccount() {
        MainActivity main = bundledMain();
        // login returns once the account screen is current. The checks cover its title, the user
        // name in the info box, the first name from the server and the row stored by UserDao.
        MyAccountFragment account = (MyAccountFragment) login(main, EMAIL, "secret1");
        assertEquals("My account", text(account.getView(), R.id.my_account_title));
        assertEquals(EMAIL, text(account.getView(), R.id.info_my_account));
        assertEquals("Sam", text(account.getView(), R.id.my_account_first_name));
        assertEquals(EMAIL, DatabaseHelper.getHelper(app).getUserDao().getUser().getUserName());

        ((DrawerLayout) main.findViewById(R.id.drawer)).openDrawer(GravityCompat.START, false);
        // Polled rather than read at once, since the header label is checked after the drawer
        // opens.
        waitFor(() -> "My account".equals(text(main.getWindow().getDecorView(), R.id.txtMyAccount)));
    }

    @Test
    public void loginErrorsWrongPasswordAndEmptyPasswordWithoutRequest() {
        MainActivity main = bundledMain();
        main.findViewById(R.id.myAccountLayout).performClick();
        View login = current(main).getView();
        ((TextView) login.findViewById(R.id.login_username)).setText(EMAIL);
        ((TextView) login.findViewById(R.id.login_password)).setText("wrong");
        // A wrong password makes a request that fails: the info box shows the failure text, no
        // user is stored and the login screen stays.
        login.findViewById(R.id.login_button).performClick();
        waitFor(() -> "Wrong user name or password.".equals(text(login, R.id.info_login)));
        assertNull(User.getUser(app));
        assertTrue(current(main) instanceof LoginFragment);

        // Counts the server's requests so far, to prove below that an empty password sends
        // nothing.
        int requests = server.store().requests().size();
        ((TextView) login.findViewById(R.id.login_password)).setText("");
        login.findViewById(R.id.login_button).performClick();
        waitFor(() -> true);
        // The error is set directly in the click handler, and the request count must stay
        // unchanged.
        assertEquals("Please enter your password", ((TextView) login.findViewById(R.id.login_password)).getError().toString());
        assertEquals(requests, server.store().requests().size());
    }

    @Test
    public void editedFirstNameReachesServer() {
        MainActivity main = bundledMain();
        View account = login(main, EMAIL, "secret1").getView();
        // Waits for the two-entry language list, so the spinner has a selection whose code is sent
        // with the save.
        waitFor(() -> ((Spinner) account.findViewById(R.id.my_account_default_language)).getCount() == 2);
        ((TextView) account.findViewById(R.id.my_account_first_name)).setText("Samira");
        account.findViewById(R.id.save_account_button).performClick();
        waitFor(() -> "Success!".equals(text(account, R.id.info_my_account)));
        assertEquals("Samira", server.store().user(EMAIL).get("firstName").getAsString());
        // The language sent is the one selected after loading, which the task picked to match the
        // user's stored code.
        assertEquals("en_US", server.store().user(EMAIL).get("defaultLanguage").getAsString());
    }

    @Test
    public void logoutAsksThenRemovesUserAndProtectedEntries() {
        MainActivity main = bundledMain();
        login(main, EMAIL, "secret1");
        // Opens the sync screen and runs the started sync service directly, so protected entries
        // are in the database before logout.
        main.onSync();
        waitFor(() -> main.findViewById(R.id.button_synchronise) != null
                && main.findViewById(R.id.button_synchronise).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.button_synchronise).performClick();
        runStartedSyncService(Shadows.shadowOf(main).getNextStartedService());
        DatabaseHelper db = DatabaseHelper.getHelper(app);
        // The first protected entry is expected to have id 1004 from the server's data.
        assertEquals(1004L, db.getEntryDao().getProtectedEntries().get(0).getId());

        main.onUserSelected();
        current(main).getView().findViewById(R.id.logout_button).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Log out? Protected entries will be removed from this device.", Shadows.shadowOf(dialog).getMessage().toString());
        // The user is still stored while the dialog is open; only the positive button logs out.
        assertTrue(db.getUserDao().getUser() != null);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> current(main) instanceof LoginFragment);
        // After logout the stored user row is gone, the flag is false, protected entries are
        // removed and three entry ids remain.
        assertNull(db.getUserDao().getUser());
        assertFalse(User.getUserLoggedIn(app));
        assertTrue(db.getEntryDao().getProtectedEntries().isEmpty());
        assertEquals(3, db.getEntryDao().getAllEntryIds().size());
        // Back rebuilds no screen of the user who left
        main.onBackPressed();
        assertTrue(current(main) instanceof MenuFragment);
        ((DrawerLayout) main.findViewById(R.id.drawer)).openDrawer(GravityCompat.START, false);
        // The drawer header label switches back to the login text.
        waitFor(() -> "Log in".equals(text(main.getWindow().getDecorView(), R.id.txtMyAccount)));
    }

    @Test
    public void createdAccountExistsOnServerAndLogsInWithIssuedPassword() {
        MainActivity main = bundledMain();
        main.findViewById(R.id.myAccountLayout).performClick();
        current(main).getView().findViewById(R.id.create_account_link).performClick();
        Fragment form = current(main);
        assertTrue(form instanceof NewUserFragment);
        View v = form.getView();
        waitFor(() -> ((Spinner) v.findViewById(R.id.new_user_default_language)).getCount() == 2);
        // an address that already has an account is refused: the error shows and the form comes back
        ((TextView) v.findViewById(R.id.new_user_username)).setText(EMAIL);
        v.findViewById(R.id.create_account_button).performClick();
        // Waits for the 409 error text; the button row must be visible again for the next try.
        waitFor(() -> text(v, R.id.info_create_user).startsWith("HTTP 409"));
        assertEquals(View.VISIBLE, v.findViewById(R.id.create_account_button_container).getVisibility());
        ((TextView) v.findViewById(R.id.new_user_username)).setText("new@example.org");
        ((TextView) v.findViewById(R.id.new_user_first_name)).setText("Nia");
        ((TextView) v.findViewById(R.id.new_user_last_name)).setText("Park");
        v.findViewById(R.id.create_account_button).performClick();
        waitFor(() -> "Success! Please check your e-mail.".equals(text(v, R.id.info_create_user)));
        assertEquals("Nia", server.store().user("new@example.org").get("firstName").getAsString());
        assertEquals("Park", server.store().user("new@example.org").get("lastName").getAsString());

        main.onBackPressed();
        // Logs in with the password the server stored for the new account, read from the store.
        login(main, "new@example.org", server.store().user("new@example.org").get("password").getAsString());
        assertEquals("Nia", text(current(main).getView(), R.id.my_account_first_name));
    }

    @Test
    public void signUpBeforeTheLanguagesHaveLoaded() {
        MainActivity main = bundledMain();
        main.findViewById(R.id.myAccountLayout).performClick();
        View v;
        // a slow server: the language list has not come when the user signs up
        synchronized (server.store()) {
            current(main).getView().findViewById(R.id.create_account_link).performClick();
            v = current(main).getView();
            ((TextView) v.findViewById(R.id.new_user_username)).setText("early@example.org");
            v.findViewById(R.id.create_account_button).performClick();
        }
        // The sign-up succeeds even though no language could be selected when the button was
        // clicked.
        waitFor(() -> "Success! Please check your e-mail.".equals(text(v, R.id.info_create_user)));
        assertTrue(server.store().user("early@example.org") != null);
    }

    @Test
    public void recoverPasswordRequestReachesServer() {
        MainActivity main = bundledMain();
        main.findViewById(R.id.myAccountLayout).performClick();
        current(main).getView().findViewById(R.id.forgot_password_link).performClick();
        Fragment form = current(main);
        assertTrue(form instanceof RecoverAccountFragment);
        View v = form.getView();
        // an unknown address is refused: the error shows and the field comes back
        ((TextView) v.findViewById(R.id.recover_account_username)).setText("nobody@example.org");
        v.findViewById(R.id.recover_account_button).performClick();
        waitFor(() -> text(v, R.id.info_recover_account).startsWith("HTTP 404"));
        assertEquals(View.VISIBLE, v.findViewById(R.id.recover_account_username).getVisibility());
        ((TextView) v.findViewById(R.id.recover_account_username)).setText(EMAIL);
        v.findViewById(R.id.recover_account_button).performClick();
        waitFor(() -> "Request sent. Please check your e-mail.".equals(text(v, R.id.info_recover_account)));
        // The request path and the URL-encoded address are checked verbatim, and the server is
        // expected to have replaced the old password.
        assertTrue(server.store().requests().contains("POST /REST-portlet/user/forgotPassword?email=user%40example.org"));
        assertFalse("secret1".equals(server.store().user(EMAIL).get("password").getAsString()));
    }

    @Test
    public void changedPasswordWorksForNextLoginAndOldOneFails() {
        MainActivity main = bundledMain();
        login(main, EMAIL, "secret1").getView().findViewById(R.id.change_password_link).performClick();
        Fragment form = current(main);
        assertTrue(form instanceof ChangePasswordFragment);
        View v = form.getView();
        // a change that the server refuses (wrong old password) shows its error and the form again
        ((TextView) v.findViewById(R.id.old_password)).setText("wrong");
        ((TextView) v.findViewById(R.id.new_password)).setText("secret3");
        ((TextView) v.findViewById(R.id.confirm_password)).setText("secret3");
        v.findViewById(R.id.change_password_button).performClick();
        waitFor(() -> text(v, R.id.info_change_password).startsWith("HTTP 403"));
        assertEquals(View.VISIBLE, v.findViewById(R.id.change_password_button_container).getVisibility());
        // A refused change leaves the locally stored password untouched.
        assertEquals("secret1", DatabaseHelper.getHelper(app).getUserDao().getUser().getPassword());
        ((TextView) v.findViewById(R.id.old_password)).setText("secret1");
        ((TextView) v.findViewById(R.id.new_password)).setText("secret2");
        ((TextView) v.findViewById(R.id.confirm_password)).setText("secret2");
        v.findViewById(R.id.change_password_button).performClick();
        waitFor(() -> "Your password has been changed.".equals(text(v, R.id.info_change_password)));
        assertEquals("secret2", server.store().user(EMAIL).get("password").getAsString());
        // After success the new password is both on the server and in the local user row.
        assertEquals("secret2", DatabaseHelper.getHelper(app).getUserDao().getUser().getPassword());

        DataSynchronizer sync = DataSynchronizer.getInstance(app);
        // Direct calls to the synchronizer: the old password now gives null and the new one
        // returns the user's details.
        assertNull(sync.getUserDetails(EMAIL, "secret1"));
        assertEquals("Sam", sync.getUserDetails(EMAIL, "secret2").getFirstName());
    }

    @Test
    public void expiredTokenIsRefreshedOnceAndCallsRetried() {
        MainActivity main = bundledMain();
        login(main, EMAIL, "secret1");
        String oldToken = User.getUser(app).getToken();
        // Makes the server reject the current token, so the next authenticated calls must refresh
        // it.
        server.store().expireToken(EMAIL);
        int before = server.store().requests().size();
        // the sync screen's check: entry list and backpack, both with the user's token
        main.onSync();
        // Both calls of the check must succeed: one backpack entry is stored and four entries are
        // reported.
        waitFor(() -> DatabaseHelper.getHelper(app).getBackpackEntryDao().getCount() == 1
                && "4 entries to update".equals(text(main.getWindow().getDecorView(), R.id.updates_found)));
        String newToken = server.store().user(EMAIL).get("token").getAsString();
        assertFalse(newToken.equals(oldToken));
        assertEquals(newToken, User.getUser(app).getToken());
        assertEquals(newToken, DatabaseHelper.getHelper(app).getUserDao().getUser().getToken());
        // Exactly one user request was made during the check, so the two calls shared one token
        // refresh instead of each fetching its own.
        assertEquals(1, server.store().requests().subList(before, server.store().requests().size()).stream()
                .filter("GET /REST-portlet/user"::equals).count());
    }

    /** The bundled content that the carousel loads, then the app as a user starts it. */
    private MainActivity bundledMain() {
        // Loads the bundled data into the database first, so the menu has topics when setup()
        // creates the activity.
        DataSynchronizer sync = DataSynchronizer.getInstance(app);
        sync.loadInitialTopics();
        sync.loadInitialTranslations();
        sync.loadInitialStaticPages();
        // setup() drives the activity through create, start and resume before returning it.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Login through the drawer header and the login screen; returns the account screen. */
    private Fragment login(MainActivity main, String email, String password) {
        main.findViewById(R.id.myAccountLayout).performClick();
        View login = current(main).getView();
        ((TextView) login.findViewById(R.id.login_username)).setText(email);
        ((TextView) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        // Returns only after the background login task has finished and the account screen is
        // current.
        waitFor(() -> current(main) instanceof MyAccountFragment);
        return current(main);
    }

    private static Fragment current(MainActivity main) {
        // Pending transactions run first, so a screen that a click just requested is the one
        // found.
        main.getSupportFragmentManager().executePendingTransactions();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String text(View root, int id) {
        // String.valueOf gives the string "null" for a missing text instead of throwing, so a
        // comparison just fails.
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }
}
