/*
 * Turns Style values into HSSFCellStyle objects for one workbook and caches them, so equal Style
 * values share one workbook style instead of each call creating a new one. get is the only entry
 * point: on a miss, createStyle makes a blank style in wb and runs one setter per property group
 * (font, horizontal and vertical alignment, wrap, borders, number format). Number formats have
 * their own cache, keyed by format string. Both caches belong to wb, so the returned styles only
 * apply to cells of that workbook.
 */
package util.excel.style;

import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;

/**
 * simple cache for styles and number formats
 */
public class CellStyles {
    /**
     * Keyed by Style's value equality and hash code, so two separately built but identical Style
     * objects hit the same entry.
     */
    private Map<Style, HSSFCellStyle> cache;
    /**
     * Maps a format pattern string to the index returned by the workbook's data format table, so
     * each pattern is looked up only once.
     */
    private Map<String, Short> formatCache;
    private HSSFWorkbook wb;

    public CellStyles(HSSFWorkbook wb) {
        this.wb = wb;
        cache = Maps.newHashMap();
        formatCache = Maps.newHashMap();
    }

    /**
     * Returns the cached style on a hit; on a miss it creates the style in wb and stores it, so
     * each distinct Style adds exactly one cell style to the workbook.
     */
    public HSSFCellStyle get(Style style) {
        HSSFCellStyle result;
        if(cache.containsKey(style)) {
            result = cache.get(style);
        } else {
            result = createStyle(style);
            cache.put(style, result);
        }
        return result;
    }

    /**
     * Number of distinct styles created so far, which equals the number of cell styles this cache
     * has added to the workbook.
     */
    public int getSize() {
        return cache.size();
    }

    /**
     * Each setter only changes the style when the Style carries that property, so absent options
     * keep the workbook's defaults for a new style.
     */
    private HSSFCellStyle createStyle(Style s) {
        HSSFCellStyle cs = wb.createCellStyle();
        setFontProperties(s, cs);
        setAlignProperty(s, cs);
        setVAlignProperty(s, cs);
        setWrapProperty(s, cs);
        setBorderProperty(s, cs);
        setFormat(s, cs);
        return cs;
    }

    /**
     * Runs only when a format is present; the index is found once per pattern and reused for every
     * style with the same format.
     */
    private void setFormat(Style s, HSSFCellStyle cs) {
        s.format.ifPresent(format -> {
            short f;
            if(formatCache.containsKey(format)) {
                f = formatCache.get(format);
            } else {
                f = wb.createDataFormat().getFormat(format);
                formatCache.put(format, f);
            }
            cs.setDataFormat(f);
        });
    }

    /**
     * ALL sets all four sides, so a set from Builder.allBorders, which holds ALL and every side,
     * ends with four thin borders, the same as ALL alone.
     */
    private void setBorderProperty(Style s, HSSFCellStyle cs) {
        if(s.border.size() == 0) return;
        for(Border border : s.border) {
            if(Border.ALL.equals(border)) {
                cs.setBorderBottom(BorderStyle.THIN);
                cs.setBorderLeft(BorderStyle.THIN);
                cs.setBorderRight(BorderStyle.THIN);
                cs.setBorderTop(BorderStyle.THIN);
            } else if(Border.LEFT.equals(border)) {
                cs.setBorderLeft(BorderStyle.THIN);
            } else if(Border.RIGHT.equals(border)) {
                cs.setBorderRight(BorderStyle.THIN);
            } else if(Border.TOP.equals(border)) {
                cs.setBorderTop(BorderStyle.THIN);
            } else if(Border.BOTTOM.equals(border)) {
                cs.setBorderBottom(BorderStyle.THIN);
            }
        }
    }

    private void setWrapProperty(Style s, HSSFCellStyle cs) {
        if(s.wrapped){
            cs.setWrapText(true);
        }
    }

    private void setVAlignProperty(Style s, HSSFCellStyle cs) {
        s.valign.ifPresent(valign -> {
            if(Valign.BOTTOM == valign) {
                cs.setVerticalAlignment(VerticalAlignment.BOTTOM);
            } else if(Valign.TOP == valign) {
                cs.setVerticalAlignment(VerticalAlignment.TOP);
            } else if(Valign.CENTER == valign) {
                cs.setVerticalAlignment(VerticalAlignment.CENTER);
            }
        });
    }

    private void setAlignProperty(Style s, HSSFCellStyle cs) {
       s.align.ifPresent(align -> {
           if((Align.LEFT == align)) {
               cs.setAlignment(HorizontalAlignment.LEFT);
           } else if((Align.RIGHT == align)) {
               cs.setAlignment(HorizontalAlignment.RIGHT);
           } else if((Align.CENTER == align)) {
               cs.setAlignment(HorizontalAlignment.CENTER);
           } else if((Align.JUSTIFY == align)) {
               cs.setAlignment(HorizontalAlignment.JUSTIFY);
           }
       });
    }

    private void setFontProperties(Style s, HSSFCellStyle cs) {
        // A font is created only when some font property differs from empty or false or zero;
        // builder defaults (Arial, size 8) always pass this test, and each new style gets its own
        // font object rather than a shared one.
        if(!"".equals(s.font) || s.bold || s.italic || s.underlined || s.size != 0) {
            HSSFFont font = wb.createFont();
            if(!"".equals(s.font)) {
                font.setFontName(s.font);
            }
            if(s.bold) {
                font.setBold(true);
            }
            if(s.italic) {
                font.setItalic(true);
            }
            if(s.underlined) {
                // Underline value 1 is POI's single underline.
                font.setUnderline((byte) 1);
            }
            if(s.size != 0) {
                // Size is in points, e.g. the default 8 gives an 8 point font.
                font.setFontHeightInPoints((short) s.size);
            }
            cs.setFont(font);
        }
    }
}
