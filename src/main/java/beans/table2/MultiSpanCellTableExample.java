/*
 * Demo window with a 10-row by 6-column merge-capable table and two buttons beside it. Combine
 * merges the current selection into one cell, and Split breaks up the merged cell at the selected
 * position. Both buttons change the CellSpan held by the model and then clear the selection and
 * repaint, so the new layout is drawn.
 */
package beans.table2;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class MultiSpanCellTableExample extends JFrame {
    MultiSpanCellTableExample() {
        super("Multi-Span Cell Example");
        AttributiveCellTableModel tableModel = new AttributiveCellTableModel(10, 6);
        // The model's span attribute, shared by both button listeners.
        final CellSpan cellAtt = (CellSpan)tableModel.getCellAttribute();                        
        final MultiSpanCellTable table = new MultiSpanCellTable(tableModel);        
        JScrollPane scrollPane = new JScrollPane(table);        
 
        JButton button = new JButton("Combine");
        button.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent e) {
                int[] selected = table.getSelectedColumns();
                int[] selectedRow = table.getSelectedRows();                
                // Merges the block made of every selected row and column;
                // SINGLE_INTERVAL_SELECTION in the table keeps this rectangular.
                cellAtt.combine(selectedRow, selected);                    
                // Clearing the selection drops any highlight made with the old span layout before
                // the table is redrawn.
                table.clearSelection();                        
                table.revalidate();
                table.repaint();
            }
        });

        JButton button2 = new JButton("Split");
        button2.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent e) {
                int selected = table.getSelectedColumn();
                int selectedRow = table.getSelectedRow();                
                // Only the first selected row and column are passed; CellSpan decides which block
                // contains that cell.
                cellAtt.split(selectedRow, selected);
                table.clearSelection();                        
                table.revalidate();
                table.repaint();
            }
        });

        JPanel sPanel = new JPanel();
        sPanel.setLayout(new GridLayout(2, 1));
        sPanel.add(button);
        sPanel.add(button2);
        Box box = new Box(BoxLayout.X_AXIS);
        box.add(scrollPane);
        box.add(new JSeparator(SwingConstants.HORIZONTAL));
        box.add(sPanel);
   
        getContentPane().add(box);
        setSize(400, 200);
        setVisible(true);
    }

    public static void main(String[] args) {
        // Closing the window ends the JVM.
        new MultiSpanCellTableExample().addWindowListener(
                                                  new WindowAdapter() {
                                        @Override
					public void windowClosing(WindowEvent e) {
					    System.exit(0);
					}
				    });
    }
}
