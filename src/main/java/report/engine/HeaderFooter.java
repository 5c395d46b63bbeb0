/*
 * Three fixed page phrases for the left, centre and right; a null argument becomes an empty
 * string.
 */
package report.engine;

public class HeaderFooter {
	public final String leftPhrase;
	public final String centralPhrase;
	public final String rightPhrase;
	public HeaderFooter(String leftPhrase, String centralPhrase, String rightPhrase) {
		this.leftPhrase = leftPhrase==null ? "" : leftPhrase;
		this.centralPhrase = centralPhrase==null? "" : centralPhrase;
		this.rightPhrase = rightPhrase==null? "" : rightPhrase;
	}
}
