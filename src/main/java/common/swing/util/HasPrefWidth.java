package common.swing.util;

import java.awt.Font;

public interface HasPrefWidth {
	
	int BASE_FONT_SIZE = 11;
	
	/**
	 * Must return a value for base font size 11
	 */
	int getPrefWidth();
	
	void setPrefWidth(int width);
	
	Font getFont();
	
	/**
	 * Scales the width by font size over 11, never below 1. Example: size 13 and preferred width
	 * 110 give 130.
	 */
	default int scaledPrefWidth() {
		double ratio = ((double) getFont().getSize()) / BASE_FONT_SIZE;
		// could happen in case font size is smaller than base 
		if (ratio < 1) {
			ratio = 1;
		}
		return (int) (ratio * getPrefWidth());
	}

}
