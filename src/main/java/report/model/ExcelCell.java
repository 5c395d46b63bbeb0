/*
 * Exposes the style of a spreadsheet cell through the report's Cell model. setConcreteCell must be
 * called first, because border, alignment, wrap and format reads go through concreteCell and would
 * throw on null. Span and merge values are taken as computed by the caller. Font and background
 * are stored separately, not read from the style.
 */
package report.model;

import java.awt.Color;
import java.awt.Font;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;

import report.Alignment;
import report.VerticalAlignment;

public class ExcelCell extends Cell {

    private HSSFCell concreteCell;
    /**
     * For a merged region, this is the cell whose right and bottom borders form the region's outer
     * edges; it is null when the cell is not merged.
     */
    private HSSFCell rightBottomCell;
    private Font font;
    private Color background;
    private Short backgroundIndex;
    private int colspan;
    private int rowspan;
    private boolean fullWidthMerged;

    /**
     * Spans are stored as given; nothing is computed from the sheet here.
     */
    public void setConcreteCell(HSSFCell cell, HSSFCell rightBottomCell, int calculatedRowspan, int calculatedColspan, boolean calculatedFullWidth) {
        concreteCell = cell;
        this.rightBottomCell = rightBottomCell;
        rowspan = calculatedRowspan;
        colspan = calculatedColspan;
        fullWidthMerged = calculatedFullWidth;
    }

    @Override
    public BorderStyle getLeftBorder() {
        return concreteCell.getCellStyle().getBorderLeft();
    }

    @Override
    public BorderStyle getTopBorder() {
        return concreteCell.getCellStyle().getBorderTop();
    }

    /**
     * A merged region's right edge is drawn by its bottom-right cell, so that cell's style is used
     * when present.
     */
    @Override
    public BorderStyle getRightBorder() {
        if (rightBottomCell != null) {
            return rightBottomCell.getCellStyle().getBorderRight();
        } else {
            return concreteCell.getCellStyle().getBorderRight();
        }
    }

    @Override
    public BorderStyle getBottomBorder() {
        if (rightBottomCell != null) {
            return rightBottomCell.getCellStyle().getBorderBottom();
        } else {
            return concreteCell.getCellStyle().getBorderBottom();
        }
    }

    /**
     * Converts the spreadsheet alignment to the report's own enum via mapAlignment.
     */
    @Override
    public Alignment getAlignment() {
        return mapAlignment(getExcelAlignment());
    }

    public HorizontalAlignment getExcelAlignment() {
        return concreteCell.getCellStyle().getAlignment();
    }

    @Override
    public VerticalAlignment getVerticalAlignment() {
        return mapVerticalAlignment(getExcelVerticalAlignment());
    }

    public org.apache.poi.ss.usermodel.VerticalAlignment getExcelVerticalAlignment() {
        return concreteCell.getCellStyle().getVerticalAlignment();
    }

    @Override
    public boolean wrapText() {
        return concreteCell.getCellStyle().getWrapText();
    }

    public HSSFCellStyle getStyle() {
        return concreteCell.getCellStyle();
    }

    public void setFont(Font font) {
        this.font = font;
    }

    @Override
    public Font getFont() {
        return font;
    }

    /**
     * Each spreadsheet horizontal alignment maps to the report value of the same name, except
     * where noted. A null alignment throws here, as switch does on a null enum.
     */
    private Alignment mapAlignment(HorizontalAlignment alignment) {
        switch (alignment) {
            case GENERAL:
                return Alignment.GENERAL;
            case LEFT:
                return Alignment.LEFT;
            case CENTER:
                return Alignment.CENTER;
            // The report model has no selection-centering, so it collapses to plain CENTER.
            case CENTER_SELECTION:
                return Alignment.CENTER;
            case RIGHT:
                return Alignment.RIGHT;
            case FILL:
                return Alignment.FILL;
            case JUSTIFY:
                return Alignment.JUSTIFY;
            case DISTRIBUTED:
                return Alignment.DISTRIBUTED;
        }
        // Fallback so that the method always returns; reached only by a value not listed above.
        return Alignment.GENERAL;
    }

    /**
     * Maps vertical alignments by name; the trailing return covers any value not listed.
     */
    private VerticalAlignment mapVerticalAlignment(org.apache.poi.ss.usermodel.VerticalAlignment alignment) {
        switch (alignment) {
            case TOP:
                return VerticalAlignment.TOP;
            case CENTER:
                return VerticalAlignment.CENTER;
            case BOTTOM:
                return VerticalAlignment.BOTTOM;
            case JUSTIFY:
                return VerticalAlignment.JUSTIFY;
            case DISTRIBUTED:
                return VerticalAlignment.DISTRIBUTED;
        }
        return VerticalAlignment.TOP;
    }

    /**
     * Palette index kept alongside the Color and not derived from it; the caller sets both.
     */
    public void setBackgroundIndex(Short index) {
        this.backgroundIndex = index;
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    @Override
    public Color getBackground() {
        return background;
    }

    public Short getBackgroundIndex() {
        return backgroundIndex;
    }

    @Override
    public int getColspan() {
        return colspan;
    }

    @Override
    public int getRowspan() {
        return rowspan;
    }

    @Override
    public boolean isFullWidthMerged() {
        return fullWidthMerged;
    }

    @Override
    public String getDataFormat() {
        return concreteCell.getCellStyle().getDataFormatString();
    }
}
