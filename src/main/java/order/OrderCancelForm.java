/*
 * Dialog that records why an order is cancelled. The caller puts an OrderCancelLists under
 * "order-cancel-lists". init builds grouped radio buttons for the reasons, the detail text area
 * and the state combobox, and form() then lays out those fields. On a valid save, the choices go
 * into an OrderCancelData under "order-cancel-data" before the form closes and fires its closed
 * event.
 */
package order;

import com.jidesoft.swing.DefaultOverlayable;

import common.base.StreamUtils;
import common.swing.component.MyLabel;
import common.swing.component.MyTextArea;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.radio.MyRadioButton;
import common.swing.form.NewFormBuilder;
import common.swing.util.Swing;

import core.forms.Form;

import customer.CustomerForm;
import customer.model.CustomerIntrinsicState;
import customer.model.RefusalReason;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

public class OrderCancelForm extends Form {

  List<MyRadioButton<RefusalReason>> radios;
  MyTextArea detail;
  MyCombobox<CustomerIntrinsicState> stateCombobox;
  DefaultOverlayable hintedDetail;

  @Override
  public int getMinWidth() {
    return 500;
  }

  @Override
  protected NewFormBuilder form() {
    NewFormBuilder builder = NewFormBuilder.oneColumn();
    builder.field(MyLabel.create(customer.Dict.$("refusalReason") + ":"));
    radios.forEach(builder::field);
    builder.panel(hintedDetail);
    builder.compositeField(
        MyLabel.create(customer.Dict.$("newStatus")),
        stateCombobox
    );
    builder.separator();
    builder.cellFullspan()
        .fixed(messenger.getLabel())
        .glue()
        .fixed(createSaveButton())
        .fixed(cancelButton())
        .end();
    return builder;
  }

  @Override
  protected void init() {
    // The parameter must be an OrderCancelLists, or the cast fails.
    OrderCancelLists lists = (OrderCancelLists) formContext.getParam("order-cancel-lists");
    radios = StreamUtils.map(lists.refusalReasons, MyRadioButton::create);
    // Grouping lets only one reason be selected at a time.
    Swing.createButtonGroup(radios);
    // Details are limited to 3 rows and 255 characters.
    detail = MyTextArea.create(3).maxLength(255);
    stateCombobox = MyCombobox.of(lists.refusalFinalStates).selectFirst();
    hintedDetail = detail.withHint(customer.Dict.$("optionalComment"));
    Consumer<RefusalReason> updateHint = r -> {
      // The hint label is the first overlay component created by withHint. Its text changes to the
      // hint for each selected reason.
      JLabel hint = (JLabel) hintedDetail.getOverlayComponents()[0];
      hint.setText(CustomerForm.refusalDetailHint(r));
    };
    radios.forEach(r -> {
      r.setFocusable(false);
      r.onSelect(updateHint);
    });
  }

  @Override
  public void saveAndClose() {
    if (validated()) {
      RefusalReason reason = selectedReason().get();
      CustomerIntrinsicState newState = stateCombobox.getSelected();
      String detailS = detail.text();
      OrderCancelData data = new OrderCancelData(reason, detailS, newState);
      // The result is stored before closing, so it is already in the context when the closed event
      // fires.
      formContext.setParam("order-cancel-data", data);
      doClose();
      fireFormClosed();
    }
  }

  private boolean validated() {
    Optional<RefusalReason> selectedReason = selectedReason();
    CustomerIntrinsicState newState = stateCombobox.getSelected();
    if (selectedReason.isPresent()) {
      // && binds tighter than ||, so the input passes if detail is optional and the state is not
      // BlackListed, or if any detail is typed. Example: choosing BlackListed with an empty detail
      // shows the error.
      if (!selectedReason.get().detailRequired &&
          newState != CustomerIntrinsicState.BlackListed || !detail.isEmpty()) {
        return true;
      } else {
        showMessageText(customer.Dict.$("error.inputRefusalDetail"));
      }
    } else {
      showMessageText(customer.Dict.$("error.selectRefusalReason"));
    }
    return false;
  }

  private Optional<RefusalReason> selectedReason() {
    // Gives the item of the selected radio, or empty if none is selected.
    return StreamUtils.find(radios, AbstractButton::isSelected).map(MyRadioButton::item);
  }

}
