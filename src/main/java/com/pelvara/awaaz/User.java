/*
 * Holds the identity and both network addresses of one call party. The internal address is the one
 * on the party's own network and the external one is the one the server saw. There is no logic:
 * the no-argument constructor leaves the strings null and the ports 0, and the five-argument
 * constructor fills everything except the name, which only setName sets.
 */
package com.pelvara.awaaz;

/**
 * One side of a call: phone number, contact name and the addresses it is reached at, the
 * internal one on its own network and the external one the server saw.
 */
public class User {

	private String phoneNumber;
	private String name;
	private String internalIP;
	/**
	 * Stays 0 until a constructor or setter assigns it, the same as externalPort.
	 */
	private int internalPort;
	private String externalIP;
	private int externalPort;

	public User() {
	}

	public User(String phoneNumber, String internalIP, int internalPort,
			String externalIP, int externalPort) {
		this.phoneNumber = phoneNumber;
		this.internalIP = internalIP;
		this.internalPort = internalPort;
		this.externalIP = externalIP;
		this.externalPort = externalPort;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getInternalIP() {
		return internalIP;
	}

	public void setInternalIP(String internalIP) {
		this.internalIP = internalIP;
	}

	public int getInternalPort() {
		return internalPort;
	}

	public void setInternalPort(int internalPort) {
		this.internalPort = internalPort;
	}

	public String getExternalIP() {
		return externalIP;
	}

	public void setExternalIP(String externalIP) {
		this.externalIP = externalIP;
	}

	public int getExternalPort() {
		return externalPort;
	}

	public void setExternalPort(int externalPort) {
		this.externalPort = externalPort;
	}
}
