/*
 * Catalog window that lists order properties of one state at a time, using the columns defined in
 * Columns. The archived checkbox flips currentState between Active and Archived, relabels and
 * rewires the state button between remove and restore, and reloads the table through the filters
 * criteria. Removing or restoring saves the selected row with its new state, posts event 3,
 * reloads the shared OrderProperties cache and, on success, drops the row from the table.
 * Drag-and-drop reordering rewrites every priority as the row's 1-based position and then follows
 * the same event-and-reload steps.
 */
package order;

import catalog.ObjectCatalogForm;

import common.db.Conn;
import common.db.Criteria;
import common.db.OrderBy;
import common.db.model.DbMetaProvider;
import common.swing.component.MyButton;
import common.swing.component.MyCheckbox;
import common.swing.component.table.TableUtils;
import common.swing.component.table.model.TableMetaColumn;
import common.swing.component.table.renderer.StyledRendererHandler;
import common.swing.component.table.renderer.StyledValue;
import common.swing.form.ComponentBar;
import common.swing.util.Colors;

import core.forms.ObjectCatalogContext;

import java.awt.Component;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import order.model.OrderProperty;
import order.model.OrderPropertyState;
import order.model.meta.OrderPropertyMeta;

import util.Messenger;

import static com.google.common.collect.Lists.newArrayList;
import static common.base.StreamUtils.zipWithIndex;
import static common.db.Criteria.eq;
import static common.swing.component.table.OrderingTableDropListener.installDndReordering;
import static common.swing.form.FormBuilder.GLUE;
import static common.swing.form.FormBuilder.UNRELATED_GAP;
import static core.utils.SystemEvents.post;
import static order.Dict.$;
import static order.model.OrderPropertyScope.PackageService;
import static order.model.meta.OrderPropertyMeta.Field.PackageServiceType;
import static order.model.meta.OrderPropertyMeta.Field.Priority;
import static order.model.meta.OrderPropertyMeta.Field.State;

