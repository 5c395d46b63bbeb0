/*
 * Contract for fields that can be wrapped in an overlay showing a hint string.
 */
package common.swing.component.field;

import com.jidesoft.swing.DefaultOverlayable;

public interface HasHint {
  DefaultOverlayable withHint(String s);

}
