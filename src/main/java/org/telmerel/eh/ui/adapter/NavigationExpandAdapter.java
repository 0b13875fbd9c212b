/*
 * Feeds an expandable list in which each top-level Topic is a group and its getChildTopics list
 * supplies the children. Child rows use one of two layouts, chosen by getChildType from the
 * child's type string. getChildTypeCount reports two types, so the list view only hands back a
 * recycled child view of the same layout. Group and child views cache their TextView in a holder
 * stored as the view's tag, which avoids repeated lookups.
 */
package org.telmerel.eh.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.telmerel.eh.R;
import org.telmerel.eh.model.Topic;

public class NavigationExpandAdapter extends BaseExpandableListAdapter {
	private static final int CHILD_TYPE_COUNT = 2;
	private static final int CHILD_HEADER_TYPE = 0;
	private static final int CHILD_REGULAR_TYPE = 1;
	/**
	 * The list is stored as given, not copied, so any change to it shows once the list view asks
	 * the adapter again.
	 */
	private List<Topic> topics;

	public NavigationExpandAdapter(List<Topic> topics) {
		this.topics = topics;
	}

	@Override
	public int getGroupCount() {
		return topics.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The child count is read live from the group's child list each time.
		return topics.get(groupPosition).getChildTopics().size();
	}

	@Override
	public Topic getGroup(int groupPosition) {
		return topics.get(groupPosition);
	}

	@Override
	public Topic getChild(int groupPosition, int childPosition) {
		return topics.get(groupPosition).getChildTopics().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group ids are the topic ids themselves.
		return topics.get(groupPosition).getId();
	}

	/**
	 * Returns the child's position, which is unique within its group; a "see all" item shares its
	 * topic's id, so topic ids would not be.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		// Returning true tells the list view that ids identify items across data changes, and
		// child ids are positions, so they hold only while a group's children keep their order.
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		Topic groupTopic = getGroup(groupPosition);
		GroupViewHolder groupViewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.navitem_category, parent, false);
			groupViewHolder = new GroupViewHolder();
			groupViewHolder.textView = (TextView) convertView.findViewById(R.id.parentTitle);
			convertView.setTag(groupViewHolder);
		} else {
			// The tag is the holder attached when this view was inflated.
			groupViewHolder = (GroupViewHolder) convertView.getTag();
		}
		groupViewHolder.textView.setText(groupTopic.getName());
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
							 ViewGroup parent) {
		Topic childTopic = getChild(groupPosition, childPosition);
		ChildViewHolder childViewHolder;

		if (convertView == null) {
			// The layout is chosen only at inflation, which is correct because the list view
			// recycles views per child type.
			if (getChildType(groupPosition, childPosition) == CHILD_HEADER_TYPE) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.navitem_subcategory_header,
																			   parent, false);
			} else {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.navitem_subcategory, parent,
																			   false);
			}
			childViewHolder = new ChildViewHolder();
			// Both child layouts must contain childTitle, since one holder type serves both.
			childViewHolder.textView = (TextView) convertView.findViewById(R.id.childTitle);
			convertView.setTag(childViewHolder);
		} else {
			childViewHolder = (ChildViewHolder) convertView.getTag();
		}

		childViewHolder.textView.setText(childTopic.getName());

		return convertView;
	}

	@Override
	public int getChildTypeCount() {
		return CHILD_TYPE_COUNT;
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		Topic childTopic = getChild(groupPosition, childPosition);
		// A child whose type is "subcategoryHeader" gets type 0 and the header layout, and any
		// other string gets 1, while a null type would throw here.
		if (childTopic.getType().equals("subcategoryHeader")) {
			return CHILD_HEADER_TYPE;
		}
		return CHILD_REGULAR_TYPE;
	}

	class GroupViewHolder {
		ImageView imageView;
		TextView textView;
	}

	class ChildViewHolder {
		TextView textView;
	}
}
