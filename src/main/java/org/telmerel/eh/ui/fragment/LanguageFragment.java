/*
 * Lists the languages the backend offers, lets the user switch the app to one of them, and then
 * re-downloads translations and five static pages before restarting MainActivity.
 * GetAvailableLanguagesTask fills availableLanguages, a map from display name to language code,
 * and LanguageAdapter shows its keys. A tap on a row opens showLanguageSyncDialog; a "yes" answer
 * runs setCurrentLanguage and then refreshStaticData. refreshStaticData replaces the translation
 * table, then getStaticPage chains one request per page, using numberOfStaticPages as the shared
 * counter. Each failure callback shows mAlertDialogTryAgain, whose retry button restarts the
 * sequence at refreshStaticData.
 */
package org.telmerel.eh.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.telmerel.eh.MainActivity;
import org.telmerel.eh.R;
import org.telmerel.eh.api.TelmerelApiAdapter;
import org.telmerel.eh.api.TelmerelApiEndpointInterface;
import org.telmerel.eh.dao.DatabaseHelper;
import org.telmerel.eh.model.StaticPage;
import org.telmerel.eh.sync.ConnectionDetector;
import org.telmerel.eh.sync.DataSynchronizer;
import org.telmerel.eh.util.LanguageUtil;
import org.telmerel.eh.util.PreferenceUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LanguageFragment extends Fragment {

    private TelmerelApiEndpointInterface service;

    private DatabaseHelper db;

    View fragmentView;

    /**
     * Keyed by the display name shown in the list, with the language code as value; every lookup
     * from a tapped row goes name to code through this map. GetAvailableLanguagesTask replaces the
     * whole instance rather than filling it.
     */
    Map<String, String> availableLanguages = new HashMap<String, String> ();

    /**
     * Bundle key for the list of language codes saved in onSaveInstanceState and read back in
     * onCreateView.
     */
    public static final String ARG_LANGS ="langs";
    public static String ARG_LANGUAGE_CHANGED = "lang_changed";

    /**
     * Display name of the row last tapped; the dialog and setCurrentLanguage turn it into a code
     * through availableLanguages.
     */
    private String newLanguage;
    private ListView listViewLanguages;

    private LanguageAdapter mAdapter;
    private String LOG_TAG = "LanguageFragment";

    /**
     * Index of the next static page to request, and also the id stored with that page; it runs 0
     * to 4, and reaching 5 ends the chain. A retry resumes from the current count rather than from
     * zero, though translations are fetched again first.
     */
    private int numberOfStaticPages = 0;

    private View mProgressView;
    private View mLanguageFormView;
    private TextView languageError;
    private ProgressDialog mProgressDialog;

    /**
     * Built only when the user confirms a language change; the failure callbacks check it for null
     * because it does not exist before that.
     */
    AlertDialog mAlertDialogTryAgain;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // On recreation the saved codes are turned back into display names with
        // LanguageUtil.getText, which rebuilds the name-to-code map without a network call.
        if(savedInstanceState != null) {
            for (String langCode : savedInstanceState.getStringArrayList(ARG_LANGS)) {
                String langName = LanguageUtil.getText(getActivity(), langCode );
                availableLanguages.put(langName, langCode);
            }

        }

        fragmentView = inflater.inflate(R.layout.fragment_language, container, false);

        TextView textViewTitle = (TextView)fragmentView.findViewById(R.id.language_title);
        textViewTitle.setText((LanguageUtil.getText(getActivity(), "LANGUAGES")));

        listViewLanguages = (ListView)fragmentView.findViewById(R.id.available_languages);

        languageError = (TextView)fragmentView.findViewById(R.id.language_error);
        mLanguageFormView = fragmentView.findViewById(R.id.account_form);
        mProgressView = fragmentView.findViewById(R.id.delete_progress);

        TextView deletingEntriesLabel = (TextView)fragmentView.findViewById(R.id.deleting_entries);
        deletingEntriesLabel.setText("Deleting entries");

        // The list gets an adapter and click listener only when online; offline, only the error
        // text is shown and the list stays empty.
        if (ConnectionDetector.isConnectedToInternet(getActivity())) {
            // On first creation the map is still empty here, so this adapter starts with no rows
            // until the task replaces it; after a restore it already holds the saved languages.
            mAdapter = new LanguageAdapter(new ArrayList<String>(availableLanguages.keySet()));
            listViewLanguages.setAdapter(mAdapter);
            listViewLanguages.setOnItemClickListener(onLanguageSelectedListener);

            // The fetch runs only on first creation, because a restored instance already has its
            // map from the bundle.
            if(savedInstanceState == null)
            {
                new GetAvailableLanguagesTask(getActivity()).execute();
            }
        }else{
            if(getActivity() != null) {
                showErrorMessage(LanguageUtil.getText(getActivity(),"CONNECTION_ERROR"));
            }
        }

        return fragmentView;
    }

    /**
     * Shows a yes/no dialog asking whether to switch to the chosen language and sync; either
     * answer goes to dialogClickListenerSync.
     */
    private void showLanguageSyncDialog() {
        // The context is captured now, and the dialog is built in a Runnable posted to a Handler
        // on the calling thread, so it appears on a later pass of that thread's message loop.
        final Context context = getActivity();
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                new android.app.AlertDialog.Builder(context)
                        .setMessage(String.format(LanguageUtil.getText(context, "LANGUAGE_SYNC_WARNING"),
                        LanguageUtil.getText(context,availableLanguages.get(newLanguage))))
                        .setPositiveButton(LanguageUtil.getText(context,"YES"), dialogClickListenerSync)
                        .setNegativeButton(LanguageUtil.getText(context, "NO"), dialogClickListenerSync)
                        .show();
            }
        });
    }

    private void getCurrentLanguage() {

        String currentLangcode = LanguageUtil.getApplicationLanguage(getActivity());
        String currentLangName = LanguageUtil.getText(getActivity(),currentLangcode);

        // Example: rows [English, Deutsch] and current code "de", whose name is Deutsch, give i =
        // 1; if no row matches, i stays 0. The loop is bounded by the map size, which matches the
        // row count when the adapter was built from the same map.
        if (!availableLanguages.isEmpty()) {
            if (listViewLanguages.getCount() != 0) {
                int i=0;
                // the last matching position wins; defaults to the first item
                for(int position=0; position<availableLanguages.size(); position++) {
                    if (listViewLanguages.getItemAtPosition(position).equals(currentLangName)){
                        i = position;
                    }
                }

                Log.d(LOG_TAG, currentLangName);

                Log.d(LOG_TAG, "setting selected language to position: " + String.valueOf(i));
                listViewLanguages.setItemChecked(i, true);
            }
        }
    }

    /**
     * The network calls in refreshStaticData and getStaticPage read the language through
     * getApplicationLanguage, so this must run before them for the new language to be requested.
     */
    public void setCurrentLanguage() {
        String langcode = availableLanguages.get(newLanguage);
        Log.d(LOG_TAG,"NEW LANGUGE:" + langcode);
        LanguageUtil.setApplicationLanguage(getActivity(), langcode);

        PreferenceUtils.putString(
                getContext(), PreferenceUtils.PREFERENCE_KEY_SHOULD_SHOW_ALERT, "true"
        );

        LanguageUtil.applyApplicationLanguage(requireContext().getApplicationContext());
    }

    private void setError(String errorString) {
        languageError.setVisibility(View.VISIBLE);
        languageError.setText(errorString);
    }

    /**
     * The progress dialog is created once; a retry reuses it, and only the end of getStaticPage or
     * onDestroyView dismisses it.
     */
    final void refreshStaticData () {
        if(mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getContext());
            mProgressDialog.setMessage(LanguageUtil.getText(getActivity(), "SYNCING")+"...");
            mProgressDialog.show();
        }

        // service and db are assigned here and used later by the getStaticPage callbacks, so
        // getStaticPage depends on this method having run first.
        service = new TelmerelApiAdapter(getContext()).getService();
        db = DatabaseHelper.getHelper(getContext());
        try {
            service.getTranslations(LanguageUtil.getApplicationLanguage(getContext())).enqueue(new Callback<Map<String, String>>() {
                @Override
                public void onResponse(Call<Map<String, String>> call, Response<Map<String, String>> response) {
                    // Once the fragment has left its activity, the sync is dropped.
                    if (getActivity() == null) {
                        return;
                    }
                    Map<String, String> body = response.body();
                    // A non-success status carries no body and is handled as a failure.
                    if (body == null) {
                        onFailure(call, null);
                        return;
                    }
                    // Dropping and recreating the table before inserting means keys absent from
                    // the new response do not survive from the previous language.
                    SQLiteDatabase dba_write = DatabaseHelper.getHelper(getContext()).getWritableDatabase();
                    db.getTranslationDao().dropTable(dba_write);
                    db.getTranslationDao().createTable(dba_write);
                    for (String key : body.keySet()) {
                        db.getTranslationDao().setTranslation(key, body.get(key));
                    }

                    // after updating the translations, it is time to fetch the static content
                    getStaticPage();
                }

                @Override
                public void onFailure(Call<Map<String, String>> call, Throwable t) {
                    //failure
                    if (mAlertDialogTryAgain != null && getActivity() != null)
                        mAlertDialogTryAgain.show();
                }
            });
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    private void getStaticPage()
    {
        // Pages are requested one at a time: each success stores the page, increments the counter
        // and calls this method again, so at most one page request is pending.
        if(this.numberOfStaticPages == 5)
        {
            if(mProgressDialog!= null && mProgressDialog.isShowing()){
                mProgressDialog.dismiss();
            }

            // Restarts MainActivity with the extra action "sync"; the fragment's activity is asked
            // to finish first, and the new activity is started from the same context.
            Intent mIntent = new Intent();
            mIntent.setClass(getActivity(), MainActivity.class);
            mIntent.putExtra("action", "sync");
            getActivity().finish();
            getContext().startActivity(mIntent);

            return;
        }



        try {
            // The page index goes to the service as a string, together with the language code that
            // is current at the time of the call.
            service.getStaticPage(String.valueOf(this.numberOfStaticPages),LanguageUtil.getApplicationLanguage(getContext())).enqueue(
                    new Callback<StaticPage>()
                    {
                        @Override
                        public void onResponse(Call<StaticPage> call, Response<StaticPage> response) {
                            if (getActivity() == null) {
                                return;
                            }
                            StaticPage body = response.body();
                            if (body == null) {
                                onFailure(call, null);
                                return;
                            }
                            // The page is stored under the index it was requested with, so the
                            // saved pages get ids 0 to 4 in request order.
                            body.setId(numberOfStaticPages);
                            db.getStaticPageDao().createStaticPage(body);
                            numberOfStaticPages++;
                            getStaticPage();
                        }

                        @Override
                        public void onFailure(Call<StaticPage> call, Throwable t) {
                            if (mAlertDialogTryAgain != null && getActivity() != null)
                                mAlertDialogTryAgain.show();
                        }
                    }
            );
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    AdapterView.OnItemClickListener onLanguageSelectedListener = new AdapterView.OnItemClickListener()
    {
        @Override

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The row text is the map key; tapping the language that is already active shows no
            // dialog and changes nothing.
            newLanguage = mAdapter.getItem(position);
            String languageToApply = availableLanguages.get(newLanguage);
            Log.d(LOG_TAG,languageToApply);
            Log.d(LOG_TAG, LanguageUtil.getApplicationLanguage(getActivity()));
            if(!languageToApply.equals(LanguageUtil.getApplicationLanguage(getActivity()))) {

                //SHOW DIALOG AND ASK WHETHER OR NOT TO SYNC
                showLanguageSyncDialog();
            }
        }
    };

    private DialogInterface.OnClickListener dialogClickListenerSync = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
                // The language is switched before any data arrives, so cancelling the retry dialog
                // leaves the new language set with partly refreshed data.
                case DialogInterface.BUTTON_POSITIVE:
                    setCurrentLanguage();

                    // The retry button reruns the whole sequence from the translation request, and
                    // the cancel button only closes the dialog.
                    mAlertDialogTryAgain = new AlertDialog.Builder(getContext())
                            .setMessage(getString(R.string.error_initial_sync))
                            .setPositiveButton(R.string.try_again, (try_dialog, which2) -> {
                                try_dialog.dismiss();
                                refreshStaticData();
                            })
                            .setNegativeButton(R.string.cancel, (cancel_dialog, which2) -> {
                                cancel_dialog.dismiss();
                            })
                            .create();

                    refreshStaticData();
                    break;

                // Declining leaves the language, the stored data and newLanguage's effect
                // untouched.
                case DialogInterface.BUTTON_NEGATIVE:

                    break;
            }
        }
    };

    /**
     * Loads the language map off the main thread through DataSynchronizer and rebuilds the list
     * adapter in onPostExecute on the main thread. The success flag is not consulted, so after an
     * exception the list is rebuilt from whatever map was already present.
     */
    public class GetAvailableLanguagesTask extends AsyncTask<Void, Void, Boolean> {

        Context context;

        public GetAvailableLanguagesTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try{
                DataSynchronizer dataSynchronizer = DataSynchronizer.getInstance(context);
                availableLanguages = dataSynchronizer.getAvailableLanguages();

            }catch(Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            Log.d(LOG_TAG, "onPostExecute " + String.valueOf(availableLanguages.size()));
            // A fragment that has left its activity has no list to fill.
            if (getActivity() == null) {
                return;
            }

            // A new adapter is needed because LanguageAdapter copies the key set into its own list
            // and does not track later changes to the map.
            mAdapter  = new LanguageAdapter(new ArrayList<String>(availableLanguages.keySet()));
            listViewLanguages.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();

        }
    }

    /**
     * Rows are display names in key-set order; getView highlights the row whose code matches the
     * application's current language.
     */
    private class LanguageAdapter extends BaseAdapter {

        private ArrayList<String> mData = new ArrayList<String>();
        private LayoutInflater mInflater;

        LanguageAdapter(ArrayList<String> arrayList) {
            super();
            mData = arrayList;
            mInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public String getItem(int position) {
            // A position past the end yields an empty string instead of throwing.
            if (mData != null && mData.size() > position) {
                return mData.get(position);
            }else{
                return "";
            }
        }

        @Override
        public long getItemId(int position) {
            // Row ids are not used by this list, so every row returns 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            RecordHolder holder = null;

            // A new row view is inflated only when no recycled one is offered; the holder is
            // cached in its tag so later binds skip findViewById.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.language_item_view, parent,false);
                holder = new RecordHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (RecordHolder) convertView.getTag();
            }

            String languageName = mData.get(position);

            holder.mTextViewLabel.setText(languageName);

            // The code is looked up in the live map at bind time, so the highlight follows
            // whatever map the field holds when the row is drawn.
            String languageCode = availableLanguages.get(languageName);

            if (LanguageUtil.getApplicationLanguage(getActivity()).equals(languageCode)) {
                holder.mTextViewLabel.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.telmerel_blue));
                holder.mTextViewLabel.setTextColor(ContextCompat.getColor(requireContext(), R.color.myTextSecondaryColor));
            }else{
                holder.mTextViewLabel.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.myWindowBackground));
                holder.mTextViewLabel.setTextColor(ContextCompat.getColor(requireContext(), R.color.myTextPrimaryColor));
            }

            return convertView;
        }
    }

    private class RecordHolder {
        TextView mTextViewLabel;

        RecordHolder(View itemView) {
            mTextViewLabel = (TextView)itemView.findViewById(R.id.language_item_text);
        }
    }

    private void showErrorMessage(String errorMessage) {

        setError(errorMessage);
    }

    /**
     * The codes, not the display names, are saved; onCreateView regenerates the names from them
     * with LanguageUtil.getText.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        ArrayList<String> values = new ArrayList<String>();
        for (String key : availableLanguages.keySet())
        {
            values.add(availableLanguages.get(key));
        }
        outState.putStringArrayList(ARG_LANGS, values);
    }

    /**
     * Both dialogs are tied to the activity window, so they are dismissed when the view is
     * destroyed instead of being left open.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if(mProgressDialog!= null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }

        if (mAlertDialogTryAgain != null && mAlertDialogTryAgain.isShowing())
            mAlertDialogTryAgain.dismiss();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // getResources needs the fragment to be attached, so the crossfade is skipped entirely
            // when it is not.
            if(this.isAdded()) {
                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

                // Visibility is set both before the fade and again when it ends, so the final
                // state is correct even if the alpha animation is interrupted.
                mLanguageFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                mLanguageFormView.animate().setDuration(shortAnimTime).alpha(
                        show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mLanguageFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });

                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                mProgressView.animate().setDuration(shortAnimTime).alpha(
                        show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            }
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLanguageFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    private void testProgress()
    {
        return;
    }
}
