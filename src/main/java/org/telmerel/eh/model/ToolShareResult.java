/*
 * Holds the identifier returned by a toolshare service call; the no-argument constructor leaves it
 * null so it can be set later.
 */
package org.telmerel.eh.model;

/**
 * result from a service call to toolshare
 * 
 */
public class ToolShareResult {
	
	private String toolShareId;
	
	
	public ToolShareResult() {
		super();
	}
	public ToolShareResult(String toolShareId) {
		super();
		this.toolShareId = toolShareId;
	}
	/**
	 * @return the toolShareId
	 */
	public String getToolShareId() {
		return toolShareId;
	}
	/**
	 * @param toolShareId the toolShareId to set
	 */
	public void setToolShareId(String toolShareId) {
		this.toolShareId = toolShareId;
	}
	

}
