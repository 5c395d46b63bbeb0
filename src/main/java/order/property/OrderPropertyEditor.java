/*
 * Builds one Swing input per order property of a scope, optionally limited to one package service
 * type, and keeps them in an insertion-ordered map. The fields are shown either embedded in a
 * ComponentBar row or in a popup opened by a button. Values come in as strings keyed by property
 * name through setValues and go out as strings keyed by property through getFieldValues, using "+"
 * for a ticked checkbox and "" for an unset value. appendTo or getPropertyButton must build the
 * popup before showProperties can open it. The StyledLabelBuilder overload renders current values
 * as text.
 */
package order.property;

import beans.field.DateField;
import beans.field.TextArea;

import com.google.common.base.Splitter;
import com.google.common.collect.Maps;
import com.google.common.primitives.Ints;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.StyledLabelBuilder;

import common.base.util.Locales;
import common.date.OptDate;
import common.swing.component.MyCheckbox;
import common.swing.component.MyLabel;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.combobox.MyEditableCombobox;
import common.swing.component.field.HasHint;
import common.swing.component.field.MyTextField;
import beans.field.NumberField;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.Swing;

import java.awt.Component;
import java.awt.Insets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import order.OrderProperties;
import order.model.OrderProperty;
import order.model.OrderPropertyPosition;
import order.model.OrderPropertyScope;
import order.model.OrderPropertyType;
import order.model.ServiceType;

import org.jdesktop.application.Action;

/** Редактор и контейнер для пользовательских свойств приказа. Имеет 2 режима вывода: по всплывающей форме и как вставные
 поля. */
public class OrderPropertyEditor {
  /**
   * Width applied when a property's width is 0.
   */
  private static final int DEFAULT_WIDTH = 100;
  /**
   * Combos with at most this many values show every row without scrolling; longer lists keep the
   * combo's own row limit.
   */
  public static final int COMBO_NUM_ROWS = 12;
  private JButton propertyButton = Swing.createButton("showProperties", this);
  /**
   * LinkedHashMap keeps the order from OrderProperties.list, so embedded fields, popup rows and
   * the first focused popup field all follow that order.
   */
  private Map<OrderProperty, JComponent> fields = Maps.newLinkedHashMap();
  /**
   * Stays null until createPopup runs; each createPopup call replaces it.
   */
  private JidePopup popup;
  public final OrderPropertyScope scope;

  /**
   * Keeps only properties whose packageServiceType is the given type.
   */
  public static OrderPropertyEditor create(OrderPropertyScope scope, ServiceType type) {
    return new OrderPropertyEditor(scope, Optional.of(type));
  }

  /**
   * Keeps every property of the scope.
   */
  public static OrderPropertyEditor create(OrderPropertyScope scope) {
    return new OrderPropertyEditor(scope, Optional.empty());
  }

