/*
 * Edit dialog for a single order property, laid out as labelled rows that are kept consistent as
 * the user changes selections. init connects the type, scope and service-type combos and the width
 * and height inputs to update methods that show, hide, enable or refill dependent controls.
 * putData runs the same updates when an existing property is loaded, and initNew applies the Order
 * scope for a new one. The combobox items, the popup flag and a checkbox-type default live outside
 * the bound fields and are written back in getData. After a save, stored reloads the shared
 * OrderProperties cache and posts a system event on the same connection.
 */
package order;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import common.base.StreamUtils;
import common.base.model.FieldMeta;
import common.base.model.ObjectBuilder;
import common.db.Conn;
import common.swing.component.MyButton;
import common.swing.component.MyCheckbox;
import common.swing.component.MyLabel;
import common.swing.component.MyTextArea;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.field.InputVerifier;
import beans.field.NumberField;
import common.swing.form.Field;
import common.swing.form.FormBuilder;
import common.swing.form.FormMode;
import common.swing.form.NewFormBuilder;
import common.swing.quickedit.QuickEdit;
import common.swing.window.Dialogs;

import core.forms.ObjectForm;
import core.forms.ObjectFormParams;
import core.utils.SystemEvents;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import order.model.OrderProperty;
import order.model.OrderPropertyPosition;
import order.model.OrderPropertyScope;
import order.model.OrderPropertyState;
import order.model.OrderPropertyType;
import order.model.ServiceType;
import order.model.meta.OrderPropertyMeta;

import static common.base.StreamUtils.sequence;
import static common.base.util.CollectionUtils.list;
import static common.swing.component.field.IntRangeVerifier.intRangeVerifier;
import static common.swing.form.FormBuilder.oneColumn;
import static common.swing.form.NewFormBuilder.oneFieldColumn;
import static common.swing.quickedit.QuickEdit.Position.DownLeft;
import static core.AppCore.isFree;
import static order.Dict.$;
import static order.OrderProperties.hasPaidFeatures;
import static order.model.OrderPropertyPosition.FirstRow;
import static order.model.OrderPropertyPosition.SecondRow;
import static order.model.OrderPropertyPosition.ThirdRow;
import static order.model.OrderPropertyScope.Order;
import static order.model.OrderPropertyScope.PackageService;
import static order.model.OrderPropertyType.TCheckbox;
import static order.model.OrderPropertyType.TCombobox;
import static order.model.OrderPropertyType.TDate;
import static order.model.OrderPropertyType.TEditableCombobox;
import static order.model.OrderPropertyType.TInt;
import static order.model.OrderPropertyType.TString;
import static order.model.meta.OrderPropertyMeta.Field.DefaultValue;
import static order.model.meta.OrderPropertyMeta.Field.Embedded;
import static order.model.meta.OrderPropertyMeta.Field.FlexWidth;
import static order.model.meta.OrderPropertyMeta.Field.Height;
import static order.model.meta.OrderPropertyMeta.Field.Name;
import static order.model.meta.OrderPropertyMeta.Field.PackageServiceType;
import static order.model.meta.OrderPropertyMeta.Field.Position;
import static order.model.meta.OrderPropertyMeta.Field.Priority;
import static order.model.meta.OrderPropertyMeta.Field.Scope;
import static order.model.meta.OrderPropertyMeta.Field.State;
import static order.model.meta.OrderPropertyMeta.Field.Type;
import static order.model.meta.OrderPropertyMeta.Field.Values;
import static order.model.meta.OrderPropertyMeta.Field.Width;

public class OrderPropertyForm extends ObjectForm.Simple<OrderProperty, OrderPropertyMeta, OrderPropertyMeta.Field> {

