/*
 * Holds the logged-in user's profile and keeps one cached instance per process. Login state lives
 * in the default shared preferences, not in this object. getUser returns null unless that flag is
 * true; otherwise it loads the user from the database once and caches it. setUserLoggedIn does not
 * touch the cache, so only setUser replaces the cached instance. String fields default to empty
 * strings rather than null.
 */
package org.telmerel.eh.model;

import android.content.Context;
import android.preference.PreferenceManager;

import org.telmerel.eh.R;
import org.telmerel.eh.dao.DatabaseHelper;

/**
 * A user of the application so they can log in.
 */
public class User {

	/**
	 * Filled lazily by getUser, replaced by setUser, and shared across the process.
	 */
	private static User instance = null;
	private String userName = "";
	private String password = "";
	private String token = "";
	private String firstName = "";
	private String lastName = "";
	private String defaultLanguage = "";

	public static User getUser(Context context){
		// The flag is checked on every call, so a cached instance is hidden while the flag is
		// false.
		if (!getUserLoggedIn(context)) {
			return null;
		}
		if (instance == null) {
			// Loaded only once; later calls return the cached object even if the database row
			// changes.
			instance = loadUser(context);
		}
		return instance;
	}


	private static User loadUser(Context context) {
		return DatabaseHelper.getHelper(context).getUserDao().getUser();
	}


	/** replaces the cached user instance */
	public static void setUser(User user) {
		instance = user;
	}


	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}


	/**
	 * @param userName the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}


	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}


	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}


	/**
	 * @return the token
	 */
	public String getToken() {
		return token;
	}


	/**
	 * @param token the token to set
	 */
	public void setToken(String token) {
		this.token = token;
	}


	/**
	 * @return the firstName
	 */
	public String getFirstName() {
		return firstName;
	}


	/**
	 * @param firstName the firstName to set
	 */
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}


	/**
	 * @return the lastName
	 */
	public String getLastName() {
		return lastName;
	}


	/**
	 * @param lastName the lastName to set
	 */
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}


	@Override
	public String toString() {
		return "User{" +
				"userName='" + userName + '\'' +
				", password='" + password + '\'' +
				", token='" + token + '\'' +
				", firstName='" + firstName + '\'' +
				", lastName='" + lastName + '\'' +
				", defaultLanguage='" + defaultLanguage + '\'' +
				'}';
	}

	public static boolean getUserLoggedIn(Context context) {
		// Reads the boolean stored under the key from the string resource, or false if it was
		// never written.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.user_logged_in),false);
	}

	public static void setUserLoggedIn(Context context, boolean isLoggedIn) {
		// apply updates the in-memory preferences at once and writes to disk asynchronously.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.user_logged_in), isLoggedIn).apply();
	}

	public String getDefaultLanguage() {
		return defaultLanguage;
	}

	public void setDefaultLanguage(String defaultLanguage) {
		this.defaultLanguage = defaultLanguage;
	}
}
