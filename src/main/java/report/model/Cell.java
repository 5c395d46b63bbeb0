package report.model;

import java.awt.Color;
import java.awt.Font;

import org.apache.poi.ss.usermodel.BorderStyle;

import report.Alignment;
import report.VerticalAlignment;

/**
 * Внутреннее представление ячейки в том числе для сохранения стиля в
 * отчёте.
 */
public abstract class Cell {

	/**
	 * Получает выравнивание ячейки.
	 * 
	 * @return Выравнивание ячейки.
	 */
	public abstract Alignment getAlignment();

	/**
	 * Получает вертикальное выравнивание содержимого ячейки.
	 * 
	 * @return Вертикальное выравниение ячейки.
	 */
	public abstract VerticalAlignment getVerticalAlignment();

	/**
	 * Определяет, разрешён ли перенос строк для ячейки.
	 * 
	 * @return {@code true}, если перенос строк разрешён, иначе
	 *   {@code false}.
	 */
	public abstract boolean wrapText();
	
	/**
	 * Получает шрифт содержимого ячейки.
	 * 
	 * @return Шрифт.
	 */
	public abstract Font getFont();
	
	public abstract BorderStyle getLeftBorder();
	public abstract BorderStyle getTopBorder();
	public abstract BorderStyle getRightBorder();
	public abstract BorderStyle getBottomBorder();

	/**
	 * Определяет, есть ли у ячейки какой-нибудь бордюр. 
	 * 
	 * @return {@code true}, если любой из бордюров непустой,
	 *   иначе {@code false}.
	 */
	public boolean hasBorder() {
		// A border counts as present only when it is not NONE. A null border counts as present.
		return getLeftBorder() != BorderStyle.NONE
			|| getRightBorder() != BorderStyle.NONE
			|| getTopBorder() != BorderStyle.NONE
			|| getBottomBorder() != BorderStyle.NONE;
	}
	
	public abstract Color getBackground();
	
	public abstract int getColspan();
	public abstract int getRowspan();

	/**
	 * Получает информацию о том, занимает ли ячейка всю ширину
	 * родительского объединения или только вертикальное.
	 * 
	 * @return {@code true}, если ячейка занимает всю ширину
	 *   объединения, {@code false} если имеет отступы слева
	 *   и/или справа.
	 */
	public abstract boolean isFullWidthMerged();

	/**
	 * Получить формат данных ячейки
	 *
	 * @return Форматирование данных ячейки; по умолчанию пустая строка.
	 */
	public String getDataFormat() {
		return "";
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Cell))
			return false;
		Cell c = (Cell) o;
		// Colspan, rowspan, full-width merge and data format are left out, so cells that differ
		// only in span are equal. Background is compared by identity.
		return getLeftBorder() == c.getLeftBorder()
			&& getTopBorder() == c.getTopBorder()
			&& getRightBorder() == c.getRightBorder()
			&& getBottomBorder() == c.getBottomBorder()
			&& getAlignment() == c.getAlignment()
			&& getVerticalAlignment() == c.getVerticalAlignment()
			&& wrapText() == c.wrapText()
			&& getFont().equals(c.getFont())
			&& getBackground() == c.getBackground();
	}

	@Override
	public int hashCode() {
		// The hash uses the same fields as equals. It XORs enum ordinals, and wrapText adds a
		// fixed 10000.
		return (getLeftBorder().ordinal() ^ getTopBorder().ordinal()
			^ getRightBorder().ordinal() ^ getBottomBorder().ordinal()
			^ getAlignment().ordinal() ^ getVerticalAlignment().ordinal()
			^ (wrapText() ? 10000 : 0) ^ (getFont() != null ? getFont().hashCode() : 0)
			^ (getBackground() != null ? getBackground().hashCode() : 0));
	}
	
	@Override
	public Cell clone() {
		final Alignment alignment = getAlignment();
		final VerticalAlignment verticalAlignment = getVerticalAlignment();
		final Font font = getFont();
		final Color background = getBackground();
		final BorderStyle bottomBorder = getBottomBorder();
		final BorderStyle topBorder = getTopBorder();
		final BorderStyle leftBorder = getLeftBorder();
		final BorderStyle rightBorder = getRightBorder();
		final boolean wrapText = wrapText();
		final int colspan = getColspan();
		final int rowspan = getRowspan();
		final boolean fullWidthMerged = isFullWidthMerged();
		
		return new Cell() {
			
			public Alignment getAlignment() {
				return alignment;
			}
			
			public Color getBackground() {
				return background;
			}
			
			public BorderStyle getBottomBorder() {
				return bottomBorder;
			}
			
			public Font getFont() {
				return font;
			}
			
			public BorderStyle getLeftBorder() {
				return leftBorder;
			}
			
			public BorderStyle getRightBorder() {
				return rightBorder;
			}
			
			public BorderStyle getTopBorder() {
				return topBorder;
			}
			
			public VerticalAlignment getVerticalAlignment() {
				return verticalAlignment;
			}
			
			public boolean wrapText() {
				return wrapText;
			}
			
			public int getColspan() {
				return colspan;
			}
			
			public int getRowspan() {
				return rowspan;
			}
			
			public boolean isFullWidthMerged() {
				return fullWidthMerged;
			}
			
		};
	}

}
