/*
 * Provides the settings form for document numbering, where a user picks a document type and
 * chooses whether its numbers come from the record id or from a text pattern of bracketed tags.
 * All saved settings are read from the numerators table into a map keyed by object name when the
 * form opens. Choosing a list entry refreshes the controls from that map, or from Numerator
 * defaults when no row exists. Tag buttons, date menus and padding toggles edit the pattern, and
 * every edit redraws a sample number built from fixed placeholder values. Switching to another
 * document type first stores the current one; if the store fails, the list selection snaps back.
 */
package tourism.conf.numerator;

import beans.field.TextArea;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.jidesoft.swing.JideToggleButton;

import common.base.util.Option;
import common.base.util.Range;
import common.date.Date;
import common.db.SqlSelect;
import common.swing.component.combobox.MyCombobox;
import beans.field.NumberField;
import common.swing.component.list.MyList;
import common.swing.component.radio.MyButtonGroup;
import common.swing.component.radio.MyStateRadioButton;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Swing;

import config.Schema;

import core.forms.Form;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.BadLocationException;

import org.jdesktop.application.Action;

import util.Log;
import util.sql.SqlUpdate;

public class NumeratorForm extends Form {
  JButton renumberButton = createButton("renumber");

  /**
   * Document types shown in the left list, each tied to the object name used as the key in the
   * numerators table. The label comes from the schema's plural name, except for the contract and
   * invoice entries, which use fixed text.
   */
  private enum DocumentObject {
    Orders("traveler_order"),
    Pko("pko"),
    Rko("rko"),
    Contract("corporate_customers"),
    Invoice("invoice");

    public final String label;
    public final String objectName;

    DocumentObject(String objectName) {
      this.objectName = objectName;
      switch (objectName) {
        case "corporate_customers":
          label = "Договоры";
          break;

        case "invoice":
          label = "Счета";
          break;

        default:
          label = Schema.view.get(objectName).getPluralName();
          break;
      }
    }

    @Override
    public String toString() {
      return label;
    }
  }

  MyList<DocumentObject> documentList = MyList.of(DocumentObject.Orders, DocumentObject.Pko, DocumentObject.Rko,
      DocumentObject.Contract, DocumentObject.Invoice);

  MyStateRadioButton<Numerator.Mode> idRadio = MyStateRadioButton.create(Numerator.Mode.Id);
  MyStateRadioButton<Numerator.Mode> patternRadio = MyStateRadioButton.create(Numerator.Mode.Pattern);
  JLabel patternInstance = Swing.bold(new JLabel(" "));
  MyButtonGroup<Numerator.Mode> mode = MyButtonGroup.create(idRadio, patternRadio).withAction(action("typeChanged"));
  TextArea patternField = TextArea.create();
  Map<Tag, JButton> tagButtons = createTagButtons();
  NumberField lastValueOfCounter = NumberField.withMaxLength(6);
  MyButtonGroup buttonGroup = MyButtonGroup.withAll();
  JLabel resetCounterLabel = new JLabel(getText("label.resetCounter"));
  MyCombobox<Numerator.CounterReset> counterReset = MyCombobox.create();
  JCheckBox generateManually = new JCheckBox(getText("checkbox.generateManually"));
  Collection<JideToggleButton> paddingButtons = Lists.newArrayList();
  ComponentBar paddingBar = new ComponentBar();
  JButton documentDateButton = Swing.clipMinMargin(new JButton(getText("label.documentDate")));
  JButton tourStartDateButton = Swing.clipMinMargin(new JButton(getText("label.tourStartDate")));
  /**
   * Saved numerator rows keyed by object name. Filled by loadNumerators and replaced for one key
   * after each successful store, so comparing against it tells whether the form holds unsaved
   * changes.
   */
  private Map<String,NumeratorData> objectNumerators = Maps.newHashMap();
  /**
   * Object name whose settings the controls currently show. It is set only in updateControls, and
   * store and updateInstance read it, so it must be set before either runs.
   */
  private String currentObjectName;
  /**
   * Set while reselectCurrentObject moves the list back, so the selection event it causes does not
   * run objectChanged again.
   */
  private boolean objectChangedLock;

