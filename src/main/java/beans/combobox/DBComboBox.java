/*
 * A Swing combo box that shows rows of one or more referred object schemas through a
 * DBComboBoxModel, and lets the user pick, add, edit or clear that reference. It offers keyboard
 * shortcuts, a right-click menu and an edit button that appears on hover. Typed characters build a
 * lowercase search pattern, and the model matches that pattern to choose an item. Add, edit and
 * select open forms through FormManager with this component as the context's caller, so formClosed
 * can hand the chosen result back to the model. Most methods dereference getCastModel(), so init
 * or a load overload must install a DBComboBoxModel before they are used.
 */
package beans.combobox;

import access.OldAccessManager;

import beans.button.ReferenceButton;
import beans.field.ReferenceField;
import beans.field.ReferenceFieldHelper;

import com.google.common.collect.Lists;

import common.db.Conn;
import common.db.schema.FieldSchema;
import common.db.schema.ObjectSchema;
import common.swing.component.field.LocaleManager;
import common.swing.component.field.LocaleSupporting;
import common.swing.util.Swing;

import config.Schema;

import filter.model.OldFilter;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormListener;
import forms.FormManager;
import forms.FormMode;

import java.awt.AWTKeyStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.im.InputContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.ComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

import common.base.util.StringUtils;
import util.SwingUtils;
import util.sql.OldSQLSelectBuilder;
import util.sql.QuietSQL;

import validation.ChangeEvent;
import validation.ChangeListener;
import validation.InputValidating;
import validation.InputValidator;