    /**
     * Holds the inverse of the entity's embedded flag: putData ticks it when the property is not
     * embedded, and getData stores embedded as its negation.
     */
    private final MyCheckbox outputOnPopup = MyCheckbox.create($("outputOnPopup"));
    /**
     * Shown in place of the normal default-value editor only for TCheckbox properties; ticked is
     * stored as "+" and unticked as an empty string.
     */
    private final MyCheckbox checkboxDefaultValue = MyCheckbox.create("").hidden();
    /**
     * Unit captions next to the width and height inputs; they start with 0 and updateUnits
     * rewrites them on every change so they follow the typed number.
     */
    private final MyLabel widthOfPixels = MyLabel.create($("ofPixels", 0));
    private final MyLabel heightOfLines = MyLabel.create($("ofLines", 0));

    /**
     * Opens the popup item editor; updateTypeDependent makes it visible only for the two combobox
     * types.
     */
    private final MyButton valuesButton = MyButton.button($("values"), this::showValuesEditor)
            .comboSized().hidden();

    /**
     * Newline-separated combobox items kept outside the form fields: putData loads them, the popup
     * editor replaces them with sanitized text, and getData saves them. A new property starts with
     * no items.
     */
    private String values = "";

    public OrderPropertyForm(ObjectFormParams<OrderProperty> params) {
        super(params);
    }

    @Override
    protected OrderPropertyMeta meta() {
        return OrderPropertyMeta.ORDER_PROPERTY;
    }

    @Override
    public int getMinWidth() {
        return 450;
    }

    @Override
    protected NewFormBuilder form() {
        // Only Name, Position and FlexWidth take whole rows; the other fields share a row with
        // their label and with extra controls (values button, checkbox default, unit captions)
        // whose visibility changes with the type.
        Field name = field(Name).mediumSize();
        Field type = field(Type);
        Field scope = field(Scope);
        Field serviceType = field(PackageServiceType);
        Field defaultValue = field(DefaultValue);
        Field width = field(Width);
        Field height = field(Height);
        Field flexWidth = field(FlexWidth);
        Field position = field(Position);

        NewFormBuilder builder = oneFieldColumn();

        builder.row(name);

        builder.row()
                .cell($_(Type))
                .cell()
                .grow(type)
                .fixed(valuesButton).enableGapUpdate()
                .end()
                .newline();

        // The service type sits beside scope in one cell; updateScopeDependent hides it unless the
        // scope is PackageService.
        builder.row()
                .cell($_(Scope))
                .cell()
                .grow(scope)
                .grow(serviceType)
                .end()
                .newline();

        builder.gapRow();
        builder.row()
                .cell($_(DefaultValue))
                .cell()
                .fixed(checkboxDefaultValue)
                .grow(defaultValue).enableGapUpdate()
                .end()
                .newline();

        builder.row()
                .cell($_(Width))
                .cell()
                .fixed(width)
                .fixed(widthOfPixels)
                .glue()
                .end()
                .newline();

        builder.row()
                .cell($_(Height))
                .cell()
                .fixed(height)
                .fixed(heightOfLines)
                .glue()
                .end()
                .newline();

        builder.gapRow();
        builder.row(position);
        builder.row(flexWidth);
        // skip() leaves the label column empty so the popup checkbox lines up under the editors.
        builder.row().skip().cell(this.outputOnPopup).newline();

        return appendSeparatorAndBottomBarTo(builder);
    }

    @Override
    protected void init() {
        Field<MyCombobox, ?> type = field(Type);
        Field<MyCombobox, ?> scope = field(Scope);
        Field<MyCombobox, ?> serviceType = field(PackageServiceType);
        Field<NumberField, ?> width = field(Width);
        Field<NumberField, ?> height = field(Height);
        type.withEditor(
                (MyCombobox combobox) -> combobox.onSelectionChange((Consumer<OrderPropertyType>) this::updateTypeDependent)
        );
        scope.withEditor(
                (MyCombobox combobox) -> combobox.onSelectionChange((Consumer<OrderPropertyScope>) this::updateScopeDependent)
        );
        serviceType.withEditor(
                (MyCombobox combobox) -> combobox.onSelectionChange((Consumer<ServiceType>) this::updateServiceTypeDependent)
        );
        width.withEditor(
                (NumberField field) -> field.onChange(it -> updateUnits(field, "ofPixels", widthOfPixels))
        );
        height.withEditor(
                (NumberField field) -> field.onChange(it -> updateUnits(field, "ofLines", heightOfLines))
        );
    }

