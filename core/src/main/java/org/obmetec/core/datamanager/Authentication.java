package org.obmetec.core.datamanager;

/**
 * Who asks for a data storage. Nothing checks it.
 */
public class Authentication {

	private String user;
	private String password;

	public Authentication(String user, String password) {
		this.user = user;
		this.password = password;
	}
}
