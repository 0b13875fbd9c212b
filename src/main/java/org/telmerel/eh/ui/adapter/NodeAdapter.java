/*
 * Shows a mixed list of SingleNode rows, where topic nodes get a folder icon and a count summary.
 * Entry nodes get an icon chosen by the tools flag, lock and language-warning indicators, and a
 * name that prefers the backpack name. Every visual property is set in both branches, so recycled
 * rows never carry state over from the other kind. setSelectionStarted switches all rows in or out
 * of selection mode and redraws them. The context must be an Activity, since rows are inflated
 * through its inflater.
 */
package org.telmerel.eh.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.telmerel.eh.R;
import org.telmerel.eh.model.NodeType;
import org.telmerel.eh.model.SingleNode;
import org.telmerel.eh.util.LanguageUtil;

public class NodeAdapter extends ArrayAdapter<SingleNode> {
	Context mContext = null;
	int layoutResourceId;
	List<SingleNode> data = null;
	/**
	 * False until setSelectionStarted(true), and read for every row in getView.
	 */
	boolean selectionStarted = false;

	public NodeAdapter(Context mContext, int layoutResourceId, List<SingleNode> data) {
		super(mContext, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.mContext = mContext;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
		}
		SingleNode node = data.get(position);
		CheckBox checkbox = (CheckBox) row.findViewById(R.id.node_checkbox);
		// The checked state is bound only while the box is visible, so a hidden box may hold a
		// stale state that is never shown.
		if (selectionStarted) {
			checkbox.setVisibility(View.VISIBLE);
			checkbox.setChecked(node.isSelected());
		} else {
			checkbox.setVisibility(View.GONE);
		}

		LinearLayout layout = (LinearLayout) row.findViewById(R.id.node_single);

		String name = "";
		ImageView icon = (ImageView) row.findViewById(R.id.node_icon);
		TextView overview = (TextView) row.findViewById(R.id.node_overview);

		//TopicNode
		if (node.getType().equals(NodeType.TOPIC)) {
			if(LanguageUtil.isRTL(getContext())) {
				layout.setBackgroundResource(R.drawable.node_item_topic_background_rtl);
			}
			else{
				layout.setBackgroundResource(R.drawable.node_item_topic_background);
			}

			icon.setImageResource(R.drawable.folder_icon);
			row.findViewById(R.id.protected_icon).setVisibility(View.GONE);
			row.findViewById(R.id.node_language_warning).setVisibility(View.GONE);

			// Entries win over child topics: a topic with 3 entries and 2 child topics shows
			// N_ENTRIES formatted with 3, and one with 0 and 0 shows NO_ENTRIES.
			if (node.getNumberOfEntries() > 0) {
				String entries = "";
				if (node.getNumberOfEntries() == 1) {
					entries = LanguageUtil.getText(getContext(), "ONE_ENTRY");
				}
				else {
					// N_ENTRIES must be a format string taking the count as its single argument,
					// while a count of 1 uses the separate ONE_ENTRY text unformatted.
					entries = String.format(LanguageUtil.getText(getContext(), "N_ENTRIES"), node.getNumberOfEntries());
				}
				overview.setText(entries);
			}
			else if (node.getNumberOfChildTopics() > 0) {
				String topics = "";
				if (node.getNumberOfChildTopics() == 1) {
					topics = LanguageUtil.getText(getContext(), "ONE_CHILD_TOPIC");
				}
				else {
					topics = String.format(LanguageUtil.getText(getContext(), "N_CHILD_TOPICS"),
										   node.getNumberOfChildTopics());
				}
				overview.setText(topics);
			}
			else {
				overview.setText(LanguageUtil.getText(getContext(), "NO_ENTRIES"));
			}

			name = node.getName();
		} else {
			if(LanguageUtil.isRTL(getContext())) {
				layout.setBackgroundResource(R.drawable.node_item_entry_background_rtl);
			}
			else{
				layout.setBackgroundResource(R.drawable.node_item_entry_background);
			}
			if (node.getEntry().isToolsEntry()) {
				icon.setImageResource(R.drawable.calculations_icon);
			} else {
				icon.setImageResource(R.drawable.entry_icon);
			}
			// Topic rows hide protected_icon and node_language_warning, so a recycled entry row
			// shown as a topic does not keep them.
			if (node.isPasswordProtected()) {
				row.findViewById(R.id.protected_icon).setVisibility(View.VISIBLE);
			} else {
				row.findViewById(R.id.protected_icon).setVisibility(View.GONE);
			}
			ImageView warningIcon = (ImageView) row.findViewById(R.id.node_language_warning);
			// The warning shows only when the node has a language id that differs from the app
			// language, and a null id never warns.
			if (node.getLanguageId() != null && !node.getLanguageId().equals(LanguageUtil.getApplicationLanguage(getContext()))) {
				warningIcon.setVisibility(View.VISIBLE);
			} else {
				warningIcon.setVisibility(View.GONE);
			}

			name = node.getEntry().getBackpackEntryName();
			// A null or empty backpack name falls back to the node's own name.
			if (name == null || name.isEmpty()) {
				name = node.getName();
			}
			overview.setText(node.getOverview());
		}

		TextView text = (TextView) row.findViewById(R.id.node_name);
		text.setText(name);

		return row;
	}

	public void setSelectionStarted(boolean selectionStarted) {
		this.selectionStarted = selectionStarted;
		// notifyDataSetChanged rebinds the visible rows, so checkboxes appear or vanish at once.
		notifyDataSetChanged();
	}

}