  private OrderPropertyEditor(OrderPropertyScope scope, Optional<ServiceType> optType) {
    this.scope = scope;
    // Resolves the icon relative to this class's package.
    propertyButton.setIcon(new ImageIcon(getClass().getResource("resources/icons/application-form.png")));

    // Order scope keeps the button text with combobox-like sizing; other scopes show only the icon
    // with a minimal margin.
    if (scope == OrderPropertyScope.Order) {
      Swing.clipToComboboxAndShrink(propertyButton);
    } else {
      propertyButton.setText("");
      Swing.clipMinMargin(propertyButton);
    }

    // заполним поля модели
    for (OrderProperty p : OrderProperties.SELF.list(scope)) {
      // With a type given, properties of other package service types get no field.
      if (optType.isPresent() && optType.get() != p.packageServiceType) continue;

      JComponent component = null;
      if (p.type == OrderPropertyType.TString) {
        // A height above 1 gives a multi-line area with that many rows; the width goes on its
        // scroll pane, which is what gets laid out.
        if (p.height > 1) {
          TextArea text = TextArea.create().setMyLocale(Locales.RU);
          text.setRows(p.height);
          Swing.fixTab(text);
          setWidth(text.getScrollPane(), p);
          component = text;
        } else {
          component = MyTextField.create().setMyLocale(Locales.RU);
          setWidth(component, p);
        }
      } else if (p.type == OrderPropertyType.TDate) {
        component = DateField.create();
      } else if (p.type == OrderPropertyType.TInt) {
        component = NumberField.withNonNegativeInts();
        setWidth(component, p);
      } else if (p.type == OrderPropertyType.TCombobox) { // список значений
        // Values are newline-separated, e.g. "A\nB\nC" gives three items and a row count of 3.
        List<String> values = Splitter.on("\n").splitToList(p.values);
        MyCombobox combo = MyCombobox.create();
        // With 20 values, 20 > 12 and the row count is left unchanged.
        if (values.size() <= COMBO_NUM_ROWS) combo.setMaximumRowCount(values.size());
        combo.addAll(values);
        component = combo;
        setWidth(component, p);
      } else if (p.type == OrderPropertyType.TEditableCombobox) { // список значений
        List<String> values = Splitter.on("\n").splitToList(p.values);
        MyEditableCombobox combo = MyEditableCombobox.create();
        if (values.size() <= COMBO_NUM_ROWS) combo.setMaximumRowCount(values.size());
        combo.addAll(values);
        component = combo;
        setWidth(component, p);
      } else if (p.type == OrderPropertyType.TCheckbox) { // логическое свойство
        // The checkbox shows the property name itself, which is why layouts below add no separate
        // label for checkboxes.
        component = MyCheckbox.create(p.name);
      }
      fields.put(p, component);
    }
  }

  private void setWidth(JComponent component, OrderProperty p) {
    // A width of 0 means unset, so DEFAULT_WIDTH (100) is used.
    Swing.setWidth(component, p.width == 0 ? DEFAULT_WIDTH : p.width);
  }

  /** Показывает значения свойств приказа. */
  public void setValues(Map<String, String> valueByProperty, boolean applyDefault) {
    // A saved value wins, even an empty one. The default is used only if the name is absent,
    // applyDefault is set and the default is non-empty. Otherwise the field keeps its current
    // contents.
    for (Map.Entry<OrderProperty, JComponent> entry : fields.entrySet()) {
      OrderProperty p = entry.getKey();
      JComponent component = entry.getValue();
      if (valueByProperty.containsKey(p.name)) {
        setSavedValue(p, component, valueByProperty);
      } else if (applyDefault && !p.defaultValue.isEmpty()) {
        setDefaultValue(p, component);
      }
    }
  }

  /** @param p свойство, используется для получения дефолтного значения */
  private void setDefaultValue(OrderProperty p, JComponent component) {
    // A non-numeric default is ignored and the field is left as it is.
    if (component instanceof NumberField) {
      Integer val = Ints.tryParse(p.defaultValue);
      if (val != null) ((NumberField) component).setInt(val);
    } else if (component instanceof MyTextField) {
      ((MyTextField) component).setText(p.defaultValue);
    } else if (component instanceof TextArea) {
      ((TextArea) component).setText(p.defaultValue);
    } else if (component instanceof DateField) {
      // Only the literal "сегодня" ("today", compared ignoring case) sets a date default; other
      // defaults are ignored. Checkboxes get no default.
      if ("сегодня".equalsIgnoreCase(p.defaultValue))
        ((DateField) component).setOptDate(OptDate.today());
    } else if (component instanceof MyEditableCombobox) {
      ((MyEditableCombobox) component).setText(p.defaultValue);
    } else if (component instanceof MyCombobox) {
      if (!p.defaultValue.isEmpty()) ((MyCombobox) component).setSelected(p.defaultValue);
    }
  }

