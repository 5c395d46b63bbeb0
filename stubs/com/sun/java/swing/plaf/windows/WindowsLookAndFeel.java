/*
 * Stand-in (stubs/): the JDK on Linux ships no Windows look and feel since JDK 9, yet jide-oss's
 * StyledLabel painting checks `instanceof WindowsLookAndFeel` and fails with NoClassDefFoundError
 * without it. The program never installs this class; it only lets that check answer "no".
 */
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.metal.MetalLookAndFeel;

public class WindowsLookAndFeel extends MetalLookAndFeel {

	public static boolean isMnemonicHidden() {
		return false;
	}
}
