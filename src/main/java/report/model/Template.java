/*
 * Page setup that a report template exposes: four margins, header and footer margins, orientation,
 * paper size, left, center and right header and footer text, scale, and left-to-right layout.
 */
package report.model;

public interface Template {

	public double getLeftMargin();

	public double getTopMargin();

	public double getRightMargin();

	public double getBottomMargin();

	public boolean getLandscape();

	public int getPaperSize();
	
	public double getHeaderMargin();

	public double getFooterMargin();
	
	public String getLeftHeader();
	public String getCenterHeader();
	public String getRightHeader();
	
	public String getLeftFooter();
	public String getCenterFooter();
	public String getRightFooter();

	public int getScale();

	public boolean getLeftToRight();
}
