/*
 * Edit form for an order action: name, from and to order states, a relative day with offset N, a
 * flight filter, a visa flag and an SMS template. The base form passes SMS template names from
 * loadLists to loadedLists. putData fills the controls from an existing action, and getData builds
 * a new OrderAction from them. Picking a relative date turns the offset field on or off and clears
 * it. Saving needs the CrmAdvanced feature; removal deletes by id and closes the form.
 */
package order;

import static order.Dict.$;

import bl.BL;

import com.google.common.collect.ImmutableList;

import common.beans.InputVerifier;
import common.beans.RequiredField;
import common.beans.VerifiedField;
import common.db.Conn;
import common.swing.component.MyButton;
import common.swing.component.MyCheckbox;
import common.swing.component.MyLabel;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.combobox.MyEditableCombobox;
import common.swing.component.field.MyTextField;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;

import core.forms.FastForm;
import core.model.TourfxFeature;

import dao.Dao;

import java.awt.Color;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.swing.JComponent;

import mailing.dao.MessageTemplatesDao;

import order.dao.OrderActionDao;
import order.model.FlightPresence;
import order.model.OrderAction;
import order.model.OrderRelativeDate;

import common.base.IdName;
import util.Log;
import util.Messenger;

public class OrderActionForm extends FastForm<OrderAction, List<IdName>> {

  /**
   * Kept as a field so updateOffset can grey it out together with the offset box.
   */
  private final MyLabel offsetLabel = MyLabel.create("N =");
  MyTextField name = MyTextField.create().ru();
  MyCombobox<TravelerOrderState> fromState = MyCombobox.of(TravelerOrderState.actionStates());
  MyCombobox<TravelerOrderState> toState = MyCombobox.of(TravelerOrderState.actionStates());
  /**
   * This listener clears the offset text, so any code that sets relativeDate must set the offset
   * afterwards.
   */
  MyCombobox<OrderRelativeDate> relativeDate = MyCombobox.of(OrderRelativeDate.values())
      .onSelectionChange(this::updateOffset);
  /**
   * Preset choices; the box is editable, so other numbers can be typed in.
   */
  MyEditableCombobox<Integer> offset = MyEditableCombobox.of(0, 1, 2, 3, 4, 5, 7, 14).width(45);
  MyCombobox<FlightPresence> flight = MyCombobox.of(FlightPresence.values()).selectFirst();
  /**
   * The first entry, with id 0, means no template. putData and getData both use id 0 for that
   * meaning.
   */
  MyCombobox<IdName> smsTemplate = MyCombobox.<IdName>create()
      .lowlightFirst()
      .addAll(new IdName(0, $("absent")));
  MyCheckbox withVisa = MyCheckbox.create($("withVisa"));
  MyButton removeButton = buttonDict("remove", this::remove);

  @Override
  public int getMinWidth() {
    return 460;
  }

  @Override
  protected JComponent build() {
    FormBuilder b = new FormBuilder("$label, $lcgap, $field");
    b.field(label("action"), name);
    b.separator();
    b.complexField(label("orderStatusFrom"), FormBuilder.grow(fromState),
        label("until"), FormBuilder.grow(toState));
    b.complexField(label("day"), FormBuilder.grow(relativeDate),
        FormBuilder.UNRELATED_GAP, offsetLabel, offset);
    b.complexField(label("orders"), flight, withVisa);
    b.field(label("smsTemplate"), smsTemplate);
    b.separator();
    b.panel(removeButton, infoLabel(), FormBuilder.GLUE, saveButton(), cancelButton());
    return b.getPanel();
  }

  @Override
  protected List<IdName> loadLists(Conn conn) throws SQLException {
    return MessageTemplatesDao.loadOrderSmsTemplateNames(conn());
  }

  @Override
  protected void loadedLists(List<IdName> templates) {
    // Loaded templates go after the id-0 no-template entry.
    smsTemplate.addAll(templates);
  }

  @Override
  protected OrderAction getData() {
    // A missing relative date becomes Undefined, and a missing template becomes an IdName with id
    // 0.
    return new OrderAction(id(),
        name.text(),
        fromState.getSelected(),
        toState.getSelected(),
        relativeDate.selected().orElse(OrderRelativeDate.Undefined),
        offset.getInt(),
        flight.getSelected(),
        withVisa.isSelected(),
        smsTemplate.selected().orElseGet(() -> new IdName(0, "")));
  }

  @Override
  protected void initNew() {
    // A new action has nothing to delete, so the remove button is hidden.
    removeButton.setVisible(false);
  }

  @Override
  protected void init() {
    // Only administrators can delete existing actions.
    removeButton.setEnabled(BL.isAdministrator());
  }

  @Override
  protected void putData(OrderAction action) {
    name.setText(action.name);
    fromState.setSelected(action.fromState);
    toState.setSelected(action.toState);
    // This line must come before the offset is set, because the selection listener clears the
    // offset text.
    relativeDate.setSelected(action.relativeDate);
    // An offset of 0 shows as an empty field rather than as 0.
    if (action.relativeDateOffset == 0) {
      offset.setText("");
    } else {
      offset.setInt(action.relativeDateOffset);
    }
    this.flight.setSelected(action.flightPresence);
    this.withVisa.setSelected(action.withVisa);
    // Id 0 leaves the default no-template entry selected.
    if (action.smsTemplate.id != 0) {
      smsTemplate.setSelected(action.smsTemplate);
    }
  }

  @Override
  protected Dao<OrderAction> dao() {
    return new OrderActionDao();
  }

  @Override
  protected List<RequiredField> required() {
    return ImmutableList.of(
        req(name, $("name")),
        req(fromState, $("From")),
        req(toState, $("Until")));
  }

  @Override
  protected List<InputVerifier> inputVerifiers() {
    return Collections.singletonList(nValidator());
  }

  private InputVerifier nValidator() {
    return new InputVerifier($("message.chooseOffset")) {
      @Override
      public Optional<VerifiedField> verify() {
        // Checked only when the chosen date kind requires an offset. In that case an offset of 0
        // marks the offset field as invalid.
        if (relativeDate.isSelected() && relativeDate.getSelected().requiresOffset()
            && offset.getInt() == 0)
          return Optional.of(new VerifiedField(offset, $("message.chooseOffset")));

        return Optional.empty();
      }
    };
  }

  private void updateOffset(OrderRelativeDate d) {
    boolean enabled = d.requiresOffset();
    Color color = enabled ? Color.BLACK : Colors.GRAY;

    offsetLabel.setForeground(color);
    offset.setEnabled(enabled);
    // Any earlier N is dropped on every date change, so it never carries over to another date
    // kind.
    offset.setText("");
  }

  @Override
  protected boolean canSave() {
    return features(TourfxFeature.CrmAdvanced);
  }

  private void remove() {
    try {
      // On SQLException the form stays open, and the error is shown and logged.
      OrderActionDao.delete(id(), conn());
      closeAndFire();
    } catch (SQLException e) {
      Messenger.error($("error.remove"));
      Log.write(e);
    }
  }
}