  /** @param p свойство, по имени которого берётся сохранённое значение
   * @param valueByProperty сохранённые значения по имени свойства */
  private void setSavedValue(OrderProperty p, JComponent component, Map<String, String> valueByProperty) {
    String value = valueByProperty.getOrDefault(p.name, "");
    if (component instanceof NumberField) {
      Integer val = Ints.tryParse(value);
      if (val != null) ((NumberField) component).setInt(val);
    } else if (component instanceof MyTextField) {
      ((MyTextField) component).setText(value);
    } else if (component instanceof TextArea) {
      ((TextArea) component).setText(value);
    } else if (component instanceof DateField) {
      // An unparseable value leaves the date field unchanged.
      OptDate date = OptDate.parseReversed(value);
      if (date.isPresent()) ((DateField) component).setOptDate(date);
    } else if (component instanceof MyEditableCombobox) {
      ((MyEditableCombobox) component).setText(value);
    } else if (component instanceof MyCombobox) {
      // пустое значение не выбираем
      if (!value.isEmpty()) ((MyCombobox) component).setSelected(value);
    } else if (component instanceof MyCheckbox) {
      // "+" is the ticked marker written by getFieldValues; any other value leaves the checkbox as
      // it was rather than clearing it.
      if ("+".equals(value))
        ((MyCheckbox) component).setSelected(true);
    }
  }

  /** Имеет ли редактор свойства. */
  public boolean isProvided() {
    // True once the constructor has built at least one field.
    return fields.size() > 0;
  }

  /** Есть ли свойства, выводимые по кнопке. */
  public boolean hasPopup() {
    if (fields.isEmpty()) return false;
    for (OrderProperty p : fields.keySet()) {
      // Any non-embedded property needs the popup.
      if (!p.embedded) return true;
    }
    return false;
  }

  /** Имеет ли редактор поля в строке. */
  public boolean hasEmbedded() {
    for (OrderProperty p : fields.keySet())
      if (p.embedded) return true;
    return false;
  }

  // ищет первое вставное поле в редакторе
  // если вставные поля отсутствуют, функция возвращает метку с пустым текстом
  public JLabel getFirstEmbeddedPropLabel() {
    // Picks the first embedded property in map order.
    OrderProperty property = null;
    for (OrderProperty p : fields.keySet()) {
      if (p.embedded) {
        property = p;
        break;
      }
    }
    return new JLabel(property == null ? "" : property.name);
  }

  public void setVisible(boolean visible) {
    // Affects only the fields; labels added by appendTo with LabelPosition.Left follow through
    // syncVisibility.
    fields.values().forEach(f -> f.setVisible(visible));
  }

  public void setReadOnly(boolean readOnly) {
    // Read-only is expressed by disabling every field.
    fields.values().forEach(f -> f.setEnabled(!readOnly));
  }

  public enum LabelPosition {
    Top, Left, HintInside
  }

  /**
   * For each property at the position with a non-empty value, appends "name: value" with a gray
   * label. minor means something already precedes, so a ", " separator is added and the label
   * lowercased. Example: A="1", B="", C="x" with minor false gives "A: 1,  c: x". Non-embedded
   * properties are included too.
   */
  public boolean appendTo(StyledLabelBuilder builder, OrderPropertyPosition position, boolean minor) {
    Map<OrderProperty, String> fieldValueByProp = getFieldValues();
    for (OrderProperty p : fields.keySet()) {
      if (p.position != position) continue;
      String labelStr = p.name;
      String value = fieldValueByProp.getOrDefault(p, "");
      if (!value.isEmpty()) {
        if (minor) {
          builder.add(",  ", Colors.GRAY_DARKER);
          labelStr = labelStr.toLowerCase();
        }
        builder.add(labelStr, Colors.GRAY_DARKER);
        builder.add(": ", Colors.GRAY_DARKER);
        builder.add(value);
        minor = true;
      }
    }
    // Returns true if anything was appended or minor was already true, so calls for several
    // positions chain.
    return minor;
  }
  
  /** Добавляет вставные элементы поддержки в ComponentBar. */
  public ComponentBar appendTo(ComponentBar bar, OrderPropertyPosition orderPropertyPosition) {
    // Uses labels above fields by default.
    appendTo(bar, orderPropertyPosition, LabelPosition.Top);
    return bar;
  }