  private Map<Tag,JButton> createTagButtons() {
    Map map = Maps.newHashMap();
    for (Tag tag : Tag.values())
      map.put(tag, createTagButton(tag));
    return map;
  }

  @Override
  public int getMinWidth() {
    return 600;
  }

  @Override
  public int getMinHeight() {
    return Swing.scaleByFontSize(400);
  }

  @Override
  protected JComponent build() {
    // The first column holds the document list across 16 rows, and the remaining columns hold the
    // editing controls stacked to its right.
    FormBuilder b = new FormBuilder("100dlu, $fgap, left:pref, $lcgap, fill:pref, $lcgap, $glue");
    b.usePreciseLayout();
    b.panel(documentList, 1, 16);
    b.nextColumn();
    b.compositeFieldSpan(2, idRadio);
    b.compositeFieldSpan(2, patternRadio);
    b.gapField();
    b.gapField();
    b.compositeFieldSpan(3, getNumberTags(), FormBuilder.UNRELATED_GAP, createLabel("label.digitCount"), paddingBar);
    b.setRowGap("2px");
    b.compositeFieldSpan(3, documentDateButton, tourStartDateButton);
    b.setRowGap("2px");
    b.compositeFieldSpan(3, getContextTags());
    b.field(patternField, 3);
    b.field(patternInstance, 3);
    b.gapField();
    b.field(createLabel("label.lastValue"), lastValueOfCounter);
    b.field(resetCounterLabel, counterReset);
    b.gapField();
    b.field(Swing.fixCheckboxLeftGap(generateManually), 2);
    b.setRowSpec("$glue");
    b.gapField();
    b.separator();
    b.buttons(messenger.getLabel(), createSaveButton(), createCancelButton());
    return b.getPanel();
  }

  private ComponentBar getContextTags() {
    return ComponentBar.of(
        tag(Tag.Office),
        tag(Tag.Author),
        tag(Tag.Manager),
        tag(Tag.Lanbevio),
        tag(Tag.Country));
  }

  private ComponentBar getNumberTags() {
    return ComponentBar.of(tag(Tag.UniqueNumber), tag(Tag.Counter));
  }

  private JButton tag(Tag tag) {
    return tagButtons.get(tag);
  }

  /**
   * The button text is HTML: the tag label in bold, then a gray example in brackets when one
   * exists. Buttons start disabled and are turned on by setEnabledButtons. They are not focusable,
   * so clicking one leaves the caret in the pattern field where outputTag inserts.
   */
  private JButton createTagButton(Tag tag) {
    String text = "<b>" + tag.label + "</b>";
    if (!"".equals(tag.example))
      text += " <font color=\"gray\">(" + tag.example + ")";
    JButton result = Swing.clipMinMargin(new JButton("<html>" + text));
    result.addActionListener(e -> outputTag(tag));
    result.setFocusable(false);
    result.setEnabled(false);
    return result;
  }

  /**
   * Inserts "[" + tag text + suffix + "]" at the caret. Only the counter and unique-number tags
   * carry the padding suffix, so with padding 4 a counter becomes "[<counter tag>_4]". With no
   * padding button selected, getPadding returns 0 and the suffix is left off.
   */
  private void outputTag(Tag tag) {
    String suffix = "";
    if (tag == Tag.Counter || tag == Tag.UniqueNumber) {
      int padding = getPadding();
      if (padding != 0)
        suffix = "_" + padding;
    }
    int pos = patternField.getCaretPosition();
    // A caret position of -1 is treated as the start of the text, so the insert does not throw.
    if (pos == -1) pos = 0;
    String s = "[" + tag.tag + suffix + "]";
    try {
      patternField.getDocument().insertString(pos, s, null);
    } catch (BadLocationException e) {
      Log.write(e);
      showError("error.cantInsert");
    }
  }