public class OrderPropertyListForm
        extends ObjectCatalogForm<OrderProperty, OrderPropertyMeta> {

    public enum Columns implements TableMetaColumn<OrderProperty> {

        Scope,
        Service,
        Name,
        Type,
        DefaultValue;

        @Override
        public int width() {
            switch (this) {
                case Scope:
                    return 100;
                case Service:
                    return 180;
                case Type:
                    return 120;
                default:
                    return 0;
            }
        }

        @Override
        public String titleKey() {
            switch (this) {
                case Service:
                    return "serviceType";
                default:
                    return defaultTitleKey();
            }
        }

        @Override
        public Object getCustomValue(OrderProperty it) {
            // Only the Service column computes its own value, and only for PackageService
            // properties; every other case returns null here.
            switch (this) {
                case Service:
                    return it.scope == PackageService
                            ? defaultGetValue(PackageServiceType, it)
                            : null;
                default:
                    return null;
            }
        }

        @Override
        public Optional<StyledRendererHandler<OrderProperty>> styledValueRenderer() {
            // A Service cell shows the localized service name and, for services that
            // isMultiRowService accepts, the localized position in gray brackets; properties
            // outside PackageService scope get an empty value.
            switch (this) {
                case Service:
                    return Optional.of(orderProperty -> {
                        // The name is computed before the scope check, so defaultGetValue runs for
                        // every row, including rows that end up empty.
                        String serviceName = ObjectCatalogForm.convertEnumValue((Enum) defaultGetValue(PackageServiceType, orderProperty), Dict::$);
                        if (orderProperty.scope == PackageService) {
                            if (isMultiRowService(orderProperty)) {
                                return StyledValue.builder()
                                        .append(serviceName)
                                        .append("  (", Colors.GRAY)
                                        .append(ObjectCatalogForm.convertEnumValue(orderProperty.position, Dict::$), Colors.GRAY_HINT)
                                        .append(")", Colors.GRAY)
                                        .build();
                            } else {
                                return new StyledValue(serviceName);
                            }
                        } else {
                            return StyledValue.empty();
                        }
                    });
                default:
                    return Optional.empty();
            }
        }

        private boolean isMultiRowService(OrderProperty orderProperty) {
            // Flight, Bus, Train, Hotel and Insurance show a position next to the service name;
            // all other service types show only the name.
            switch (orderProperty.packageServiceType) {
                case Flight:
                case Bus:
                case Train:
                case Hotel:
                case Insurance:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Toggling this checkbox calls switchArchived, which changes the listed state and the meaning
     * of changeStateButton.
     */
    MyCheckbox archived = MyCheckbox.create(Dict.$("archivedPl"))
            .onChange(this::switchArchived);

    /**
     * Starts as remove because currentState starts as Active; switchArchived rewires it to restore
     * and back.
     */
    MyButton changeStateButton = MyButton.create(Dict.$("remove"))
            .onClick(this::remove);

    /**
     * The state whose rows the table shows; filters reads it, and only switchArchived changes it.
     */
    private OrderPropertyState currentState = OrderPropertyState.Active;

    public OrderPropertyListForm(DbMetaProvider dbNameProvider,
                                 ObjectCatalogContext context) {
        super(dbNameProvider, context);
    }

    @Override
    protected OrderPropertyMeta meta() {
        return OrderPropertyMeta.ORDER_PROPERTY;
    }

    @Override
    protected TableMetaColumn<OrderProperty>[] columns() {
        return Columns.values();
    }

    @Override
    public int getMinWidth() {
        return 750;
    }

    @Override
    public int getMinHeight() {
        return 450;
    }

    @Override
    protected Component topPanel() {
        return ComponentBar.of(
                addButton(),
                editButton(),
                UNRELATED_GAP,
                changeStateButton,
                UNRELATED_GAP,
                GLUE,
                updateButton()
        );
    }

    @Override
    protected ComponentBar bottomPanel() {
        return ComponentBar.of(
                archived,
                GLUE,
                messenger.getLabel(),
                GLUE,
                createCloseButton()
        );
    }

    @Override
    protected void initTable() {
        // Only one row can be selected, and remove and restore act on that row.
        table.setMultiSelectEnabled(false);
        table.setCellSelectionEnabled(false);
        table.setRowSelectionAllowed(true);
        // On drop, a copy of the rows has the item at index from moved to index to; for example
        // [A, B, C] dragged from 0 to 2 becomes [B, C, A]. Priorities are saved for that order,
        // and only on success is the on-screen table swapped to match.
        installDndReordering(table, (from, to) -> {
            List<OrderProperty> list = newArrayList(table.getRows());
            list.add(to, list.remove(from));
            execute(() -> this.reorder(list, conn()))
                    .onSuccessRun(() -> TableUtils.swap(from, to, table));
        });
    }

    private void reorder(List<OrderProperty> list, Conn conn) throws SQLException {
        // Each property gets priority index + 1, so [B, C, A] is saved as 1, 2, 3, with one update
        // per row before the event and the cache reload.
        for (OrderProperty property : zipWithIndex(list, (it, index) -> (OrderProperty) it.with(Priority, index + 1))) {
            dao().update(property, conn);
        }
        fireOrderPropertyChanged(conn);
        OrderProperties.SELF.load(conn);
    }

    @Override
    protected Criteria filters() {
        // Lists only rows whose State id equals currentState.
        return eq(State, currentState.getId(), dbMeta());
    }

    @Override
    protected OrderBy ordering() {
        // Uses the same ordering as OrderProperties, so the table follows the saved priorities.
        return OrderProperties.orderBy();
    }

    //*******************************************************************/
    //* Event handlers
    //*******************************************************************/
    public void remove() {
        // Does nothing without a selection; otherwise the user must confirm before the row is
        // archived.
        if (!table.getSelected().isPresent()) {
            return; //do nothing
        }
        if (!removeConfirmed()) {
            return;
        }
        changeState(OrderPropertyState.Archived);
    }

    public void restore() {
        // Unlike remove, restoring asks for no confirmation.
        if (!table.getSelected().isPresent()) {
            return; //do nothing
        }
        changeState(OrderPropertyState.Active);
    }

    public void switchArchived() {
        // Each call flips between the active and archived views, swaps the button's label and
        // handler to match, and reloads the table with the new filter.
        if (currentState == OrderPropertyState.Active) {
            currentState = OrderPropertyState.Archived;
            changeStateButton.setText(Dict.$("restore"));
            changeStateButton.onClick(this::restore);
        } else {
            currentState = OrderPropertyState.Active;
            changeStateButton.setText(Dict.$("remove"));
            changeStateButton.onClick(this::remove);
        }
        update();
    }

    //*******************************************************************/
    //* Internal methods
    //*******************************************************************/
    private void changeState(OrderPropertyState newState) {
        // Builds a copy of the selected property with the new State through with, and saves it
        // through execute. On success the row is removed from the table, because it no longer
        // matches the shown state.
        if (!table.selected().isPresent()) {
            showMessageText($("msg.selectOrderProperty"));
            return;
        }
        OrderProperty property = (OrderProperty) table.getSelectedItem().with(State, newState);
        Conn conn = conn();
        execute(() -> updateProperty(property, conn))
                .onSuccessRun(table::removeSelected);
    }

    private void updateProperty(OrderProperty item, Conn conn) throws SQLException {
        // The save, the event and the cache reload all run on the caller's connection, in that
        // order.
        dao().update(item, conn);
        fireOrderPropertyChanged(conn);
        OrderProperties.SELF.load(conn);
    }

    private boolean removeConfirmed() {
        // Its result decides in remove whether the selected row is archived.
        return Messenger.ask(
                $("msg.confirmRemove"),
                $("remove"),
                $("cancel"),
                this);
    }

    private void fireOrderPropertyChanged(Conn conn) throws SQLException {
        // Both write paths, changeState and reorder, post this event before reloading
        // OrderProperties.
        post(3, conn);
    }
}