  /** Добавляет вставные элементы дополнительных полей в ComponentBar. */
  public void appendTo(ComponentBar bar, OrderPropertyPosition orderPropertyPosition, LabelPosition labelPosition) {
    // Tracks the first embedded field, which gets a different leading gap or no label.
    boolean first = true;
    for (Map.Entry<OrderProperty, JComponent> entry : fields.entrySet()) {
      OrderProperty p = entry.getKey();
      JComponent component = entry.getValue();
      // Only embedded fields at the requested position go into the bar.
      if (!p.embedded || p.position != orderPropertyPosition) continue;

      // flexWidth properties grow with the bar; others keep their fixed width.
      Consumer<JComponent> addToBar = f -> {
        if (p.flexWidth) bar.addGrowing(f);
        else bar.addFixed(f);
      };

      // вставное в строку дополнительной услуги в пакете
      if (scope == OrderPropertyScope.PackageService) {
        // The first field gets a related gap and later ones a 5-pixel gap.
        if (first) bar.addRelatedGap(); else bar.addGap(5);
        
        if (labelPosition == LabelPosition.Top) {
          if (component instanceof MyCheckbox) {
            ((MyCheckbox) component).setMargin(new Insets(13, 0, 0, 0));  // выравнивание с полями, имеющими метку сверху
            addToBar.accept(component);
          } else {
            addToBar.accept(Swing.addTopLabel(p.name, component));
          }
        } else if (labelPosition == LabelPosition.Left) {
          if (!(component instanceof MyCheckbox)) {
            MyLabel label = MyLabel.create(p.name).grayed();
            bar.addFixed(label);
            bar.addRelatedGap();
            // Keeps the label hidden whenever setVisible hides the field.
            Swing.syncVisibility(label, component);  // hide label when main component is invisible
          }
          addToBar.accept(component);
        } else if (labelPosition == LabelPosition.HintInside) {
          if (component instanceof HasHint) {
            // HasHint components show the property name as an in-field hint instead of a label.
            addToBar.accept((JComponent) ((HasHint) component).withHint(p.name));
          } else {
            addToBar.accept(component);
          }
        }
        
      // вставное в строку пакета
      } else if (scope == OrderPropertyScope.Package) {
        // Package scope: the first field gets no gap and no label; later fields get an unrelated
        // gap and a gray label unless they are checkboxes.
        if (!first) {
          bar.addUnrelatedGap();
          if (p.type != OrderPropertyType.TCheckbox) {
            bar.addFixed(MyLabel.create(p.name).grayed());
            bar.addRelatedGap();
          }
        }
        addToBar.accept(component);

      // вставное в строку приказа
      } else {
        // Order scope: every field is preceded by an unrelated gap and, except checkboxes, a gray
        // label.
        bar.addUnrelatedGap();
        if (p.type != OrderPropertyType.TCheckbox) {
          bar.addFixed(MyLabel.create(p.name).grayed());
          bar.addRelatedGap();
        }
        addToBar.accept(component);
      }
      first = false;
    }

    // The popup button is added only when non-embedded properties exist, and never for Package
    // scope.
    if (hasPopup() && scope != OrderPropertyScope.Package) {
      if (scope == OrderPropertyScope.PackageService) bar.addRelatedGap();
      else bar.addUnrelatedGap();

      // для PackageService кнопка опускается на высоту верхней метки полей,
      // поэтому разметим её внутри FormBuilder
      if (scope == OrderPropertyScope.PackageService && outputsToFirstRow()) {
        // A one-column form with a 1x0 spacer row and a 13-pixel row gap pushes the button down to
        // line up with fields under top labels.
        FormBuilder builder = new FormBuilder("30px").emptyBorder();
        builder.field(Swing.setHeight(Swing.setWidth(new JPanel(), 1), 0));
        builder.setRowGap("13px");
        builder.field(propertyButton);
        bar.addFixed(builder.getPanel());
      } else {
        bar.addFixed(propertyButton);
        bar.addRelatedGap();
      }
      // Rebuilds the popup on every appendTo call that reaches here.
      createPopup();
    }
  }

  public JPanel getEmbeddedPanel() {
    // With no fields this returns an empty panel; otherwise FirstRow fields with top labels.
    if (fields.isEmpty()) return new JPanel();
    return appendTo(ComponentBar.of(), OrderPropertyPosition.FirstRow);
  }

  public JButton getPropertyButton() {
    // Builds the popup first so showProperties has something to open; each call builds a new one.
    createPopup();
    return propertyButton;
  }