  @Override
  protected void init() {
    // The order matters: the saved rows and padding buttons must exist before updateControls reads
    // them. The selection action is attached only after the first item is selected, so the initial
    // selection does not trigger a store.
    initDropDownDateMenu();
    counterReset.addAll(Numerator.CounterReset.values());
    counterReset.setSelectedItem(Numerator.CounterReset.No);
    documentList.selectFirstItem();
    idRadio.setText(getText("radio.id"));
    patternRadio.setText(getText("radio.pattern"));
    lastValueOfCounter.setText("0");
    loadNumerators();
    initPaddings();
    documentList.setSelectionChangeAction(action("objectChanged"));
    updateControls();
    // Listeners are installed after updateControls has filled the fields, and from then on any
    // edit to the last value or the pattern redraws the preview.
    Swing.installChangeListener(lastValueOfCounter, (e) -> updateFirstCounterValue());
    Swing.installChangeListener(patternField, (e) -> patternChanged());
  }

  /**
   * Builds the drop-down menus for the document-date and tour-start-date buttons. Each menu item
   * inserts its date tag through outputTag, the same way the tag buttons do.
   */
  private void initDropDownDateMenu() {
    JPopupMenu menu = new JPopupMenu();
    createMenuItem(Tag.DD, menu);
    createMenuItem(Tag.MM, menu);
    createMenuItem(Tag.MMM, menu);
    createMenuItem(Tag.YY, menu);
    createMenuItem(Tag.YYYY, menu);
    Swing.attachDropDownMenuToButton(menu, documentDateButton);

    JPopupMenu menu2 = new JPopupMenu();
    createMenuItem(Tag.TourStart_DD, menu2);
    createMenuItem(Tag.TourStart_MM, menu2);
    createMenuItem(Tag.TourStart_MMM, menu2);
    createMenuItem(Tag.TourStart_YY, menu2);
    createMenuItem(Tag.TourStart_YYYY, menu2);
    Swing.attachDropDownMenuToButton(menu2, tourStartDateButton);
  }

  private void createMenuItem(Tag tag, JPopupMenu menu) {
    String text = "<b>" + tag.label + "</b>";
    if (!"".equals(tag.example))
      text += " <font color=\"gray\">(" + tag.example + ")";
    JMenuItem item = new JMenuItem("<html>" + text);
    item.addActionListener(e -> outputTag(tag));
    menu.add(item);
  }

  /**
   * Each row becomes one map entry keyed by its object column; if two rows share an object, the
   * later one read replaces the earlier. On an SQL error the map keeps whatever was read before
   * the failure, and an error is shown.
   */
  private void loadNumerators() {
    try {
      SqlSelect s = new SqlSelect("numerators", conn());
      s.select("id");
      s.select("object");
      s.select("mode");
      s.select("last_counter_value");
      s.select("counter_reset");
      s.select("pattern");
      s.select("manual");
      while (s.next()) {
        objectNumerators.put(s.getString("object"),
            new NumeratorData(s.getInt("id"),
                s.getString("object"),
                Numerator.Mode.getById(s.getInt("mode")),
                s.getString("pattern"),
                s.getInt("last_counter_value"),
                Numerator.CounterReset.getById(s.getInt("counter_reset")),
                s.getBoolean("manual")));
      }
    } catch (SQLException e) {
      Log.write(e);
      showError("error.loadNumerators");
    }
  }

  private void setPaddingEnabled(boolean e) {
    for (JideToggleButton b : paddingButtons)
      b.setEnabled(e);
  }

  private void updateFirstCounterValue() {
    patternChanged();
  }

  private void patternChanged() {
    updateInstance();
  }

  @Action
  public void typeChanged() {
    // Pattern-only controls are enabled only when the pattern radio is selected.
    setPatternControlsEnabled(mode.getSelected().value() == Numerator.Mode.Pattern, documentList.getSelectedItem());
  }

