/*
 * Builds the list of folders and entries shown on one screen, from one of four sources: a topic's
 * children, the backpack, a search term or a tag. The backpack, search and tag constructors keep
 * every node in unfilteredNodes and collect the distinct topics and tags those nodes carry as
 * filter options. nodes, topics and tags then hold the subset that is currently shown.
 * filterByTopic and filterByTag each set one active filter, keep the other, and rebuild the shown
 * lists from the unfiltered ones, so the two filters combine. A filter with id 0, from
 * getDummyTopic or getDummyTag, means no restriction.
 */
package org.telmerel.eh.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.telmerel.eh.dao.DatabaseHelper;
import org.telmerel.eh.util.LanguageUtil;

/**
 * Filtering a list of {@link SingleNode}s by its Topics and Tags
 * 
 */
public class NodeList {

	private long id;
	private String name;
	private List<SingleNode> nodes = new ArrayList<SingleNode>(); // list gets populated depending on filter
	private List<SingleNode> unfilteredNodes = new ArrayList<SingleNode>(); // full list
	private List<FilterObject> topics = new ArrayList<FilterObject>();
	private List<FilterObject> unfilteredTopics = new ArrayList<FilterObject>();
	/**
	 * Names of the topics already in topics. Topics are deduplicated by name, not by object, so
	 * two Topic objects with the same name appear only once.
	 */
	private List<String> topicNames = new ArrayList<String>();
	private List<String> unfilteredTopicNames = new ArrayList<String>();
	/**
	 * Tag filter options. Unlike topics, these are deduplicated with List.contains, so they rely
	 * on Tag's equals.
	 */
	private List<FilterObject> tags = new ArrayList<FilterObject>();
	private List<FilterObject> unfilteredTags = new ArrayList<FilterObject>();

	// active filters
	private Topic topicFilter;
	/**
	 * Together with topicFilter, these are the active filters. The search and tag constructors
	 * start both as the id-0 dummies, and applyFilter ignores a filter whose id is 0.
	 */
	private Tag tagFilter;

	private DatabaseHelper db;


	/** create a list of folders and entries belonging to a topic */
	public NodeList(long topicId, Context context){
		// create from a topic or search object. extract nodes and pull out filters by iterating over nodes.	
		db = DatabaseHelper.getHelper(context);
		// The list is named after the parent topic. Child topics go into nodes first, then the
		// topic's direct entries, and the sort below mixes them.
		name = db.getTopicDao().getTopic(topicId).getName();
		for(Topic topic : db.getTopicDao().getChildTopics(topicId)){	
			SingleNode node = new SingleNode(topic);
			// Each folder node carries two counts: the entries filed directly under it and its
			// immediate child topics. Getting the second count costs one extra query per child.
			node.setNumberOfEntries(db.getEntryTopicDao().getNumberOfEntriesForTopic(topic.getId()));
			node.setNumberOfChildTopics(db.getTopicDao().getChildTopics(topic.getId()).size());
			nodes.add(node);
		}
		for(Entry entry : db.getEntryTopicDao().getEntriesForTopic(topicId)){
			SingleNode node = new SingleNode(entry);
			nodes.add(node);
		}

		//sort nodelist
		SingleNodeComparator comparator = new SingleNodeComparator();
		// Sorts case-insensitively by name, so folders and entries interleave alphabetically. This
		// constructor leaves unfilteredNodes and the filter lists empty.
		Collections.sort(nodes, comparator);	
	}

	/** create a list of entries belonging to the backpack */
	public NodeList(Context context){
		db = DatabaseHelper.getHelper(context);
		// The title is localized text looked up by key.
		this.name =  LanguageUtil.getText(context, "MY_BACKPACK");
		// Each call builds a fresh dummy, so the option list, the name list and the active filter
		// each hold a separate "All topics" object with id 0.
		topics.add(getDummyTopic());
		topicNames.add(getDummyTopic().getName());
		unfilteredTopics.add(getDummyTopic());
		unfilteredTopicNames.add(getDummyTopic().getName());
		topicFilter = getDummyTopic();
		
		// The tag filter starts as "no restriction", but in this constructor tags starts with no
		// options.
		tagFilter = getDummyTag();
		// create from a topic or search object. extract nodes and pull out filters by iterating over nodes.	
		for(Entry entry : db.getBackpackEntryDao().getBackpack().getEntries()){
			SingleNode node = new SingleNode(entry);
			// The same node object goes into both lists, so selection state set on a shown node is
			// also seen in the unfiltered list.
			nodes.add(node);
			unfilteredNodes.add(node);
			//set Topics
			for(Topic topic : node.getTopics()){
				// Deduplication is by name. If entries A and B both carry a topic named Shelter,
				// only A's Topic object becomes the option.
				if(!topicNames.contains(topic.getName())){
					topics.add(topic);
					topicNames.add(topic.getName());
					unfilteredTopics.add(topic);
					unfilteredTopicNames.add(topic.getName());
				}
			}
		}
	}