    @Override
    protected List<? extends InputVerifier> inputVerifiers() {
        Field width = field(Width);
        Field height = field(Height);
        Optional<NumberField> widthField = width.editorComponent();
        Optional<NumberField> heightField = height.editorComponent();
        return sequence(list(
                widthField.map(it -> intRangeVerifier(20, 300).install(it)),
                heightField.map(it -> intRangeVerifier(1, 10).install(it))
        ))
                .orElseGet(Collections::emptyList);
    }

    @Override
    protected void initNew() {
        updateScopeDependent(Order);
    }

    private void updateUnits(NumberField field, String key, MyLabel label) {
        // For example, a width of 120 sets the caption to the text for key ofPixels with argument
        // 120.
        label.setText($(key, field.getInt()));
    }

    private void updateScopeDependent(OrderPropertyScope scope) {
        // Position applies only to package-service properties, so for any other scope the field is
        // disabled and its value cleared.
        boolean packageService = scope == PackageService;
        field(PackageServiceType).setVisible(packageService);
        field(Position).setEnabled(packageService);
        if (!packageService) {
            field(Position).clear();
        }
    }

    private void updateTypeDependent(OrderPropertyType type) {
        // TString enables width and height; TInt and both combobox types enable width only; TDate
        // and TCheckbox enable neither and also disable flex width. TCheckbox swaps the
        // default-value editor for checkboxDefaultValue. The unit captions follow the width and
        // height rules, and the values button appears only for combobox types.
        boolean string = type == TString;
        boolean numeric = type == TInt;
        boolean combobox = type == TCombobox || type == TEditableCombobox;
        boolean date = type == TDate;
        boolean checkbox = type == TCheckbox;
        field(DefaultValue).editor().setVisible(!checkbox);
        checkboxDefaultValue.setVisible(checkbox);

        field(Width).setEnabled(string || numeric || combobox);
        field(Height).setEnabled(string);
        field(FlexWidth).setEnabled(!date && !checkbox);

        widthOfPixels.setVisible(string || numeric || combobox);
        heightOfLines.setVisible(string);
        valuesButton.setVisible(combobox);
    }

    private void updateServiceTypeDependent(ServiceType serviceType) {
        // Refills the Position combo with the rows allowed for the service; putData calls this
        // before selecting the stored position so that position is in the list.
        field(Position).withEditor(comboBox ->
                ((MyCombobox<OrderPropertyPosition>) comboBox).setAll(getPositions(serviceType))
        );
    }

    private Collection<OrderPropertyPosition> getPositions(ServiceType serviceType) {
        // Flight and Bus offer three rows, Hotel and Visa two, and every other service type only
        // FirstRow.
        switch (serviceType) {
            case Flight:
            case Bus:
                return list(
                        FirstRow,
                        SecondRow,
                        ThirdRow
                );
            case Hotel:
            case Visa:
                return list(
                        FirstRow,
                        SecondRow
                );
            default:
                return list(FirstRow);
        }
    }

    @Override
    protected FormMode getFormMode() {
        return FormMode.Edit;
    }

    @Override
    public String getHint(OrderPropertyMeta.Field field) {
        // Only the package service type field has a hint of its own; all other fields use the
        // parent's.
        switch (field) {
            case PackageServiceType:
                return $("chooseServiceType");
            default:
                return super.getHint(field);
        }
    }

    @Override
    protected String getDuplicateMessage(String message) {
        // When the message contains the fixed text checked here, everything from its last comma
        // onward is cut before the message is put into the localized duplicate text; for example
        // "A, B, C" becomes "A, B".
        if (message.contains("\u0417\u0430\u044f\u0432\u043a\u0430")) {
            message = message.substring(0, message.lastIndexOf(","));
        }
        return $("msg.orderPropertyDuplicatedFound", message);
    }

