package com.peldatec.eve.event;

import com.peldatec.common.MethodConst;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Identifier for the location where an event object came from or is destined. <br>
 * <h3>addresses</h3>
 * Addresses of the source or destination of the event, with the first
 * being considered the primary address.
 * <h3>module</h3>
 * Name of the module that originated the event or the destination of the event.
 * <h3>handler</h3>
 * Name of the method/handler within the module.
 * 
 */
public final class EventLocation implements Serializable {

	private static final long serialVersionUID = -8697709527457755403L;

	/** List of addresses of the source or destination. */
	private List<String> addresses = new ArrayList<String>();

	/** Name of the module originating the event or that is the destination of the event. */
	private String module;

	/** Name of the method within the module originating the event or the handler for the event. */
	private String handler;

	/**
	 * Constructor.
	 */
	@SuppressWarnings("unused")
	private EventLocation() {
	}

	/**
	 * Constructor. Constructs the source or destination address object.
	 * 
	 * @param id
	 *          The destination address or id.
	 * @param module
	 *          The module name where the event originated or is destined to.
	 * @param method
	 *          The method or handler within the module.
	 */
	public EventLocation(String id, String module, String method) {
		super();
		addAddress(id);
		setModule(module);
		setHandler(method);
	}

	/**
	 * Constructor. Constructs the source or destination address object.
	 * 
	 * @param id
	 *          The destination address or ID.
	 * @param mc
	 *          The method const for the event.
	 */
	public EventLocation(String id, MethodConst mc) {
		super();
		addAddress(id);
		setModule(mc.getModuleName());
		setHandler(mc.getMethodName());
	}

	/**
	 * Copy constructor.
	 * @param orig the <code>EventLocation</code> to copy.
	 */
	public EventLocation(EventLocation orig) {
		// The address list is copied, so changes to the copy's addresses do not affect the
		// original; the strings are shared.
		this.addresses = new ArrayList<String>(orig.addresses);
		this.module = orig.module;
		this.handler = orig.handler;
	}

	/**
	 * Getter for the list of addresses for this destination/source.
	 * @return the list of addresses
	 */
	public List<String> getAddress() {
		// The live list is returned, so callers that change it change this location.
		return addresses;
	}

	/**
	 * Add an address to the destination addresses.
	 * 
	 * @param address the address to add.
	 */
	public void addAddress(String address) {
		// Duplicates and nulls are kept; the first address added, from the constructor, stays
		// primary unless it is removed.
		addresses.add(address);
	}

	/**
	 * Remove the address from the destination addresses.
	 * 
	 * @param address the address to remove.
	 */
	public void removeAddress(String address) {
		// Only the first matching entry is removed; removing the primary address makes the next
		// one primary.
		addresses.remove(address);
	}

	/**
	 * Getter for the module field.
	 * 
	 * @return the module name.
	 */
	public String getModule() {
		return module;
	}

	/**
	 * Setter for the module name.
	 * 
	 * @param name the name of the module we're trying to communicate with.
	 */
	public void setModule(String name) {
		module = name;
	}

	/**
	 * Getter for the method/handler name.
	 * @return the handler name
	 */
	public String getHandler() {
		return handler;
	}

	/**
	 * Setter for the handler name.
	 * @param handler the handler name.
	 */
	public void setHandler(String handler) {
		this.handler = handler;
	}

	/**
	 * Get the primary id of the source/destination of the event. The primary id is the first id in
	 * the list.
	 * 
	 * @return The first or primary id.
	 */
	public String getPrimaryAddress() {
		// Throws if every address has been removed, since the list is then empty.
		return addresses.get(0);
	}

	/**
	 * Determine whether an EventLocation contains a matching id.
	 * 
	 * @param id the id to test for.
	 * @return true if the class contains the id, false otherwise.
	 */
	public boolean containsAddress(String id) {
		return addresses.contains(id);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		StringBuilder output = new StringBuilder();
		output.append("Address: \n");
		// Addresses are numbered from 1, for example "<1> a:" for the first.
		for (int i = 0; i < addresses.size(); i++) {
			output.append("    <").append(i + 1).append("> ")
			.append(addresses.get(i)).append(":");
		}
		output.append("  ").append(getModule()).append(".").append(getHandler());
		return output.toString();
	}
}
