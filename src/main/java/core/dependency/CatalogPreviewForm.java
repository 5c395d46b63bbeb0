/*
 * Shows the outcome of a dependency search: a list of the object types that refer to the searched
 * records, and for the selected type a table of those referring records. createForm takes the
 * "preview" ReferenceHolder and an optional "run-action" from the form context. Types without a
 * usable table view are grouped into one system-objects entry, whose text area lists names and
 * counts. Changing the list selection swaps which of the table and the text area is visible. When
 * a run action is given, the bottom bar shows its button beside a cancel button; otherwise it
 * shows a close button.
 */
package core.dependency;

import catalog.CatalogTable;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import common.db.impl.IdFilter;
import common.db.schema.DataSchema;
import common.db.schema.ObjectSchema;
import common.swing.component.list.MyList;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;

import config.Schema;

import forms.AbstractCustomForm;

import java.awt.Component;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import util.Errors;
import util.Log;
import util.NameLabel;

import view.schema.ObjectView;

public class CatalogPreviewForm extends AbstractCustomForm {

   /**
    * Keys are referring object schemas, values the ids of their records. It is filled in
    * createForm and read by the list builder and the table preview.
    */
   protected Multimap<ObjectSchema, Integer> data;
   /**
    * Maps object name to its referring record count for types that have no table view; these feed
    * the system-objects text.
    */
   private Map<String, Integer> invisibleObjects = Maps.newHashMap();
   private Action runAction;

   JLabel objectStatLabel = new JLabel();
   JLabel documentStatLabel = new JLabel();
   JButton runButton = new JButton();
   MyList<NameLabel> objectList = MyList.create();
   CatalogTable table = new CatalogTable();
   JScrollPane tableScroll = table.getScrollPane();
   JTextArea systemObjectArea = new JTextArea();
   JScrollPane systemObjectScroll = new JScrollPane (systemObjectArea);

   @Override
   public void createForm() {
      table.setMultiSelectEnabled (false);
      // The "preview" parameter must hold a ReferenceHolder; otherwise the cast throws.
      data = ((ReferenceHolder) formContext.consumeParam ("preview")).getTopRefs();
      if (formContext.containsParam ("run-action")) {
         runAction = (Action) formContext.consumeParam ("run-action");
      }
      // itemCount counts distinct types and docCount counts all ids: 2 ids under one schema and 3
      // under another give 2 objects and 5 documents.
      int itemCount = data.keySet().size();
      int docCount = data.values().size();
      super.createForm();
      initControls();
      objectStatLabel.setText (getText ("label.objects", itemCount));
      documentStatLabel.setText (getText ("label.documents", docCount));
   }

   protected void initControls() {
      if (runAction != null) {
         runButton.setAction (runAction);
      }
      createObjectList();
   }

   @Override
   public int getMinWidth() {
      return 800;
   }

   @Override
   public int getMinHeight() {
      return 600;
   }

   @Override
   protected JPanel build() {
      // A vertical split puts the object list on top and the record preview below.
      JSplitPane splitPane = new JSplitPane (JSplitPane.VERTICAL_SPLIT, true, new JScrollPane (objectList), getTablePane());
      FormBuilder builder = new FormBuilder ("fill:100dlu:grow");
      builder.panel (splitPane);
      builder.panel (ComponentBar.of (objectStatLabel, 20, documentStatLabel, FormBuilder.GLUE
            , FormBuilder.conditional (runAction != null, runButton, FormBuilder.UNRELATED_GAP, createCancelButton())
            , FormBuilder.conditional (runAction == null, createCloseButton())));
      return builder.getPanel();
   }

   private Component getTablePane() {
      FormBuilder builder = new FormBuilder ("fill:default:grow").emptyBorder();
      // The table and the text area share one panel; switchTablePreview keeps one of them visible.
      builder.panel (FormBuilder.combine (tableScroll, systemObjectScroll));
      return builder.getPanel();
   }

   private void createObjectList() {
      // A type is listed only if Schema.view knows it, its view is not null and the view shows at
      // least one table field. Any other type is counted into invisibleObjects.
      for (ObjectSchema mo : data.keySet()) {
         final ObjectView view = Schema.view.get (mo);
         if (Schema.view.hasObject (mo) && view != null && view.getFieldsInTable().size() > 0) {
            // The title is the plural name followed by the record count, such as a plural name
            // then " (3)" for three records.
            final String title = view.getPluralName() + " (" + data.get (mo).size() + ")";
            objectList.add (new NameLabel (mo.getName(), title));
         } else {
            invisibleObjects.put (mo.getName(), data.get (mo).size());
         }
      }
      // Names are sorted so the text has a fixed order, one line of "name: count" per type. The
      // pseudo entry is added after all real types.
      if (invisibleObjects.size() > 0) {
         List<String> objectNames = Lists.newArrayList (invisibleObjects.keySet());
         Collections.sort (objectNames);
         StringBuilder sb = new StringBuilder();
         for (String objectName : objectNames) {
            sb.append (objectName);
            sb.append (": ");
            sb.append (invisibleObjects.get (objectName));
            sb.append ("\n");
         }
         systemObjectArea.setText (sb.toString());
         systemObjectArea.setEditable (false);
         objectList.add (new NameLabel (SYSTEM_OBJECTS, getText ("label.systemObjects")));
      }
      objectList.fillCompleted();
      // The listener is attached before the first entry is selected below, so that first selection
      // can load a preview.
      objectList.addListSelectionListener (new ListSelectionListener() {
         @Override
         public void valueChanged (ListSelectionEvent e) {
            // Events fired while the selection is still adjusting are ignored, so the table
            // reloads once per change.
            if (!e.getValueIsAdjusting()) {
               switchTablePreview();
            }
         }
      });
      if (objectList.getItemCount() > 0) {
         objectList.setSelectedIndex (0);
      }
   }

   /**
    * Sentinel name of the pseudo list entry; switchTablePreview compares against it to show the
    * text area.
    */
   private static final String SYSTEM_OBJECTS = "_system_";

   private void switchTablePreview() {
      // With an empty list there is no selected item to read.
      if (objectList.getItemCount() == 0) return;
      final String objectName = objectList.getSelectedItem().name;
      final boolean isPseudoObject = SYSTEM_OBJECTS.equals (objectName);
      if (!isPseudoObject) {
         // The ids are found by the schema for the selected name. The table is cleared and
         // reloaded with only those ids. A SQLException is logged and reported on the table, and
         // the visibility switch below still runs.
         Collection<Integer> ids = data.get (DataSchema.get (objectName));
         try {
            table.clear();
            table.load (objectName, conn(), IdFilter.of (ids));
         } catch (SQLException e) {
            Log.write (e);
            Errors.loading (e, table);
         }
      }
      systemObjectScroll.setVisible (isPseudoObject);
      tableScroll.setVisible (!isPseudoObject);
   }

   public Action getRunAction() {
      return runAction;
   }

}
