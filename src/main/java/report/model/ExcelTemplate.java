/*
 * Reads page layout from a spreadsheet sheet for the report Template: margins, header and footer
 * text, and print setup. Each getter queries the sheet on every call, so changes to the sheet show
 * through.
 */
package report.model;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.ss.usermodel.Sheet;

public class ExcelTemplate implements Template {

    private HSSFSheet sheet;

    public ExcelTemplate(HSSFSheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public double getLeftMargin() {
        return sheet.getMargin(Sheet.LeftMargin);
    }

    @Override
    public double getTopMargin() {
        return sheet.getMargin(Sheet.TopMargin);
    }

    @Override
    public double getRightMargin() {
        return sheet.getMargin(Sheet.RightMargin);
    }

    @Override
    public double getBottomMargin() {
        return sheet.getMargin(Sheet.BottomMargin);
    }


    @Override
    public String getLeftHeader() {
        return sheet.getHeader().getLeft();
    }

    @Override
    public String getCenterHeader() {
        return sheet.getHeader().getCenter();
    }

    @Override
    public String getRightHeader() {
        return sheet.getHeader().getRight();
    }

    @Override
    public String getLeftFooter() {
        return sheet.getFooter().getLeft();
    }

    @Override
    public String getCenterFooter() {
        return sheet.getFooter().getCenter();
    }

    @Override
    public String getRightFooter() {
        return sheet.getFooter().getRight();
    }

    @Override
    public double getHeaderMargin() {
        return sheet.getPrintSetup().getHeaderMargin();
    }

    @Override
    public double getFooterMargin() {
        return sheet.getPrintSetup().getFooterMargin();
    }

    @Override
    public boolean getLandscape() {
        return sheet.getPrintSetup().getLandscape();
    }

    @Override
    public int getPaperSize() {
        // The print setup keeps the paper size as a short, so it is widened to int.
        return (int) sheet.getPrintSetup().getPaperSize();
    }

    @Override
    public int getScale() {
        return sheet.getPrintSetup().getScale();
    }

    @Override
    public boolean getLeftToRight() {
        return sheet.getPrintSetup().getLeftToRight();
    }
}