    @Override
    protected List<FieldMeta> requiredFields() {
        // Reads the scope currently selected in the combo, taking Order when nothing is selected
        // or the editor is absent, and drops PackageServiceType from the required list for every
        // scope except PackageService, where that field is visible.
        OrderPropertyScope scope = (OrderPropertyScope) field(Scope).<MyCombobox<OrderPropertyScope>>editorComponent()
                .flatMap(MyCombobox::selected)
                .orElse(Order);

        return scope == PackageService
                ? super.requiredFields()
                : StreamUtils.filter(super.requiredFields(), it -> it != PackageServiceType);
    }

    @Override
    protected void putData(OrderProperty property) {
        values = property.values;
        outputOnPopup.setSelected(!property.embedded);

        // Only "+" on a TCheckbox property ticks the box; any other value or type leaves it
        // unticked.
        checkboxDefaultValue.setSelected(property.type == TCheckbox && "+".equals(property.defaultValue));

        updateTypeDependent(property.type);
        updateScopeDependent(property.scope);
        updateServiceTypeDependent(property.packageServiceType);
        field(Position).withEditor(combobox -> ((MyCombobox<?>) combobox).setSelectedItem(property.position));
    }

    @Override
    protected void getData(ObjectBuilder<OrderProperty, OrderPropertyMeta> builder) {
        builder.addField(Embedded, !outputOnPopup.isSelected());
        builder.addField(State, prev(it -> it.state).orElse(OrderPropertyState.Active));
        builder.addField(Values, values);
        builder.addField(Priority, prev(it -> it.priority).orElse(0));

        OrderPropertyScope scope = builder.getEnumValue(Scope, OrderPropertyScope.values(), Order);
        // For every scope except PackageService the service type is written as Flight, regardless
        // of what the hidden combo holds.
        if (scope != PackageService) {
            builder.addField(PackageServiceType, ServiceType.Flight);
        }

        // An empty type selection counts as TString. Only for TCheckbox is the default value taken
        // from the checkbox, as "+" or an empty string.
        OrderPropertyType type = (OrderPropertyType) field(Type).getOptValue().orElse(OrderPropertyType.TString);
        if (type == TCheckbox) {
            builder.addField(DefaultValue, checkboxDefaultValue.isSelected() ? "+" : "");
        }
    }

    @Override
    protected void stored(OrderProperty value, Conn conn) throws SQLException {
        // Reloads the shared property cache on the same connection as the save, then posts event 3
        // on it.
        OrderProperties.SELF.load(conn);
        SystemEvents.post(3, conn);
    }

    private void showValuesEditor() {
        // Shows a seven-row text area, filled with the current items, in a popup below the values
        // button; the QuickEdit callback stores the sanitized text back into values.
        MyTextArea area = MyTextArea.create(7);
        area.setText(values);
        FormBuilder builder = oneColumn();
        builder.field(label("msg.inputComboboxItems")
                .grayed()
                .fontSize(9)
        );
        builder.setRowGap("2px");
        builder.field(area);
        QuickEdit.builder(builder, valuesButton, () -> values = sanitize(area.getText()))
                .width(300)
                .position(DownLeft)
                .show(valuesButton);
    }

    private String sanitize(String text) {
        // Trims each line and drops the empty ones; for example " a\n\n b \n" becomes "a\nb".
        List<String> list = Splitter.on("\n")
                .omitEmptyStrings()
                .trimResults()
                .splitToList(text);

        return Joiner.on("\n").join(list);
    }

    @Override
    protected boolean isValidated(OrderProperty entity) {
        // When isFree() holds and hasPaidFeatures reports the entity, a message is shown and
        // validation fails; otherwise it passes.
        if (isFree() && hasPaidFeatures(entity)) {
            Dialogs.message(
                    $("msg.newOrderPropertiesInFree"),
                    getComponent()
            );
            return false;
        }
        return true;
    }
}