  /**
   * Called from typeChanged and updateControls. The manual-generation checkbox stays off for
   * invoices even in pattern mode. Only the document-date button is handled here; the
   * tour-start-date button is set inside setEnabledButtons.
   */
  private void setPatternControlsEnabled(boolean e, DocumentObject currentObject) {
    setEnabledButtons(e);
    setPaddingEnabled(e);
    lastValueOfCounter.setEnabled(e);
    generateManually.setEnabled(e && currentObject != DocumentObject.Invoice);
    counterReset.setEnabled(e);
    documentDateButton.setEnabled(e);
    action("renumber").setEnabled(e);
  }

  /**
   * Selects the padding toggle whose text equals the given digit. When nothing matches, such as
   * "9", the selection is left as it was.
   */
  private void setDefaultPadding(boolean e, String padding) {
    if (!e)
      return;
    for (JideToggleButton b : paddingButtons)
      if (padding.equals(b.getText()))
        b.setSelected(true);
  }

  /**
   * First sets every tag button to e, then turns off the tags that do not apply to the selected
   * type. Orders lose only the author tag. Contracts and invoices also lose office and author.
   * Every type other than orders loses the manager, country and Lanbevio tags and the
   * tour-start-date menu. Invoices also lose the unique-number tag and id mode.
   */
  private void setEnabledButtons(boolean e) {
    for (JButton b : tagButtons.values())
      b.setEnabled(e);
    tourStartDateButton.setEnabled(e);
    DocumentObject currentObject = documentList.getSelected().value();
    // Tags that have no meaning for the selected document type stay disabled
    if (currentObject == DocumentObject.Orders) {
      tagButtons.get(Tag.Author).setEnabled(false);
    } else {
      if (currentObject == DocumentObject.Contract || currentObject == DocumentObject.Invoice) {
        tagButtons.get(Tag.Office).setEnabled(false);
        tagButtons.get(Tag.Author).setEnabled(false);
      }
      tagButtons.get(Tag.Manager).setEnabled(false);
      tagButtons.get(Tag.Country).setEnabled(false);
      tagButtons.get(Tag.Lanbevio).setEnabled(false);
      tourStartDateButton.setEnabled(false);
    }
    patternField.setEnabled(e);
    if (currentObject == DocumentObject.Invoice) {
      tagButtons.get(Tag.UniqueNumber).setEnabled(false);
      generateManually.setEnabled(false);
    }
    idRadio.setEnabled(currentObject != DocumentObject.Invoice);
  }

  /**
   * Adds one toggle button per value of Range(2, 6) to the shared group, the padding list and the
   * bar. Each button keeps its number in the "padding" client property, which getPadding reads
   * back.
   */
  private void initPaddings() {
    Range range = new Range(2, 6);
    for (int i : range.elements()) {
      JideToggleButton b = new JideToggleButton();
      b.putClientProperty("padding", i);
      b.setAction(action("paddingSelected"));
      b.setText(String.valueOf(i));
      buttonGroup.add(b);
      paddingButtons.add(b);
      paddingBar.addFixed(b);
    }
  }

  /**
   * Returns the padding of the selected toggle, or 0 when none is selected. If several were
   * selected, the last one in list order wins.
   */
  private int getPadding() {
    int result = 0;
    for (JideToggleButton b : paddingButtons) {
      if (b.isSelected())
        result = (Integer)b.getClientProperty("padding");
    }
    return result;
  }

  @Action
  public void paddingSelected() {
    updatePaddingInPattern();
  }

  /**
   * Rewrites the padding of every padded tag already in the pattern. For a tag text X, "X_3]"
   * becomes "X_5]" when padding 5 is chosen and "X]" when padding is 0. The pattern matches at
   * most one digit after the underscore, and the tag text is placed into the expression as it is.
   */
  private void updatePaddingInPattern() {
    String pattern = patternField.getText();
    String padding = "";
    if (getPadding() != 0)
      padding = "_" + getPadding();
    for (Tag tag : Tag.padded())
      pattern = pattern.replaceAll(tag.tag + "_?\\d?\\]", tag.tag + padding + "]");
    patternField.setText(pattern);
  }

