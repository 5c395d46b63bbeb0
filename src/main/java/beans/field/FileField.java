/*
 * Path chooser in file mode that shows the chosen file by name and overlays two hover buttons: one
 * opens the file through a FileProvider, the other clears it. The filename field decides
 * emptiness: setPath stores it only when the file exists, setFilename and clear set it directly,
 * and isClear reads it. Hover listeners on the field and on the buttons show the buttons while the
 * pointer is inside and hide them once it leaves. Setting a file hides the select button; clear
 * shows it again.
 */
package beans.field;

import beans.LookupField;
import beans.PathChooser;
import beans.combobox.DBComboBox;
import beans.pathchooser.PathChooserMode;

import common.swing.util.Swing;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JButton;

import util.FileProvider;
import common.base.util.StringUtils;

public class FileField extends PathChooser {
	private JButton editButton = new JButton();
	private JButton clearButton = new JButton();
	/**
	 * Name shown in the text; null or empty means no file, as isClear reports.
	 */
	private String filename;
	private FileProvider fileProvider;
	
	public FileField() {
		setMode(PathChooserMode.FILE);
	    addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseEntered(MouseEvent e) {
				setEditToolButtonsVisible(true);
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
				if (DBComboBox.isOutOfBounds(e.getX(), e.getY(), getWidth(), getHeight())) {
					setEditToolButtonsVisible(false);
				}
			}
		});
		
		initToolButtons();
	}
	
	private void initToolButtons() {
		initToolButton(editButton);	
		initToolButton(clearButton);  
		editButton.setMargin(new Insets(0, 2, 0, 0));
		editButton.setIcon(LookupField.editIcon);
		clearButton.setIcon(LookupField.clearIcon);
		// Gives the edit button the clear button's preferred width so the two icons match.
		Swing.setWidth(editButton, (int)clearButton.getPreferredSize().getWidth());
		editButton.setCursor(Cursor.getDefaultCursor());
		clearButton.setCursor(Cursor.getDefaultCursor());
		editButton.addActionListener(e -> open());
		clearButton.addActionListener(
				e -> {
					// Clearing is ignored when the field is not editable.
					if (isEditable()) {
						clear();
						requestFocus();
					}
				});			
	}

	private void open() {
		if (fileProvider != null) {
			// The wait cursor lasts only for the openFile call, which receives the component name
			// rather than the path.
			Swing.showWaitCursor(editButton);
			fileProvider.openFile(getName());
			Swing.showDefaultCursor(editButton);
		}
	}

	public void initToolButton(JButton btn) {				
		add(btn);
		btn.setMaximumSize(new Dimension(100, getHeight()));
		btn.setMargin(new Insets(1, 1, 0, 0));		
		btn.setFocusable(false);
		// The select button keeps its own visibility; only the hover buttons get the exit listener
		// and start hidden.
		if (btn != this.selectButton) {
			btn.addMouseListener(new MouseAdapter() {
				@Override public void mouseExited(MouseEvent event) {
					if(event.getY() <=0 || event.getY() >= btn.getHeight()) {
						setEditToolButtonsVisible(false);
					}
				}
			});
			btn.setVisible(false);
		}
		try {
			setComponentZOrder(btn, 0);
		} catch(IllegalArgumentException e) {}
	}

	private void setEditToolButtonsVisible(boolean visible) {
		if (visible) {
			// Buttons appear only while the containing form is active and a file is set.
			if (Swing.getForm(this).isActive() && !isClear()) {
				int x;
				
				// When the field is wider than 49, the edit button sits 49 pixels from the right
				// edge (24 wide plus a 25-pixel gap); for example, width 200 gives x=151. Narrower
				// fields put it at 0. The clear button takes x=180 to 198 at width 200, leaving a
				// 2-pixel border.
				if(49 < getWidth()) {
					x = getWidth() - 24 - 25;
				} else {
					x = 0;
				}
				
				editButton.setBounds(x, 0, 24, getHeight());
				int x2 = getWidth() - 18 - 2;
				clearButton.setBounds(x2, 2, 18, getHeight() - 4);								
				editButton.setVisible(true);
				// Clear is shown only for enabled fields, while edit stays available.
				clearButton.setVisible(isEnabled());
			}
		} else {
			editButton.setVisible(false);
			clearButton.setVisible(false);
		}
	}
	
	@Override
	protected void setSelectButtonVisible(boolean visible) {
	    if(visible) {
	        int x2 = getWidth() - 18 - 2;
	        selectButton.setBounds(x2, 2, 18, getHeight() - 4);
			add(selectButton);
		}
	    selectButton.setVisible(visible);
	}
	
	@Override
	public boolean isClear() {
		return StringUtils.isEmpty(filename);
	}
	
	/**
	 * Resets the filename and text, restores the opaque text look and cursor, brings back the
	 * select button and reports a null path to path listeners.
	 */
	public void clear() {
		setFilename(null);
		setText("");
		setOpaque(true);
		setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		setEditToolButtonsVisible(false);				
		setSelectButtonVisible(true);					
		firePathChanged(null);
	}
	
	@Override
	public void setPath(String path) {
        // A path to a missing file is ignored entirely, so the stored path, filename and buttons
        // stay as they were.
        final File file = new File(path);
        if(file.exists()) {
        	super.setPath(path);
        	filename = file.getName();
        	setSelectButtonVisible(false);					
        	setOpaque(false);
        	setCursor(Cursor.getDefaultCursor());
        }   		
	}
	
	public void setFileProvider(FileProvider fileProvider) {
		this.fileProvider = fileProvider;		
	}

	public void setFilename(String filename) {
		this.filename = filename;
		// A null or empty name only resets filename; the text and buttons are left unchanged.
		if(StringUtils.notEmpty(filename)) {
			setText(this.filename );
			setOpaque(false);
			setEditToolButtonsVisible(true);				
			setSelectButtonVisible(false);					
		}
	}
}
