/*
 * Extends PackageService into a visa row with a second line that holds a documents-before label, a
 * delivery date field and taken, delivered and issued toggles. Listeners installed in init make
 * the later toggles select the earlier ones. They also recolor the date and its label red when
 * isDeliveryDateOverdue flags the date for the state that getState derives from the toggles.
 * output places that second line two rows below the base row. setLocked makes the date and the
 * three toggles read-only along with the base controls.
 */
package order.pack;

import common.date.Date;
import common.db.Conn;
import common.swing.Resources;
import common.swing.component.field.date.InlineDateField;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.Swing;

import forms.FormUtils;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.util.Calendar;
import java.util.Collection;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

import order.Dict;
import order.model.OrderPropertyPosition;
import order.property.OrderPropertyEditor;
import order.service.OrderServiceType;

public class VisaService extends PackageService {

    JLabel documentsBeforeLabel = Resources.createLabel("label.documentsBefore", VisaService.class);
    public final InlineDateField deliveryDate = new InlineDateField();
    public final JCheckBox taken = Resources.createCheckbox("checkbox.taken", VisaService.class);
    public final JCheckBox delivered = Resources.createCheckbox("checkbox.delivered", VisaService.class);
    public final JToggleButton issued = Swing.clipMinMargin(
            new JToggleButton(Resources.getText("checkbox.issued", VisaService.class)), deliveryDate);

    public VisaService(Conn conn) {
        super(OrderServiceType.Visa, conn);
        init();
    }

    @Override
    public int getRowSpan() {
        return 2;
    }

    @Override
    protected JComponent getDescriptionComponents() {
        // The issued toggle sits in the first row beside the growing name field, and properties
        // placed in FirstRow are appended after it.
        ComponentBar bar = ComponentBar.of(FormBuilder.grow(addLabel(Dict.$("description"), name)), addTopGap(issued));
        propertyEditor.appendTo(bar, OrderPropertyPosition.FirstRow);
        return bar;
    }

    @Override
    public void output(FormBuilder fb, int row, int col) {
        super.output(fb, row, col);
        ComponentBar bar = ComponentBar.of(documentsBeforeLabel, 0, deliveryDate, taken, delivered, 5);
        propertyEditor.appendTo(bar, OrderPropertyPosition.SecondRow, OrderPropertyEditor.LabelPosition.Left);
        // The bar goes two rows below the base row, and row+1 is shrunk to a 3px gap between the
        // two lines.
        fb.addComponent(row + 2, 5, 5, bar);
        fb.adjustRowSpec(row + 1, "3px");
        fb.adjustRowSpec(row + 2, "pref");
    }

    private void init() {
        // Every listener reruns checkDeliveryDate, because the overdue result depends on both the
        // date and the state read from the toggles.
        taken.addItemListener(e -> checkDeliveryDate());
        delivered.addItemListener(e -> {
            // Selecting delivered implies taken; deselecting it leaves taken as it was.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                taken.setSelected(true);
            }
            checkDeliveryDate();
        });
        deliveryDate.addValueChangeListener(e -> checkDeliveryDate());
        issued.addItemListener(e -> {
            // Issued implies taken and delivered; when those boxes change state, their own
            // listeners fire and recheck the date.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                taken.setSelected(true);
                delivered.setSelected(true);
            }
        });
    }

    private void checkDeliveryDate() {
        boolean isExpired = false;
        // An empty date field leaves the overdue flag false, so both components get the normal
        // text color.
        if (deliveryDate.getDate() != null) {
            isExpired = isDeliveryDateOverdue(Date.of(deliveryDate.getDate()), getState());
        }
        // The look-and-feel text foreground is used, so clearing the overdue state restores the
        // default color.
        Color color = isExpired ? Colors.RED : UIManager.getColor("TextField.foreground");
        documentsBeforeLabel.setForeground(color);
        deliveryDate.setForeground(color);
    }

    /**
     * dayDiff is the number of days from today to the date. A date one day ahead is flagged only
     * while nothing is ticked, and a date that is today or earlier is flagged unless the visa is
     * delivered or issued. For example, if tomorrow's date is in Taken state, dayDiff is 1 and it
     * is not flagged, but the same date in Undefined state is flagged. A null date gives false.
     */
    public static boolean isDeliveryDateOverdue(Date date, VisaState state) {
        boolean result = false;
        if (date != null) {
            int dayDiff = date.subtract(Date.today());
            // on Friday the coming Monday counts as the next day
            if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY && dayDiff == 3) {
                // A date two days ahead on a Friday (Sunday) stays at 2 and is never flagged.
                dayDiff = 1;
            }
            if (dayDiff == 1 && state == VisaState.Undefined) {
                result = true;
            } else if (dayDiff <= 0 && state != VisaState.Delivered && state != VisaState.Issued) {
                result = true;
            }
        }
        return result;
    }

    public VisaState getState() {
        // Toggles are read from most to least advanced, so issued wins over the others; InEmbassy
        // is never returned here.
        VisaState state = VisaState.Undefined;
        if (issued.isSelected()) {
            state = VisaState.Issued;
        } else if (delivered.isSelected()) {
            state = VisaState.Delivered;
        } else if (taken.isSelected()) {
            state = VisaState.Taken;
        }
        return state;
    }

    @Override
    public void setCountries(Collection<Integer> ids) {
        hints.setCountries(ids);
    }

    @Override
    public void setLocked(boolean locked) {
        super.setLocked(locked);
        // The date field is locked together with the toggles, so a locked order's visa date and
        // status cannot be edited.
        Stream.of(new AbstractButton[]{deliveryDate, taken, delivered, issued})
                .forEach(b -> FormUtils.setReadOnly(b, locked));
    }
}
