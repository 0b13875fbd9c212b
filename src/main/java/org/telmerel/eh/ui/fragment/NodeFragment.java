/*
 * Shows a list of nodes in one of three modes, browsing a topic, searching by query or tag, or the
 * user's backpack. onCreateView reads the mode from saved state or arguments, builds the matching
 * NodeList and wraps its nodes in a NodeAdapter, which onActivityCreated sets after adding a
 * header and footer, so list positions run one ahead of node indices. A toolbar toggle starts
 * selection mode, where taps change selection and action buttons turn the selected nodes into
 * entries to download, print, share or put in or take out of the backpack. In search and backpack
 * modes, spinners filter the NodeList in place and the adapter redraws.
 */
package org.telmerel.eh.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.List;

import org.telmerel.eh.R;
import org.telmerel.eh.api.TelmerelApiAdapter;
import org.telmerel.eh.api.TelmerelApiEndpointInterface;
import org.telmerel.eh.model.Backpack;
import org.telmerel.eh.model.Entry;
import org.telmerel.eh.model.NodeList;
import org.telmerel.eh.model.NodeType;
import org.telmerel.eh.model.SingleNode;
import org.telmerel.eh.model.Tag;
import org.telmerel.eh.model.Topic;
import org.telmerel.eh.ui.NavigationDrawerCallback;
import org.telmerel.eh.ui.adapter.NodeAdapter;
import org.telmerel.eh.ui.adapter.TopicSpinnerAdapter;
import org.telmerel.eh.util.EntryUtils;
import org.telmerel.eh.util.LanguageUtil;

public class NodeFragment extends ListFragment {

    /**
     * Keys shared by the arguments and the saved state, so onCreateView reads both sources the
     * same way.
     */
    public static String ARG_VIEW_MODE = "view_mode";
    public static String ARG_TOPIC_ID = "topic_id";
    public static String ARG_QUERY = "query";
    public static String ARG_TAG_ID = "tag_id";

    NodeAdapter adapter;
    View fragmentView;
    View nodeToolbar;

    /**
     * True while list taps toggle selection instead of opening nodes; the adapter gets the same
     * value on each toggle.
     */
    boolean selectionStarted = false;
    /**
     * Starts at -1, but onCreateView always replaces it with the bundle's value, which
     * Bundle.getLong gives as 0 when the key is absent.
     */
    long mTopicId = -1;
    public String mQuery;
    private long mTagId;

    /**
     * Each flag makes its listener skip the reaction to the first item-selected callback, which a
     * Spinner delivers once after getting its adapter, so the filter panel is not closed before
     * the user picks anything.
     */
    boolean initialFilterOpeningTag = true;
    boolean initialFilterOpeningTopic = true;

    private View headerView;
    private View footerView;
    /**
     * Holds the nodes and the filter state that the adapter, both spinners and every action read;
     * onCreateView picks its constructor by mode.
     */
    private NodeList nodeList;
    private String mViewMode;
    TopicSpinnerAdapter topicAdapter;
    TopicSpinnerAdapter tagAdapter;

    private TelmerelApiEndpointInterface service;