	/** creates a list of entries that match a search */
	public NodeList(String searchterm, Context context){
		db = DatabaseHelper.getHelper(context);
		this.name = searchterm;
		topics.add(getDummyTopic());
		topicNames.add(getDummyTopic().getName());
		unfilteredTopics.add(getDummyTopic());
		unfilteredTopicNames.add(getDummyTopic().getName());
		topicFilter = getDummyTopic();
		
		tags.add(getDummyTag());
		unfilteredTags.add(getDummyTag());		
		tagFilter = getDummyTag();
		// create from a topic or search object. extract nodes and pull out filters by iterating over nodes.	
		for(Entry entry : db.search(searchterm)){
			SingleNode node = new SingleNode(entry);
			nodes.add(node);
			unfilteredNodes.add(node);
			//set Topics
			for(Topic topic : node.getTopics()){
				if(!topicNames.contains(topic.getName())){
					topics.add(topic);
					topicNames.add(topic.getName());
					unfilteredTopics.add(topic);
					unfilteredTopicNames.add(topic.getName());
				}
			}
			//set Tags
			for(Tag tag : node.getTags()){
				// Tags are compared with Tag's equals, not by name as topics are.
				if(!tags.contains(tag)){
					tags.add(tag);
					unfilteredTags.add(tag);
				}
			}
		}
	}


	/** creates a list of entries that match a tag */
	public NodeList(Tag tag, Context context){
		db = DatabaseHelper.getHelper(context);
		// create from a topic or search object. extract nodes and pull out filters by iterating over nodes.
		Tag dbTag = DatabaseHelper.getHelper(context).getTagDao().getTag(tag.getId());
		this.name = dbTag.getName();
		
		topics.add(getDummyTopic());
		topicNames.add(getDummyTopic().getName());
		unfilteredTopics.add(getDummyTopic());
		unfilteredTopicNames.add(getDummyTopic().getName());
		topicFilter = getDummyTopic();
		
		tags.add(getDummyTag());
		unfilteredTags.add(getDummyTag());
		tagFilter = getDummyTag();
		
		// Entries are fetched using the reloaded tag's id.
		for(Entry entry : db.getEntryDao().getEntriesForTag(dbTag.getId())){
			SingleNode node = new SingleNode(entry);
			nodes.add(node);
			unfilteredNodes.add(node);
			//set Topics
			for(Topic topic : node.getTopics()){
				if(!topicNames.contains(topic.getName())){
					topics.add(topic);
					topicNames.add(topic.getName());
					unfilteredTopics.add(topic);
					unfilteredTopicNames.add(topic.getName());
				}
			}
			//set Tags
			for(Tag t : node.getTags()){
				if(!tags.contains(t)){
					tags.add(t);
					unfilteredTags.add(t);
				}
			}
		}
	}



	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	/**
	 * Returns the live list. applyFilter, resetFilter and removeSelectedFromBackpack clear or
	 * change it in place, so callers holding it see those changes.
	 */
	public List<SingleNode> getNodes(){
		return nodes;
	} 


	public void setNodes(List<SingleNode> nodes) {
		this.nodes = nodes;
	}

	
	/**
	 * Counts only the nodes currently shown, so the total shrinks while a filter is active.
	 */
	public int getTotalResults(){
		return nodes.size();
	}
	
	public List<FilterObject> getTopics() {
		return topics;
	}


	public List<FilterObject> getTags() {
		return tags;
	}


	public Topic getTopicFilter() {
		return topicFilter;
	}

	public Tag getTagFilter() {
		return tagFilter;
	}