  /**
   * Takes the digit after the first underscore in the pattern, so "[A_4]-[B_2]" yields "4". When
   * no such digit is found it returns "6".
   */
  private String getPaddingFromPattern() {
    String pattern = patternField.getText();
    Matcher m = Pattern.compile("_(\\d)").matcher(pattern);
    if (m.find())
      return m.group(1);
    return "6";
  }

  /**
   * Saves the settings of the type being left before showing the new one. An empty result from
   * store means saving failed, and the list is moved back to the previous type so the unsaved
   * edits stay visible.
   */
  @Action
  public void objectChanged() {
    if (objectChangedLock)
      return;
    if (store().isPresent()) {
      updateControls();
    } else {
      reselectCurrentObject();
    }
  }

  /**
   * Finds the list entry for currentObjectName and selects it again, with the lock set so the
   * resulting selection event is ignored. The finally block clears the lock even if the selection
   * throws.
   */
  private void reselectCurrentObject() {
    DocumentObject currentObject = null;
    for (DocumentObject o : documentList.getItems())
      if (o.objectName.equals(currentObjectName)) {
        currentObject = o;
        break;
      }
    if (currentObject != null) {
      objectChangedLock = true;
      try {
        documentList.setSelectedValue(currentObject, true);
      } finally {
        objectChangedLock = false;
      }
    }
  }

  /**
   * Redraws the sample number from the current controls. An empty pattern clears the preview
   * instead. Only the counter sample depends on user input: a last value of 41 shows as 42. The
   * other values are fixed placeholders.
   */
  private void updateInstance() {
    String pattern = patternField.getText();
    if (pattern.isEmpty()) {
      patternInstance.setText("");
      return;
    }
    Numerator n = new Numerator(objectNumerators.containsKey(currentObjectName) ?
      objectNumerators.get(currentObjectName).id : 0,
      currentObjectName,
      mode.getSelected().value(),
      pattern,
      Numerator.CounterReset.getById(getCounterReset()),
      Option.undef(),
      generateManually.isSelected());
    // Sample values for the preview of the pattern
    Date farFuture = Date.today().add(10);
    Date now = Date.today();
    Map<String,String> values = Maps.newHashMap();
    Numerator.addPaddedTagValue(values, Tag.UniqueNumber, 123);
    Numerator.addPaddedTagValue(values, Tag.Counter, getNextCounterValue());
    values.put(Tag.Country.tag, "CUB");
    values.put(Tag.Lanbevio.tag, "TEZ");
    values.put(Tag.Author.tag, "ATH");
    values.put(Tag.Manager.tag, "MAN");
    values.put(Tag.Office.tag, "HQ");
    values.put(Tag.TourStart_DD.tag, Tag.TourStart_DD.format(farFuture));
    values.put(Tag.TourStart_MM.tag, Tag.TourStart_MM.format(farFuture));
    values.put(Tag.TourStart_MMM.tag, Tag.TourStart_MMM.format(farFuture));
    values.put(Tag.TourStart_YY.tag, Tag.TourStart_YY.format(farFuture));
    values.put(Tag.TourStart_YYYY.tag, Tag.TourStart_YYYY.format(farFuture));
    values.put(Tag.DD.tag, Tag.DD.format(now));
    values.put(Tag.MM.tag, Tag.MM.format(now));
    values.put(Tag.MMM.tag, Tag.MMM.format(now));
    values.put(Tag.YY.tag, Tag.YY.format(now));
    values.put(Tag.YYYY.tag, Tag.YYYY.format(now));
    patternInstance.setText(n.generate(values).number);
  }

  private int getNextCounterValue() {
    return lastValueOfCounter.getInt() + 1;
  }

  @Override
  protected void formOpened() {
    updateInstance();
  }