    public String getViewMode() {
        return mViewMode;
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        service = new TelmerelApiAdapter(getContext()).getService();
    }

    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {

        // Saved state wins over arguments, so a recreated fragment keeps the mode, topic, query
        // and tag it had.
        if (savedInstanceState != null) {
            mViewMode = savedInstanceState.getString(ARG_VIEW_MODE);
            mTopicId = savedInstanceState.getLong(ARG_TOPIC_ID);
            mQuery = savedInstanceState.getString(ARG_QUERY);
            mTagId = savedInstanceState.getLong(ARG_TAG_ID);
        } else {
            mViewMode = getArguments().getString(ARG_VIEW_MODE);
            mTopicId = getArguments().getLong(ARG_TOPIC_ID);
            mQuery = getArguments().getString(ARG_QUERY);
            mTagId = getArguments().getLong(ARG_TAG_ID);
        }

        // The view below is built in normal mode, whatever mode the previous view was left in.
        selectionStarted = false;
        fragmentView = inflater.inflate(R.layout.fragment_node, container, false);
        headerView = inflater.inflate(R.layout.node_header_view, null);
        footerView = inflater.inflate(R.layout.node_footer_view, null);

        ((TextView)fragmentView.findViewById(R.id.search_results_filter_title)).setText(LanguageUtil.getText(getActivity(), "SEARCH_RESULTS_FILTER"));
        ((TextView)fragmentView.findViewById(R.id.results_by_topic_label)).setText(LanguageUtil.getText(getActivity(), "RESULTS_BY_TOPIC"));
        ((TextView)fragmentView.findViewById(R.id.results_by_tag_label)).setText(LanguageUtil.getText(getActivity(), "RESULTS_BY_TAG"));

        // The header text and adapter below use nodeList, so one of these three branches must
        // build it.
        if (mViewMode != null && mViewMode.equals(NodeFragmentViewMode.BROWSE)) {
            nodeList = new NodeList(mTopicId, getActivity().getApplicationContext());
        } else if (mViewMode != null && mViewMode.equals(NodeFragmentViewMode.SEARCH)) {
            // A positive tag id searches by that tag alone and the query is not used; a tag id of
            // 0 from a missing key falls through to the query.
            if (mTagId > 0) {
                Tag tag = new Tag();
                tag.setId(mTagId);
                nodeList = new NodeList(tag, getActivity());
            } else {
                nodeList = new NodeList(mQuery, getActivity());
            }

            TextView txtYourSearch = headerView.findViewById(R.id.node_header_search);
            txtYourSearch.setVisibility(View.VISIBLE);
            txtYourSearch.setText(LanguageUtil.getText(getActivity(), "YOUR_SEARCH_FOR"));
            fragmentView.findViewById(R.id.node_start_filtering).setVisibility(View.VISIBLE);
            Spinner spinner = fragmentView.findViewById(R.id.spinner_topic);

            // selectTopicListener uses the picked position directly as an index into
            // nodeList.getTopics(), the same list this adapter is given.
            topicAdapter  = new TopicSpinnerAdapter(
                    getActivity(), R.layout.spinner_search_view, nodeList.getTopics());

            spinner.setAdapter(topicAdapter);
            spinner.setOnItemSelectedListener(selectTopicListener);

            Spinner spinnerTag = fragmentView.findViewById(R.id.spinner_tag);

            tagAdapter  = new TopicSpinnerAdapter(
                    getActivity(), R.layout.spinner_search_view, nodeList.getTags());

            spinnerTag.setAdapter(tagAdapter);
            tagAdapter.notifyDataSetChanged();

            spinnerTag.setOnItemSelectedListener(selectTagListener);
        } else if (mViewMode != null && mViewMode.equals(NodeFragmentViewMode.BACKPACK)) {
            // Backpack mode gets the topic spinner only; the tag label and spinner are hidden
            // below, and showActiveFilters touches the tag spinner only in search mode.
            nodeList = new NodeList(getActivity().getApplicationContext());
            fragmentView.findViewById(R.id.node_start_filtering).setVisibility(View.VISIBLE);
            Spinner spinner = fragmentView.findViewById(R.id.spinner_topic);

            topicAdapter  = new TopicSpinnerAdapter(
                    getActivity(), R.layout.spinner_search_view, nodeList.getTopics());

            spinner.setAdapter(topicAdapter);
            spinner.setOnItemSelectedListener(selectTopicListener);

            ((TextView)fragmentView.findViewById(R.id.search_results_filter_title)).setText(LanguageUtil.getText(getActivity(), "MY_BACKPACK_FILTER"));
            fragmentView.findViewById(R.id.results_by_tag_label).setVisibility(View.GONE);
            fragmentView.findViewById(R.id.spinner_tag).setVisibility(View.GONE);

            // In backpack mode this button removes the selected nodes, matching the branch in
            // backpackListener.
            ImageButton backpackButton = fragmentView.findViewById(R.id.node_backpack);
            backpackButton.setImageResource(R.drawable.icon_removefrom_backpack);
        }

        TextView txtHeader = headerView.findViewById(R.id.node_header);
        txtHeader.setText(nodeList.getName());

        nodeToolbar = fragmentView.findViewById(R.id.toolbar_node);
        // The adapter is set on the list in onActivityCreated, after the header and footer are
        // added.
        adapter = new NodeAdapter(getActivity(), R.layout.node_item, nodeList.getNodes());

        // Printing needs the print framework of KitKat (API 19); the button is hidden here and
        // again each time selection mode shows the action buttons.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            fragmentView.findViewById(R.id.node_print).setVisibility(View.GONE);
        }

        attachMenuButtonListeners();

