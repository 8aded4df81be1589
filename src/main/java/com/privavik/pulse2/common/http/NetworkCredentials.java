package com.privavik.pulse2.common.http;

/**
 * Credentials for a network login: user name, password, optional domain, and whether the user
 * asked to store them.
 */
public class NetworkCredentials {

	private String username;

	private String password;

	private String domain;

	private boolean stored;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public boolean isStored() {
		return stored;
	}

	public void setStored(boolean stored) {
		this.stored = stored;
	}
}
