/*
 * Root list screen. It reads the root topics from the database each time its view is created,
 * shows them through MenuTopicAdapter and passes the id of a clicked topic to the host activity.
 * On every resume it asks MainActivity to show a pending sync prompt.
 */
package org.telmerel.eh.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import java.util.List;

import org.telmerel.eh.MainActivity;
import org.telmerel.eh.R;
import org.telmerel.eh.dao.DatabaseHelper;
import org.telmerel.eh.model.Topic;
import org.telmerel.eh.ui.NavigationDrawerCallback;
import org.telmerel.eh.ui.adapter.MenuTopicAdapter;

/**
 * The root screen: lists the root topics; a click opens the topic.
 */
public class MenuFragment extends ListFragment {

    List<Topic> topics;
    NavigationDrawerCallback mCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reloaded on each onCreateView, so returning here shows the current database content; the
        // same list backs the adapter and the click lookup, so positions match.
        topics = DatabaseHelper.getMainMenu(getActivity());
        setListAdapter(new MenuTopicAdapter(getActivity(), R.layout.menu_topic_item, topics));
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The start-up check may have found updates while another screen was on top.
        ((MainActivity) getActivity()).showSyncDialogIfNeeded();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        mCallback.onTopicSelected(topics.get(position).getId());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallback = (NavigationDrawerCallback) context;
    }
}
