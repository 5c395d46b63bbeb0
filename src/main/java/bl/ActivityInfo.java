/*
 * Holds one logged activity on a document: when it happened, the action and description, the
 * initial and final state, the host, and the user and role ids. Each value the constructor takes
 * is stored once and read back only through getters.
 */
package bl;

import document.model.Document;

import java.sql.Date;

public class ActivityInfo {
	private Date datetime;
	/**
	 * объект или какая-либо модель
	 */
	private String object;
	/**
	 * совершаемое действие
	 */
	private String action;
	/**
	 * представляющий интерес документ
	 */
	private Document document;
	private String description;
	/**
	 * пользователь
	 */
	private int user;
	/**
	 * роль
	 */
	private int role;
	/**
	 * Имя компьютера
	 */
	private String hostname;
	/**
	 * IP адрес
	 */
	private String hostip;
	private String initialState;
	private String finalState;

	/**
	 * The argument order differs from the field order: hostip comes before hostname and userId
	 * before roleId. Callers must match this signature exactly, since the swapped values share a
	 * type and the compiler would not catch a mix-up.
	 */
	public ActivityInfo(Date datetime, Document document, String action,
			String description, String initialState, String finalState,
			String hostip, String hostname, int userId, int roleId) {
		this.document = document;
		this.action = action;
		this.datetime = datetime;
		this.description = description;
		this.finalState = finalState;
		this.hostip = hostip;
		this.hostname = hostname;
		this.initialState = initialState;
		this.role = roleId;
		this.user = userId;
	}

	public String getAction() {
		return action;
	}

	public Date getDatetime() {
		return datetime;
	}

	public String getDescription() {
		return description;
	}

	public String getFinalState() {
		return finalState;
	}

	public String getHostip() {
		return hostip;
	}

	public String getHostname() {
		return hostname;
	}

	public String getInitialState() {
		return initialState;
	}

	public int getRole() {
		return role;
	}

	public int getUser() {
		return user;
	}

	public Document getDocument() {
		return document;
	}

	public String getObject() {
		return object;
	}
}
