/*
 * Swing form that creates or edits an order property row. init fills the fields from an
 * OldOrderProperty passed under ORDER_PROPERTY, or only preselects a scope passed under
 * ORDER_PROPERTY_SCOPE. initAfterBuild wires the type and scope combos and applies their
 * visibility rules once; this relies on build having assigned form. store validates the input,
 * writes to order_properties through SqlUpdate (insert when the id is 0, update otherwise),
 * reloads OrderProperties and posts a system event.
 */
package order.property;

import common.base.util.Locales;
import common.base.util.Option;
import common.swing.component.MyCheckbox;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.field.MyTextField;
import beans.field.NumberField;
import common.swing.form.FormBuilder;
import common.swing2.component.validation.Validator;

import core.forms.Form;
import core.utils.SystemEvents;

import java.sql.SQLException;
import java.util.Optional;

import javax.swing.JComponent;

import order.OrderProperties;
import order.model.OrderPropertyScope;
import order.model.OrderPropertyType;
import order.service.OrderServiceType;

import org.jdesktop.application.Action;

import util.Log;
import util.sql.SqlUpdate;

/**
 * Форма добавления свойства.
 */
public class OldOrderPropertyForm extends Form {

    /**
     * Form-context keys: the first carries an existing property to edit, the second only a scope
     * to preselect for a new property.
     */
    public static final String ORDER_PROPERTY = "order_property";
    public static final String ORDER_PROPERTY_SCOPE = "order_property_scope";
    MyTextField name = MyTextField.create().setMyLocale(Locales.RU);
    MyTextField defaultValue = MyTextField.create().setMyLocale(Locales.RU);
    MyCombobox<OrderPropertyType> type = MyCombobox.of(OrderPropertyType.values()).setSelected(OrderPropertyType.TString);
    MyCombobox<OrderPropertyScope> scope = MyCombobox.of(OrderPropertyScope.values());
    MyCombobox<OrderServiceType> serviceType = MyCombobox.of(OrderServiceType.allButPackage());
    MyCheckbox embedded = createCheckbox("checkbox.embedded");
    NumberField width = NumberField.withNonNegativeInts().hideZero();
    NumberField height = NumberField.withNonNegativeInts().hideZero();
    /**
     * Only name, type and scope are validated here; the service type required for package scope is
     * checked separately in isPackageServiceTypeSelected.
     */
    Validator validator = Validator.on(name, type, scope);
    /**
     * Upper bounds applied when saving, so larger entries are clamped; a width of 500 is stored as
     * 400.
     */
    private static final int MAX_WIDTH = 400;
    private static final int MAX_HEIGHT = 10;
    private FormBuilder form;
    /**
     * Holds the edited property so its id and priority carry over into the save; it stays
     * undefined for a new property.
     */
    private Option<OldOrderProperty> prevProperty = Option.undef();

    @Override
    public int getMinWidth() {
        return 300;
    }

    @Override
    protected JComponent build() {
        // Layout with a label column, a label gap and a field column.
        form = new FormBuilder("$label, $lcgap, $field");
        form.field(createLabel("label.name"), name);
        form.field(createLabel("label.type"), type);
        form.field(createLabel("label.defaultValue"), defaultValue);
        form.field(createLabel("label.scope"), scope);
        form.field(createLabel("label.packageServiceType"), serviceType);
        form.field(createLabel("label.width"), width);
        form.field(createLabel("label.height"), height);
        form.nextColumn();
        form.field(embedded);
        form.separator();
        form.buttons(messenger.getLabel(), createSaveButton(), createCancelButton());
        return form.getPanel();
    }

    @Override
    protected void init() {
        // The edit parameter takes precedence; if both keys are present, the scope key is ignored.
        if (formContext.containsParam(ORDER_PROPERTY)) {
            OldOrderProperty value = (OldOrderProperty) formContext.getParam(ORDER_PROPERTY);
            name.setText(value.name);
            type.setSelected(value.type);
            defaultValue.setText(value.defaultValue);
            scope.setSelected(value.scope);
            // An undefined service type leaves the combo at its initial selection.
            if (value.packageServiceType.defined()) {
                serviceType.setSelected(value.packageServiceType.value());
            }
            embedded.setSelected(value.embedded);
            width.setInt(value.width);
            height.setInt(value.height);
            // Remembering the property makes createOrderProperty reuse its id and priority, which
            // turns the save into an update.
            prevProperty = Option.of(value);
        } else if (formContext.containsParam(ORDER_PROPERTY_SCOPE)) {
            scope.setSelected((OrderPropertyScope) formContext.getParam(ORDER_PROPERTY_SCOPE));
        }
    }

