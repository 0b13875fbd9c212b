/*
 * Callbacks through which the navigation drawer reports choices to its implementer: items picked
 * by long id, some with an extra string, a search query, and no-argument actions for account,
 * sync, backpack, feedback and language.
 */
package org.telmerel.eh.ui;

public interface NavigationDrawerCallback {
    public void onEntrySelected(long id);
    public void onEntryWithExtraDataSelected(long id, String extraData);
    public void onEntryInBackpackSelected(long id, String backpackEntryName);
    public void onTagSelected(long id);
    public void onStaticPageSelected(long id);
    public void onTopicSelected(long id);
    public void onSearch(String query);
    public void onUserSelected();
    public void onSync();
	public void onForgotPassword ();
	public void onCreateAccount ();
	public void onChangePassword ();
	public void onBackpackSelected ();
	public void onFeedbackSelected();
	public void onLanguageSelected();
}