	/** filters the nodelist by a topic */
	public void filterByTopic(Topic topicFilter) {
		// Only the topic filter changes and the tag filter stays. Calling filterByTag and then
		// filterByTopic therefore narrows by both.
		this.topicFilter = topicFilter;
		resetFilter();
		applyFilter();
	}

	/** filters the nodelist by a tag */
	public void filterByTag(Tag tagFilter) {
		this.tagFilter = tagFilter;
		resetFilter();
		applyFilter();
	}

	/** processes filters and builds new list of nodes */
	public void applyFilter(){
		// All shown lists are rebuilt from scratch with the dummy option first, so "All topics"
		// and "All tags" sit at index 0 after every filter change.
		nodes.clear();
		topics.clear();
		topics.add(getDummyTopic());		
		topicNames.clear();
		topicNames.add(getDummyTopic().getName());	

		tags.clear();
		tags.add(getDummyTag());
		
		for(SingleNode node : unfilteredNodes){
			// A node passes when each filter is either a dummy (id 0) or contained in the node's
			// own list. For example, with topicFilter id 0 and tagFilter id 5, every node whose
			// tags contain tag 5 is kept, whatever its topics. The containment check relies on
			// Topic and Tag equals.
			if((topicFilter.getId() == 0 || node.getTopics().contains(topicFilter)) && (tagFilter.getId() == 0 || node.getTags().contains(tagFilter))){
				nodes.add(node);
				//add topic filter object for the nodes that are currently displayed
				for(Topic topic : node.getTopics()){
					// Options are narrowed to what the remaining nodes carry, so the option lists
					// offer only topics and tags found in the shown nodes.
					if(!topicNames.contains(topic.getName())){
						topics.add(topic);
						topicNames.add(topic.getName());					
					}
				}
				//add tag filter object for the nodes that are currently displayed
				for(Tag tag : node.getTags()){
					if(!tags.contains(tag)){
						tags.add(tag);						
					}
				}
			}	
		}
	}

	/** re-adds the full list of nodes */
	public void resetFilter() {
		// Copies the unfiltered lists back element by element. This keeps the same list objects
		// that getNodes, getTopics and getTags handed out.
		nodes.clear();
		for(SingleNode node : unfilteredNodes){
			nodes.add(node);
		}
		
		topics.clear();
		for(FilterObject topic : unfilteredTopics){
			topics.add(topic);
		}
		
		tags.clear();
		for(FilterObject tag : unfilteredTags){
			tags.add(tag);			
		}
	}

	/**
	 * Returns a new instance on each call, with id 0, which applyFilter treats as no topic
	 * restriction.
	 */
	public Topic getDummyTopic(){
		Topic topic = new Topic();
		topic.setId(0);
		topic.setName("All topics");
		return topic;
	}
	
	public Tag getDummyTag(){
		Tag tag = new Tag();
		tag.setId(0);
		tag.setName("All tags");
		return tag;
	}

	public boolean isFilterActive(){
		// Compares against fresh dummies, so it relies on Topic and Tag equals to match the stored
		// dummies. Returns true when either filter is set to a real topic or tag.
		if(tagFilter.equals(getDummyTag()) && topicFilter.equals(getDummyTopic())){
			return false;
		}else{
			return true;
		}
	}
	
	
	public void removeSelectedFromBackpack(Context context) {
		List<SingleNode> nodes = getNodes();
		// Does nothing when the list is empty.
		if (nodes != null && nodes.size() > 0) {
			List<SingleNode> selectedNodes = new ArrayList<SingleNode>();
			List<Entry> selectedEntries = new ArrayList<Entry>();			
			// Selected nodes are gathered first and removed afterwards, so the list is not changed
			// while it is walked by index.
			for (int i = 0; i < nodes.size(); i++) {
				SingleNode node = nodes.get(i);
				if (node.isSelected()) {
					selectedNodes.add(node);
					selectedEntries.add(node.getEntry());
				}
			}
			// removeAll drops the selected nodes from the shown and the unfiltered list, so a later
			// filter change does not bring them back. The stored backpack is then updated through
			// Backpack.removeEntries with the matching entries.
			nodes.removeAll(selectedNodes);
			unfilteredNodes.removeAll(selectedNodes);
			
			Backpack.removeEntries(context, selectedEntries);
			
		}
	}


}
