package common.swing.component.field.date;

import java.awt.Insets;

import javax.swing.JButton;

/**
 * Small flat button showing one arrow character, used to step months and years in calendars.
 */
public class CalendarArrowButton extends JButton {
  public CalendarArrowButton(char arrow) {
    super(String.valueOf(arrow));
    setMargin(new Insets(0, 2, 0, 2));
    setContentAreaFilled(false);
    setFocusPainted(false);
  }
}
