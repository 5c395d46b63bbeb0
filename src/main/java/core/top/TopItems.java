/*
 * Shows a popup menu of up to five distinct id/name entries and writes the chosen id into the
 * reference field via setID. Entries come either from a list given to the constructor or, on the
 * first popup, from the SqlSelect, which is read once and then closed. setBuilder swaps the select
 * and drops the cached entries, so the next popup reads again. Names come from the namePath
 * column, or from a TemplateHandler over the current row when namePath contains "[". The button
 * from getTopButton or setTopButton opens the popup on any mouse click.
 */
package core.top;

import beans.TemplateHandler;
import beans.field.ReferenceField;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import common.db.SqlSelect;
import common.swing.util.Swing;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import common.base.IdName;
import util.Messenger;

/**
 * Popup menu shown with the T5 button. Menu items are loaded with the sql
 * select when first needed. Contains ids and names of items.
 */
public class TopItems {

    private SqlSelect s;
    private String idPath;
    private String namePath;
    private ReferenceField referenceField;
    private JButton topButton;
    /**
     * Null means not loaded yet; after fetchItems runs it is a list, possibly empty, so the select
     * is not read again.
     */
    private List<IdName> items;

    public TopItems() {
    }

    public TopItems(SqlSelect s, String idPath, String namePath, ReferenceField referenceField) {
        this.s = s;
        this.idPath = idPath;
        this.namePath = namePath;
        this.referenceField = referenceField;
    }

    public TopItems(List<IdName> items, ReferenceField referenceField) {
        this.items = items;
        this.referenceField = referenceField;
    }

    public void init(SqlSelect sb, String idPath, String namePath, ReferenceField referenceField) {
        this.s = sb;
        this.idPath = idPath;
        this.namePath = namePath;
        this.referenceField = referenceField;
    }

    public void showPopup(MouseEvent event) {
        if (items == null) {
            fetchItems();
            // Still null only when no select was set, so there is nothing to show.
            if (items == null) {
                return;
            }
        }

        JPopupMenu menu = new JPopupMenu();
        for (final IdName item : this.items) {
            StringBuilder s = new StringBuilder();
            s.append(item.name);
            JMenuItem menuItem = new JMenuItem(s.toString());
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    referenceField.setID(item.id);
                }
            });
            menu.add(menuItem);

        }
        // An empty menu, for example when the select returned no rows, is not shown.
        if (menu.getSubElements().length > 0) {
            Swing.showMenu(menu, event);
        }
    }

    private void fetchItems() {
        if (s == null) {
            return;
        }
        items = Lists.newArrayList();
        int count = 0;
        final boolean readTemplate = namePath.contains("[");
        TemplateHandler templateHandler = null;
        if (readTemplate) {
            templateHandler = new TemplateHandler(s, namePath);
        }

        // Entries equal by IdName's equality are skipped and do not count toward the five.
        Set<IdName> unique = Sets.newHashSet();
        try {
            while (s.next() && count < 5) {
                String name;
                if (readTemplate) {
                    name = templateHandler.handleTemplate();
                } else {
                    name = s.getString(namePath);
                }
                IdName idName = new IdName(s.getInt(idPath), name);
                if (!unique.contains(idName)) {
                    items.add(idName);
                    unique.add(idName);
                    count++;
                }
            }
        } catch (SQLException e) {
            // The reference field must be a Component here, and a JComponent in initTopButton, or
            // the casts fail; rows read before the error stay in items.
            Messenger.error(e, (Component) referenceField);
        } finally {
            // The select is closed in every case; reading it again needs a new one from
            // setBuilder.
            s.close();
        }
    }

    public TopItems setTopButton(JButton topButton) {
        this.topButton = topButton;
        initTopButton();
        return this;
    }

    public JButton getTopButton() {
        if (topButton == null) {
            topButton = new JButton();
            initTopButton();
        }
        return topButton;
    }

    private void initTopButton() {
        topButton.setText(" T5 ");
        Swing.clipNoMargin(topButton, (JComponent) referenceField);
        topButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    showPopup(e);
                } finally {
                    // The cursor is reset even when showPopup throws.
                    Swing.showDefaultCursor(topButton);
                }
            }
        });
    }

    public void setBuilder(SqlSelect s) {
        this.s = s;
        // Clearing items makes the next popup fetch from the new select.
        items = null;
    }

}
