package net.mellato.app;

/**
 * A fortune teller from the XMPP roster, joined with its profile (the Fortune fields). Stat is
 * the presence mode name ("available", "dnd", ...) or null when offline.
 */
public class Chatuser extends Fortune {
	private String chatuser_group;
	private String chatuser_username;
	private String chatuser_name;
	private String chatuser_stat;

	public Chatuser() {
	}

	public void setChatuserGroup(String group) {
		this.chatuser_group = group;
	}

	/** The roster JID, compared with bare JIDs of presence changes. */
	public void setChatuserUsername(String username) {
		this.chatuser_username = username;
	}
	public String getChatuserUsername() {
		return this.chatuser_username;
	}

	public void setChatuserName(String name) {
		this.chatuser_name = name;
	}

	public void setChatuserStat(String stat) {
		this.chatuser_stat = stat;
	}
	public String getChatuserStat() {
		return this.chatuser_stat;
	}
}