  /**
   * Loads the selected type's saved settings, or the Numerator defaults when no row exists; in
   * that case the last value resets to "0" and the manual checkbox keeps its previous state. The
   * preview, padding selection and enabled states are then recomputed from the mode just set.
   */
  private void updateControls() {
    currentObjectName = getSelectedObjectName();
    DocumentObject currentObject = documentList.getSelectedItem();
    if (objectNumerators.containsKey(currentObjectName)) {
      NumeratorData data = objectNumerators.get(currentObjectName);
      mode.setSelected(data.mode);
      patternField.setText(data.pattern);
      lastValueOfCounter.setText(String.valueOf(data.lastCounterValue));
      counterReset.setSelectedItem(data.counterReset);
      generateManually.setSelected(data.generateManually);
    } else {
      Numerator numerator = Numerator.getDefault(currentObjectName);
      mode.setSelected(numerator.mode);
      patternField.setText(numerator.pattern);
      counterReset.setSelected(numerator.reset);
      lastValueOfCounter.setText("0");
    }
    updateInstance();
    setPaddingEnabled(mode.getSelected().value() == Numerator.Mode.Pattern);
    setDefaultPadding(mode.getSelected().value() == Numerator.Mode.Pattern, getPaddingFromPattern());
    setPatternControlsEnabled(mode.getSelected().value() == Numerator.Mode.Pattern, currentObject);
  }

  private String getSelectedObjectName() {
    return documentList.getSelected().value().objectName;
  }

  /**
   * Captures the form state as a NumeratorData for the current type. The id is 0 when the type has
   * no saved row.
   */
  private NumeratorData getCurrentNumeratorData() {
    return new NumeratorData(objectNumerators.containsKey(currentObjectName) ?
      objectNumerators.get(currentObjectName).id : 0,
      currentObjectName,
      mode.getSelected().value(),
      patternField.getText(),
      lastValueOfCounter.getInt(),
      Numerator.CounterReset.getById(getCounterReset()),
      generateManually.isSelected());
  }

  @Override
  protected Optional<Integer> store() {
    NumeratorData data = getCurrentNumeratorData();
    NumeratorData existing = objectNumerators.get(currentObjectName);
    boolean unchanged = existing != null && existing.equals(data);
    boolean canSkipInsert = existing == null && data.mode == Numerator.Mode.Id;
    if (!unchanged && !canSkipInsert) {
      try {
        int id;
        if (existing == null) {
          SqlUpdate u = new SqlUpdate("numerators", conn());
          u.set("object", data.object);
          u.set("mode", data.mode);
          u.set("pattern", data.pattern);
          u.set("last_counter_value", data.lastCounterValue);
          u.set("counter_reset", data.counterReset);
          u.set("counter_reset_date", Date.today());
          u.set("manual", generateManually.isSelected());
          id = u.inserted();
        } else {
          SqlUpdate u = new SqlUpdate("numerators", conn());
          u.set("counter_reset_date", Date.today());
          if (data.mode != existing.mode)
            u.set("mode", data.mode);
          if (!data.pattern.equals(existing.pattern))
            u.set("pattern", data.pattern);
          if (data.lastCounterValue != existing.lastCounterValue)
            u.set("last_counter_value", data.lastCounterValue);
          if (data.counterReset != existing.counterReset)
            u.set("counter_reset", data.counterReset);
          if (data.generateManually != existing.generateManually)
            u.set("manual", generateManually.isSelected());
          u.condition("id", existing.id);
          u.update();
          id = existing.id;
        }
        // The map is updated only after the database call succeeds, so a failed save keeps the old
        // row for the next comparison.
        objectNumerators.put(currentObjectName, data);
        return Optional.of(id);
      } catch (SQLException e) {
        Log.write(e);
        showError("error.save");
      }
      return Optional.empty();
    } else {
      return Optional.of(0);
    }
  }

  /**
   * Returns the id of the chosen counter-reset option, which callers turn back into the enum with
   * getById.
   */
  private int getCounterReset() {
    return counterReset.getSelected().id;
  }

  @Action
  public void renumber() {
    Swing.showConfirmationPopup(getText("label.renumberWarning"), action("doRenumber"), getText("button.renumber"), renumberButton);
  }

  @Action
  public void doRenumber() {

  }
}
