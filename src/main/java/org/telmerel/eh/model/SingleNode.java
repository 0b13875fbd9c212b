/*
 * Represents one row of a list: either an entry or a topic (folder), marked with a NodeType
 * string. The entry constructor copies the entry's title, id, topics, tags, password flag,
 * overview, language and structure, and keeps the Entry itself. The topic constructor sets only
 * type, name and id, and NodeList adds the counts afterwards. A per-node selected flag backs
 * checkbox selection, which NodeList reads when removing entries from the backpack.
 */
package org.telmerel.eh.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.telmerel.eh.dao.DatabaseHelper;

public class SingleNode{

	private final int OVERVIEW_LENGTH = 200;

	private String type;
	private long id;
	private String name;	
	private String version;
	/**
	 * Set by NodeList for topic nodes only; stays 0 for entries.
	 */
	private int numberOfEntries;
	private int numberOfChildTopics;
	private boolean passwordProtected = false; // whether something is password protected
	private boolean selected = false; // whether the node has been selected via the checkbox next to it in a list
	private String overview;
	private String languageId;
	private String structure;
	/**
	 * Set only by the entry constructor. It is null for topic nodes and for nodes built from raw
	 * values.
	 */
	private Entry entry;
	/**
	 * Empty for topic nodes. NodeList's filters read these lists, so a topic node never matches a
	 * real topic or tag filter.
	 */
	private List<Topic> topics = new ArrayList<Topic>();
	private List<Tag> tags = new ArrayList<Tag>();


	/**
	 * Builds a node from raw values. Its topics and tags stay empty and entry stays null.
	 */
	public SingleNode(String type, long id, String name, String overview){
		super();
		this.type = type;
		this.id = id;
		this.name = name;
		this.overview  = overview;
	}


	public SingleNode (Entry entry) {
		super();
		this.entry = entry;
		this.type = NodeType.ENTRY;
		this.name = entry.getTitle();
		this.id = entry.getId();
		this.topics = entry.getTopics();
		this.tags = entry.getTags();
		this.passwordProtected = entry.isPasswordProtected();
		this.overview  = entry.getOverview();
		this.languageId = entry.getLanguageId();
		this.structure = entry.getStructure();
	} 


	public SingleNode (Topic topic) {
		super();
		this.type = NodeType.TOPIC;
		if (topic.getId() != 0){
			this.name = topic.getName();
		}else{
			this.name = "root";
		}
		// The node id is the topic id, which getChildEntries later uses to query entries.
		this.id = topic.getId();
	}


	public boolean isPasswordProtected() {
		return passwordProtected;
	}


	public void setPasswordProtected(boolean passwordProtected) {
		this.passwordProtected = passwordProtected;
	}


	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getType() {
		return type;
	}


	public void setType(String type) {
		this.type = type;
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


	public String getVersion() {
		return version;
	}


	public void setVersion(String version) {
		this.version = version;
	}


	/**
	 * @return the numberOfEntries
	 */
	public int getNumberOfEntries() {
		return numberOfEntries;
	}


	/**
	 * @param numberOfEntries the numberOfEntries to set
	 */
	public void setNumberOfEntries(int numberOfEntries) {
		this.numberOfEntries = numberOfEntries;
	}


	/**
	 * @return the numberOfChildTopics
	 */
	public int getNumberOfChildTopics() {
		return numberOfChildTopics;
	}


	/**
	 * @param numberOfNodes the numberOfChildTopics to set
	 */
	public void setNumberOfChildTopics(int numberOfNodes) {
		this.numberOfChildTopics = numberOfNodes;
	}

	public String getOverview() {
		return overview;
	}


	public void setOverview(String overview) {
		this.overview = overview;
	}

	/**
	 * Flips the checkbox state.
	 */
	public void toggleSelected() {
		if (this.isSelected()){
			this.setSelected(false);
		} else {
			this.setSelected(true);
		}
	}

	public List<Topic> getTopics() {
		return topics;
	}

	public List<Tag> getTags() {
		return tags;
	}

	public Entry getEntry () {
		return this.entry;
	}

	/** returns the ChildEntries of a SingleNode */
	public List<Entry> getChildEntries(Context context) {
		// Treats the node id as a topic id, so the result is meaningful for topic nodes. It
		// queries the database on every call.
		return DatabaseHelper.getHelper(context).getEntryTopicDao().getEntriesForTopic(this.getId());
	}


	/**
	 * @return the languageId
	 */
	public String getLanguageId() {
		return languageId;
	}


	/**
	 * @param language the languageId to set
	 */
	public void setLanguageId(String language) {
		this.languageId = language;
	}


	/**
	 * @return the structure
	 */
	public String getStructure() {
		return structure;
	}


	/**
	 * @param structure the structure to set
	 */
	public void setStructure(String structure) {
		this.structure = structure;
	} 



}
