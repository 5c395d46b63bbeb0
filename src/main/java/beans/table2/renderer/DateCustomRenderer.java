/*
 * Tags the inherited date renderer as a CustomRenderer, unchanged.
 */
package beans.table2.renderer;

import common.swing2.table.renderer.JavaDateRenderer;

import util.swing.CustomRenderer;

public class DateCustomRenderer extends JavaDateRenderer implements CustomRenderer {

}