        return fragmentView;
    }

    private void attachMenuButtonListeners() {
        fragmentView.findViewById(R.id.node_start_selection).setOnClickListener(toggleSelectionListener);
        fragmentView.findViewById(R.id.node_select_all).setOnClickListener(selectAllListener);
        fragmentView.findViewById(R.id.node_download).setOnClickListener(downloadListener);
        fragmentView.findViewById(R.id.node_backpack).setOnClickListener(backpackListener);
        fragmentView.findViewById(R.id.node_print).setOnClickListener(printListener);
        fragmentView.findViewById(R.id.node_share).setOnClickListener(shareListener);
        fragmentView.findViewById(R.id.node_start_filtering).setOnClickListener(toggleFilterListener);
        fragmentView.findViewById(R.id.download_back).setOnClickListener(downloadListenerBack);
    }

    private void toastNoEntriesSelected() {
        Toast.makeText(getActivity(), LanguageUtil.getText(getActivity(), "NO_ENTRIES_SELECTED"), Toast.LENGTH_SHORT).show();
    }

    private void toastAddedToBackpack() {
        Toast.makeText(getActivity(), LanguageUtil.getText(getActivity(), "ADDED_TO_BACKPACK"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Flips selection mode, tells the adapter, swaps the toggle's icon between back and select,
     * and shows or hides the action buttons to match.
     */
    private OnClickListener toggleSelectionListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            toggleSelectionStarted();
            adapter.setSelectionStarted(selectionStarted);
            int imageId = selectionStarted ? R.drawable.icon_back : R.drawable.icon_selectmode;
            ImageButton imageButton = (ImageButton) v;
            imageButton.setImageResource(imageId);
            // Only the back icon is mirrored in right-to-left layouts; the select icon always goes
            // back to no rotation.
            if (LanguageUtil.isRTL(getActivity().getApplicationContext()) && selectionStarted) {
                imageButton.setRotationY(getResources().getInteger(R.integer.rtl_orientation));
            } else {
                imageButton.setRotationY(0);
            }
            // These five buttons are visible only while selection mode is on.
            int[] actionResourceList = {R.id.node_download, R.id.node_backpack, R.id.node_print, R.id.node_share, R.id.node_select_all};
            int visibility = (selectionStarted ? View.VISIBLE : View.GONE);
            for (int resourceId : actionResourceList) {
                ImageButton button = (ImageButton) fragmentView.findViewById(resourceId);
                button.setVisibility(visibility);
                if (LanguageUtil.isRTL(getContext())) {
                    button.setRotationY(getResources().getInteger(R.integer.rtl_orientation));
                }
            }

            // The loop just made the print button visible, so it is hidden again where printing is
            // unavailable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                fragmentView.findViewById(R.id.node_print).setVisibility(View.GONE);
            }
        }
    };

    OnClickListener toggleFilterListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The panel is shown here because setFilterVisible(true) only records the state and
            // updates the icon.
            fragmentView.findViewById(R.id.search_filter).setVisibility(View.VISIBLE);

            setFilterVisible(true);
        }
    };

    private OnClickListener selectAllListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Selects every node, but if the count of nodes already selected equals
            // nodeList.getTotalResults(), clears them all instead. With three nodes and three
            // total results, a press with none selected selects all three; the next press counts
            // three and deselects them.
            int selectedCount = 0;
            for (SingleNode node : nodeList.getNodes()) {
                if (node.isSelected()) {
                    selectedCount++;
                }
                node.setSelected(true);
            }
            if (selectedCount == nodeList.getTotalResults()) {
                for (SingleNode node : nodeList.getNodes()) {
                    node.setSelected(false);
                }
            }

            adapter.notifyDataSetChanged();
        }
    };


    private OnClickListener downloadListener = new OnClickListener() {
        public void onClick(final View v) {
            // The main toolbar is swapped for the format toolbar only when the selection yields at
            // least one entry; the PDF and EPUB buttons get their listeners at that moment.
            if (getSelectedEntries().size() > 0) {
                fragmentView.findViewById(R.id.toolbar_download).setVisibility(View.VISIBLE);
                fragmentView.findViewById(R.id.download_pdf).setOnClickListener(downloadListenerPdf);
                fragmentView.findViewById(R.id.download_epub).setOnClickListener(downloadListenerEpub);
                nodeToolbar.setVisibility(View.GONE);
            } else {
                toastNoEntriesSelected();
            }
        }
    };

    private OnClickListener downloadListenerBack = new OnClickListener() {
        public void onClick(final View v) {
            // Returns from the format choice to the main toolbar without changing the selection.
            nodeToolbar.setVisibility(View.VISIBLE);
            fragmentView.findViewById(R.id.toolbar_download).setVisibility(View.GONE);
        }
    };

    private OnClickListener downloadListenerPdf = new OnClickListener() {
        public void onClick(final View v) {
            if (getSelectedEntries().size() > 0) {
                // Each selected entry gets its own intent, and tools entries are skipped, so a
                // selection of only tools entries starts nothing and shows no toast.
                for (Entry entry : getSelectedEntries()) {
                    if (!entry.isToolsEntry()) {
                        EntryUtils.startIntent(getActivity(), "pdf", entry);
                    }
                }
            } else {
                toastNoEntriesSelected();
            }
        }
    };
    private OnClickListener downloadListenerEpub = new OnClickListener() {
        public void onClick(final View v) {
            if (getSelectedEntries().size() > 0) {
                // Same as the PDF listener, with the epub format.
                for (Entry entry : getSelectedEntries()) {
                    if (!entry.isToolsEntry()) {
                        EntryUtils.startIntent(getActivity(), "epub", entry);
                    }
                }
            } else {
                toastNoEntriesSelected();
            }
        }
    };

    View.OnClickListener printListener = new OnClickListener() {
        public void onClick(final View v) {
            if (getSelectedEntries().size() > 0) {
                // All selected entries go into one print view.
                EntryUtils.createPrintWebView(getActivity(), getSelectedEntries());
            } else {
                toastNoEntriesSelected();
            }
        }
    };

    OnClickListener backpackListener = new OnClickListener() {

        public void onClick(final View v) {
            // In backpack mode the selected nodes are removed from nodeList and the backpack, then
            // the list redraws; other modes add the selected entries and confirm with a toast.
            if (mViewMode.equals(NodeFragmentViewMode.BACKPACK)) {
                nodeList.removeSelectedFromBackpack(getActivity());
                adapter.notifyDataSetChanged();
            } else {
                List<Entry> entries = getSelectedEntries();
                if (entries != null && entries.size() > 0) {
                    Backpack.addEntries(getActivity(), entries);
                    toastAddedToBackpack();
                } else {
                    toastNoEntriesSelected();
                }
            }

        }
    };

    private OnClickListener shareListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Topics in the selection are expanded into their entries by getSelectedEntries before
            // sharing through the API service.
            List<Entry> entries = getSelectedEntries();
            if (!entries.isEmpty()) {
                EntryUtils.shareEntries(getActivity(), service, entries);
            } else {
                toastNoEntriesSelected();
            }
        }
    };

    AdapterView.OnItemSelectedListener selectTopicListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The topic filter narrows nodeList in place, so the adapter only needs a redraw.
            nodeList.filterByTopic((Topic) nodeList.getTopics().get(position));

            adapter.notifyDataSetChanged();
            // After the first automatic callback, a pick closes the panel, updates the filter icon
            // and re-syncs both spinners to their narrowed lists.
            if (!initialFilterOpeningTopic) {
                setFilterVisible(false);
                showActiveFilters();
            } else {
                initialFilterOpeningTopic = false;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    AdapterView.OnItemSelectedListener selectTagListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The tag position indexes nodeList.getTags(), the list the tag adapter shows.
            nodeList.filterByTag((Tag) nodeList.getTags().get(position));

            adapter.notifyDataSetChanged();

            if (!initialFilterOpeningTag) {
                // Hides the panel directly and then updates the icon and spinners, the same steps
                // as setFilterVisible(false) without setting filterVisible.
                fragmentView.findViewById(R.id.search_filter).setVisibility(View.GONE);
                updateFilterIcon();
                showActiveFilters();
            } else {
                initialFilterOpeningTag = false;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Both option lists were narrowed in place: each spinner is told so and shows its active
     * filter, which would otherwise move with the old position and fire a pick of its own.
     */
    private void showActiveFilters() {
        topicAdapter.notifyDataSetChanged();
        ((Spinner) fragmentView.findViewById(R.id.spinner_topic)).setSelection(nodeList.getTopics().indexOf(nodeList.getTopicFilter()), false);
        if (mViewMode.equals(NodeFragmentViewMode.SEARCH)) {
            tagAdapter.notifyDataSetChanged();
            ((Spinner) fragmentView.findViewById(R.id.spinner_tag)).setSelection(nodeList.getTags().indexOf(nodeList.getTagFilter()), false);
        }
    }

    /**
     * Joins the ids of selected nodes, each followed by ", "; ids 4 and 7 give "4, 7, ", and no
     * selection gives an empty string.
     */
    private String getSelectedEntriesString() {
        StringBuilder sb = new StringBuilder();
        for (SingleNode node : nodeList.getNodes()) {
            if (node.isSelected()) {
                sb.append(node.getId() + ", ");
            }
        }
        return sb.toString();
    }

    /**
     * Builds the entry list that every action uses; an empty list means nothing usable is
     * selected.
     */
    private List<Entry> getSelectedEntries() {
        List<Entry> entries = new ArrayList<>();
        for (SingleNode node : nodeList.getNodes()) {
            if (node.isSelected()) {
                // An ENTRY node contributes its own entry; any other selected node, such as a
                // topic, contributes all of its child entries, so one selected topic can yield
                // many entries.
                if (node.getType().equals(NodeType.ENTRY)) {
                    entries.add(node.getEntry());
                } else {
                    for (Entry entry : node.getChildEntries(getActivity())) {
                        entries.add(entry);
                    }
                }
            }
        }
        return entries;
    }

    private void toggleSelectionStarted() {
        if (selectionStarted) {
            selectionStarted = false;
        } else {
            selectionStarted = true;
        }
    }

    private void updateFilterIcon() {
        // The icon shows whether nodeList currently has any topic or tag filter active.
        int imageId = nodeList.isFilterActive() ? R.drawable.icon_active_filter : R.drawable.icon_filter;
        ((ImageButton) fragmentView.findViewById(R.id.node_start_filtering)).setImageResource(imageId);
    }

    /**
     * Navigation target set when the fragment is attached; onListItemClick sends topic and entry
     * taps to it.
     */
    NavigationDrawerCallback mCallback;
    /**
     * Tracks the filter panel's state for callers of isFilterVisible.
     */
    private boolean filterVisible = false;

    public boolean isFilterVisible() {
        return filterVisible;
    }

    public void setFilterVisible(boolean filterVisible) {
        // Only hiding touches the panel here; callers that show it make it visible themselves.
        this.filterVisible = filterVisible;
        if (!filterVisible) {
            fragmentView.findViewById(R.id.search_filter).setVisibility(View.GONE);
        }
        updateFilterIcon();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both attach overloads run the same cast, so the callback is set whichever one the
        // platform calls.
        onAttachLogic(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachLogic(context);
    }

    private void onAttachLogic(Context context) {
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The host must implement NavigationDrawerCallback, or attaching fails.
            mCallback = (NavigationDrawerCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Position 0 is the header and positions past the nodes are the footer, so both are
        // ignored; position 3 maps to node index 2.
        if (position != 0 && position - 1 < nodeList.getNodes().size()) {
            SingleNode node = nodeList.getNodes().get(position-1);
            // Outside selection mode, a topic opens that topic, an entry with backpack data opens
            // as a backpack entry, and any other entry opens by id.
            if (!selectionStarted) {
                if (node.getType().equals(NodeType.TOPIC)) {
                    mCallback.onTopicSelected(node.getId());
                } else {
                    Entry entry = node.getEntry();
                    if (entry.getExtraBackpackEntryData() != null) {
                        mCallback.onEntryInBackpackSelected(entry.getId(), entry.getBackpackEntryName());
                    } else {
                        mCallback.onEntrySelected(entry.getId());
                    }

                }
            } else {
                // In selection mode a tap only flips that node's selection and redraws.
                node.toggleSelected();
                adapter.notifyDataSetChanged();
                getListView().setItemChecked(position, true);
            }
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Header and footer go on before the adapter is set, because ListView on older Android
        // versions rejects addHeaderView once an adapter is present.
        getListView().addHeaderView(headerView);
        getListView().addFooterView(footerView);

        setListAdapter(adapter);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under the argument keys so onCreateView restores them the same way.
        outState.putLong(ARG_TOPIC_ID, mTopicId);
        outState.putString(ARG_QUERY, mQuery);
        outState.putString(ARG_VIEW_MODE, mViewMode);
        outState.putLong(ARG_TAG_ID, mTagId);
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the adapter from the old list; onCreateView builds a new one and
        // onActivityCreated sets it on the new view.
        setListAdapter(null);
    }
}
