/*
 * Holds the clicked Hyperlink for HyperlinkClickListener.linkClicked; it is set once in the
 * constructor.
 */
package report.output;

import beans.Hyperlink;

public class HyperlinkClickEvent
{
	private Hyperlink hyperlink;

	public HyperlinkClickEvent( Hyperlink hyperlink )
	{
		this.hyperlink = hyperlink;
	}

	public Hyperlink getHyperlink()
	{
		return hyperlink;
	}

}
