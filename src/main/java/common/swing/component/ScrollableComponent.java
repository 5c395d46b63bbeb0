/*
 * Declares access to the scroll pane that shows a component.
 */
package common.swing.component;

import javax.swing.JScrollPane;

public interface ScrollableComponent {

  JScrollPane getScrollPane();

}