    @Override
    public void initKeyboardShortcuts() {
        installKeyboardShortcut("control ENTER", "saveAndClose");
    }

    @Override
    protected void initAfterBuild() {
        type.setSelectionChangeAction(action("typeChanged"));
        scope.setSelectionChangeAction(action("scopeChanged"));
        // Run once so that row visibility matches the initial or loaded selection before the user
        // changes anything.
        typeChanged();
        scopeChanged();
    }

    @Action
    public void typeChanged() {
        // Width is hidden only for dates and height is shown only for strings, so TInt shows width
        // but not height. Values in hidden rows are still saved.
        form.setRowVisibleWithComponent(width, type.getSelected() != OrderPropertyType.TDate);
        form.setRowVisibleWithComponent(height, type.getSelected() == OrderPropertyType.TString);
        resize();
    }

    @Override
    protected Optional<Integer> store() {
        // A failed validation or a missing service type returns empty without touching the
        // database.
        if (validator.validate() && isPackageServiceTypeSelected()) {
            OldOrderProperty property = createOrderProperty();
            try {
                SqlUpdate update = new SqlUpdate("order_properties", conn());
                update.set("name", property.name);
                // Type and scope are stored by enum ordinal, so reordering either enum changes the
                // meaning of stored rows.
                update.set("type", property.type.ordinal());
                update.set("default_value", property.defaultValue);
                update.set("scope", property.scope.ordinal());
                // package_service_type is written only for package scope, with 0 when no service
                // is chosen; for other scopes the column is not set.
                if (property.scope == OrderPropertyScope.PackageService) {
                    update.set("package_service_type",
                            property.packageServiceType.defined()
                                    ? property.packageServiceType.value().getId() : 0);
                }
                update.set("embedded", property.embedded);
                update.set("width", property.width);
                update.set("height", property.height);

                int id = property.id;
                // Id 0 marks a new property, and inserted() supplies the generated id; otherwise
                // the row with the remembered id is updated.
                if (property.id == 0) {
                    id = update.inserted();
                } else {
                    update.condition("id", property.id);
                    update.update();
                }
                // The shared property list is reloaded before the event is posted.
                OrderProperties.SELF.load(conn());
                fireOrderPropertyChanged();
                return Optional.of(id);
            } catch (SQLException e) {
                Log.write(e);
                messenger.showError("error.save");
            }
        }
        return Optional.empty();
    }

    private boolean isPackageServiceTypeSelected() {
        // Package scope with no service type shows a message and blocks saving.
        if (scope.getSelected() == OrderPropertyScope.PackageService && !serviceType.isSelected()) {
            showMessage("message.selectServiceType");
            return false;
        }
        return true;
    }

    private void fireOrderPropertyChanged() throws SQLException {
        SystemEvents.post(3, conn());
    }

    private OldOrderProperty createOrderProperty() {
        // Id and priority come from the edited property, or 0 for a new one. Width and height are
        // clamped to MAX_WIDTH and MAX_HEIGHT. The service type is passed for every scope, but
        // store writes it only for package scope.
        return new OldOrderProperty(prevProperty.defined() ? prevProperty.value().id : 0,
                name.getText(), scope.getSelected(), serviceType.getSelectedOpt(),
                type.getSelected(), defaultValue.getText(), embedded.isSelected(),
                Math.min(width.getInt(), MAX_WIDTH), Math.min(height.getInt(), MAX_HEIGHT),
                prevProperty.defined() ? prevProperty.value().priority : 0);
    }

    @Action
    public void scopeChanged() {
        // For other scopes the service type row is hidden, but its selection is kept.
        boolean isPackage = scope.getSelected() == OrderPropertyScope.PackageService;
        form.setRowVisibleWithComponent(serviceType, isPackage);
        resize();
    }
}
