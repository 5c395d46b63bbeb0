package util;

/**
 * The office program a document is opened with (see AppStarter.openWith).
 */
public enum OfficeApplication {
	WORD,
	EXCEL
}