public class DBComboBox extends JComboBox implements InputValidating, FormListener, Selector, LocaleSupporting,
		ReferenceField {
	
	/**
	 * Upper cap applied to the minimum width in setMaxMinWidthBounds; also the width the combo
	 * must exceed before the hover edit button is shown.
	 */
	public static final double MAX_MIN_WIDTH = 100D;
	/**
	 * Ширина кнопки-комбо-бокса "редактировать" в пикселях
	 */
	public static final int EDIT_BUTTON_WIDTH = 24;

	/**
	 * Количество пикселей, на которое отступает внутрь кнопка редактора
	 */
    public static final int EDIT_BUTTON_RIGHT_INDENT = 25;
    /**
     * Passed to setMaximumRowCount in the constructor, so the drop-down shows up to 15 rows before
     * it scrolls.
     */
    private static final int  ITEM_COUNT_IN_DROP_DOWN_LIST = 15;

	/**
	 * Notified by fireControlChanged, each with its own new ChangeEvent.
	 */
	protected List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();
	/**
	 * Tri-state rule for clearing. When null, clearing depends on edit rights to the source
	 * object's key field. When TRUE or FALSE, it overrides those rights, both for Ctrl+Delete and
	 * for the popup's clear item.
	 */
	protected Boolean cleanable;
	/**
	 * When true, the popup omits the select and type entries.
	 */
	protected boolean disableSelecting = false;
    private boolean noCatalogSelection;
    /**
     * Accumulated type-ahead text: MultipleKeySelectionManager appends lowercase characters, and
     * Backspace, Space and Delete edit it. A non-empty pattern sets the second ChangeEvent
     * argument to true.
     */
    String pattern = "";
	/**
	 * Saved on the first required-field highlight in checkRequired and restored once a value is
	 * chosen.
	 */
	private Color defaultFG;
	private Color defaultBG;
	private JButton editButton;
	/**
	 * Model selectedID seen at the last item event. It starts at Integer.MAX_VALUE, the empty
	 * marker set by clear(), so an initially empty selection does not count as a change.
	 */
	private int  lastSelectedID = Integer.MAX_VALUE;

	/**
	 * Static, so one icon instance is shared by every combo's edit button.
	 */
	private static ImageIcon editIcon = new ImageIcon("images/icons/edit.png");

	/**
	 * Set by setMyLocale; once present, it supplies the input context and the keyboard layout
	 * mode.
	 */
	private LocaleManager localeManager;

    /**
     * Optional external Selector that setCurrentOffset tells about a change of referred type
     * before the model switches.
     */
    private Selector selector;
    /**
     * Handed to every model that init creates.
     */
    private ValueHandler valueHandler;

    /**
     * Transforms a source string; the combo itself never calls it and only passes it on to the
     * model.
     */
    public static abstract interface ValueHandler{
        public abstract String handle(String source);
    }
    
    /**
     * Получить все элементы списка
     * @param <T> тип элементов списка
     */
	public <T> List<T> getItems() {
        // The cast to T is unchecked, so a wrong T shows up as a ClassCastException only where the
        // caller uses an element.
        List<T> items = Lists.newArrayList();
        for (int i = 0; i < getItemCount(); i++) {
            items.add((T) getItemAt(i));
        }
        return items;
    }

    /**
     * Insert adds a record when the referred object may be added and the key field is editable, or
     * there is no source schema. Ctrl+E edits a non-empty, viewable value, and Ctrl+Delete clears.
     * Unmodified Backspace, Delete and Space edit the search pattern.
     */
    private KeyListener myKeyListener = new KeyAdapter() {
        @Override
        public void keyPressed(KeyEvent keyEvent) {
            if (keyEvent.getKeyCode() == KeyEvent.VK_INSERT) {
                if (OldAccessManager.self().canAdd(getCastModel().getCurrentReferredObject())
                        && (getCastModel().getSourceObjectSchema() == null
                        || OldAccessManager.self().canEdit(getCastModel().getSourceObjectSchema(), getCastModel().keyField))) {
                    add();
                }
            } else if (keyEvent.getKeyCode() == KeyEvent.VK_E && (keyEvent.getModifiers() & KeyEvent.CTRL_MASK) == KeyEvent.CTRL_MASK) {
                if (!isClear() && refCanBeViewed()) {
                    edit();
                }
            } else if ((((keyEvent.getKeyCode() == KeyEvent.VK_DELETE)) && ((keyEvent.getModifiers() & KeyEvent.CTRL_MASK) == KeyEvent.CTRL_MASK))) {
                // With cleanable null, access to the source key field decides; with cleanable set,
                // its value alone decides.
                if ((getCastModel().getSourceObjectSchema() != null &&
                        OldAccessManager.self().canEdit(getCastModel().getSourceObjectSchema(), getCastModel().keyField) && isCleanable() == null)
                        || (isCleanable() != null && isCleanable())) {
                    clear();
                }
            } else if (keyEvent.getModifiers() == 0) {
                int keyCode = keyEvent.getKeyCode();
                if (keyCode == KeyEvent.VK_BACK_SPACE) {
                    // Removes the last character and re-matches with stopClosedFormSelection true,
                    // so even a failed match (-1) is applied, which empties the selection.
                    if (!"".equals(pattern)) {
                        pattern = pattern.substring(0, pattern.length() - 1);
                        setFirstMatchingItem(true);
                    }
                } else if (keyCode == KeyEvent.VK_DELETE) {
                    clearPattern();
                } else if (keyCode == KeyEvent.VK_SPACE) {
                    // A space only changes the selection when the longer pattern still matches
                    // something, because false is passed here.
                    pattern += " ";
                    setFirstMatchingItem(false);
                }
            }
        }
	};

    /**
     * Does nothing when the pattern is already empty. Otherwise it resets the pattern and re-runs
     * matching against the empty pattern with the popup refreshed.
     */
    public void clearPattern() {
        if (StringUtils.isEmpty(pattern)) {
            return;
        }
        pattern = "";
        setFirstMatchingItem(true);
    }

    /**
     * Shared by the combo and its arrow button. The edit button appears only for advanced users
     * with a non-empty, viewable value on the active form, and only when the combo is wider than
     * MAX_MIN_WIDTH. It is right-aligned with a 25 px indent: for width 200, x = 200 - 24 - 25 =
     * 151.
     */
    private MouseAdapter mouseListenerForEditButton = new MouseAdapter() {
        @Override
        public void mouseEntered(MouseEvent me) {
            if (advancedUser && !refButtonDisabled && !isClear()) {
                if (refCanBeViewed() && Swing.getForm(DBComboBox.this).isActive()
                        && getWidth() > MAX_MIN_WIDTH) {
                    int x = 0;
                    int buttonsWidth = EDIT_BUTTON_WIDTH;
                    if (buttonsWidth + EDIT_BUTTON_RIGHT_INDENT < getWidth()) {
                        x = getWidth() - buttonsWidth - EDIT_BUTTON_RIGHT_INDENT;
                    }
                    editButton.setBounds(x, 0, buttonsWidth, getHeight());
                    editButton.setVisible(true);
                }
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
            // Exit events fired while the pointer crosses onto a child, such as the edit button,
            // still have coordinates inside, so the button stays visible.
            if (isOutOfBounds(e.getX(), e.getY(), getWidth(), getHeight())) {
                editButton.setVisible(false);
            }
        }
    };

	private MouseAdapter mouseListenerForPopup = new MouseAdapter() {

		@Override
		public void mousePressed(MouseEvent e) {
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			// Fires on release for either the platform trigger or the right button; the small
			// negative offsets place the menu just under the pointer.
			if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
                showPopupMenu(e.getComponent(), e.getX()-4, e.getY()-5);
            }
		}
	};
	private boolean inited;
	private boolean useExternalSelector;

	/**
	 * Width and height are exclusive bounds: for width 100, x = 99 is inside and x = 100 is
	 * outside.
	 */
	public static boolean isOutOfBounds(int x, int y, int width, int height) {
		return x < 0 || y < 0 || x >= width || y >= height;
	}

	/**
	 * The arrow button comes from the look and feel at construction, so listeners attached to
	 * getButton() here stay on that instance. advancedUser is read once and not refreshed later.
	 */
	public DBComboBox() {
		setMaximumRowCount(ITEM_COUNT_IN_DROP_DOWN_LIST);
		FormManager.self.addFormListener(this);
		addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Shows the chosen item's text as the arrow button's tooltip; only String items
				// qualify.
				if (getButton() != null && e.getItem() instanceof String) {
					getButton().setToolTipText((String) e.getItem());
				}
				if (getModel() instanceof DBComboBoxModel) {
					DBComboBoxModel dbComboBoxModel = (DBComboBoxModel)getModel();
					// JComboBox fires several item events for one selection change (deselect, then
					// select). Comparing the model's selectedID with the last one seen keeps
					// repeated events for the same ID from notifying listeners again. A model of
					// another kind notifies on every event.
					if (dbComboBoxModel.selectedID != lastSelectedID) {
						fireControlChanged();
					}
					lastSelectedID = dbComboBoxModel.selectedID;
				} else {
					fireControlChanged();
				}
			}
		});
		setKeySelectionManager(new MultipleKeySelectionManager());
		setRenderer(new DBComboBoxItemRenderer(getRenderer()));
		addMouseListener(mouseListenerForPopup);
		addMouseListener(mouseListenerForEditButton);
		getButton().addMouseListener(mouseListenerForEditButton);
		getButton().setVerticalAlignment(SwingConstants.TOP);
        addKeyListener(myKeyListener);
		initEditButton();
        advancedUser = ReferenceFieldHelper.isAdvancedUser();
	}


	/**
	 * False when no access manager exists; otherwise it checks view rights on the referred object
	 * at the model's current offset.
	 */
	private boolean refCanBeViewed() {
		return OldAccessManager.self() != null
				&& OldAccessManager.self().canView(
						getCastModel().referredObjects
								.get(getCastModel().getCurrentOffset()));
	}

	/**
	 * The edit button is added as a child at z-order 0 so it paints above the arrow button, and it
	 * stays hidden until hover. Its own exit handler hides it only when the pointer leaves through
	 * the top or bottom edge; sideways exits back into the combo are left to the combo's listener.
	 */
	private void initEditButton() {
		editButton = new JButton();
		editButton.setMaximumSize(new Dimension(100, getHeight()));
		editButton.setMargin(new Insets(0, 1, 0, 0));
		editButton.setIcon(editIcon);
		editButton.addActionListener(e -> edit());
		editButton.setFocusable(false);
		editButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseExited(MouseEvent e) {
				if (e.getY() <= 0 || e.getY() >= editButton.getHeight()) {
                    editButton.setVisible(false);
                }
			}
		});
		add(editButton);
		setComponentZOrder(editButton, 0);
		editButton.setVisible(false);
	}

    private boolean advancedUser;

    private void setFirstMatchingItem(boolean findFromBegining) {
        int matchedIndex = getCastModel().selectItemsMatchingPattern(pattern, true);
        setFirstMatchingItem(matchedIndex, findFromBegining);
    }

    /**
     * Nothing happens when there is no match and stopClosedFormSelection is false. When it is
     * true, the index (possibly -1) is applied and an open popup is hidden and shown again, so it
     * repaints for the new pattern.
     */
    private void setFirstMatchingItem(int matchedIndex, boolean stopClosedFormSelection) {
        if (matchedIndex != -1 || stopClosedFormSelection) {
            setSelectedIndex(matchedIndex);
            if (stopClosedFormSelection) {
                if (isPopupVisible()) {
                    hidePopup();
                }
            }
            if (!isPopupVisible()) {
                showPopup();
            }
        }
    }

    /**
     * When true, the popup offers single select and add entries even when several object types are
     * referred to.
     */
    public void setUseExternalSelector(boolean useExternalSelector){
		this.useExternalSelector = useExternalSelector;
	}

	/**
	 * Lays the reference button over the whole combo and keeps its size (one pixel shorter) and
	 * location in step on resize and move. It also hides the arrow button, so the reference button
	 * takes its place.
	 */
	public void setCoveringReferenceButton(final ReferenceButton referenceButton) {
		add(referenceButton);
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				referenceButton.setSize(getWidth(), getHeight() - 1);
			}

			@Override
			public void componentMoved(ComponentEvent e) {
				referenceButton.setLocation(getLocation());
			}

			@Override
			public void componentShown(ComponentEvent e) {
				setComponentZOrder(referenceButton, 0);
			}
		});
		referenceButton.setVisible(true);
		referenceButton.setOpaque(true);
		getButton().setVisible(false);
	}

	/**
	 * Uses a null template and returns this so calls can be chained.
	 */
	public DBComboBox load(String objectName, Conn conn) {
		load(objectName, conn, (String)null);
		return this;
	}

	/**
	 * Filters are set before load() so the model's query uses them; fireContentsChanged then makes
	 * the list view repaint.
	 */
	public void load(String objectName, Conn conn, OldFilter filter) {
		init(objectName, conn);
		setFilter(filter);
		load();
		getCastModel().fireContentsChanged();
	}

    public void load(String objectName, Conn conn, String template) {
        init(objectName, conn);
        getCastModel().setTemplate(template);
        load();
        getCastModel().fireContentsChanged();
    }

	/**
	 * A new model is built only when there is none or when the first referred object's name
	 * differs. Re-initialising with the same object keeps the existing model with its filters and
	 * template. supressWidthGrow runs either way.
	 */
	public void init(String objectName, Conn conn) {
		if (getCastModel() == null || !objectName.equals(getCastModel().getReferredObject(0).getName())) {
            DBComboBoxModel model = createMyModel(objectName, conn);
            setModel(model);
            getCastModel().setValueHandler(valueHandler);
        }
		supressWidthGrow();
		inited = true;
	}

    protected  DBComboBoxModel createMyModel(String objectName, Conn conn){
		return new DBComboBoxModel(objectName, new FormContext(conn));
	}

	/**
	 * By the code, this sets the selected ID to the given number, not the referred type; type
	 * switching goes through setCurrentOffset.
	 */
	public void setOffset(int currentOffset) {
		setID(currentOffset);
	}

	/**
	 * Switching the referred type: the external selector is told first, then the model offset
	 * changes and listeners hear of it. Rows of the new type are reloaded, and the selection is
	 * cleared because the old ID belonged to the previous type.
	 */
	private void setCurrentOffset(int currentOffset) {
		if (selector != null) {
            selector.setOffset(currentOffset);
        }
		getCastModel().setCurrentOffset(currentOffset);
		getCastModel().fireSelectorFieldChanged();
		reload(currentOffset);
		clear();
	}

	/**
	 * Schemas not among the model's referred objects are ignored, since getOffset returns -1 for
	 * them.
	 */
	public void setCurrentObject(ObjectSchema objectSchema) {
		final int offset = getOffset(objectSchema);
		if (offset != -1) {
            setCurrentOffset(offset);
        }
	}

    public void setFilterAndReload(OldFilter filter) {
        getCastModel().setFilterAndReload(filter);
    }

    public void setFilter(OldFilter...filters) {
        getCastModel().setOldFilters(filters);
    }

	/**
	 * Assumes String items and strips only the first bold wrapper: "<html><b>Item</b>" becomes
	 * "Item", while the closing html tag stays.
	 */
	public String getSelectedItemLabel() {
		String label;
		final String selectedItem = (String) getSelectedItem();
		if (selectedItem != null) {
            label = selectedItem.replaceFirst("<html><b>", "").replaceFirst("</b>", "");
        } else {
            label = "";
        }
		return label;
	}

	public void removeAllFilters() {
		getCastModel().setOldFilters(new OldFilter[0]);
	}

	public boolean isSelected() {
		return !isClear();
	}

	public boolean isInited() {
		return inited;
	}

	/**
	 * Appends the lowercase key to the pattern and asks the model for a match. On no match the
	 * pattern reverts, so with "ab" and a non-matching 'x' it stays "ab" and -1 is returned.
	 */
	class MultipleKeySelectionManager implements KeySelectionManager {

        public int selectionForKey(char aKey, ComboBoxModel aModel) {
            int selectIndex = -1;
            if (SwingUtils.isSearchPatternKey(aKey)) {
                String oldPattern = pattern;
                pattern += ("" + aKey).toLowerCase();


                selectIndex = getCastModel().selectItemsMatchingPattern(pattern, false);
                if (selectIndex == -1) {
                    pattern = oldPattern;
                }
            }
            return selectIndex;
        }

	}

    /**
     * Uses stopClosedFormSelection false, so an unmatched character leaves the selection and popup
     * as they are; the result reports whether a match was found.
     */
    @Override
    public boolean selectWithKeyChar(char keyChar) {
        if (keySelectionManager == null) {
            keySelectionManager = createDefaultKeySelectionManager();
        }
        int index = keySelectionManager.selectionForKey(keyChar, getModel());
        setFirstMatchingItem(index, false);
        return index != -1;
    }

    /**
     * Wraps the look-and-feel renderer to add the full value as a tooltip, so truncated rows stay
     * readable, and aligns labels to the top like the arrow button.
     */
    private static class DBComboBoxItemRenderer implements ListCellRenderer {
		ListCellRenderer defaultRenderer;

		public DBComboBoxItemRenderer(ListCellRenderer defaultRenderer) {
			this.defaultRenderer = defaultRenderer;
		}

		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			Component component = defaultRenderer
					.getListCellRendererComponent(list, value, index,
							isSelected, cellHasFocus);
			if (component != null && value != null) {
				((JComponent) component).setToolTipText(value.toString());
			}
			if (component instanceof JLabel) {
				((JLabel) component).setVerticalAlignment(SwingConstants.TOP);
			}
			return component;
		}
	}

    /**
     * A template stored earlier by setTemplate is applied to a model that has none. The popup
     * listener is attached to the arrow button, which is put at z-order 1 so the edit button stays
     * above it.
     */
    public void setModel(DBComboBoxModel model) {
        if (template != null && model.getTemplate() == null) {
            model.setTemplate(template);
        }
        super.setModel(model);
        if (getButton() != null) {
            getButton().addMouseListener(mouseListenerForPopup);
            setComponentZOrder(getButton(), 1);
        }
        setMaxMinWidthBounds();
    }

    /**
     * Keeps long item texts from forcing a wide minimum in layouts; only the width is capped at
     * 100 and the height is kept.
     */
    protected void setMaxMinWidthBounds() {
        Dimension mindim = super.getMinimumSize();
        if (mindim.getWidth() > MAX_MIN_WIDTH) {
            mindim.setSize(MAX_MIN_WIDTH, mindim.getHeight());
            setMinimumSize(mindim);
        }
    }

    /**
     * Returns the first JButton child other than the edit button, which is normally the
     * look-and-feel arrow button, or null if there is none.
     */
    protected JButton getButton() {
		JButton button = null;
		for (int i = 0; i < getComponentCount(); i++) {
			Component component = getComponent(i);
			if (component instanceof JButton && component != editButton) {
                button = (JButton) component;
                break;
            }
		}
		return button;
	}

	public void setCleanable(boolean cleanable) {
		this.cleanable = cleanable;
	}

    /**
     * Integer.MAX_VALUE is the empty marker that isClear recognises; a read-only combo ignores the
     * request.
     */
    @Override
    public void clear() {
        if (!readOnly) {
            setID(Integer.MAX_VALUE);
        }
    }

	public void clearItems() {
		if (getCastModel() == null) {
            return;
        }
		getCastModel().clear();
	}

	protected boolean hasDBModel() {
		return getModel() instanceof DBComboBoxModel;
	}

	/**
	 * Null whenever the installed model is not a DBComboBoxModel.
	 */
	public DBComboBoxModel getCastModel() {
		return hasDBModel() ? (DBComboBoxModel) super.getModel() : null;
	}

	/**
	 * The model's context is cloned so the opened form does not alter it, and this component is
	 * set as caller so formClosed routes the result back. When the field view has an edit path
	 * leading to a reference field of the source schema, that referenced object is opened instead.
	 * Its ID is read by a query that selects the path where the key field equals the current ID.
	 */
	public void edit() {
		if (hasDBModel() && !isClear()) {
			FormContext formContext = getCastModel().formContext.clone();
			formContext.setCaller(this);
			formContext.setConn(null);
			ObjectSchema objectSchema = getCastModel().getCurrentReferredObject();
			int id = getID();

			if (getCastModel().getFieldView() != null && getCastModel().getFieldView().getEditPath() != null) {
				ObjectSchema filteredObject = getCastModel().getSourceObjectSchema();
				if (filteredObject != null) {
					String editPath = getCastModel().getFieldView().getEditPath();
					FieldSchema pathField = filteredObject.getFieldByPath(editPath);
					if (pathField != null && pathField.isReference()) {
						objectSchema = pathField.getRefObject(getCastModel().getCurrentOffset());
						OldSQLSelectBuilder sb = new OldSQLSelectBuilder(
								getCastModel().getSourceObjectSchema(), formContext.getConn());
						sb.select(editPath);
						sb.condition(getCastModel().keyField, getID());
                        id = QuietSQL.getIntQuietly(formContext.getConn(), sb.getStatement(),
                                Logger.getLogger(DBComboBox.class));
					}
				}
			}

			if (getCastModel().getSourceObjectSchema() != null) {
				formContext.setSelectedField(getCastModel().keyField);
				formContext.setSelectedObject(getCastModel().sourceObjectSchema);
			}
            if (!ReferenceFieldHelper.isAdvancedUser()) {
                formContext.addParam("newbie");
            }
			FormManager.self.openForm(objectSchema, FormMode.FORM, id, formContext);
		}
	}

	/**
	 * Opens the form of the referred object at the given offset in FORM mode with ID 0, carrying
	 * the source object and key field in the context.
	 */
	protected void add(int itemOffset) {
		if (hasDBModel()) {
			FormContext formContext = getCastModel().formContext.clone();
			formContext.setCaller(this);
			formContext.setConn(null);
			formContext.setSelectedField(getCastModel().keyField);
			formContext.setSelectedObject(getCastModel().sourceObjectSchema);
			FormManager.self.openForm(getCastModel().getReferredObject(itemOffset), FormMode.FORM, 0, formContext);
		}
	}

    @Override
	public 	void add(ObjectSchema objectSchema) {
        int offset = getOffset(objectSchema);
        if (offset != -1) {
            add(offset);
        }
    }

	/**
	 * Compares schemas by identity, not equals; returns -1 when absent or when there is no DB
	 * model.
	 */
	private int getOffset(ObjectSchema objectSchema) {
		int offset = -1;
		if (hasDBModel()) {
			for (int i = 0; i < getCastModel().getReferredObjects().size(); i++) {
				if (getCastModel().getReferredObject(i) == objectSchema) {
					return i;
				}
			}
		}
		return offset;
	}

	public void add() {
		if (hasDBModel()) {
			add(getCastModel().getCurrentOffset());
		}
	}

    /**
     * Builds the menu in sections. Select needs catalog selection allowed and either edit rights
     * on the source key field, no key field, or filter mode with view rights, plus a registered
     * view. Add needs add rights and either a standalone combo (no source schema and no key field)
     * or edit rights on the source. Edit is labelled Открыть without edit rights. Clear follows
     * the cleanable rule.
     */
    protected void showPopupMenu(Component comp, int x, int y) {
		if (!hasDBModel()) {
            return;
        }
        JPopupMenu popupMenu = new JPopupMenu();
		DBComboBoxModel model = getCastModel();

        boolean canAdd = OldAccessManager.self().canAdd(model.getCurrentReferredObject());
		boolean canEdit = OldAccessManager.self().canEdit(model.getCurrentReferredObject());
		boolean canView = OldAccessManager.self().canView(model.getCurrentReferredObject());
        boolean canEditSource = OldAccessManager.self().canEdit(model.getSourceObjectSchema(), model.keyField);


        if (!noCatalogSelection && !disableSelecting && (canEditSource
				|| model.keyField == null
                || (filterMode && canView))
                && Schema.view.get(getCastModel().getCurrentReferredObject()) != null && isEnabled() ) {
            // With several referred types, select gets one submenu entry per type, and a second
            // submenu switches the current type through setCurrentOffset.
            if (getCastModel().getReferredObjects().size() > 1 && !useExternalSelector) {
                JMenu select = new JMenu("Выбрать...");
				int offset = 0;
				for (ObjectSchema obj : getCastModel().getReferredObjects()) {
					JMenuItem refTypeItem = new JMenuItem(Schema.view.get(obj).getSingularName());
					// A final copy per iteration, so each listener captures its own offset instead
					// of the loop's final value.
					final int currentOffset = offset;
					refTypeItem.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							select(currentOffset);
						}

					});
					select.add(refTypeItem);
					offset++;
				}
				popupMenu.add(select);
                JMenu refType = new JMenu("Тип");
                offset = 0;
				for (ObjectSchema obj : getCastModel().getReferredObjects()) {
                    final JMenuItem refTypeItem = new JMenuItem(Schema.view.get(obj).getSingularName());
                    final int currentOffset = offset;
                    refTypeItem.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            setCurrentOffset(currentOffset);
                        }

                    });
					refType.add(refTypeItem);
					offset++;
				}
				popupMenu.add(refType);
			} else {
                JMenuItem selectItem = new JMenuItem("Выбрать...");
                selectItem.addActionListener((new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        select();
                    }

                }));
                popupMenu.add(selectItem);
			}
			popupMenu.addSeparator();
		}

        if (canAdd && (((model.getSourceObjectSchema() == null) && (model.keyField == null))
                || canEditSource) && isEnabled()) {
            if (getCastModel().getReferredObjects().size() > 1 && !useExternalSelector) {
				JMenu select = new JMenu("Добавить");
				int offset = 0;
				for (ObjectSchema obj : getCastModel().getReferredObjects()) {
					JMenuItem refTypeItem = new JMenuItem(Schema.view.get(obj).getSingularName());
					final int currentOffset = offset;
					refTypeItem.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							add(currentOffset);
						}

					});
					select.add(refTypeItem);
					offset++;
				}
				popupMenu.add(select);
			} else {
                JMenuItem addItem = new JMenuItem("Добавить");
                addItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        DBComboBox.this.add();
                    }

                });
                popupMenu.add(addItem);
			}
		}
		if (advancedUser && !isClear() && canView) {
            JMenuItem editItem = new JMenuItem("Редактировать");
			if (!canEdit) {
                editItem.setText("Открыть");
            }
			editItem.addActionListener((e) -> edit());
			popupMenu.add(editItem);
		}

		// Parsed as ((standalone or editable source) and cleanable null) or cleanable TRUE, and in
		// every case the combo must be enabled.
		if (((((model.getSourceObjectSchema() == null) && (model.keyField == null)) || canEditSource)
                && isCleanable() == null || isCleanable() != null && isCleanable()) && isEnabled()) {
            JMenuItem clearItem = new JMenuItem("Очистить");
			clearItem.addActionListener((e) -> {
                clear();
                requestFocus();
            });
			popupMenu.add(clearItem);
		}
		// An empty menu, with every section denied, is not shown at all.
		if (popupMenu.getSubElements().length > 0) {
            popupMenu.show(comp, x, y);
        }
    }

	protected void select() {
		select(getCastModel().getCurrentOffset());
	}

	/**
	 * Opens the catalog of the chosen type with this component as caller and "id" as the selected
	 * field. The picked row returns through formClosed to the model.
	 */
	protected void select(int currentOffset) {
		FormContext formContext = new FormContext(this, getCastModel().formContext.getConn());
		formContext.setSelectedField("id");
		formContext.setSelectedObject(getCastModel().getReferredObject(currentOffset));
        setupContextBeforeSelect(formContext);

        FormManager.self.openForm(getCastModel().getReferredObject(currentOffset), FormMode.CATALOG, 0, formContext);
    }

    /**
     * Empty hook run just before the catalog opens, so subclasses can add to the selection
     * context.
     */
    protected void setupContextBeforeSelect(FormContext formContext) {

    }

    @Override
	public void select(ObjectSchema objectSchema) {
        int offset = getOffset(objectSchema);
        if (offset != -1) {
            select(offset);
        }
    }

    protected Boolean isCleanable() {
		return cleanable;
	}

    /**
     * Does nothing when the model is not a DBComboBoxModel.
     */
    @Override
    public DBComboBox setID(int id) {
        if (notDbComboboxModel()){
            return this;
        } else {
            ((DBComboBoxModel)getModel()).setID(id);
            return this;
        }
    }

    @Override
    public int getID() {
        return notDbComboboxModel() ? 0 : ((DBComboBoxModel)getModel()).getID();
    }

    private boolean notDbComboboxModel() {
        return !(getModel() instanceof DBComboBoxModel);
    }

    /**
     * Empty when there is no DB model, when the ID is Integer.MAX_VALUE, or when the ID is 0 and
     * the schema uses auto-increment IDs.
     */
    @Override
	public boolean isClear() {
		boolean clear = notDbComboboxModel() || getID() == Integer.MAX_VALUE
                || getID() == 0 && getCastModel().getReferredObjectSchema().hasAutoIncrementID();
        return clear;
	}

	/**
	 * Defaults are captured only while both are null, so calling this again while highlighted does
	 * not store the highlight colour as the default. A null background on the arrow button
	 * restores its look-and-feel colour.
	 */
	@Override
	public void checkRequired() {
		if (isClear()) {
			getButton().setBackground(InputValidator.REQUIRED_FIELD_BACKGROUND_COLOR);
            if (defaultBG == null && defaultFG == null) {
                defaultBG = getBackground();
                defaultFG = getForeground();
            }
            setBackground(InputValidator.REQUIRED_FIELD_BACKGROUND_COLOR);
			setForeground(InputValidator.REQUIRED_FIELD_FOREGROUND_COLOR);
		} else {
			getButton().setBackground(null);
			setBackground(defaultBG);
			setForeground(defaultFG);
		}
	}

	/**
	 * A new event is built per listener; its flag is true while a typed pattern is active.
	 */
	protected void fireControlChanged() {
        for (ChangeListener listener : changeListeners) {
            listener.controlValueChanged(new ChangeEvent(this, !"".equals(pattern)));
        }
	}

	@Override
	public void addChangeListener(ChangeListener listener) {
		changeListeners.add(listener);
	}

	@Override
	public void removeChangeListener(ChangeListener listener) {
		if (changeListeners.contains(listener)) {
            changeListeners.remove(listener);
        }
	}

	@Override
	public boolean isValidated() {
		return !isClear();
	}

	/**
	 * Only events from forms this combo opened, whose context caller equals this component, reach
	 * the model.
	 */
	@Override
	public void formClosed(FormClosedEvent event) {
		if (isEfficientEvent(event) && getModel() instanceof DBComboBoxModel) {
            ((DBComboBoxModel) getModel()).formClosed(event);
        }
	}

    protected boolean isEfficientEvent(FormClosedEvent event) {
        return event.getContext() != null && this.equals(event.getContext().getCaller());
    }

    public void reload(int offset) {
		if (getModel() instanceof DBComboBoxModel) {
            ((DBComboBoxModel) getModel()).reload(offset);
        }
    }

    public void setDisableSelecting(boolean disableSelecting) {
		this.disableSelecting = disableSelecting;
	}

	/**
	 * Spreads opacity to every child component, including the arrow and edit buttons.
	 */
	@Override
	public void setOpaque(boolean isOpaque) {
		super.setOpaque(isOpaque);
		for (int i = 0; i < getComponentCount(); i++) {
			if (getComponent(i) instanceof JComponent) {
                ((JComponent) getComponent(i)).setOpaque(isOpaque);
            }
		}
	}

	/**
	 * A locale set through setMyLocale takes precedence over the default input context.
	 */
	@Override
	public InputContext getInputContext() {
		if (localeManager != null) {
            return localeManager.getInputContext();
        }
		return super.getInputContext();
	}

	@Override
	public boolean isMyLocaleSet() {
		return localeManager != null;
	}

	@Override
	public JComponent setMyLocale(Locale locale) {
		localeManager = new LocaleManager(locale); 
		return this;
	}

	public void setNoCatalogSelection(boolean noCatalogSelection) {
		this.noCatalogSelection = noCatalogSelection;
	}

	/**
	 * Requires an installed model, since init or a load overload must have run first.
	 */
	public void load() {
		supressWidthGrow();
		getCastModel().load();
	}

	private void supressWidthGrow() {
		if (getPrototypeDisplayValue() == null){
            setPrototypeDisplayValue("Min");
        }
	}

	/**
	 * Strips every tag when any appear: "<html><b>Item</b></html>" becomes "Item".
	 */
	public String getText() {
		String text = getCastModel().getSelectedItem() != null ? getCastModel().getSelectedItem().toString() : "";
		if (text == null) {
            text = "";
        }
		if (text.matches(".*<.*>.*")) {
            text = text.replaceAll("<.+?>", "");
        }
		return text;
	}

    public void setSelector(Selector selector) {
        this.selector = selector;
    }

	@Override
	public Set<AWTKeyStroke> getFocusTraversalKeys(int focusTraversalKeyId) {
		return super.getFocusTraversalKeys(focusTraversalKeyId);
	}

	/**
	 * Kept so that a model installed later through setModel receives it when it has no template of
	 * its own.
	 */
	private String template;

	public void setTemplate(String template) {
		DBComboBoxModel model = getCastModel();
		if (model != null) {
            model.setTemplate(template);
        }
		this.template = template;
	}

    /**
     * When true, users with only view rights still get the select entries in the popup.
     */
    private boolean filterMode;

    public void setFilterMode(boolean filterMode) {
		this.filterMode = filterMode;
    }

    /**
     * When true, the hover edit button is never shown.
     */
    private boolean refButtonDisabled;

	public void setManualKeyboardLayout(boolean isManual){
		if (localeManager!=null) {
            localeManager.setManualKeyboardLayout(isManual);
        }
	}

    /**
     * When true, clear() is ignored; setReadOnly also disables the component.
     */
    private boolean readOnly;

	@Override
    public void setReadOnly(boolean isReadOnly) {
        readOnly = isReadOnly;
        setEnabled(!isReadOnly);
    }

}