  private void createPopup() {
    // Two columns: label, then component.
    FormBuilder builder = new FormBuilder("$label, $lcgap, pref");
    Optional<JComponent> firstComponent = Optional.empty();
    for (Map.Entry<OrderProperty, JComponent> entry : fields.entrySet()) {
      OrderProperty p = entry.getKey();
      JComponent component = entry.getValue();
      if (p.embedded) continue;
      // Taller multi-line fields get a top-aligned row spec before they are added.
      if (p.height > 1) builder.setRowSpec("top:pref");
      // Checkboxes get an empty label because they carry their own text.
      if (p.type == OrderPropertyType.TCheckbox) builder.field(new JLabel(), component);
      else builder.field(new JLabel(p.name), component);
      // The first popup field becomes the popup's default focus.
      if (!firstComponent.isPresent()) firstComponent = Optional.of(component);
    }

    popup = new JidePopup();
    popup.getContentPane().add(builder.getPanel());
    // Needs at least one non-embedded field; Optional.get throws NoSuchElementException otherwise.
    popup.setDefaultFocusComponent((Component) firstComponent.get());
    popup.setDefaultMoveOperation(1);
    popup.packPopup();
  }

  @Action
  public void showProperties() {
    // Does nothing until createPopup has run.
    if (popup != null) {
      int y;
      if (scope == OrderPropertyScope.Order) {
        // Order scope opens the popup above the button with a 6-pixel gap, e.g. a button top of
        // 500 and a popup height of 200 give y=294. Other scopes open it just below the button.
        y = propertyButton.getLocationOnScreen().y - popup.getPreferredSize().height - 6;
      } else {
        y = propertyButton.getLocationOnScreen().y + propertyButton.getPreferredSize().height;
      }
      int x = propertyButton.getLocationOnScreen().x;
      // Package scope right-aligns the popup with the button, e.g. x=800, popup width 300 and
      // button width 24 give 524.
      if (scope == OrderPropertyScope.Package) {
        x = x - popup.getPreferredSize().width + propertyButton.getPreferredSize().width;
      }
      popup.showPopup(x, y, propertyButton);
    }
  }

  public Map<OrderProperty, String> getFieldValues() {
    // Returns an empty map when there are no fields.
    if (fields.isEmpty()) return Collections.emptyMap();
    // HashMap, so callers get no field order.
    Map<OrderProperty, String> values = Maps.newHashMap();
    for (Map.Entry<OrderProperty, JComponent> entry : fields.entrySet()) {
      OrderProperty p = entry.getKey();
      JComponent component = entry.getValue();
      if (p.type == OrderPropertyType.TString) {
        // TString fields are text fields or text areas depending on the property's height.
        if (component instanceof MyTextField)
          values.put(p, ((MyTextField) component).getText());
        else values.put(p, ((TextArea) component).getText());
      } else if (p.type == OrderPropertyType.TInt) {
        int intVal = ((NumberField) component).getInt();
        // 0 is written as "", so a zero value reads the same as unset.
        values.put(p, intVal == 0 ? "" : String.valueOf(intVal));
      } else if (p.type == OrderPropertyType.TDate) {
        DateField dateField = (DateField) component;
        // A cleared date gives ""; otherwise the date is SQL-formatted.
        values.put(p, dateField.isClear() ? "" : dateField.getDate2().formatSQL());
      } else if (p.type == OrderPropertyType.TCombobox) {
        // No selection gives "".
        values.put(p, ((MyCombobox<String>) component).selected().orElse(""));
      } else if (p.type == OrderPropertyType.TEditableCombobox) {
        values.put(p, ((MyEditableCombobox) component).text());
      } else if (p.type == OrderPropertyType.TCheckbox) {
        // Writes "+" for ticked and "" otherwise, matching what setSavedValue reads.
        values.put(p, ((MyCheckbox) component).isSelected() ? "+" : "");
      }
    }
    return values;
  }

  /** Выводит ли редактор поля в первую строку */
  public boolean outputsToFirstRow() {
    return outputsTo(OrderPropertyPosition.FirstRow);
  }

  /** Выводит ли редактор поля в указанную строку */
  public boolean outputsTo(OrderPropertyPosition position) {
    // True if any embedded property is placed at the given position.
    return fields.keySet().stream().anyMatch(p -> p.embedded && p.position == position);
  }

}
