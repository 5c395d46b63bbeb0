/*
 * Edits one travel-agency order document in a Swing form: client (private or corporate),
 * advertising or referrer, countries, tour dates, tourists and one tab per package service.
 * Package panels report cost and currency changes back through the PackagePanelParent callbacks,
 * and the form recomputes client and supplier payment figures from the loaded `paid` balance.
 * save() runs in one transaction. It first writes derived fields, then saves the base document,
 * then links saved ids, generates the number and writes summaries. Printing, mailing, file
 * attachments and digital signing all call save() first through prepareToPrint or saveOrder, so
 * they always work on a stored order.
 */
package agent.order;

import agent.Agent;
import agent.TourfxApp;
import agent.conf.SupportedCountry;
import agent.docsign.DocSignTemplate;
import agent.docsign.PreparedOrder;
import agent.docsign.SignedDocument;
import agent.docsign.SignedDocuments;
import agent.docsign.SimpleDigitalSignature;
import agent.order.OrderValues.Type;
import agent.order.payment.AgentOrderInfo;
import agent.order.payment.Cost;
import agent.order.payment.Paid;
import agent.order.payment.PaymentBalanceFinder;
import agent.order.payment.ServiceInfo;
import agent.order.tourvisor.TourvisorOrderSync;
import agent.order.tourvisor.TourvisorParser;
import agent.order.tourvisor.model.Order;

import base.doc.DocumentDataProvider;
import base.doc.DocumentNumberControl;
import base.files.AttachContext;
import base.files.AttachedFileDao;
import base.files.FileAttachment;
import base.files.model.AttachedFile;
import base.files.model.FileContext;
import base.reporting.PrintItem;
import base.reporting.PrintMenu;
import base.reporting.ReportBuilder;
import base.reporting.ReportManager;
import base.reporting.model.PrintDocumentType;
import base.reporting.model.ReportFormat;
import base.reporting.model.ReportOutput;
import base.reporting.model.ReportOutputType;
import base.reporting.model.ReportState;
import base.util.PhoneFormatter;

import beans.FieldFolder;
import beans.LookupField;
import beans.button.DocumentStateController;
import beans.button.StatefulAction;
import beans.combobox.DBComboBox;
import beans.field.DateField;
import beans.field.ReferenceField;
import beans.field.TextArea;

import bl.AfterActionHandler;
import bl.BL;
import bl.BeforeActionHandler;
import bl.Configuration;
import bl.Transition;

import changelog.ChangelogSession;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.jgoodies.forms.layout.CellConstraints;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.JideTabbedPane;

import common.base.Currency;
import common.base.Either;
import common.base.ExceptionalRunnable;
import common.base.HasId;
import common.base.Money;
import common.base.Try;
import common.base.date.DateUtils;
import common.base.util.Locales;
import common.base.util.StringUtils;
import common.date.OptDate;
import common.db.Conn;
import common.db.SqlSelect;
import common.db.impl.IntFilter;
import common.db.schema.DataSchema;
import common.db.schema.ObjectSchema;
import common.forms.InlineMessenger;
import common.swing.Resources;
import common.swing.component.MyButton;
import common.swing.component.MyFlatButton;
import common.swing.component.MyLabel;
import common.swing.component.MyLinkButton;
import common.swing.component.MyTextArea;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.combobox.TreeCombobox;
import beans.field.NumberField;
import common.swing.component.table.renderer.DateRenderer;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.quickedit.QuickEdit;
import common.swing.util.Colors;
import common.swing.util.FileDrop;
import common.swing.util.MySwingWorker;
import common.swing.util.ResultListener;
import common.swing.util.Swing;
import common.swing.window.Dialogs;
import common.swing2.ListLoader;

import core.AppCore;
import core.forms.Form;
import core.model.Role;
import core.model.TourfxFeature;
import core.utils.ComboboxEnhancer;
import core.utils.TreeComboboxEnhancer;

import customer.CrmDao;
import customer.CrmProc;
import customer.CustomerCatalogForm;
import customer.CustomerDao;
import customer.CustomerForm;
import customer.TourSearchDao;
import customer.corporate.CorporateCustomerDao;
import customer.corporate.model.BaseCorporateCustomer;
import customer.corporate.model.CorporateCustomerContract;
import customer.dao.AdvDao;
import customer.model.Adv;
import customer.model.BaseCustomer;
import customer.model.CustomerBrief;
import customer.model.CustomerIntPassport;
import customer.model.CustomerState;
import customer.model.CustomerSummary;
import customer.model.Passport;

import zendatro.dao.CampBookingDao;
import zendatro.dao.CampDao;

import document.DocumentForm;
import document.DocumentTable;
import document.DocumentTableListener;
import document.model.Document;
import document.model.DocumentList;

import filter.model.BooleanFilter;
import filter.model.ComplexFilter;
import filter.model.ValueFilter;

import financial.calc.ServiceId;
import financial.dao.LanbevioRateDao;
import financial.invoice.InvoiceEntry;
import financial.invoice.InvoiceEntryCreator;
import financial.model.SupplierInvoice;
import financial.model.LanbevioRate;

import forms.FastFormContext;
import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormManager;
import forms.FormMode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.PointerInfo;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

import mailing.SendSmsPopup;
import mailing.model.MessageContext;

import order.CompositeAmount;
import order.CountryProvider;
import order.Dict;
import order.OrderCancelData;
import order.OrderCancelLists;
import order.OrderSmsSupport;
import order.OrderSummaryCreator;
import order.OrderSummaryJson;
import order.PackageState;
import order.TravelerOrderState;
import order.dao.OrderDao;
import order.dao.ReferrerDao;
import order.dao.TouristDao;
import order.model.AdvanceBooking;
import order.model.OrderProperty;
import order.model.OrderPropertyScope;
import order.model.OrderSummary;
import order.model.Referrer;
import order.output.OrderPrint;
import order.output.OrderPrintItem;
import order.output.OrderPrintItems;
import order.output.PrintAgentOrder;
import order.output.PrintAgreement;
import order.output.PrintExcelDocument;
import order.output.PrintGuaranteeLetter;
import order.output.PrintPreagreement;
import order.output.PrintWordDocument;
import order.pack.BusService;
import order.pack.FlightService;
import order.pack.HotelService;
import order.pack.PackagePanel;
import order.pack.PackagePanelParent;
import order.pack.PackageService;
import order.pack.Tourist;
import order.pack.TouristSync;
import order.pack.VisaService;
import order.pack.VisaState;
import order.property.OrderPropertyEditor;
import order.property.OrderPropertySync;
import order.service.OrderServiceType;
import order.service.ServiceType;
import order.tourist.OrderTourist;
import order.tourist.TouristListParser;
import order.tourist.TouristUtils;

import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.jxlayer.plaf.AbstractLayerUI;

import report.ReportUtils;

import tourism.CountryPassportGaps;
import tourism.beans.PeriodPanel;
import tourism.conf.numerator.Numerator;
import tourism.dao.CountryNameDao;
import tourism.dao.DepartureCitiesDao;
import tourism.dao.UserDao;
import tourism.model.Country;
import tourism.model.CountryName;
import tourism.model.LegalEntityBase;
import tourism.model.Location;
import tourism.model.PersonType;
import tourism.tourml.model.WithId;

import util.CurrencyUtils;
import common.base.IdName;
import util.Log;
import util.Mail;
import util.Messenger;
import util.Util;
import util.datetime.DateFormat;
import util.datetime.DateUtil;
import util.sql.SqlUpdate;

import validation.ChangeListener;

import static base.reporting.model.ReportFormat.MsOffice;
import static base.reporting.model.ReportFormat.Pdf;
import static base.reporting.model.ReportOutputType.RevealFile;
import static base.reporting.model.ReportOutputType.View;
import static common.swing.form.FormBuilder.GLUE;
import static common.swing.form.FormBuilder.UNRELATED_GAP;
import static common.swing.form.FormBuilder.combine;
import static common.swing.form.FormBuilder.conditional;
import static common.swing.form.FormBuilder.grid;
import static common.swing.form.FormBuilder.grow;
import static common.swing.util.Swing.menuItem;
import static common.swing.util.Swing.showPopupMenu;
import static customer.Dict.$;
import static java.util.Optional.empty;
import static java.util.stream.Collectors.toList;
import static order.TravelerOrderState.Active;
import static order.TravelerOrderState.Archived;
import static order.TravelerOrderState.Booked;
import static order.TravelerOrderState.Cancelled;
import static order.TravelerOrderState.Confirmed;
import static order.TravelerOrderState.DocumentsGiven;
import static order.TravelerOrderState.DocumentsReady;

/**
 * Заявка агенства
 *
 */
public class AgentOrderForm extends DocumentForm implements PackagePanelParent, DocumentDataProvider,
        OrderPropertySync.PropertyTableProvider, CountryProvider {
    /**
     * Number control for the order. Its text reaches the "number" column only through
     * setOrderNumber, and not at all for an id numerator. initOrderNumber makes every edit of it
     * refresh the window title.
     */
    DocumentNumberControl num = new DocumentNumberControl(this);
    DateField orderDate = new DateField();
    DateField tourStart = new DateField();
    DateField tourEnd = new DateField();
    /**
     * Built in build() around the bound tourStart and tourEnd fields, so it is null until build()
     * has run.
     */
    PeriodPanel periodPanel;
    /**
     * initAdv fills it with Adv.undefined first and then the flattened tree, so the low-lit first
     * row is the "not set" choice.
     */
    TreeCombobox<Adv> advTree = new TreeCombobox<Adv>().lowlightFirst();
    DBComboBox legalEntity = new DBComboBox();
    DBComboBox manager = new DBComboBox();
    /**
     * CustomerField limits the lookup to the user's own customers when restricted, checks the
     * licence on add, and can run extra validation before accepting a value.
     */
    LookupField customer = new CustomerField();
    LookupField corporateCustomer = new LookupField();
    MyCombobox<CorporateCustomerContract> corporateCustomerContract = MyCombobox.<CorporateCustomerContract>create().width(120);
    /**
     * Shown and hidden together with corporateCustomer. isCorporateCustomer reads only
     * corporateCustomer's visibility, so these toggles also switch the whole form's client mode.
     */
    ComponentBar corporateCustomerBar = ComponentBar.of(grow(corporateCustomer),
            MyLabel.create("Дог.").grayed(),
            1, corporateCustomerContract);
    JLabel customerLabel = createLabel("label.client");
    /**
     * The flat button opens the private/company menu, which switches the client mode.
     */
    JButton customerSelectorButton = Swing.lookupFlatButton(this::showCustomerSelectorMenu);
    JLabel advLabel = label("advertising");
    /**
     * The flat button switches the advertising slot between the advertising tree and the referrer
     * combobox.
     */
    JButton advSelectorButton = Swing.lookupFlatButton(this::showAdvSelectorMenu);
    MyCombobox<Referrer> referrer = MyCombobox.create();
    JLabel countryLabel = createLabel("label.country");
    LookupField country = new LookupField();
    JLabel countries = new JLabel();
    FieldFolder countryFolder = new FieldFolder();
    MyCombobox<Location> departureCity = MyCombobox.<Location>create().width(80);
    /**
     * Link label whose HTML text updateTouristCount rewrites; clicking it opens the
     * adults/children editor.
     */
    MyLinkButton numberOfTourists = MyLinkButton.linkButton(Dict.$("tourists"),
            this::showNumTouristsEditor);
    DocumentTable touristTable = new TouristTable();
    /**
     * Only visible while updateTouristCount sees at least one tourist.
     */
    MyButton quiQuoExportButton = MyButton.create("  Экспорт  ")
            .onClick(this::exportToQuiQuo);
    /**
     * PrintMenu asks these three suppliers on demand: the item list, the handler for each output
     * kind, and whether the user may produce PDF only.
     */
    PrintMenu printMenu = new PrintMenu(this::getPrintItems, this::printActions, this::isPdfOnly);
    JButton actionButton = new JButton(getText("button.actions"));
    /**
     * Emptied and refilled by updateActionPopup on every mouse press on actionButton, so item
     * states follow the current document state.
     */
    JPopupMenu actionsPopup = new JPopupMenu();
    /**
     * Hidden in initControls and handed to every PackagePanel, which controls when it shows.
     */
    JButton undoButton = Swing.setForeground(
            Resources.createLinkButton("undo", this), Colors.MILD_BLUE);
    JideTabbedPane packTabs = Swing.tabPane();
    /**
     * Package panels in tab order; index 0 is the first package, which referrer commission,
     * payment checks and source import all use.
     */
    List<PackagePanel> packages = Lists.newArrayList();
    /**
     * Maps each panel to its traveler_order_services row. addPackage and removePackage keep it in
     * step with `packages`.
     */
    Map<PackagePanel, Document> packageDocuments = Maps.newHashMap();
    /**
     * One instance shared with every PackagePanel. It turns tourist table rows into Tourist
     * objects for package services and hands back the same objects on removal.
     */
    private TouristSync touristSync = new TouristSync();
    /**
     * Client total and supplier amounts per service id. It starts empty and is replaced by
     * loadPaymentInfo or reloadPaymentInfo; until then every paid figure is zero.
     */
    private Paid paid = new Paid(new CompositeAmount(), Collections.emptyMap());
    /**
     * Set by updateSupplierAmounts as a percent (100 means fully paid); save rounds it HALF_UP to
     * an int.
     */
    private BigDecimal supplierPaidPercent = BigDecimal.ZERO;
    /**
     * Read by the layer painter to choose the watermark. build() and updateOrderState refresh it
     * from the document.
     */
    private TravelerOrderState state = TravelerOrderState.Undefined;
    private final boolean featuresCamp = AppCore.featuresCamp();
    /**
     * Wraps the whole form panel so the state watermark can be painted over it; its UI is replaced
     * in build().
     */
    private JXLayer<JComponent> layer;
    private final OrderPropertyEditor propertyEditor = OrderPropertyEditor.create(OrderPropertyScope.Order);
    /**
     * Keeps the embedded property editor and the traveler_order_properties table (reached through
     * getPropertyTable) in step.
     */
    private final OrderPropertySync orderPropertySync = new OrderPropertySync(propertyEditor, this);
    private JButton addClientButton = createAddClientButton();
    private JButton editClientButton = Swing.button(icon("edit.png"), "", this::editClient)
            .fieldSized().disabled();
    private JButton addCustomerToTouristsButton = Swing.button(Dict.$("addCustomer"),
            this::addCustomerToTourists);
    private MyLabel clientInfoLabel = MyLabel.create().grayed();
    private ComponentBar clientInfoBar = new ComponentBar(new JLabel(" "));
    private Optional<BaseCorporateCustomer> corporateCustomerValue = empty();
    private Optional<BaseCustomer> customerValue = empty();
    /**
     * True only while selectCustomerType clears the inactive lookup. The change listeners then
     * skip updateClientInfo instead of reloading data for a value about to be saved as empty.
     */
    private boolean lockClientInfoUpdate;
    /**
     * Text of the last discarded SMS, offered again the next time the SMS popup opens.
     */
    private String lastSms = "";
    /**
     * Order source text after an edit that parsed in modifyBySource. When not empty, save stores
     * it as imported data and showOrderSource shows it instead of reloading.
     */
    private String editedSource = "";
    /**
     * FileAttachment pulls its contexts, default context, client e-mail and connection from this
     * form lazily, so it follows later client or tourist changes.
     */
    private final FileAttachment fileAttach = new FileAttachment(this::attachContexts, this::attachContextToSelect,
            this::customerEmail, this::conn);
    /**
     * The signature component reaches the order only through these callbacks. saveOrder stores and
     * checks the order, addSentDocuments and updateSignedDocuments persist signed_documents rows,
     * and onPosted reloads attached files.
     */
    private final SimpleDigitalSignature simpleDigitalSignature = new SimpleDigitalSignature(
            this::getDocSignTemplates, this::getSignedDocuments, this::getId, this::conn,
            this::getComponent, this::saveOrder, this::addSentDocuments, this::updateSignedDocuments,
            this::onPosted);
    /**
     * Customer id as loaded. After a save where the private customer changed or the order became
     * corporate, updatePreviousCustomer drops this order from that customer's summary.
     */
    private int loadedCustomerId;
    /**
     * Tour dates as of the previous change. updateServiceDates only moves service starts or ends
     * that still equal these values; everything else counts as edited by hand.
     */
    private OptDate lastStart = OptDate.noDate();
    private OptDate lastEnd = OptDate.noDate();
    private StatefulAction cancelAction;
    /**
     * Filled by the cancellation dialog result just before cancelAction runs, passed into the
     * customer summary on save, and cleared when the order is resumed.
     */
    private Optional<OrderCancelData> cancelData = empty();

    /**
     * lockOrder toggles editability of these fields.
     */
    JTextComponent[] editables = {
        orderDate, tourStart, tourEnd
    };

    /**
     * lockOrder sets these reference fields read-only.
     */
    ReferenceField[] refFields = {
        legalEntity, manager, customer, corporateCustomer, country
    };

    /**
     * lockOrder disables these controls.
     */
    JComponent[] disableable = {
            customerSelectorButton, advSelectorButton, advTree, corporateCustomerContract, referrer,
        departureCity, addCustomerToTouristsButton
    };

    @Override
    public int getId() {
        return document.getId();
    }

    @Override
    public String getPersistedNumber() {
        return document.getString("number");
    }

    @Override
    public Form getForm() {
        return this;
    }

    /**
     * Delegates to trySave from the base form, not to save(), so the base class's save handling
     * wraps the call.
     */
    @Override
    public boolean saveDocument() {
        return trySave();
    }

    /**
     * Tourist table that passes the tour's passport type to forms it opens, so new or
     * multi-selected tourists are edited as domestic or international to match isDomesticTour.
     */
    private class TouristTable extends DocumentTable {
        @Override
        protected FormContext createContextForNewDocument(ObjectSchema schema) {
            FormContext context = super.createContextForNewDocument(schema);
            context.setParam("passport_type", getPassportType());
            return context;
        }

        @Override
        protected FormContext getContextForMultiselect(String name) {
            FormContext context = super.getContextForMultiselect(name);
            context.setParam("passport_type", getPassportType());
            return context;
        }

        /**
         * For tourists whose passport type is not International, the full-name column shows the
         * short name and the name column is blank. A domestic tourist "Ivanov I." therefore
         * appears once, under full name.
         */
        @Override
        protected Object getColumnValue(Document doc, String column) {
            switch (column) {
            case "full_name_label":
                if (getPassportType(doc) != TouristPassportType.International) {
                    return doc.getValueForTable("name_label");
                }
                break;
            case "name_label":
                if (getPassportType(doc) != TouristPassportType.International) {
                    return "";
                }
                break;
            }
            return super.getColumnValue(doc, column);
        }

        /**
         * Tourists linked to a customer open on that customer's passport tab. Unlinked tourists
         * are loaded and opened in the tourists form as a child with their own passport type; a
         * load error is only logged.
         */
        @Override
        public void edit() {
            Document doc = (Document) getSelectedItem();
            if (doc == null) {
                return;
            }
            int customerId = doc.getInt("tourist.customer");
            if (customerId != 0) {
                CustomerForm.openPassportTab(customerId, this, conn());
            } else {
                int touristId = doc.getInt("tourist");
                try {
                    new TouristDao().load(touristId, conn()).ifPresent(tourist -> {
                        FastFormContext context = FastFormContext.context(this, tourist);
                        context.setChild();
                        context.setParam("passport_type", tourist.passportType);
                        FormManager.open("tourists", touristId, context);
                    });
                } catch (SQLException e) {
                    Log.write(e);
                }
            }
        }

        /**
         * When a customer form closes, reloads the tourist of the first row bound to that customer
         * so the row shows the edited passport data. Other forms fall through to the default
         * handling.
         */
        @Override
        public void openedFormClosed(FormClosedEvent event) {
            if ("customers".equals(event.getObjectName())
                    && event.getContext() instanceof FastFormContext) {
                FastFormContext ffc = (FastFormContext) event.getContext();
                if (ffc.baseModel.isPresent()) {
                    int customerId = ((BaseCustomer) ffc.baseModel.get()).id;
                    Optional<Document> doc = getRows().stream()
                        .filter(row -> row.getInt("tourist.customer") == customerId)
                        .findFirst();
                    if (doc.isPresent()) {
                        int touristId = doc.get().getInt("tourist");
                        try {
                            new TouristDao().load(touristId, conn()).ifPresent(tourist ->
                                handleChildRef(TouristForm.createDocument(touristId, tourist)));
                        } catch (SQLException e) {
                            Log.write(e);
                        }
                    }
                }
            } else {
                super.openedFormClosed(event);
            }
        }

        /**
         * Exports only tourists present as rows; with none, nothing happens. The wait cursor is
         * driven by the exporter's start/finish notifications instead of a try/finally here.
         */
        @Override
        public void exportToExcel() {
            List<Integer> ids = getRows().stream()
                    .map(doc -> doc.getInt("tourist"))
                    .collect(toList());
            if (ids.isEmpty()) {
                return;
            }
            TouristListExport.Notifications notifications = new TouristListExport.Notifications() {
                @Override
                public void start() {
                    showWaitCursor();
                }

                @Override
                public void finish() {
                    showDefaultCursor();
                }
            };
            new TouristListExport(hasIntPassports(), notifications, AgentOrderForm.this::conn, this)
                    .exportAll(ids);
        }
    }

    private class CustomerField extends LookupField {
        /**
         * With the own-customers-only restriction, the lookup is filtered to customers whose
         * manager is the current user.
         */
        private CustomerField() {
            if (TourfxApp.userRestrictions().ownCustomersOnly) {
                setFilter(IntFilter.create("manager", AppCore.currentUserId()));
            }
        }

        /**
         * Opens the new-client form with called-from-order set. Without a licence, corporate
         * clients are refused with a message, and private clients go through the trial-mode check,
         * which decides whether to run the same opener.
         */
        @Override
        public void add(ObjectSchema schema) {
            hidePopup();
            Runnable run = () -> {
                ImmutableMap<String, Object> params = ImmutableMap.of("called-from-order", true);
                FormManager.self.openForm(schema, FormMode.FORM, 0, new FormContext(this, params));
            };
            if (AppCore.isLicensed()) {
                run.run();
            } else {
                if ("corporate_customers".equals(schema.getName())) {
                    Messenger.message(base.Dict.$("message.needLicense"), this);
                } else {
                    CustomerCatalogForm.checkTrialMode(run, conn(), AgentOrderForm.this);
                }
            }
        }

        @Override
        public void edit() {
            if (isClear()) {
                return;
            }
            // The wait cursor is restored in finally, so an exception from CustomerForm.open
            // cannot leave it stuck.
            editButton.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            try {
                CustomerForm.open(getID(), conn());
            } finally {
                editButton.setCursor(Cursor.getDefaultCursor());
            }
        }

        /**
         * On the isBlueLagoon instance, picking a customer validates required fields
         * asynchronously and returns false at once. The value is set later only if nothing is
         * missing. Otherwise the missing fields are named in RequiredField declaration order and
         * the customer form opens for completion.
         */
        @Override
        protected boolean setCurrentValue(int id, ObjectSchema schema) {
            if (isBlueLagoon() && "customers".equals(schema.getName())) {
                exec(() -> OrderCustomerValidator.validate(id, conn()))
                .onSuccess(missingFields -> {
                    if (missingFields.isEmpty()) {
                        super.setCurrentValue(id, schema);
                    } else {
                        List<String> localizedFields = Stream
                                .of(OrderCustomerValidator.RequiredField.values())
                                .filter(missingFields::contains)
                                .map(f -> Dict.$(StringUtils.uncapitalize(f.name())))
                                .collect(toList());
                        Messenger.message(Dict.$("msg.fillCustomerFields",
                                Joiner.on(", ").join(localizedFields)),
                                AgentOrderForm.this.getComponent());
                        CustomerForm.open(id, this, conn());
                    }
                });
                return false;
            } else {
                return super.setCurrentValue(id, schema);
            }
        }
    }

    /**
     * Domestic only when the order has exactly one country and that country's name is accepted by
     * TouristPassportType.isDomestic; otherwise International.
     */
    private TouristPassportType getPassportType() {
        return
                isDomesticTour() ?
                TouristPassportType.Domestic : TouristPassportType.International;
    }

    private TouristPassportType getPassportType(Document doc) {
        return TouristPassportType.get(doc.getInt("tourist.passport_type"));
    }

    @Override
    public int getMinWidth() {
        return 1000;
    }

    /**
     * A new order gets the plain title. A saved order shows its number, or a title built from its
     * id when the number is empty or the numerator is id-based.
     */
    @Override
    public void updateDocumentTitle() {
        String title;
        if (document.isNew()) {
            title = getText("form.title");
        } else {
            String number = num.getNumber();
            title = number.isEmpty() || num.isIdNumerator() ? getText("form.titleWithNumber", document.getId()) : number;
        }
        setTitle(title);
    }

    /**
     * Lays out the order form row by row with FormBuilder, wraps the panel in a JXLayer that
     * paints a state watermark, and returns the layer as the form component. The departure-city
     * widgets appear only when configured or when the order already stores a city.
     */
    @Override
    protected JComponent build() {
        FormBuilder b = new FormBuilder("right:52dlu,$lcgap,fill:50dlu:grow(0.35),3px,24px,10px,fill:150dlu:grow(0.65)");
        b.setFieldComponentProvider(this);
        b.usePreciseLayout();
        // The order number and date share one composite row spanning two columns.
        b.complexFieldSpan(createLabel("label.orderNumber"), 2,
                num.documentNumber,
                createLabel("label.orderDate"), bind(orderDate, "date"));
        b.setRowGap("0px");
        b.field(num.numberGenErrorPanel, 2);
        b.skipColumns(3);
        b.compositeField(advLabel(), combine(advTree, referrer), GLUE,
                conditional(legalEntity.getItemCount() > 1, createLabel("label.legalEntity"), legalEntity),
                GLUE, getLabel("manager"), bindNoLoad(manager, "manager"));
        b.separator();
        b.setRowSpec(Swing.scaleByFontSize(20) + "px");
        b.field(clientLabel(), combine(customer, corporateCustomerBar));
        b.nextFieldColumn();
        b.field(combine(addClientButton, editClientButton));
        b.firstColumn();
        b.setRowGap("1px");
        b.setRowHeight("5px");
        b.field(clientInfoLabel, 1, 2);
        b.nextColumn();
        b.field(clientInfoBar, 2, 2);
        b.firstColumn();
        b.setRowGap("5px");
        // Without departure cities the country row keeps the select button in its own field
        // column. Otherwise the button is narrowed to 24 pixels and shares the row with the
        // departure-city combobox.
        if (!isShowDepartureCity() && document.getInt("departure_city") == 0) {
            b.field(countryLabel, combine(country, countries));
            b.nextFieldColumn();
            b.field(createSelectCountryButton());
        } else {
            JButton selectCountryButton = createSelectCountryButton();
            Swing.setWidth(selectCountryButton, 24);
            b.complexFieldSpan(countryLabel, 2, grow(combine(country, countries)),
                    2,
                    selectCountryButton,
                    UNRELATED_GAP,
                    label("departureCity"), departureCity);
            // The id is read before the async call; the combobox is filled and its stored city
            // selected when the load succeeds.
            int departureCityId = document.getInt("departure_city");
            exec(() -> DepartureCitiesDao.load(departureCityId, conn()))
                .onSuccess(cities -> {
                    departureCity.addAll(cities.cities);
                    cities.selected.ifPresent(departureCity::setSelected);
                });
        }
        b.firstColumn();
        // Binding here ties tourStart and tourEnd to from_date and until_date, which
        // initAfterBinding and the date listeners depend on.
        periodPanel = new PeriodPanel(bind(tourStart, "from_date"), bind(tourEnd, "until_date"));
        b.field(createLabel("label.tourDates"), periodPanel.getDatesPanel(), 2);
        b.firstColumn();
        b.setRowGap("8px");
        b.setRowSpec("top:pref");
        b.field(createLabel("label.comment"), Swing.setHeight(getComponent("comment"), 60), 2);
        b.skipColumns(3);
        b.setCellAlignment(CellConstraints.FILL, CellConstraints.BOTTOM);
        // Tourist count link and the table's buttons sit above the table, aligned to the bottom of
        // their cell.
        b.compositeField(numberOfTourists, clip(addCustomerToTouristsButton), GLUE,
                grid(clip(touristTable.getAddButton())), "3px",
                grid(clip(touristTable.getSearchButton())), "3px",
                clip(quiQuoExportButton), "3px",
                clip(touristTable.getRemoveButton()));
        b.nextRow();
        b.setRowGap("0px");
        b.setRowHeight("15px");
        b.panel(touristTable, 1, 4);
        b.setRowGap("3px");
        b.setRowSpec("fill:100dlu:grow(0.9)");
        b.panel(packTabs);
        b.compositePanel(printMenu.button(),
                specialPrintButton(), UNRELATED_GAP,
                simpleDigitalSignature.button(), UNRELATED_GAP,
                actionButton, UNRELATED_GAP,
                fileAttach.filesButton(), UNRELATED_GAP,
                propertyEditor.getEmbeddedPanel(), GLUE,
                messenger.getLabel(), UNRELATED_GAP,
                createSaveButton(), createCancelButton());
        JPanel panel = b.getPanel();
        initDragAndDrop(panel);
        // Read before the layer is built so the first paint already shows the right watermark.
        state = TravelerOrderState.getById(document.getInt("state"));
        layer = new JXLayer<>(panel);
        AbstractLayerUI<JComponent> layerUI = new AbstractLayerUI<JComponent>() {
            @Override
            protected void paintLayer(Graphics2D g2, JXLayer<? extends JComponent> l) {
                super.paintLayer(g2, l);

                // Only Cancelled and Archived orders get a watermark; other states paint the form
                // as is.
                boolean paintStroke = state == TravelerOrderState.Cancelled
                        || state == TravelerOrderState.Archived;
                if (!paintStroke) {
                    return;
                }
                if (state == TravelerOrderState.Cancelled) {
                    // The fourth Color argument, 128, makes the text half transparent; cancelled
                    // and archived use different colours.
                    g2.setColor(new Color(0xED, 0x1C, 0x1A, 128));
                } else {
                    g2.setColor(new Color(0, 0, 0xD2, 128));
                }
                Font f = UIManager.getFont("Label.font").deriveFont(16f);
                // The 16-point label font scaled 7 times and rotated -45 degrees is drawn from the
                // bottom-left corner. Cancelled text is shifted 80 pixels left and 20 down from
                // that anchor.
                int half = state == TravelerOrderState.Cancelled ? 1 : 0;
                AffineTransform transform = new AffineTransform();
                transform.scale(7, 7);
                transform.rotate(-Math.PI/4);
                g2.setFont(f.deriveFont(transform));
                g2.drawString(state.label, half != 0 ? -80 : 0, l.getHeight() + (half != 0 ? 20 : 0));
            }
        };
        layer.setUI(layerUI);
        return layer;
    }

    private boolean isShowDepartureCity() {
        // Global switch; when false, build() still shows the city row for orders that already
        // store one.
        return Configuration.self().getBoolean("show_departure_city");
    }

    private JComponent advLabel() {
        return ComponentBar.of(advSelectorButton, 3, advLabel);
    }

    private JComponent clientLabel() {
        return ComponentBar.of(customerSelectorButton, 3, customerLabel);
    }

    /**
     * Only with the camp feature. A corporate order prints the booking-sheet (confirmation)
     * template, a private one the contract template. The button appears only when the order's camp
     * programme has that template set.
     */
    private FormBuilder.Conditional specialPrintButton() {
        if (featuresCamp) {
            String fieldPath;
            String captionKey;
            if (document.getInt("corporate_customer") != 0) {
                fieldPath = "camp_program_booking.program_dates.camp_program.confirmation_template";
                captionKey = "bookingSheet";
            } else {
                fieldPath = "camp_program_booking.program_dates.camp_program.contract_template";
                captionKey = "contract";
            }
            if (document.getInt(fieldPath) != 0) {
                MyButton button = Swing.button(zendatro.Dict.$(captionKey),
                        () -> printDocument(document.getString(fieldPath + ".template")));
                return conditional(true, UNRELATED_GAP, button);
            }
        }
        return FormBuilder.Conditional.empty();
    }

    /**
     * Icon-only button; addClient picks the corporate or private form by the current mode.
     */
    private JButton createAddClientButton() {
        JButton b = createClippedButton("addClient");
        b.setIcon(new ImageIcon("images/icons/plus-gray.png"));
        b.setText("");
        b.setToolTipText(getText("hint.addClient"));
        b.setFocusPainted(false);
        return b;
    }

    /**
     * Icon-only button bound to the selectCountry action, which expands the country folder.
     */
    private JButton createSelectCountryButton() {
        JButton b = createClippedButton("selectCountry");
        b.setIcon(new ImageIcon("images/icons/application-list.png"));
        b.setText("");
        b.setToolTipText(getText("hint.selectCountries"));
        b.setFocusPainted(false);
        return b;
    }

    private JButton createClippedButton(String name) {
        return clip(createButton(name));
    }

    private JButton clip(JButton button) {
        return Swing.clipMinMargin(button, customer);
    }

    /**
     * Sets up widgets and loads data in a fixed order. initPackages must run before initReferrer
     * (selectReferrer uses the first package), before loadPaymentInfo and loadInternalRate (both
     * loop over packages), and before updateTouristCount. For a corporate order initCustomer runs
     * while packages is still empty, so initPackages sets the commission labels itself.
     */
    @Override
    protected void initControls() {
        Swing.setScaledWidth(advTree, 140);
        Swing.setScaledWidth(referrer, 140);
        Swing.setScaledWidth(manager, 120);
        quiQuoExportButton.setToolTipText("Экспортировать данные туристов в Qui-Quo");

        // Besides the yellow background, the comment's context menu gains a "create task from
        // comment" item at the top.
        TextArea field = (TextArea) getField("comment");
        field.setBackground(Colors.PALE_YELLOW);
        field.setRows(1);
        field.getContextMenu().insert(action("createTaskFromComment"), 0);
        field.getContextMenu().insert(new JSeparator(), 1);

        bind(customer, "customer");
        bind(corporateCustomer, "corporate_customer");
        bindNoLoad(legalEntity, "legal_entity");
        // Only unlocked users holding the Manager role can be chosen as manager.
        ComplexFilter managerFilter = new ComplexFilter(ComplexFilter.Logic.AND,
                new ValueFilter("user_roles.role", Role.Manager.id),
                new BooleanFilter("locked", false));
        manager.load("users", conn(), managerFilter);
        // On the isBlueLagoon instance, only supervisors may change the manager.
        if (isBlueLagoon() && BL.notSupervisors()) {
            manager.setEnabled(false);
        }

        customer.setMyLocale(Locales.national);
        corporateCustomer.setMyLocale(Locales.national);
        manager.setMyLocale(Locales.national);
        field.setMyLocale(Locales.national);
        country.setMyLocale(Locales.national);

        undoButton.setVisible(false);

        legalEntity.load("legal_entities", conn());
        Swing.setWidth(legalEntity, 80);
        editClientButton.setFocusable(false);
        initCustomer();
        initCorporateCustomer();
        initCountries();
        initPackages();
        initAdv();
        initReferrer();
        initTourists();
        updateTouristCount();
        updateClientAmounts();
        loadPaymentInfo();
        loadInternalRate();
        initActionPopup();
        initOrderNumber();
        initProperties();
        updateAddEditButtons();
        simpleDigitalSignature.update();
        loadFiles();
        // Each time the form regains focus, the signature component checks whether it has a popup
        // to show.
        getComponent().addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                simpleDigitalSignature.checkPopup();
            }
        });
    }

    @Override
    protected void initAfterBuild() {
        if (isLocked()) {
            lockOrder(true);
        }
    }

    private boolean isLocked() {
        return document.getBoolean("locked");
    }

    /**
     * Compares the database instance GUID with one fixed value; a few instance-specific rules
     * below depend on this check.
     */
    private boolean isBlueLagoon()
    {
        return "7df297b7-1c86-4641-af92-32d17a82ffe2".equals(Agent.dbInstanceGuid());
    }

    /**
     * Same kind of instance check; it lets lock() work without a Pro or trial licence.
     */
    private boolean isDinonBy() {
        return "d5c0003d-f0e7-420a-a92d-989b147ec042".equals(Agent.dbInstanceGuid());
    }

    /**
     * Skipped for new orders. Collects each package's non-zero supplier id and loads today's rates
     * for them in the background. A panel gets an internal rate only if its supplier has a rate
     * and its costs use exactly one foreign currency.
     */
    private void loadInternalRate() {
        if (isNew()) {
            return;
        }
        List<Integer> supplierIds = packages.stream()
                .flatMap(p -> {
                    if (p.getSupplierId() == 0) {
                        return Stream.empty();
                    }
                    return Stream.of(p.getSupplierId());
                })
                .collect(Collectors.toList());
        if (supplierIds.isEmpty()) {
            return;
        }
        exec(() -> LanbevioRateDao.load(supplierIds,
                DateUtils.today(), conn())).onSuccess(rates -> {
            if (rates.isEmpty()) {
                return;
            }
            for (PackagePanel panel : packages) {
                int supplierId = panel.getSupplierId();
                if (rates.containsKey(supplierId)) {
                    LanbevioRate rate = rates.get(supplierId);
                    panel.getCostManager().getSingleForeignCurrency().ifPresent(curr ->
                        panel.setInternalRate(rate.getRate(curr))
                    );
                }
            }
        });
    }

    /**
     * The idle border is empty padding around an inner margin. While files are dragged over the
     * form, the padding is swapped for an orange dashed border and the inner margin stays. Dropped
     * files with an extension in AttachedFile.exts() go to addFiles.
     */
    private void initDragAndDrop(JPanel panel) {
        Border activeBorder = BorderFactory.createDashedBorder(Color.ORANGE, 3f, 7f, 3f, true);
        Border padding = Swing.emptyBorder(3);
        Border inner = Swing.emptyBorder(5);
        Border border = BorderFactory.createCompoundBorder(padding, inner);
        Border activeCompoundBorder = BorderFactory.createCompoundBorder(activeBorder, inner);
        panel.setBorder(border);
        new FileDrop(panel, activeCompoundBorder, AttachedFile.exts(), false, this::addFiles);
    }

    /**
     * Loads the flat advertising list in the background, puts Adv.undefined first, and selects the
     * stored advertising only if its id is in the list.
     */
    private void initAdv() {
        AdvDao dao = new AdvDao();
        TreeComboboxEnhancer.enhance(advTree, "order_advertising", dao, this::conn);
        exec(() -> dao.loadFlat(conn())).onSuccess(flattened -> {
            advTree.add(Adv.undefined);
            advTree.appendAll(flattened);
            int advertisingId = document.getInt("advertising");
            if (advertisingId != 0) {
                flattened.stream().filter(a -> a.id == advertisingId).findFirst()
                .ifPresent(advTree::setSelected);
            }
        });
    }

    /**
     * A stored referrer switches the slot to referrer mode, which also loads the referrer list.
     */
    private void initReferrer() {
        ComboboxEnhancer.enhance(referrer, "referrers", new ReferrerDao(), this::conn);
        if (document.getInt("referrer") != 0) {
            selectReferrer();
        }
    }

    /**
     * Any change of the corporate client refreshes the info bar, the add/edit buttons and the
     * contract list.
     */
    private void initCorporateCustomer() {
        this.corporateCustomer.addChangeListener(e -> {
            updateClientInfo();
            updateAddEditButtons();
            loadContracts();
        });
    }

    /**
     * Keeps the contract already chosen in the combobox; on first load falls back to the contract
     * stored in the document.
     */
    private void loadContracts() {
        loadContracts(corporateCustomerContract.selected()
                .map(HasId::getId)
                .orElse(document.getInt("corporate_customer_contract")));
    }

    /**
     * With no corporate client the contract combobox is emptied. Otherwise contracts load in the
     * background. With preselection 0, a lone contract is auto-selected and several leave nothing
     * selected; with an id, only a contract with that id is selected.
     */
    private void loadContracts(int preselection) {
        int corporateCustomerId = this.corporateCustomer.getID();
        if (corporateCustomerId == 0) {
            corporateCustomerContract.clear();
            corporateCustomerContract.setSelectedItem(null);
        } else {
            exec(() -> CorporateCustomerDao.loadContracts(corporateCustomerId, conn()))
            .onSuccess(contracts -> {
                corporateCustomerContract.clear();
                corporateCustomerContract.addAll(contracts);
                if (preselection == 0) {
                    if (contracts.size() == 1) {
                        corporateCustomerContract.setSelectedItem(contracts.get(0));
                    }
                } else {
                    contracts.stream()
                        .filter(c -> c.getId() == preselection)
                        .findFirst()
                        .ifPresent(corporateCustomerContract::setSelectedItem);
                }
            });
        }
    }

    /**
     * Records the customer as loaded for the summary update on save, then picks corporate or
     * private mode from the stored corporate_customer.
     */
    private void initCustomer() {
        loadedCustomerId = document.getInt("customer");
        this.customer.addChangeListener(e -> {
            customerChanged();
        });
        if (document.getInt("corporate_customer") != 0) {
            selectCorporateCustomer();
        } else {
            corporateCustomer.setVisible(false);
            corporateCustomerContract.setVisible(false);
            corporateCustomerBar.setVisible(false);
        }
    }

    /**
     * A new customer changes which buttons show, which tourist rows need passport data, and the
     * phone/e-mail bar.
     */
    private void customerChanged() {
        updateAddEditButtons();
        updateBoundTourist();
        updateClientInfo();
    }

    private void initProperties() {
        orderPropertySync.init(isNew());
    }

    /**
     * Extra document paths loaded with the order: tourist customer and passport type for the
     * table, plus, with the camp feature, the template ids and paths used by specialPrintButton.
     */
    @Override
    protected Multimap<String, String> getAdditionalPaths() {
        Multimap<String, String> paths = ArrayListMultimap.create();
        if (featuresCamp) {
            paths.put("traveler_order_tourists", "tourist.customer");
            paths.put("traveler_order_tourists", "tourist.passport_type");
            paths.put("traveler_order", "camp_program_booking.program_dates.camp_program.contract_template");
            paths.put("traveler_order", "camp_program_booking.program_dates.camp_program.contract_template.template");
            paths.put("traveler_order", "camp_program_booking.program_dates.camp_program.confirmation_template");
            paths.put("traveler_order", "camp_program_booking.program_dates.camp_program.confirmation_template.template");
            return paths;
        } else {
            return ImmutableSetMultimap.of("traveler_order_tourists", "tourist.customer",
                    "traveler_order_tourists", "tourist.passport_type");
        }
    }

    /**
     * Loads balances synchronously for saved orders only. On failure the error is logged and
     * `paid` stays empty, so all paid figures show zero.
     */
    private void loadPaymentInfo() {
        if (isNew()) {
            return;
        }
        try {
            paid = new PaymentBalanceFinder(document.getId()).getPaid(conn());
            updatePaymentInfo();
        } catch (SQLException ex) {
            Log.write(ex);
        }
    }

    /**
     * Called from initAfterBinding after lastStart/lastEnd are set, so the first user change is
     * compared with the loaded dates.
     */
    private void attachDateListeners() {
        ChangeListener listener = e -> updateServiceDates();
        tourStart.addChangeListener(listener);
        tourEnd.addChangeListener(listener);
    }

    /**
     * Moves package service dates along with the tour dates. A service follows only where its
     * start equals the old tour start, or its end equals the old tour end. Example: tour 10–17 Jun
     * moves to 10–18 Jun; a hotel from 10 Jun for 7 nights ends on 17 Jun, the old end, so it
     * becomes 8 nights. A hotel ending 15 Jun stays as is. With either date empty only the
     * remembered dates are updated.
     */
    private void updateServiceDates() {
        OptDate newStart = tourStart.getOptDate();
        OptDate newEnd = tourEnd.getOptDate();
        Date start = tourStart.getDate();
        Date end = tourEnd.getDate();
        if (start == null || end == null) {
            lastStart = newStart;
            lastEnd = newEnd;
            return;
        }
        for (PackagePanel p : packages) {
            boolean firstService = true;
            for (PackageService packageService : p.getPackageServices()) {
                // firstService stays true until the first flight has been handled, so the first
                // flight counts as outbound and later flights count as return legs.
                boolean isFlight = packageService instanceof FlightService;

                // Undated non-flight services get the tour start; an undated flight gets it only
                // as the outbound flight.
                if (packageService.getDate() == null) {
                    if (!isFlight || firstService) {
                        packageService.setDate(start);
                        packageService.updateFromButton();
                    }
                } else {
                    OptDate serviceStart = DateUtils.toOptDate(packageService.getDate());
                    int nights = packageService.getNights();
                    OptDate serviceEnd = serviceStart.add(nights);

                    OptDate serviceNewStart = serviceStart;
                    OptDate serviceNewEnd = serviceEnd;
                    // Start follows only if it still equals the previous tour start and the tour
                    // start really changed.
                    boolean match = serviceStart.equals(lastStart) && !serviceStart.equals(newStart);
                    if (match) {
                        serviceNewStart = newStart;
                    }
                    // End follows only for services with nights, whose end equals the previous
                    // tour end and where the tour end really changed.
                    match = nights > 0 && serviceEnd.equals(lastEnd) && !serviceEnd.equals(newEnd);
                    if (match) {
                        serviceNewEnd = newEnd;
                    }

                    if (!serviceNewStart.equals(serviceStart)) {
                        // The service start is set to the new tour start date itself.
                        packageService.setDate(start);
                        packageService.updateFromButton();
                    }

                    // Flights in detailed-flight mode keep their nights; every other service is
                    // re-measured from its new start to its new end.
                    if ((!serviceNewStart.equals(serviceStart)
                            || !serviceNewEnd.equals(serviceEnd))
                            && (!isFlight || !p.isFlightDetailed())) {
                        packageService.setNights(serviceNewStart.until(serviceNewEnd));
                        packageService.updateUntilButton();
                    }
                }

                // In detailed-flight mode an undated return flight (any flight after the first)
                // takes the tour end date.
                if (isFlight && p.isFlightDetailed()) {
                    if (!firstService) {
                        if (packageService.getDate() == null) {
                            packageService.setDate(end);
                            packageService.updateFromButton();
                        }
                    }
                } else {
                    // A dated non-flight service with 0 nights gets its nights from DateUtil.delta
                    // between the tour end and the service date.
                    if (packageService.getDate() != null
                            && packageService.getNights() == 0) {
                        packageService.setNights(DateUtil.delta(end, packageService.getDate()));
                        packageService.updateUntilButton();
                    }
                }

                // Drops to false after the first flight.
                firstService = firstService && !isFlight;
            }
        }
        // Remembered for the next change, whether or not any service moved.
        lastStart = newStart;
        lastEnd = newEnd;
    }

    /**
     * Cancel/resume action over the document's "state" column: any of the five active states can
     * go to Cancelled, and Cancelled goes back to Active. The before handler can veto a cancel;
     * the after handler refreshes the watermark.
     */
    private StatefulAction createCancelAction() {
        return new StatefulAction("traveler_order", this,
                new DocumentStateController(document, "state", conn()),
                    new Transition("cancelOrder", Active, Cancelled),
                    new Transition("cancelOrder", Booked, Cancelled),
                    new Transition("cancelOrder", Confirmed, Cancelled),
                    new Transition("cancelOrder", DocumentsGiven, Cancelled),
                    new Transition("cancelOrder", DocumentsReady, Cancelled),
                    new Transition("resumeOrder", Cancelled, Active))
                .setBeforeActionHandler(beforeStateChangeHandler)
                .setAfterActionHandler(afterStateChangeHandler);
    }

    /**
     * Archive/return action with the same five source states; it has no before handler, so
     * archiving is never vetoed here.
     */
    private StatefulAction createArchiveAction() {
        return new StatefulAction("traveler_order", this,
                new DocumentStateController(document, "state", conn()),
                    new Transition("moveToArchive", Active, Archived),
                    new Transition("moveToArchive", Booked, Archived),
                    new Transition("moveToArchive", Confirmed, Archived),
                    new Transition("moveToArchive", DocumentsGiven, Archived),
                    new Transition("moveToArchive", DocumentsReady, Archived),
                    new Transition("returnFromArchive", Archived, Active))
                .setAfterActionHandler(afterStateChangeHandler);
    }

    private final AfterStateChangeHandler afterStateChangeHandler = new AfterStateChangeHandler();
    private final BeforeActionHandler beforeStateChangeHandler = new BeforeStateChangeHandler();

    /**
     * Vetoes or prepares cancellation. With the camp feature and a linked booking, the user must
     * confirm; the booking is cancelled first, and the state change proceeds only if that
     * succeeds. Without the camp feature, a private order with a customer opens the cancellation
     * dialog and vetoes this run.
     */
    private class BeforeStateChangeHandler implements BeforeActionHandler {
        @Override
        public boolean beforeAction(String actionId) {
            if ("cancelOrder".equals(actionId)) {
                if (featuresCamp) {
                    int bookingId = document.getInt("camp_program_booking");
                    if (bookingId != 0) {
                        boolean cancel = Dialogs.ask(Dict.$("askToCancelLinkedCampBooking"),
                                Dict.$("confirmBookingCancel"),
                                Dict.$("cancel"),
                                getComponent());
                        if (cancel) {
                            // A failed booking cancel is logged and returns false, so the order
                            // keeps its state.
                            return Try.run(() -> new CampBookingDao().cancel(bookingId, conn()))
                                    .onFailure(Log::write)
                                    .isSuccess();
                        }
                        return false;
                    }
                } else {
                    if (!isCorporateCustomer() && customer.isSelected()) {
                        showOrderCancellationDialog();
                        return false;
                    }
                }
            }
            return true;
        }
    }

    private class AfterStateChangeHandler implements AfterActionHandler {
        /**
         * Resuming from Cancelled drops the stored cancellation data. Every transition repaints
         * the watermark from the new state.
         */
        @Override
        public void afterAction(String actionId, HasId before, HasId after) {
            if (before == Cancelled && after.getId() == Active.getId()) {
                cancelData = empty();
            }
            updateOrderState();
        }
    }

    /**
     * The cancel action is created once and kept, because cancelOrder(data) later runs the same
     * instance after the cancellation dialog.
     */
    private void initActionPopup() {
        cancelAction = createCancelAction();
        actionButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                updateActionPopup();
                Swing.showMenuUp(actionsPopup, e);
            }
        });
    }

    /**
     * Rebuilds the actions menu for the current state. Archived orders get no cancel item,
     * cancelled orders no archive or lock item, and lock/unlock is offered only on saved orders to
     * supervisors. Send-to-client and file menus are disabled on locked orders, and the
     * Office-format menus are left out for PDF-only users.
     */
    private void updateActionPopup() {
        boolean pdfOnly = isPdfOnly();
        actionsPopup.removeAll();
        if (document.getInt("state") != TravelerOrderState.Archived.id) {
            actionsPopup.add(cancelAction);
        }
        boolean locked = isLocked();
        if (document.getInt("state") != TravelerOrderState.Cancelled.id) {
            actionsPopup.add(createArchiveAction());
            if (!isNew() && BL.isSupervisors()) {
                JMenuItem item;
                if (locked) {
                    item = menuItem("Разблокировать", this::unlock);
                } else {
                    item = menuItem("Заблокировать", this::lock);
                }
                actionsPopup.add(item);
            }
        }
        actionsPopup.addSeparator();
        actionsPopup.add(getSendBookingOrderAction());
        if (!pdfOnly) {
            JMenu menu = sendToClientMenu();
            menu.setEnabled(!locked);
            actionsPopup.add(menu);
        }
        JMenu menu = sendToClientInPdfMenu();
        menu.setEnabled(!locked);
        actionsPopup.add(menu);
        if (!pdfOnly) {
            JMenu createFileMenu = createFileMenu();
            createFileMenu.setEnabled(!locked);
            actionsPopup.add(createFileMenu);
        }
        actionsPopup.addSeparator();
        actionsPopup.add(action("cloneOrder"));
        actionsPopup.add(action("addTask"));
        actionsPopup.add(showOrderSourceItem());
    }

    private JMenuItem showOrderSourceItem() {
        // Disabled for unsaved orders, which have no stored source.
        JMenuItem item = menuItem(Dict.$("showOrderSource"), this::showOrderSource);
        item.setEnabled(document.getId() != 0);
        return item;
    }

    private JMenu createFileMenu() {
        return fillMenu(new JMenu(Dict.$("createOrderPrintFile")), this::createPrintFile);
    }

    private JMenu sendToClientMenu() {
        return fillMenu(new JMenu(Dict.$("sendToClient")), this::sendToClient);
    }

    private JMenu sendToClientInPdfMenu() {
        return fillMenu(new JMenu(Dict.$("sendToClientInPdf")), this::sendToClientInPdf);
    }

    /**
     * Print items for the order's suppliers, without the four templates in printActionsByTemplate,
     * so the send and file menus never list them.
     */
    private Stream<OrderPrintItem> printItems() {
        return OrderPrintItems.SELF.getItems(getLanbevioIds(), conn())
                .stream()
                .filter(item -> !printActionsByTemplate.containsKey(item.templatePath));
    }

    /**
     * A label of "-" becomes a separator. A trailing separator is removed, because JMenu.getItem
     * returns null for a separator.
     */
    private JMenu fillMenu(JMenu menu, Consumer<OrderPrintItem> action) {
        printItems().forEach(item -> {
            if ("-".equals(item.label)) {
                menu.addSeparator();
            } else {
                menu.add(menuItem(item.label, () -> action.accept(item)));
            }
        });
        if (menu.getItemCount() > 0
                && menu.getItem(menu.getItemCount() - 1) == null) {
            menu.remove(menu.getItemCount() - 1);
        }
        return menu;
    }

    private void sendToClient(OrderPrintItem item) {
        // Nothing is sent without an e-mail; getCustomerEmail has already told the user why. The
        // Office file is mailed with the item label as subject.
        getCustomerEmail().ifPresent(email -> {
            generatePrintFile(item.templatePath, Optional.of(item.label), ReportFormat.MsOffice, ReportOutputType.WriteFile, fileOnly -> {
                Mail.send(item.label, email, fileOnly);
            });
        });
    }

    private void sendToClientInPdf(OrderPrintItem item) {
        // Silently does nothing without the PDF export feature.
        if (features(TourfxFeature.ExportToPdf)) {
            getCustomerEmail().ifPresent(email -> {
                generatePrintFile(item.templatePath, Optional.of(item.label), ReportFormat.Pdf, ReportOutputType.WriteFile, fileOnly -> {
                    Mail.send(item.label, email, fileOnly);
                });
            });
        }
    }

    /**
     * Quiet variant for file attachment: empty when no client is chosen or the lookup fails, and
     * no messages or forms.
     */
    private String customerEmail() {
        return isCorporateCustomer() ?
                (corporateCustomer.isFilled() ? corporateCustomerEmail() : "") :
                (customer.isFilled() ? privateCustomerEmail() : "");
    }

    /**
     * Returns the active client's e-mail. A client without e-mail triggers a message and opens its
     * form focused on the e-mail field. A missing private customer gets a "no customer" message; a
     * missing corporate client returns empty silently.
     */
    private Optional<String> getCustomerEmail() {
        if (isCorporateCustomer()) {
            if (corporateCustomer.isFilled()) {
                String email = corporateCustomerEmail();
                if (!email.isEmpty()) {
                    return Optional.of(email);
                }
                showNoCustomerEmail("corporate_customers", corporateCustomer.getID());
            }
        } else {
            if (customer.isFilled()) {
                String email = privateCustomerEmail();
                if (!email.isEmpty()) {
                    return Optional.of(email);
                }
                showNoCustomerEmail("customers", customer.getID());
            } else {
                Messenger.message(Dict.$("noCustomerSelected"), this);
            }
        }
        return Optional.empty();
    }

    /**
     * A query failure is logged and yields an empty string, which callers treat as "no e-mail".
     */
    private String privateCustomerEmail() {
        SqlSelect select = new SqlSelect("customers", conn());
        select.select("email").withId(customer.getID());
        return Try.of(() -> select.getString("email"))
                .onFailure(Log::write)
                .getOrElse("");
    }

    private String corporateCustomerEmail() {
        SqlSelect select = new SqlSelect("corporate_customers", conn());
        select.select("email").withId(corporateCustomer.getID());
        return Try.of(() -> select.getString("email"))
                .onFailure(Log::write)
                .getOrElse("");
    }

    private void createPrintFile(OrderPrintItem item) {
        createPrintFile(item.templatePath);
    }

    private void createPrintFile(String template) {
        generatePrintFile(template, Optional.empty(), ReportFormat.MsOffice, ReportOutputType.RevealFile, fileOnly -> {});
    }

    /**
     * Saves and checks payment info first (returning early if either fails), builds the report,
     * and passes the written file to onFileReady. The default cursor comes back in finally, also
     * on early return.
     */
    private void generatePrintFile(String template,
            Optional<String> fileName, ReportFormat format, ReportOutputType type, Consumer<File> onFileReady) {
        showWaitCursor();
        try {
            if (!prepareToPrint()) {
                return;
            }
            OrderPrint print = orderPrint(template);
            print.setOrderId(document.getId());
            ReportBuilder builder = () -> print.save(fileName);
            ReportManager manager = new ReportManager(builder, PrintDocumentType.Orders,
                    reportStateListener(), this::conn);
            manager.onFileReady(onFileReady);
            manager.buildReport(format, type);
        } catch (SQLException ex) {
            Log.write(ex);
        } finally {
            showDefaultCursor();
        }
    }

    private Action getSendBookingOrderAction() {
        return action("sendBookingOrder");
    }

    /**
     * Unlike printItems, keeps the four specially handled templates; printDocument routes them to
     * their own methods.
     */
    private List<PrintItem> getPrintItems() {
        return OrderPrintItems.SELF.getItems(getLanbevioIds(), conn())
                .stream()
                .map(item -> new PrintItem(item.label, item.templatePath))
                .collect(toList());
    }

    /**
     * Templates with their own print routines. printDocument looks them up after
     * ReportUtils.removeCopyNumber, so numbered copies of these templates use the same routine.
     */
    private Map<String, Consumer<String>> printActionsByTemplate = ImmutableMap.<String, Consumer<String>>builder()
            .put("agent/order/ДоговорНаОбслуживание.rtf", this::printAgreement)
            .put("agent/order/ДоговорЗаказа.xls", this::printPreagreement)
            .put("agent/order/ЗаявкаНаБронирование.xls", this::printAgentOrder)
            .put("agent/order/ГарантийноеПисьмо.rtf", this::printLetterOfGuarantee)
            .build();

    @Override
    protected void formOpened() {
        updateFocusSequence();
        if (!document.isNew()) {
            getComponent().requestFocusInWindow();
        } else {
            getField("customer").requestFocusInWindow();
        }
    }

    /**
     * Focus order covers the header fields, the tourist table and only the first package's fields.
     */
    @Override
    public void updateFocusSequence() {
        List<JComponent> sequence = Lists.newArrayList();
        sequence.add(customer);
        sequence.add(country);
        sequence.add(tourStart);
        sequence.add(tourEnd);
        sequence.add(getField("comment"));
        sequence.add(advTree);
        sequence.add(touristTable);
        if (packages.size() > 0) {
            sequence.addAll(packages.get(0).getFocusSequence());
        }
        setFocusTraversalSequence(sequence);
    }

    /**
     * Fills the first-traveler fields first, then packs order data for payment forms. The client
     * type code is 2 for corporate and 1 for private, and only a corporate client passes a
     * contract. Prepayment, currency, detail flag and discount come from the first package (zero
     * or undefined when there is none). Invoice entries are passed as a supplier, so they are
     * built only when asked for.
     */
    public AgentOrderInfo getOrderInfo() {
        setFirstTourist();
        Optional<PackagePanel> firstPackagePanel = getFirstPackagePanel();
        boolean corporateCustomer = isCorporateCustomer();
        return new AgentOrderInfo(
                    document.getId(),
                    document.getString("number"),
                    document.getOptDate("date"),
                    document.getOptDate("from_date"),
                    document.getOptDate("until_date"),
                    document.getString("countries"),
                    getFirstTouristName(),
                    document.getTable("traveler_order_tourists").size(),
                    corporateCustomer ?
                        this.corporateCustomer.getID() :
                        customer.getID(),
                    corporateCustomer ?
                        this.corporateCustomer.getText() :
                        customer.getText(),
                    corporateCustomer ? corporateCustomerContract.selected() : Optional.empty(),
                    corporateCustomer ? 2 : 1,
                    safeLegalEntity(),
                    document.getInt("camp_program_booking") != 0,
                    firstPackagePanel.map(p -> p.prepayment.getMoney()).orElse(Money.ZERO),
                    firstPackagePanel.map(p -> Currency.get(p.prepaymentCurr.getText(), p.prepaymentCurr.getID()))
                            .orElse(Currency.undefined()),
                    firstPackagePanel.map(p -> p.isCostDetailed()).orElse(false),
                    firstPackagePanel.map(p -> p.discount()).orElse(Money.ZERO),
                    this::createInvoiceEntries);
    }

    /**
     * Uses the first tourist row; the short name stands in when the full name is empty.
     */
    private String getFirstTouristName() {
        DocumentList touristList = document.getTable("traveler_order_tourists");
        if (touristList.isEmpty()) {
            return "";
        }
        Document doc = touristList.getDocument(0);
        String fullName = doc.getString("tourist.full_name");
        return fullName.isEmpty() ? doc.getString("tourist.name") : fullName;
    }

    public Optional<PackagePanel> getFirstPackagePanel() {
        return packages.isEmpty() ? Optional.empty() : Optional.of(packages.get(0));
    }

    @Override
    public void formCreated() {
        countriesChanged(getCountries());
        attachContextMenu();
    }

    private Collection<Integer> getCountries() {
        return ImmutableList.copyOf(orderCountries().getInts("country"));
    }

    /**
     * For a new order: manager and author become the current user, input time becomes now, a
     * missing date becomes today, and the legal entity comes from the user, or from the configured
     * main entity when the user has none or the lookup fails. A saved order only records its dates
     * for updateServiceDates. Date listeners are attached last.
     */
    @Override
    protected void initAfterBinding() {
        if (isNew()) {
            manager.setID(BL.self().getUser());
            document.setValue("author", BL.self().getUser());
            document.setValue("input_datetime", DateUtils.now());
            if (document.getValue("date") == null) {
                document.setValue("date", DateUtils.javaToday());
                getDateField("date").setJavaDate(DateUtils.javaToday());
            }
            int userLegalEntity = 0;
            try {
                userLegalEntity = UserDao.getLegalEntity(AppCore.userId(), conn());
            } catch (SQLException ex) {
                Log.write(ex);
            }
            if (userLegalEntity == 0) {
                userLegalEntity = Configuration.self().getInt("main_legal_entity");
            }
            document.setValue("legal_entity", userLegalEntity);
            legalEntity.setID(userLegalEntity);
        } else {
            lastStart = tourStart.getOptDate();
            lastEnd = tourEnd.getOptDate();
        }
        attachDateListeners();
    }

    private void initTourists() {
        // Without international passports in a non-empty table, the name column is hidden;
        // getColumnValue then shows short names under full name.
        touristTable.exclude("sex_label");
        if (!hasIntPassports() && !document.getTable("traveler_order_tourists").isEmpty()) {
            touristTable.exclude("name_label");
        }
        bind(touristTable, "traveler_order_tourists");
        touristTable.setRenderer("passport_valid_until_label", new DateRenderer());
        touristTable.setRenderer("date_of_birth_label", new DateRenderer("DD.MM.YYYY"));
        touristTable.setFixedWidth("passport_valid_until_label", 65);
        touristTable.setFixedWidth("date_of_birth_label", 75);
        touristTable.setFixedWidth("person_type_label", 35);
        touristTable.setRelativeWidth("name_label", 37);
        touristTable.setRelativeWidth("full_name_label", 37);
        touristTable.setRelativeWidth("passport_label", 26);
        touristTable.updateColumnSizes();
        touristTable.addListener(new DocumentTableListener() {
            // New rows that came from an external tourist form take that form's tourist fields.
            // Every new tourist is then added to all package services and the count label is
            // refreshed.
            @Override
            public void rowsAdded(Collection<Document> rows) {
                updateTouristCount();
                for (Document row : rows) {
                    Document touristDoc = (Document) row.getParam("edited-external");
                    if (touristDoc != null) {
                        transferTouristPaths(touristDoc, row);
                    }
                }
                addTouristsToPackageServices(rows);
            }

            @Override
            public void rowsRemoved(Collection<Document> rows) {
                updateTouristCount();
                removeTouristsFromPackageServices(rows);
            }

            @Override
            public void rowChanged(Document oldDoc, final Document newDoc) {
                transferTouristPaths(newDoc, oldDoc);
            }
        });
        touristTable.getContextMenu().insert(new JSeparator(), 0);
        touristTable.getContextMenu().insert(action("recognizeTourists"), 0);
    }

    /**
     * True as soon as one tourist row has an International passport type.
     */
    private boolean hasIntPassports() {
        for (Document doc : document.getTable("traveler_order_tourists")) {
            if (getPassportType(doc) == TouristPassportType.International) {
                return true;
            }
        }
        return false;
    }

    /**
     * The folder switches between the single country lookup and the comma list in `countries`,
     * both backed by traveler_order_countries; every change is pushed to package services.
     */
    private void initCountries() {
        country.init(conn(), "countries", "[name]");
        countryFolder.setListener(this::countriesChanged);
        countryFolder.attach("country",
                countryLabel, country, countries,
                orderCountries(),
                getText("label.country"),
                getText("label.countries"),
                Collections.emptyList(),
                conn());
    }

    private DocumentList orderCountries() {
        return document.getTable("traveler_order_countries");
    }

    /**
     * Explicit adult and child counts win over the row count. With adults 2 and children 1 the
     * link shows both numbers in bold and the total is 3, even with no rows. With both counts 0
     * the row count is shown. The add-customer button needs a total of 0 and a chosen customer;
     * the export button needs a positive total.
     */
    private void updateTouristCount() {
        int adults = document.getInt("adults");
        int children = document.getInt("children");
        int numOfTourists;
        if (adults > 0 || children > 0) {
            StringBuilder text = new StringBuilder("<html>").append(Dict.$("tourists")).append(": ");
            if (adults > 0) {
                text.append("<b>").append(adults).append(" </b>")
                        .append(Dict.$("numAdults", adults));
            }
            if (children > 0) {
                if (adults > 0) {
                    text.append(", ");
                }
                text.append("<b>").append(children).append(" </b>")
                        .append(Dict.$("numChildren", children));
            }
            numberOfTourists.setText(text.toString());
            numOfTourists = adults + children;
        } else {
            numOfTourists = touristTable.getRowCount();
            if (numOfTourists > 0) {
                numberOfTourists.setText("<html>" + Dict.$("tourists") + ":<b>&nbsp;" + numOfTourists);
            } else {
                numberOfTourists.setText(Dict.$("tourists"));
            }
        }
        updateAddCustomerToTouristsButton(numOfTourists == 0, customer.getID());
        quiQuoExportButton.setVisible(numOfTourists > 0);
    }

    @Override
    public void costChanged() {
        updateClientAmounts();
        updateSupplierAmounts();
        updateSupplierDebtRow();
    }

    @Override
    public void currChanged() {
        updateClientAmounts();
        updateSupplierAmounts();
    }

    /**
     * Only services of type Package get a panel and tab. An order with no services gets one fresh
     * package; otherwise grand totals are shown when there are several packages. Corporate orders
     * show commission labels.
     */
    private void initPackages() {
        packTabs.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e)) {
                    showPackagePopup(e);
                }
            }
        });
        DocumentList services = document.getTable("traveler_order_services");
        for (Document service : services) {
            if (service.getInt("type") == OrderServiceType.Package.id) {
                addPackage(service);
            }
        }
        if (services.isEmpty()) {
            addPackage();
        } else {
            updateGrandTotalVisibility();
        }
        if (document.getInt("corporate_customer") != 0) {
            packages.forEach(p -> p.showCommissionLabel(true));
        }
    }

    /**
     * A new, non-cloned service starts a new tour (detailed flights when configured). A saved or
     * cloned one restores its saved content. The tab is appended when tabs match the earlier
     * packages; otherwise it is inserted at the package's index so any extra trailing tabs stay
     * last.
     */
    private PackagePanel addPackage(Document service) {
        PackagePanel panel = new PackagePanel(service, document, conn(), touristSync,
                this, undoButton, featuresCamp, this, countryProvider(), getWidth());
        FormBuilder builder = panel.buildPackage();
        packages.add(panel);
        packageDocuments.put(panel, service);
        if (service.isNew() && !service.hasParam("cloned")) {
            if (Configuration.self().getBoolean("detailed_flight")) {
                panel.setFlightDetailed(true);
            }
            panel.createNewTour();
        } else {
            panel.restore();
        }
        if (packages.size() - 1 == packTabs.getTabCount()) {
            packTabs.addTab(panel.getTabTitle(), builder.getPanel());
        } else {
            packTabs.insertTab(panel.getTabTitle(), null, builder.getPanel(), null,
                    packages.size() - 1);
        }
        return panel;
    }

    private Supplier<Optional<Country>> countryProvider() {
        return () -> {
            if (country.isFilled()) {
                return Optional.of(new Country(country.getID(), country.getText()));
            }
            return Optional.empty();
        };
    }

    @org.jdesktop.application.Action
    public void addPackage() {
        Document service = createServiceDocument();
        document.add(service);
        addPackage(service);
        packTabs.setSelectedIndex(packages.size()-1);
        updateGrandTotalVisibility();
    }

    private void updateGrandTotalVisibility() {
        for (PackagePanel panel : packages) {
            panel.updateGrandTotalVisibility(packages.size() > 1);
        }
    }

    /**
     * New package rows start with the current tour dates.
     */
    private Document createServiceDocument() {
        Document doc = new Document("traveler_order_services");
        doc.setValue("type", OrderServiceType.Package);
        doc.setValue("from_date", tourStart.getDate());
        doc.setValue("until_date", tourEnd.getDate());
        return doc;
    }

    /**
     * removePackage ignores index 0, so the first package, which many methods read through
     * packages.get(0), stays. Removal drops the row, the panel, its map entry and its tab, then
     * recomputes client totals.
     */
    private void removePackage(int index) {
        if (index == 0) {
            return;
        }
        PackagePanel panel = packages.get(index);
        Document service = packageDocuments.get(panel);
        document.getTable("traveler_order_services").remove(service);
        packages.remove(panel);
        packageDocuments.remove(panel);
        packTabs.removeTabAt(index);
        updateClientAmounts();
        updateGrandTotalVisibility();
    }

    /**
     * Opens only over a package tab; clicks on empty tab space or extra tabs are ignored.
     */
    private void showPackagePopup(MouseEvent e) {
        int tabIndex = packTabs.getTabAtLocation(e.getX(), e.getY());
        if (tabIndex == -1 || tabIndex >= packages.size()) {
            return;
        }
        JPopupMenu popup = new JPopupMenu();
        popup.add(action("addPackage"));
        JMenuItem removeItem = new JMenuItem(getText("label.remove"));
        removeItem.addActionListener(e1 -> {
            removePackage(tabIndex);
        });
        popup.add(removeItem);
        popup.show(packTabs, e.getX(), e.getY());
    }

    /**
     * Saves everything in one transaction. Derived fields are written before super.save(). Steps
     * that need database ids of new rows run after it, followed by number generation, summaries,
     * file binding and a second document.save. The transaction commits even when success is false.
     * An SQLException rolls back and is rethrown, and auto-commit is restored in every case.
     */
    @Override
    public boolean save() throws SQLException {
        if (!validated()) {
            return false;
        }
        Conn conn = conn();
        try {
            conn.begin();
            ChangelogSession session = new ChangelogSession();
            document.setChangelogSession(session);
            boolean success;
            selectCustomerType();
            saveDepartureCity();
            saveContract();
            saveAdv();
            saveReferrer();
            savePacks();
            duplicateConfirmationNumber();
            updateState();
            saveProperties();
            setCountInDays();
            setCountries();
            setLocationsAndHotels();
            detachCostsFromRemovedServices();
            // After this call new services, costs and properties have ids, which the linking steps
            // below read.
            success = super.save();
            if (success) {
                validateTouristPassports(conn);
                CompositeAmount costAmount = getCostAmount();
                CompositeAmount netCostAmount = getNetCostAmount();
                setFirstTourist();
                attachServicesToCosts();
                attachCostsToPackageServices();
                attachServicesToProperties();
                setCalculatedValues(costAmount, netCostAmount);
                syncPackTourists();
                // A number is generated when allowed, except for a pattern numerator with an empty
                // number on an order dated in another year; such an order keeps no number. If
                // generation fails the user chooses, and the answer becomes the result.
                if (num.allowGenerateDefaultNumber()
                        && !((num.isPatternNumerator() && num.isEmpty() && !isThisYearOrder()))
                        && !num.generateDocumentNumber()) {
                    success = Dialogs.ask(
                            Resources.getText("question.proceedSaveWithoutNumber", DocumentNumberControl.class),
                            Resources.getText("answer.save", DocumentNumberControl.class),
                            Resources.getText("answer.cancel", DocumentNumberControl.class),
                            getComponent());
                }
                setOrderNumber();
                saveOrderSync();
                syncCampBookingComment();
                OrderSummary summary = new OrderSummaryCreator().create(document,
                        paidPercent(costAmount), paid.client.toString(), campInfo());
                setSummary(summary);
                // Files added before the first save are bound to the order id now that it exists.
                fileAttach.bind(document.getId(), AttachContext.Order, conn);
                fileAttach.bind(document.getId(), AttachContext.TourDocs, conn);
                document.save(conn);
                updateCustomerSummary(summary, conn);
                session.save();
                // Imported TourML file, imported raw data, or a source edited in the form is
                // stored with the order, checked in that order.
                if (document.hasParam("imported-tourml")) {
                    File tourml = (File) document.getParam("imported-tourml");
                    OrderDao.storeImportedFile(tourml, document.getId(), conn);
                } else if (document.hasParam("imported-data")) {
                    String data = (String) document.getParam("imported-data");
                    OrderDao.storeImportedData(data, document.getId(), conn);
                } else if (!editedSource.isEmpty()) {
                    OrderDao.storeImportedData(editedSource, document.getId(), conn);
                }
            }
            conn.commit();
            return success;
        } catch (SQLException ex) {
            conn.rollback();
            throw ex;
        } finally {
            conn.restoreAutoCommit();
        }
    }

    /**
     * False for an order without a date.
     */
    private boolean isThisYearOrder() {
        OptDate date = orderDate.getOptDate();
        return date.isPresent() && date.year() == OptDate.today().year();
    }

    /**
     * One tourist whose passport expires before the required date, kept for the warning message.
     */
    private static class InvalidPassport {
        public final String name;
        public final OptDate validTill;
        public final OptDate gapDate;

        public InvalidPassport(String name, OptDate validTill, OptDate gapDate) {
            this.name = name;
            this.validTill = validTill;
            this.gapDate = gapDate;
        }
    }

    /**
     * Warns, without blocking the save, about tourists whose passport expires before the tour end
     * plus the gap of the order's first country. Only the first country counts, and nothing is
     * checked without an end date, tourists or a stored country.
     */
    private void validateTouristPassports(Conn conn) throws SQLException {
        OptDate untilDate = document.getOptDate("until_date");
        if (untilDate.isPresent()
                && getTouristCount() > 0) {
            List<InvalidPassport> invalidPassports = Lists.newArrayList();
            DocumentList tourists = document.getTable("traveler_order_tourists");
            List<Integer> countries = orderCountries().getInts("country");
            if (countries.size() > 0 && countries.get(0) != 0) {
                Optional<CountryName> country = new CountryNameDao()
                        .load(countries.get(0), conn);
                if (country.isPresent()) {
                    OptDate date = getGapDate(untilDate, country.get());
                    for (Document tourist : tourists) {
                        OptDate d = tourist.getOptDate("tourist.passport_valid_until");
                        if (d.isPresent() && d.compareTo(date) < 0) {
                            String name = tourist.getString("tourist.name");
                            invalidPassports.add(new InvalidPassport(name, d, date));
                        }
                    }
                }
            }
            if (!invalidPassports.isEmpty()) {
                // One tourist gets a message naming them; several get a list of names with expiry
                // dates under one required date.
                if (invalidPassports.size() == 1) {
                    InvalidPassport p = invalidPassports.get(0);
                    Messenger.message(String.format(Dict.$("msg.invalidPassportValidity"),
                            p.name, p.validTill.formatFullYear(), p.gapDate.formatFullYear()), this);
                } else {
                    String people = Joiner.on("\n").join(
                            invalidPassports.stream()
                            .map(p -> p.name + "  " + p.validTill.formatFullYear())
                            .collect(toList()));
                    Messenger.message(String.format(Dict.$("msg.invalidPassportsValidity"),
                            invalidPassports.get(0).gapDate.formatFullYear()) + "\n" + people, this);
                }
            }
        }
    }

    /**
     * The country's own gap, or for Russia-based agents with a gap of 0 the built-in table by
     * country name. Gaps from 1 to 6 count as months and anything else as days. Examples: gap 3
     * gives until_date + 3 months; gap 90 gives + 90 days; gap 0 gives until_date itself.
     */
    private OptDate getGapDate(OptDate untilDate, CountryName countryName) {
        OptDate date;
        int gap = countryName.passportValidityGap;
        if (gap == 0 && Agent.country() == SupportedCountry.Russia) {
            gap = CountryPassportGaps.SELF.get(countryName.name);
        }
        if (gap >= 1 && gap <= 6) {
            date = untilDate.addMonths(gap);
        } else {
            date = untilDate.add(gap);
        }
        return date;
    }


    /**
     * The last package with a non-empty confirmation number supplies the order's number; empty
     * when none has one.
     */
    private void duplicateConfirmationNumber() {
        String number = "";
        for (PackagePanel p : packages) {
            if (!p.getConfirmationNumber().isEmpty()) {
                number = p.getConfirmationNumber();
            }
        }
        document.setValue("confirmation_number", number);
    }

    /**
     * With no city selected, the stored departure_city is left as it was.
     */
    private void saveDepartureCity() {
        departureCity.selected().ifPresent(city ->
                document.setValue("departure_city", city.id));
    }

    /**
     * No selected contract stores 0.
     */
    private void saveContract() {
        int contractId = corporateCustomerContract.selected()
                .map(WithId::getId)
                .orElse(0);
        document.setValue("corporate_customer_contract", contractId);
    }

    /**
     * Camp booking text for the summary, only with the camp feature.
     */
    private Optional<String> campInfo() {
        if (featuresCamp) {
            int bookingId = document.getInt("camp_program_booking");
            return new CampDao().getBookingInfo(bookingId, conn());
        }
        return Optional.empty();
    }

    private void setSummary(OrderSummary summary) {
        document.setValue("summary_data", new OrderSummaryJson().toJson(summary).toString());
    }

    /**
     * For a private customer: an archived order triggers the archiving update for this one order,
     * and otherwise the summary is refreshed with any cancellation data. Separately, the customer
     * loaded with the form is cleaned up when it was replaced or the order became corporate.
     */
    private void updateCustomerSummary(OrderSummary summary, Conn conn) throws SQLException {
        if (!isCorporateCustomer()) {
            int customerId = document.getInt("customer");
            if (customerId != 0) {
                if (TravelerOrderState.getById(document.getInt("state")) == TravelerOrderState.Archived) {
                    Optional<CustomerBrief> customerBrief = new CrmDao().loadCustomerBrief(customerId, conn);
                    if (customerBrief.isPresent()) {
                        CustomerBrief cb = customerBrief.get();
                        CrmProc.updateCustomerSummaryAfterOrderArchiving(customerId,
                                cb.summary, cb.state, CustomerState.NO_STATE,
                                Collections.singletonList(document.getId()), conn);
                    }
                } else {
                    CrmProc.updateCustomerSummary(customerId, summary, cancelData, conn);
                }
            }
        }
        if (loadedCustomerId != 0
                && (isCorporateCustomer() || loadedCustomerId != document.getInt("customer"))) {
            updatePreviousCustomer(loadedCustomerId, conn);
        }
    }

    /**
     * Rebuilds the former customer's summary without this order, with a fresh order count. Any
     * pending tour search is marked complete and removed from the summary.
     */
    private void updatePreviousCustomer(int loadedCustomerId, Conn conn) throws SQLException {
        CrmDao crmDao = new CrmDao();
        Optional<CustomerBrief> customerBrief = crmDao.loadCustomerBrief(loadedCustomerId, conn);
        if (customerBrief.isPresent()) {
            CustomerBrief cb = customerBrief.get();
            int orderId = document.getInt("id");
            int orderCount = crmDao.getCustomerOrderCount(loadedCustomerId, conn);
            List<OrderSummary> orderSummaries = cb.summary.orders.stream()
                    .filter(os -> os.id != orderId)
                    .collect(Collectors.toList());
            CustomerSummary summary = new CustomerSummary(cb.summary.tourSearch, orderSummaries, orderCount);
            if (summary.tourSearch.isPresent()) {
                new TourSearchDao().completeTourSearch(summary.tourSearch.get().id, conn);
                summary = new CustomerSummary(Optional.empty(),
                        summary.orders, summary.orderCount);
            }
            CrmProc.updateCustomerSummary(loadedCustomerId,
                    cb.state, CustomerState.NO_STATE, summary, conn);
        }
    }

    /**
     * Copies the order comment into the linked camp booking when they differ, inside the save
     * transaction.
     */
    private void syncCampBookingComment() throws SQLException {
        if (featuresCamp) {
            int bookingId = document.getInt("camp_program_booking");
            if (bookingId != 0) {
                SqlSelect select = new SqlSelect("camp_program_bookings", conn());
                select.select("comment");
                select.condition("id", bookingId);
                String comment = select.getString("comment");
                String orderComment = document.getString("comment");
                if (!comment.equals(orderComment)) {
                    SqlUpdate update = new SqlUpdate("camp_program_bookings", conn());
                    update.set("comment", orderComment);
                    update.condition("id", bookingId);
                    update.update();
                }
            }
        }
    }

    /**
     * Written only if the user picked something. In referrer mode the tree is hidden and 0 is
     * stored.
     */
    private void saveAdv() {
        if (advTree.wasSelected()) {
            int value = advTree.isVisible() ?
                    advTree.selected().map(IdName::getId).orElse(0) : 0;
            document.setValue("advertising", value);
        }
    }

    /**
     * Like saveAdv, but also stores the first package's referrer commission and currency. The
     * commission is null while the referrer combobox is hidden.
     */
    private void saveReferrer() {
        if (referrer.wasSelected()) {
            int value = referrer.isVisible() ?
                    referrer.selected().map(IdName::getId).orElse(0) : 0;
            document.setValue("referrer", value);
            document.setValue("referrer_commission", getReferrerCommission());
            document.setValue("referrer_commission_curr", getReferrerCurr());
        }
    }

    private int getReferrerCurr() {
        return firstPackagePanel().getReferrerCurr();
    }

    private BigDecimal getReferrerCommission() {
        if (!referrer.isVisible()) {
            return null;
        }
        return firstPackagePanel().getReferrerCommission().orElse(null);
    }

    /**
     * Throws when no package exists; initPackages creates one only for orders that have no
     * services at all.
     */
    private PackagePanel firstPackagePanel() {
        return packages.get(0);
    }

    /**
     * Clears the hidden client lookup so only one of customer and corporate_customer is saved. The
     * flag stops the resulting change events from reloading client info.
     */
    private void selectCustomerType() {
        this.lockClientInfoUpdate = true;
        try {
            if (corporateCustomer.isVisible()) {
                customer.clear();
            } else {
                corporateCustomer.clear();
            }
        } finally {
            this.lockClientInfoUpdate = false;
        }
    }

    /**
     * Service rows carrying a sync document give it their new id and save it, so this must run
     * after super.save().
     */
    private void saveOrderSync() throws SQLException {
        for (Document row : document.getTable("traveler_order_services")) {
            if (row.getParam("sync_doc") instanceof Document) {
                Document syncDoc = (Document) row.getParam("sync_doc");
                syncDoc.setValue("service", row.getId());
                syncDoc.save(conn());
            }
        }
    }

    @Override
    public DocumentList getPropertyTable() {
        return document.getTable("traveler_order_properties");
    }

    @Override
    public Date getTourStart() {
        return tourStart.getDate();
    }

    @Override
    public Date getTourEnd() {
        return tourEnd.getDate();
    }

    @Override
    public Collection<Integer> getCountryIds() {
        return document.getTable("traveler_order_countries").getReferences("country");
    }

    /**
     * Opens supplier payments for one package, passing its net costs, service and supplier
     * identity, internal rates and lock flag.
     */
    @Override
    public void showPackagePayments(PackagePanel panel) {
        FormContext ctx = new FormContext(this, conn());
        ctx.setParam("net_costs", panel.getNetCosts());
        Document serviceDoc = packageDocuments.get(panel);
        ctx.setParam("service_info", new ServiceInfo(document.getId(), serviceDoc.getId(),
                panel.supplier.getID(), panel.supplier.getText(),
                safeLegalEntity().id));
        ctx.setParam("internal_exchange_rates", panel.getInternalRates());
        ctx.setParam("locked", isLocked());
        ctx.setChild();
        FormManager.self().openForm("supplier_payments", ctx);
    }

    private void updateState() {
        document.setValue("state", calculateOrderState());
    }

    /**
     * Cancelled, archived and any other inactive states are kept. Otherwise the order state
     * follows the package with the lowest PackageState ordinal, starting from DocumentsGiven;
     * Confirmed, Booked, DocumentsReady and DocumentsGiven map to the same-named order states, and
     * anything lower gives Active. An order without packages is Active.
     */
    private TravelerOrderState calculateOrderState() {
        TravelerOrderState state = TravelerOrderState.getById(document.getInt("state"));
        if (!state.isActive()
                || state == TravelerOrderState.Archived) {
            return state;
        }
        if (packages.isEmpty()) {
            return TravelerOrderState.Active;
        }
        PackageState minPackState = PackageState.DocumentsGiven;
        for (PackagePanel panel : packages) {
            PackageState packState = panel.getState();
            if (packState.ordinal() < minPackState.ordinal()) {
                minPackState = packState;
            }
        }
        if (minPackState == PackageState.Confirmed) {
            state = TravelerOrderState.Confirmed;
        } else if (minPackState == PackageState.Booked) {
            state = TravelerOrderState.Booked;
        } else if (minPackState == PackageState.DocumentsReady) {
            state = TravelerOrderState.DocumentsReady;
        } else if (minPackState == PackageState.DocumentsGiven) {
            state = TravelerOrderState.DocumentsGiven;
        } else {
            state = TravelerOrderState.Active;
        }
        return state;
    }

    private void saveProperties() {
        orderPropertySync.sync(OrderPropertySync.Dim.order);
    }

    /**
     * The order counts in days as soon as any hotel service in any package has the fixed "in days"
     * property set to "+".
     */
    private void setCountInDays() {
        boolean countInDays = false;
        for (PackagePanel panel : packages) {
            countInDays = panel.hotelServicesStream()
                    .anyMatch(hotel -> containsInDays(hotel.getPropertyEditor().getFieldValues()));
            if (countInDays) {
                break;
            }
        }
        document.setValue("count_in_days", countInDays);
    }

    /**
     * The first property with that name decides.
     */
    private boolean containsInDays(Map<OrderProperty, String> props) {
        for (Map.Entry<OrderProperty, String> e : props.entrySet()) {
            if (e.getKey().name.equals("В днях")) {
                return "+".equals(e.getValue());
            }
        }
        return false;
    }

    private void setOrderNumber() {
        // An id numerator leaves the stored number alone; the title shows the id instead.
        if (num.isIdNumerator()) {
            return;
        }
        document.setValue("number", num.getNumber());
    }

    private void savePacks() {
        for (PackagePanel panel : packages) {
            panel.save();
        }
    }

    private void syncPackTourists() {
        for (PackagePanel panel : packages) {
            panel.syncTourists();
        }
    }

    /**
     * Fills the list and report fields: cost text, client and supplier paid percents (ints),
     * supplier names and the encoded values string.
     */
    private void setCalculatedValues(CompositeAmount costAmount, CompositeAmount netCostAmount) {
        document.setValue("costs", costAmount.toString());
        document.setValue("client_paid_percent", paidPercent(costAmount));
        document.setValue("supplier_paid_percent", supplierPaidPercent.setScale(0, RoundingMode.HALF_UP).intValue());
        document.setValue("suppliers", getSuppliers());
        document.setValue("values", getValues(costAmount, netCostAmount));
    }

    /**
     * Share of the order cost already paid by the client as a percentage, taken from the loaded
     * payment balance.
     */
    private int paidPercent(CompositeAmount costAmount) {
        return paid.client.percentOf(costAmount);
    }

    /**
     * Earliest delivery date of a checked visa and that visa's state.
     */
    private static class VisaInfo {
        public final common.date.Date deliveryDate;
        public final VisaState visaState;

        public VisaInfo(common.date.Date deliveryDate, VisaState visaState) {
            this.deliveryDate = deliveryDate;
            this.visaState = visaState;
        }
    }

    /**
     * Earliest prepayment and payment dates, plus the prepayment percent of the package that set
     * the prepayment date.
     */
    private static class PaymentDates {
        public final common.date.Date prepaymentDate;
        public final common.date.Date paymentDate;
        public final int prepaymentPercent;

        public PaymentDates(common.date.Date prepaymentDate, common.date.Date paymentDate, int prepaymentPercent) {
            this.prepaymentDate = prepaymentDate;
            this.paymentDate = paymentDate;
            this.prepaymentPercent = prepaymentPercent;
        }
    }

    /**
     * Builds the encoded values: visa, client and supplier dates, services, advance booking and
     * overpayment flags. A supplier prepayment date is kept only when earlier than the payment
     * date or when there is none. Example: cost 1000 and client paid 1200 give 120%, which sets
     * the overpaid flag with no amount; cost 0 and paid 50 set the flag and store "50".
     */
    private String getValues(CompositeAmount costAmount, CompositeAmount netCostAmount) {
        OrderValues.Builder builder = OrderValues.builder();
        VisaInfo visaInfo = getVisaInfo();
        PaymentDates customerPayment = getCustomerPaymentDates();
        PaymentDates supplierPayment = getSupplierPaymentDates();
        Optional<AdvanceBooking> advanceBooking = getAdvanceBooking();
        if (visaInfo.deliveryDate != null) {
            builder.put(Type.DELIVERY_DATE, visaInfo.deliveryDate);
            builder.put(Type.VISA_STATE, visaInfo.visaState.name());
        }
        if (customerPayment.prepaymentDate != null) {
            builder.put(Type.CLIENT_PREPAYMENT_DATE, customerPayment.prepaymentDate);
        }
        if (customerPayment.paymentDate != null) {
            builder.put(Type.CLIENT_PAYMENT_DATE, customerPayment.paymentDate);
        }
        if (supplierPayment.paymentDate != null) {
            builder.put(Type.SUPPLIER_PAYMENT_DATE, supplierPayment.paymentDate);
        }
        if (supplierPayment.prepaymentDate != null
                && (supplierPayment.paymentDate == null
                || supplierPayment.prepaymentDate.soonerThan(supplierPayment.paymentDate))) {
            builder.put(Type.SUPPLIER_PREPAYMENT_DATE, supplierPayment.prepaymentDate);
            if (supplierPayment.prepaymentPercent > 0) {
                builder.put(Type.SUPPLIER_PREPAYMENT_PERCENT, supplierPayment.prepaymentPercent);
            }
        }
        builder.put(Type.SERVICES, getServicesString());
        if (advanceBooking.isPresent()) {
            builder.put(Type.ADVANCE_BOOKING, true);
            builder.put(Type.ADVANCE_BOOKING_DATE, advanceBooking.get().date.format("yyyy-MM-dd"));
            builder.put(Type.ADVANCE_BOOKING_TIME, advanceBooking.get().time);
        }
        if (paid.client.calcPercent(costAmount).compareTo(CurrencyUtils.HUNDRED) > 0
                || (costAmount.isZero() && !paid.client.isZero())) {
            builder.put(Type.CLIENT_OVERPAID, true);
            if (costAmount.isZero() && !paid.client.isZero()) {
                builder.put(Type.CLIENT_OVERPAID_AMOUNT, paid.client.toString());
            }
        }
        if (supplierPaidPercent.compareTo(CurrencyUtils.HUNDRED) > 0
                || (netCostAmount.isZero() && !paid.supplierTotal().isZero())) {
            builder.put(Type.SUPPLIER_BEEN_OVERVAID, true);
            if (netCostAmount.isZero() && !paid.supplierTotal().isZero()) {
                builder.put(Type.SUPPLIER_BEEN_OVERVAID_AMOUNT, paid.supplierTotal().toString());
            }
        }
        return builder.build().toString();
    }

    /**
     * The first package, in tab order, that has an advance booking.
     */
    private Optional<AdvanceBooking> getAdvanceBooking() {
        Optional<AdvanceBooking> advanceBooking = empty();
        for (PackagePanel panel : packages) {
            advanceBooking = panel.getAdvanceBooking();
            if (advanceBooking.isPresent()) {
                break;
            }
        }
        return advanceBooking;
    }

    /**
     * One symbol per service type used anywhere, in OrderServiceType declaration order and without
     * repeats, whatever order the panels list them in.
     */
    private String getServicesString() {
        StringBuilder builder = new StringBuilder();
        Set<OrderServiceType> usedServices = Sets.newHashSet();
        for (PackagePanel panel : packages) {
            for (PackageService service : panel.getPackageServices()) {
                usedServices.add(service.type);
            }
        }
        for (OrderServiceType st : OrderServiceType.values()) {
            if (usedServices.contains(st)) {
                builder.append(st.symbol);
            }
        }
        return builder.toString();
    }

    /**
     * Earliest supplier dates across packages; the percent comes from the package with the
     * earliest prepayment date.
     */
    private PaymentDates getSupplierPaymentDates() {
        common.date.Date prepaymentDate = null;
        common.date.Date paymentDate = null;
        int prepaymentPercent = 0;
        for (PackagePanel panel : packages) {
            if (panel.getLanbevioPrepaymentDate() != null) {
                common.date.Date date = common.date.Date.of(panel.getLanbevioPrepaymentDate());
                if (prepaymentDate == null || date.soonerThan(prepaymentDate)) {
                    prepaymentDate = date;
                    prepaymentPercent = panel.getLanbevioPrepaymentPercent();
                }
            }
            if (panel.getLanbevioPaymentDate() != null) {
                common.date.Date date = common.date.Date.of(panel.getLanbevioPaymentDate());
                if (paymentDate == null || date.soonerThan(paymentDate)) {
                    paymentDate = date;
                }
            }
        }
        return new PaymentDates(prepaymentDate, paymentDate, prepaymentPercent);
    }

    /**
     * Earliest client dates across packages. If still missing and the cost is not zero, the
     * prepayment date becomes today when nothing is paid, and the payment date becomes today when
     * less or more than 100% is paid.
     */
    private PaymentDates getCustomerPaymentDates() {
        common.date.Date prepaymentDate = null;
        common.date.Date paymentDate = null;
        for (PackagePanel panel : packages) {
            if (panel.getPrepaymentDate() != null) {
                common.date.Date date = common.date.Date.of(panel.getPrepaymentDate());
                if (prepaymentDate == null || date.soonerThan(prepaymentDate)) {
                    prepaymentDate = date;
                }
            }
            if (panel.getPaymentDate() != null) {
                common.date.Date date = common.date.Date.of(panel.getPaymentDate());
                if (paymentDate == null || date.soonerThan(paymentDate)) {
                    paymentDate = date;
                }
            }
        }
        if (prepaymentDate == null || paymentDate == null) {
            CompositeAmount costAmount = getCostAmount();
            if (prepaymentDate == null && !costAmount.isZero()
                    && paid.client.isZero()) {
                prepaymentDate = common.date.Date.today();
            }
            if (paymentDate == null && !costAmount.isZero()
                    && paidPercent(costAmount) != 100) {
                paymentDate = common.date.Date.today();
            }
        }
        return new PaymentDates(prepaymentDate, paymentDate, 0);
    }

    /**
     * Only checked visas with a delivery date count; the earliest one decides both date and state.
     */
    private VisaInfo getVisaInfo() {
        common.date.Date deliveryDate = null;
        VisaState state = VisaState.Undefined;
        for (PackagePanel panel : packages) {
            for (PackageService service : panel.getPackageServices()) {
                if (service instanceof VisaService) {
                    VisaService visaService = (VisaService) service;
                    Date serviceDate = visaService.deliveryDate.getDate();
                    if (serviceDate != null
                            && visaService.getState().isChecked()) {
                        common.date.Date date = common.date.Date.of(serviceDate);
                        if (deliveryDate == null || date.soonerThan(deliveryDate)) {
                            deliveryDate = date;
                            state = visaService.getState();
                        }
                    }
                }
            }
        }
        return new VisaInfo(deliveryDate, state);
    }

    /**
     * Non-zero supplier ids in package order, used to pick print templates and rates.
     */
    private Collection<Integer> getLanbevioIds() {
        List<Integer> result = Lists.newArrayList();
        for (PackagePanel panel : packages) {
            int supplierId = panel.getSupplierId();
            if (supplierId != 0) {
                result.add(supplierId);
            }
        }
        return result;
    }

    /**
     * Distinct non-empty supplier names in first-seen order, joined with ", ".
     */
    private String getSuppliers() {
        StringBuilder s = new StringBuilder();
        Set<String> existsSuppliers = Sets.newHashSet();
        for (PackagePanel p : packages) {
            String supplier = p.getSupplier();
            if (!"".equals(supplier) && !existsSuppliers.contains(supplier)) {
                if (s.length() > 0) {
                    s.append(", ");
                }
                s.append(supplier);
                existsSuppliers.add(supplier);
            }
        }
        return s.toString();
    }

    /**
     * Replaces the service and package-service documents kept as params on each property with
     * their ids, now that save has given them ids.
     */
    private void attachServicesToProperties() {
        for (Document property : getPropertyTable()) {
            setValueDocumentId(property, "service");
            setValueDocumentId(property, "package_service");
        }
    }

    /**
     * Same id replacement for each cost's service link.
     */
    private void attachServicesToCosts() {
        for (Document cost : document.getTable("traveler_order_costs")) {
            setValueDocumentId(cost, "service");
        }
    }

    /**
     * Each cost lists its package services in a param; the matching package-service rows get that
     * cost's id.
     */
    private void attachCostsToPackageServices() {
        for (Document cost : document.getTable("traveler_order_costs")) {
            List<PackageService> srvList = (List<PackageService>) cost.getParam("package_services");
            if (srvList == null || srvList.isEmpty()) {
                continue;
            }
            for (PackageService service : srvList) {
                for (PackagePanel panel : packages) {
                    Optional<Document> doc = panel.findPackageServiceDocument(service);
                    if (doc.isPresent()) {
                        doc.get().setValue("package_service_cost", cost.getId());
                    }
                }
            }
        }
    }

    /**
     * Only a Document param is replaced; the param is then cleared so a later save does not
     * convert it again.
     */
    private void setValueDocumentId(Document property, String fieldName) {
        Object value = property.getParam(fieldName);
        if (value instanceof Document) {
            property.setValue(fieldName, ((Document) value).getId());
            property.setParam(fieldName, null);
        }
    }

    /**
     * Costs that point to removed, already stored services are removed before the order is saved,
     * so no cost refers to a deleted service.
     */
    private void detachCostsFromRemovedServices() {
        Set<Integer> itemsIds = Sets.newHashSet();
        for (Document doc : document.getTable("traveler_order_services").getRemovedDocuments()) {
            if (doc.getId() != 0) {
                itemsIds.add(doc.getId());
            }
        }
        if (itemsIds.size() > 0) {
            Set<Document> removedCosts = Sets.newHashSet();
            for (Document cost : document.getTable("traveler_order_costs")) {
                int serviceId = cost.getInt("service");
                if (serviceId != 0 && itemsIds.contains(serviceId)) {
                    removedCosts.add(cost);
                }
            }
            document.getTable("traveler_order_costs").removeAll(removedCosts);
        }
    }

    /**
     * Stores the visible text: the comma list when several countries are shown, else the single
     * country name.
     */
    private void setCountries() {
        String value;
        if (countries.isVisible()) {
            value = countries.getText();
        } else {
            value = country.getText();
        }
        document.setValue("countries", value);
    }

    /**
     * Distinct non-empty hotel names and hotel locations in first-seen order, from every hotel
     * package service, joined with ", ".
     */
    private void setLocationsAndHotels() {
        Set<String> hotels = Sets.newLinkedHashSet();
        Set<String> locations = Sets.newLinkedHashSet();
        for (Document row : document.getTable("traveler_order_services")) {
            for (Document service : row.getTable("traveler_order_package_services")) {
                if (service.getInt("type") == ServiceType.Hotel.getId()) {
                    String name = service.getString("name").trim();
                    if (!name.isEmpty()) {
                        hotels.add(name);
                    }
                    for (Document addLoc : service.getTable("traveler_order_package_hotels")) {
                        String location = addLoc.getString("location.name").trim();
                        if (!location.isEmpty()) {
                            locations.add(location);
                        }
                    }
                }
            }
        }
        document.setValue("locations", Joiner.on(", ").join(locations));
        document.setValue("hotels", Joiner.on(", ").join(hotels));
    }

    /**
     * The first tourist row becomes first_traveler with its name; an empty table stores 0 and an
     * empty name.
     */
    private void setFirstTourist() {
        if (document.getTable("traveler_order_tourists").size() > 0) {
            Document traveler = document.getTable("traveler_order_tourists").getDocument(0);
            document.setValue("first_traveler", traveler.getId());
            document.setPathValue("first_traveler.name", traveler.getValue("tourist.name"));
        } else {
            document.setValue("first_traveler", 0);
            document.setPathValue("first_traveler.name", "");
        }
    }

    @Override
    public void resizeRequired() {
        updateTabTitle();
    }

    @Override
    public void rateChanged() {
        // do nothing
    }

    /**
     * Only the selected tab's title is refreshed.
     */
    private void updateTabTitle() {
        int index = packTabs.getSelectedIndex();
        if (index == -1 || index >= packages.size()) {
            return;
        }
        PackagePanel panel = packages.get(index);
        packTabs.setTitleAt(index, panel.getTabTitle());
    }

    @Override
    public void updateForm() {
    }

    @Override
    public int getTouristCount() {
        return document.getTable("traveler_order_tourists").size();
    }

    @org.jdesktop.application.Action
    public void addClient() {
        if (isCorporateCustomer()) {
            corporateCustomer.add(DataSchema.get("corporate_customers"));
        } else {
            customer.add(DataSchema.get("customers"));
        }
    }

    @org.jdesktop.application.Action
    public void searchTourist() {
    }

    @org.jdesktop.application.Action
    public void selectCountry() {
        countryFolder.expand();
    }

    /**
     * All cost lines of all packages.
     */
    private Collection<Cost> getCosts() {
        List<Cost> costs = Lists.newArrayList();
        for (PackagePanel panel : packages) {
            costs.addAll(panel.getCostManager().getCosts());
        }
        return costs;
    }

    /**
     * Every package service gets a Tourist for every added row, obtained through the shared
     * touristSync.
     */
    private void addTouristsToPackageServices(Collection<Document> touristRows) {
        for (Document row : touristRows) {
            for (PackagePanel panel : packages) {
                for (PackageService service : panel.getPackageServices()) {
                    Tourist tourist = touristSync.add(row);
                    service.addTourist(tourist);
                }
            }
        }
    }

    /**
     * touristSync hands back the Tourist objects for the row, which are removed from every package
     * service.
     */
    private void removeTouristsFromPackageServices(Collection<Document> touristRows) {
        for (Document row : touristRows) {
            Collection<Tourist> tourists = touristSync.remove(row);
            for (PackagePanel panel : packages) {
                for (PackageService service : panel.getPackageServices()) {
                    for (Tourist tourist : tourists) {
                        service.removeTourist(tourist);
                    }
                }
            }
        }
    }

    /**
     * Payments are shown only for a stored order; if saving fails or throws, the form does not
     * open.
     */
    @Override
    @org.jdesktop.application.Action
    public void showClientPayments() {
        boolean isSaved = false;
        try {
            isSaved = save();
        } catch (SQLException ex) {
            Log.write(ex);
            Messenger.error(getText("error.save"), this);
        }
        if (!isSaved) {
            return;
        }
        FormContext ctx = new FormContext(this, conn());
        ctx.setParam("costs", getCosts());
        ctx.setParam("order_info", getOrderInfo());
        ctx.setParam("internal_exchange_rates", getInternalExchangeRates());
        ctx.setParam("locked", isLocked());
        ctx.setChild();
        FormManager.self().openForm("client_payments", ctx);
    }

    /**
     * Invoice lines per cost and tourist count when any service uses detailed package costs,
     * otherwise none.
     */
    private List<InvoiceEntry> createInvoiceEntries() {
        if (hasDetailedCost()) {
            int touristCount = document.getTable("traveler_order_tourists").size();
            return new InvoiceEntryCreator().create(new OrderCostCollector(document).getCosts(), touristCount);
        }
        return Collections.emptyList();
    }

    private boolean hasDetailedCost() {
        for (Document service : document.getTable("traveler_order_services")) {
            if (service.getBoolean("detail_package_service_cost")) {
                return true;
            }
        }
        return false;
    }

    /**
     * An order without a legal entity reports a placeholder with id 1 and empty names.
     */
    public LegalEntityBase safeLegalEntity() {
        int legalEntityId = document.getInt("legal_entity");
        if (legalEntityId == 0) {
            return new LegalEntityBase(1, "", "");
        }
        return new LegalEntityBase(legalEntityId, legalEntity.getText(), "");
    }

    /**
     * Reacts to closed forms. Payment documents for this order reload balances. An edited current
     * client refreshes the info bar (and contracts for a corporate client). A closed supplier
     * invoice refreshes the calling package and, if it belongs to this order, the balances.
     */
    @Override
    public void formClosed(FormClosedEvent event) {
        if (!isNew() && event.getDocument() != null
                && paymentDocuments.contains(event.getObjectName())
                && event.getDocument().getInt("analytics") == document.getId()) {
            reloadPaymentInfo();
        }
        if("customers".equals(event.getObjectName())) {
            if (!isCorporateCustomer() && customer.getID() == event.getId()) {
                updateClientInfo();
            }
        } else if ("corporate_customers".equals(event.getObjectName())) {
            if (isCorporateCustomer() && corporateCustomer.getID() == event.getId()) {
                updateClientInfo();
                loadContracts(corporateCustomerContract.selected()
                        .map(HasId::getId)
                        .orElse(0));
            }
        } else if ("supplier_invoice".equals(event.getObjectName())) {
            for (PackagePanel pp : packages) {
                if (pp == event.getCaller()) {
                    pp.updateSupplierInvoices();
                }
            }
            // The supplier-invoice branch expects a FastFormContext; any other context type makes
            // the cast fail.
            if (((FastFormContext) event.getContext()).model.orElse(null) instanceof SupplierInvoice) {
                SupplierInvoice invoice = (SupplierInvoice)
                        ((FastFormContext) event.getContext()).model.get();
                if (document.getId() == invoice.order.getId()) {
                    reloadPaymentInfo();
                }
            }
        }
    }

    /**
     * Reloads balances in the background and reads the entry for this order's id from the result
     * map.
     */
    private void reloadPaymentInfo() {
        int orderId = document.getId();
        new PaymentBalanceFinder(orderId)
            .setResultListener(new ResultListener<Map<Integer, Paid>>() {
                @Override
                public void succeeded(Map<Integer, Paid> result) {
                    paid = result.get(orderId);
                    updatePaymentInfo();
                }

                @Override
                public void failed(Exception ex) {
                    Log.write(ex);
                }
            }).execute();
    }

    private void updatePaymentInfo() {
        updateClientAmounts();
        updateSupplierAmounts();
        updateSupplierDebtRow();
    }

    /**
     * Only saved services are checked. The debt row is shown when net cost minus paid to that
     * service is not zero; it is never hidden here.
     */
    private void updateSupplierDebtRow() {
        for (PackagePanel panel : packages) {
            Document service = packageDocuments.get(panel);
            if (service == null || service.getId() <= 0) {
                continue;
            }
            if (!panel.getCostManager().getCompositeNetCost()
                .subtract(paid.supplier.getOrDefault(new ServiceId(service.getId()), CompositeAmount.ZERO))
                .isZero()) {
                panel.showDebtRow();
            }
        }
    }

    /**
     * For each saved service, net cost (or gross cost when net is zero) counts toward the total,
     * and any supplier payment toward the paid sum. Example: net 100 paid 100 and net 300 paid 0
     * give 100 of 400, so 25%.
     */
    private void updateSupplierAmounts() {
        CompositeAmount paidSum = new CompositeAmount();
        CompositeAmount totalSum = new CompositeAmount();
        for (PackagePanel panel : packages) {
            Document service = packageDocuments.get(panel);
            if (service == null || service.getId() <= 0) {
                continue;
            }
            CompositeAmount netCost = panel.getCostManager().getCompositeNetCost();
            CompositeAmount paidToSupplier = paid.supplier.getOrDefault(
                    new ServiceId(service.getId()), CompositeAmount.ZERO);
            if (netCost.isZero()) {
                netCost = panel.getCostManager().getCompositeCost();
            }
            if (!paidToSupplier.isZero()) {
                panel.setPaidToSupplier(paidToSupplier);
                panel.updateSuplierPaymentInfo();
                panel.setPaidToSupplierPercent(paidToSupplier.calcPercent(netCost));
                paidSum = paidSum.add(paidToSupplier);
            }
            totalSum = totalSum.add(netCost);
        }
        supplierPaidPercent = paidSum.calcPercent(totalSum);
    }

    /**
     * Every package shows the whole order's cost and the client payment.
     */
    private void updateClientAmounts() {
        CompositeAmount costAmount = getCostAmount();
        for (PackagePanel panel : packages) {
            panel.updateClientPaymentInfo(costAmount, paid.client);
        }
    }

    private CompositeAmount getCostAmount() {
        CompositeAmount sum = new CompositeAmount();
        for (PackagePanel panel : packages) {
            sum = sum.add(panel.getCostManager().getCompositeCost());
        }
        return sum;
    }

    private CompositeAmount getNetCostAmount() {
        CompositeAmount sum = new CompositeAmount();
        for (PackagePanel p : packages) {
            sum = sum.add(p.getCostManager().getCompositeNetCost());
        }
        return sum;
    }

    /**
     * Payment document types whose closing triggers a balance reload when linked to this order.
     */
    private static final Set<String> paymentDocuments = ImmutableSet.of("pko", "rko",
            "settlement_account_on", "settlement_account_off");

    /**
     * Only hotel, flight and bus services receive the countries.
     */
    private void countriesChanged(Collection<Integer> countries) {
        for (PackagePanel panel : packages) {
            for (PackageService service : panel.getPackageServices()) {
                if (service instanceof HotelService) {
                    service.setCountries(countries);
                } else if (service instanceof FlightService) {
                    service.setCountries(countries);
                } else if (service instanceof BusService) {
                    service.setCountries(countries);
                }
            }
        }
    }

    private boolean isDomesticTour() {
        return orderCountries().getInts("country").size() == 1
                && TouristPassportType.isDomestic(country.getText());
    }

    /**
     * The tourist-list preview returns parsed tourists to add, and the cancellation dialog returns
     * data that runs the cancel action.
     */
    @Override
    public void openedFormClosed(FormClosedEvent event) {
        if ("tourist_list_import_preview".equals(event.getObjectName())) {
            addTourists((List<OrderTourist>) event.getContext().consumeParam("tourist-list"));
        } else if ("order_cancel".equals(event.getObjectName())) {
            cancelOrder((OrderCancelData) event.getContext().getParam("order-cancel-data"));
        }
        super.openedFormClosed(event);
    }

    /**
     * Each parsed tourist is matched to a stored tourist. Ones already in the order are skipped,
     * known ones get missing passport expiry and birth date filled in, and new ones are created.
     * Each is saved at once on its own, outside the order's save transaction. Rows are then added
     * to the table and to every package service.
     */
    private void addTourists(List<OrderTourist> tourists) {
        if (tourists == null || tourists.isEmpty()) {
            return;
        }
        try {
            Collection<Document> newTourists = Lists.newArrayList();
            List<Integer> existingTourists = getTouristsIds();
            for (OrderTourist tourist : tourists) {
                int touristId = TouristUtils.find(tourist, conn());
                if (touristId != 0 && existingTourists.contains(touristId)) {
                    continue;
                }
                Document doc;
                if (touristId != 0) {
                    doc = loadTourist(touristId, tourist);
                } else {
                    doc = createNewTourist(tourist);
                }
                doc.save(conn());
                existingTourists.add(doc.getId());
                newTourists.add(doc);
            }
            Collection<Document> touristRows = Lists.newArrayList();
            for (Document touristDoc : newTourists) {
                Document row = new Document("traveler_order_tourists");
                row.setValue("tourist", touristDoc.getId());
                transferTouristPaths(touristDoc, row);
                touristTable.addRow(row);
                touristRows.add(row);
            }
            updateTouristCount();
            addTouristsToPackageServices(touristRows);
        } catch (SQLException ex) {
            Log.write(ex);
            Messenger.error("error.savingTourists", this);
        }
    }

    /**
     * Copies tourist columns into a row's "tourist." paths so the table shows them before the row
     * is saved; the person type shows as its abbreviation.
     */
    public static void transferTouristPaths(Document touristDoc, Document row) {
        row.setPathValue("tourist.name", touristDoc.getString("name"));
        row.setPathValue("tourist.full_name", touristDoc.getString("full_name"));
        row.setPathValue("tourist.passport", touristDoc.getString("passport"));
        row.setPathValue("tourist.passport_valid_until", touristDoc.getDateOption("passport_valid_until").getOrNull());
        row.setPathValue("tourist.date_of_birth", touristDoc.getDateOption("date_of_birth").getOrNull());
        row.setPathValue("tourist.person_type.name", PersonType.getById(touristDoc.getInt("person_type")).abbr);
        row.setPathValue("tourist.passport_type", touristDoc.getInt("passport_type"));
    }

    /**
     * Handler for each print output kind; other kinds get no handler.
     */
    private Optional<Consumer<String>> printActions(ReportOutput output) {
        switch (output) {
        case Printing:
            return Optional.of(this::printDocument);
        case MsOfficeFile:
            return Optional.of(this::createPrintFile);
        case PdfPrinting:
            return Optional.of(this::printPdfDocument);
        case PdfFile:
            return Optional.of(this::createPdfDocument);
        default:
            return Optional.empty();
        }
    }

    /**
     * Templates listed in printActionsByTemplate (ignoring a copy number) use their own routine;
     * all others are built in Office format and opened for viewing.
     */
    private void printDocument(String template) {
        final Consumer<String> printAction =
                printActionsByTemplate.get(ReportUtils.removeCopyNumber(template));
        if (printAction != null) {
            printAction.accept(template);
        } else {
            buildReport(orderPrint(template), MsOffice, View);
        }
    }

    /**
     * Word or Excel templates only; any other format throws IllegalArgumentException.
     */
    private OrderPrint orderPrint(String template) {
        switch (ReportUtils.detectFormat(template)) {
        case Word:
            return new PrintWordDocument(template, document.getId(), conn(), this);
        case Excel:
            return new PrintExcelDocument(template, document.getId(), conn(), this);
        default:
            throw new IllegalArgumentException(
                    "Unsupported template format of file: " + template);
        }
    }

    /**
     * Prints directly after save and payment checks; SQL errors are only logged.
     */
    private void printAgreement(String template) {
        showWaitCursor();
        try {
            if (!prepareToPrint()) {
                return;
            }
            PrintAgreement print = new PrintAgreement(template, document.getId(), conn(), this);
            print.print();
        } catch (SQLException ex) {
            Log.write(ex);
        } finally {
            showDefaultCursor();
        }
    }

    private void printPreagreement(String template) {
        PrintPreagreement printPreAgreement =
            new PrintPreagreement(template, document.getId(), conn(), this);
        buildReport(printPreAgreement, MsOffice, View);
    }

    private void createPdfDocument(String template) {
        if (features(TourfxFeature.ExportToPdf)) {
            buildReport(orderPrint(template), Pdf, RevealFile);
        }
    }

    private void printPdfDocument(String template) {
        if (features(TourfxFeature.ExportToPdf)) {
            buildReport(orderPrint(template), Pdf, View);
        }
    }

    /**
     * Named Supplier of a guarantee check result, so buildReport can pick a real check or an
     * always-pass one.
     */
    @FunctionalInterface
    interface FgChecker extends Supplier<FinancialGuaranteeChecker.Result> {}

    private static final FgChecker PASS_FG_CHECKER = FinancialGuaranteeChecker.Result::pass;

    /**
     * Saves and checks first. Templates without a QR code get the order id and, for Word documents
     * outside the camp feature, a financial guarantee check before the build. Templates with a QR
     * code need a Pro or trial licence and are built from the callback of a QR data input form;
     * other licences get the Pro-only message.
     */
    private void buildReport(OrderPrint print, ReportFormat format, ReportOutputType outputType) {
        showWaitCursor();
        try {
            if (!prepareToPrint()) {
                return;
            }
            if (!print.hasQRCode()) {
                print.setOrderId(document.getId());
                FgChecker checker;
                if (print instanceof PrintWordDocument) {
                    checker = this::checkFg;
                } else {
                    checker = PASS_FG_CHECKER;
                }
                if (featuresCamp || checkFinancialGuarantee(print, checker)) {
                    doBuildReport(print, format, outputType);
                }
            } else if (AppCore.isProOrTrial()) {
                FormContext ctx = new FormContext(this);
                ctx.setParam("datasource", print.getDatasource());
                ctx.setParam("callback", (Runnable) () -> {
                    try {
                        showWaitCursor();
                        doBuildReport(print, format, outputType);
                    } finally {
                        showDefaultCursor();
                    }
                });
                FormManager.open("qr_code_data_input", ctx);
            } else {
               showProOnlyMessage();
            }
        } catch (SQLException ex) {
            Log.write(ex);
        } finally {
            showDefaultCursor();
        }
    }

    private void doBuildReport(OrderPrint print, ReportFormat format, ReportOutputType outputType) {
        new ReportManager(print::buildReport, PrintDocumentType.Orders, reportStateListener(), this::conn)
                .buildReport(format, outputType);
    }

    /**
     * Shows a status line per report state. Error states leave the status empty and show an error
     * dialog later on the event thread. Done resets the cursor.
     */
    private Consumer<ReportState> reportStateListener() {
        return s -> {
            String message = "";
            switch (s) {
                case Started:
                    message = $("generatingDocument");
                    showWaitCursor();
                    break;
                case PdfStarted:
                    message = $("convertingToPdf");
                    break;
                case ViewerLaunched:
                    message = $("launchingReportViewerApp");
                    break;
                case FileRevealed:
                    message = $("openingDocumentFolder");
                    break;
                case Failed:
                    showReportError($("error.reportCreating"));
                    break;
                case FileLockedByAnotherProcess:
                    showReportError($("error.fileLockedByAnotherProcess"));
                    break;
                case PdfConvertFailed:
                    showReportError($("error.convertToPdf"));
                    break;
                case PdfConverterNotFound:
                    showReportError($("error.pdfConverterNotFound"));
                    break;
                case Done:
                    message = "";
                    showDefaultCursor();
                    break;
            }
            mainForm().showInfo(message);
        };
    }

    private void showReportError(String message) {
        SwingUtilities.invokeLater(() -> {
            Dialogs.error(message, getComponent());
        });
    }

    /**
     * Prints the booking order for the selected package tab only. An I/O error is logged and also
     * shown to the user.
     */
    public void printAgentOrder(String template) {
        int index = packTabs.getSelectedIndex();
        if (index == -1 || index >= packages.size()) {
            return;
        }
        showWaitCursor();
        try {
            if (!prepareToPrint()) {
                return;
            }
            PrintAgentOrder print = new PrintAgentOrder(template, document.getId(), conn(), this);
            PackagePanel panel = packages.get(index);
            Document serviceDoc = packageDocuments.get(panel);
            print.setService(serviceDoc.getId());
            print.print();
        } catch (SQLException ex) {
            Log.write(ex);
        } catch (IOException ex) {
            Log.write(ex);
            Messenger.message(ex.getMessage(), this);
        } finally {
            showDefaultCursor();
        }
    }

    public void printLetterOfGuarantee(String template) {
        int index = packTabs.getSelectedIndex();
        if (index == -1 || index >= packages.size()) {
            return;
        }
        showWaitCursor();
        try {
            if (!prepareToPrint()) {
                return;
            }
            PrintGuaranteeLetter print = new PrintGuaranteeLetter(template, document.getId(), conn(), this);
            PackagePanel panel = packages.get(index);
            Document serviceDoc = packageDocuments.get(panel);
            print.setService(serviceDoc.getId());
            print.print();
        } catch (SQLException ex) {
            Log.write(ex);
        } finally {
            showDefaultCursor();
        }
    }

    /**
     * Mails the booking order for the selected package to that package's supplier. The supplier's
     * e-mail is read before the save; the file is named and mailed only when one is produced.
     */
    @org.jdesktop.application.Action
    public void sendBookingOrder() {
        int index = packTabs.getSelectedIndex();
        if (index == -1 || index >= packages.size()) {
            return;
        }
        showWaitCursor();
        try {
            PackagePanel panel = packages.get(index);
            String email = SqlSelect.create("contractors", "email", "id",
                    panel.getSupplierId(), conn()).getString("email");
            if (!prepareToPrint()) {
                return;
            }
            PrintAgentOrder print = new PrintAgentOrder(BOOKING_ORDER_TEMPLATE,
                    document.getId(), conn(), this);
            Document serviceDoc = packageDocuments.get(panel);
            print.setService(serviceDoc.getId());
            Optional<File> file = print.save(Optional.of("Заявка на бронирование"));
            file.ifPresent(fileOnly -> Mail.send(getText("subject.bookingOrder"), email, fileOnly));
        } catch (SQLException | IOException ex) {
            Log.write(ex);
        } finally {
            showDefaultCursor();
        }
    }

    private static final String BOOKING_ORDER_TEMPLATE = "agent/order/ЗаявкаНаБронирование.xls";

    /**
     * True only when save succeeded and no required payment info is missing. An SQL failure during
     * save is shown and rethrown.
     */
    private boolean prepareToPrint() throws SQLException {
        try {
            if (!save()) {
                return false;
            }
            String paymentInfo = checkPaymentInfo();
            if (!paymentInfo.isEmpty()) {
                Messenger.message(paymentInfo, this);
            }
            return paymentInfo.isEmpty();
        } catch (SQLException ex) {
            Messenger.error(getText("error.save"), this);
            throw ex;
        }
    }

    /**
     * When payment info is required and the first package has a prepayment, lists the missing
     * prepayment currency, prepayment date or payment date; empty when nothing is missing.
     */
    private String checkPaymentInfo() {
        if (Configuration.self().getBoolean("require_payment_info")) {
            List<String> errors = Lists.newArrayList();
            getFirstPackagePanel().ifPresent(p -> {
                if (p.prepayment.isDefined()) {
                    if (p.prepaymentCurr.isClear()) {
                        errors.add(Dict.$("prepaymentCurrency"));
                    }
                    if (p.getPrepaymentDate() == null) {
                        errors.add(Dict.$("prepaymentDate"));
                    }
                    if (p.getPaymentDate() == null) {
                        errors.add(Dict.$("paymentDate"));
                    }
                }
            });
            if (!errors.isEmpty()) {
                return Dict.$("msg.fillPaymentDates") + ":\n  - " + Joiner.on("\n  - ").join(errors);
            }
        }
        return "";
    }

    @Override
    public Collection<Document> getTouristTable() {
        List<Document> tourists = Lists.newArrayList();
        for (Document tourist : touristTable) {
            tourists.add(tourist);
        }
        return tourists;
    }

    /**
     * With the single lookup visible, its text. With several countries, the first name before the
     * comma. A list with no comma gives an empty string.
     */
    @Override
    public String getCountry() {
        if (country.isVisible()) {
            return country.getText();
        }
        if (countries.getText().contains(",")) {
            return countries.getText().substring(0, countries.getText().indexOf(",")).trim();
        }
        return "";
    }

    @Override
    public InlineMessenger getOrderMessenger() {
        return messenger;
    }

    @org.jdesktop.application.Action
    public void undo() {
        // Undo applies to the selected package only.
        if (packTabs.getSelectedIndex() == -1) {
            return;
        }
        packages.get(packTabs.getSelectedIndex()).undo();
    }

    /**
     * Bodies are empty; the names match the transition ids used in createCancelAction and
     * createArchiveAction.
     */
    @org.jdesktop.application.Action
    public void cancelOrder() {
    }

    @org.jdesktop.application.Action
    public void resumeOrder() {
    }

    @org.jdesktop.application.Action
    public void moveToArchive() {
    }

    @org.jdesktop.application.Action
    public void returnFromArchive() {
    }

    /**
     * updateUI makes the layer repaint with the new watermark.
     */
    private void updateOrderState() {
        state = TravelerOrderState.getById(document.getInt("state"));
        layer.updateUI();
    }

    @Override
    @org.jdesktop.application.Action
    public void showCalculation() {
        try {
            if (save()) {
                FormContext context = new FormContext(this, conn());
                context.setParam("traveler_order", document.getId());
                FormManager.self.openForm("agent_order_calculations", FormMode.FORM, 0, context);
            }
        } catch (SQLException ex) {
            Log.write(ex);
        }
    }

    /**
     * Locked orders ignore it. Tourists parsed from the clipboard go to a preview form, whose
     * result returns through openedFormClosed.
     */
    @org.jdesktop.application.Action
    public void recognizeTourists() {
        if (document.getBoolean("locked")) {
            return;
        }
        TouristListParser parser = new TouristListParser(this, TouristListParser.Mode.DEFAULT);
        final List<OrderTourist> tourists = parser.fromClipboard();
        if (!tourists.isEmpty()) {
            FormContext context = new FormContext(this, conn());
            context.setParam("tourist-list", tourists);
            FormManager.self().openForm("tourist_list_import_preview", context);
        }
    }

    /**
     * New tourist with a fresh GUID and a person type derived from date of birth.
     */
    private Document createNewTourist(OrderTourist tourist) {
        PersonType personType = TouristUtils.getPersonType(tourist.getDob());
        Document touristDoc = new Document("tourists");
        touristDoc.setValue("guid", Util.genGUID());
        touristDoc.setValue("name", tourist.getName());
        touristDoc.setValue("passport", tourist.getPassport());
        touristDoc.setValue("normalized_passport", tourist.getNormalizedPassport());
        touristDoc.setValue("passport_valid_until", tourist.getPassportValidUntil());
        touristDoc.setValue("date_of_birth", tourist.getDob());
        touristDoc.setValue("person_type", personType.getId());
        touristDoc.setPathValue("person_type.name", personType.abbr);
        return touristDoc;
    }

    /**
     * Loads the stored tourist and fills only its empty expiry and birth-date fields from the
     * parsed data.
     */
    private Document loadTourist(int touristId, OrderTourist tourist) throws SQLException {
        Document touristDoc = new Document("tourists");
        touristDoc.load(touristId, conn());
        setMissingFields(touristDoc, tourist);
        return touristDoc;
    }

    private void setMissingFields(Document doc, OrderTourist tourist) {
        doc.setValueIfEmpty("passport_valid_until", tourist.getPassportValidUntil());
        doc.setValueIfEmpty("date_of_birth", tourist.getDob());
    }

    private List<Integer> getTouristsIds() {
        List<Integer> result = Lists.newArrayList();
        for (Document tourist : touristTable) {
            result.add(tourist.getInt("tourist"));
        }
        return result;
    }

    /**
     * Internal rates are passed only when the order has exactly one package.
     */
    private Map<Integer, BigDecimal> getInternalExchangeRates() {
        if (packages.size() != 1) {
            return Collections.emptyMap();
        }
        return packages.get(0).getInternalRates();
    }

    /**
     * Opens a new order form seeded from this one. Each package is copied into a new service row
     * marked "cloned", so addPackage restores it instead of starting a new tour; its state is
     * reset and its confirmation number cleared. Countries are copied, and the GUID, customer,
     * comment and tourists are cleared.
     */
    @org.jdesktop.application.Action
    public void cloneOrder() {
        if (!AppCore.isLicensed()) {
            Messenger.message(base.Dict.$("message.needLicense"), this);
            return;
        }
        Document clone = new Document("traveler_order");
        binder.flush(clone);
        Map<PackageService, Document> panels = Maps.newHashMap();
        for (PackagePanel panel : packages) {
            Document service = createServiceDocument();
            service.setParam("cloned");
            panel.flush(clone, service, panels);
            service.setValue("state", PackageState.Undefined);
            Document pack = service.getTable("traveler_order_package").getDocument(0);
            pack.setValue("confirmation_number", "");
            clone.getTable("traveler_order_services").add(service);
        }
        clone.getTable("traveler_order_countries").add(document.getTable("traveler_order_countries").copy());
        clone.setValue("guid", Util.genGUID());
        clone.setValue("customer", 0);
        clone.setValue("comment", "");
        clone.getTable("traveler_order_tourists").getDocuments().clear();
        FormContext context = new FormContext(this, conn(), clone);
        FormManager.open("traveler_order", context);
    }

    /**
     * Right-click on a saved order shows order info and history.
     */
    private void attachContextMenu() {
        JPopupMenu popup = new JPopupMenu();
        popup.add(action("showOrderInfo"));
        popup.addSeparator();
        popup.add(action("showHistory"));
        layer.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() != MouseEvent.BUTTON3) {
                    return;
                }
                if (isNew()) {
                    return;
                }
                Swing.showMenu(popup, e);
            }
        });
    }

    /**
     * Shows input time and author from the database in a popup at the mouse; nothing is shown if
     * both are empty or the query fails.
     */
    @org.jdesktop.application.Action
    public void showOrderInfo() {
        if (isNew()) {
            return;
        }
        String inputDatetime = "";
        String author = "";
        try {
            SqlSelect select = new SqlSelect("traveler_order", conn());
            select.select("input_datetime");
            select.select("author.name");
            select.condition("id", getDocument().getId());
            if (select.next()) {
                inputDatetime = DateFormat.formatDatetime(select.getDatetime("input_datetime"));
                author = select.getString("author.name");
            }
        } catch (SQLException ex) {
            Log.write(ex);
        }
        if (StringUtils.notEmpty(inputDatetime) || StringUtils.notEmpty(author)) {
            JidePopup popup = new JidePopup();
            FormBuilder b = new FormBuilder("$label, $lcgap, left:pref");
            if (StringUtils.notEmpty(inputDatetime)) {
                b.field(createLabel("label.inputDatetime"), Swing.bold(new JLabel(inputDatetime)));
            }
            if (StringUtils.notEmpty(author)) {
                b.field(createLabel("label.author"), Swing.bold(new JLabel(author)));
            }
            popup.getContentPane().add(b.getPanel());
            popup.packPopup();
            PointerInfo mouseInfo = MouseInfo.getPointerInfo();
            popup.showPopup(mouseInfo.getLocation().x, mouseInfo.getLocation().y);
        }
    }

    /**
     * History needs a saved order and a selected package tab, and is shown for that package.
     */
    @org.jdesktop.application.Action
    public void showHistory() {
        if (document.getId() == 0) {
            return;
        }
        int index = packTabs.getSelectedIndex();
        if (index == -1 || index >= packages.size()) {
            return;
        }
        FormContext context = new FormContext(this);
        context.setParam("order", document.getId());
        PackagePanel panel = packages.get(index);
        Document serviceDoc = packageDocuments.get(panel);
        context.setParam("package", serviceDoc.getId());
        FormManager.open("agent_order_history", context);
    }

    /**
     * A new order is saved first so the task can refer to it; the number falls back to the id when
     * empty.
     */
    private void addTask(String task) {
        if (isNew()) {
            try {
                if (!save()) {
                    return;
                }
            } catch (SQLException ex) {
                showError("error.save");
                Log.write(ex);
                return;
            }
        }
        FormContext ctx = new FormContext(this);
        String number = getPersistedNumber().isEmpty() ?
                String.valueOf(document.getId()) :
                getPersistedNumber();
        ctx.setParam("order-id", document.getId());
        ctx.setParam("order-number", number);
        ctx.setParam("task", task);
        ctx.setParam("date", LocalDate.now());
        FormManager.open("tasks", ctx);
    }

    @org.jdesktop.application.Action
    public void createTaskFromComment() {
        TextArea comment = (TextArea) getField("comment");
        addTask(comment.getText().trim());
    }

    @org.jdesktop.application.Action
    public void addTask() {
        addTask("");
    }

    /**
     * Every edit of the number field updates the window title.
     */
    private void initOrderNumber() {
        num.init();
        Swing.installChangeListener(num.documentNumber, s -> updateDocumentTitle());
        orderDate.setBackground(getComponent().getBackground());
    }

    /**
     * The order's pattern numerator, or the id numerator when none is set.
     */
    public static Numerator getNumerator(Conn conn) throws SQLException {
        return Numerator.getOrId("traveler_order", conn);
    }

     /**
      * Edit shows when the active lookup has a value, add when it does not.
      */
     private void updateAddEditButtons() {
        boolean visible = isCorporateCustomer() ?
                corporateCustomer.isSelected() : customer.isSelected();
        editClientButton.setVisible(visible);
        addClientButton.setVisible(!visible);
    }

    /**
     * Tells the user and opens the client form with the e-mail field focused.
     */
    public void showNoCustomerEmail(String schema, int customerId) {
        Messenger.message(getText("message.noCustomerEmail"), this);
        FormContext ctx = new FormContext(this, conn());
        ctx.addParam("focus-email");
        FormManager.open(schema, customerId, ctx);
    }

    /**
     * Refreshes rows of the customer's international passports in the background; with no tourist
     * rows only the button visibility changes.
     */
    private void updateBoundTourist() {
        boolean touristTableEmpty = touristTable.isEmpty();
        int customerId = customer.getID();
        updateAddCustomerToTouristsButton(touristTableEmpty, customerId);
        Conn conn = conn();
        if (!touristTableEmpty) {
            MySwingWorker.exec(() -> new CustomerDao().loadIntPassports(customerId, conn))
            .onSuccess(this::updateTouristData);
        }
    }

    /**
     * Rows whose tourist id equals a passport's id take that passport's names, number and dates,
     * and are redrawn.
     */
    private void updateTouristData(List<CustomerIntPassport> passports) {
        for (CustomerIntPassport p : passports) {
            findTouristDocument(p).ifPresent(doc -> {
                doc.setPathValue("tourist.name", p.name);
                doc.setPathValue("tourist.full_name", p.fullName);
                doc.setPathValue("tourist.passport", p.number);
                doc.setPathValue("tourist.passport_valid_until", p.validTill.map(DateUtils::toJavaDate).orElse(null));
                doc.setPathValue("tourist.date_of_birth", p.dob.map(DateUtils::toJavaDate).orElse(null));
                touristTable.updateRow(doc);
            });
        }
    }

    private Optional<Document> findTouristDocument(CustomerIntPassport p) {
        for (Document doc : touristTable) {
            if (doc.getInt("tourist") == p.id) {
                return Optional.of(doc);
            }
        }
        return Optional.empty();
    }

    /**
     * The add-customer button shows only with a customer and no tourists.
     */
    private void updateAddCustomerToTouristsButton(boolean touristTableEmpty, int customerId) {
        addCustomerToTouristsButton.setVisible(customerId != 0 && touristTableEmpty);
    }

    /**
     * Picks the passport kind for adding the customer as tourist. Free licences always use the
     * international passport, and the isBlueLagoon instance always asks. Agents in Russia, Ukraine
     * or Belarus get the domestic passport for a home-country tour (Russia also for one extra
     * named country) and the international one otherwise. An empty tour country or any other agent
     * country asks.
     */
    private void addCustomerToTourists() {
        if (AppCore.notFreeLicense()) {
            if (isAlwaysShowingCustomerToTouristMenu()) {
                showCustomerToTouristMenu();
            } else {
                SupportedCountry country = Agent.country();
                String tourCountry = getCountry();
                if (tourCountry.isEmpty()) {
                    showCustomerToTouristMenu();
                } else {
                    switch (country) {
                    case Russia:
                    case Ukraine:
                    case Belarus:
                        if (country.is(tourCountry)
                                || ("Абхазия".equals(tourCountry)
                                        && country == SupportedCountry.Russia)) {
                            addCustomerDomesticPassportToTourists();
                        } else {
                            addCustomerIntPassportToTourists();
                        }
                        break;
                    default:
                        showCustomerToTouristMenu();
                    }
                }
            }
        } else {
            addCustomerIntPassportToTourists();
        }
    }

    private boolean isAlwaysShowingCustomerToTouristMenu() {
        return isBlueLagoon();
    }

    /**
     * Reuses the customer's domestic tourist or creates one, then adds it.
     */
    private void addCustomerDomesticPassportToTourists() {
        try {
            int customerId = customer.getID();
            int touristId = OrderDao.getCustomerDomesticTouristId(customerId, conn());
            if (touristId == 0) {
                touristId = CustomerDao.makeDomesticTourist(customerId, conn());
            }
            addCustomerTourist(touristId);
        } catch (SQLException ex) {
            Log.write(ex);
            Messenger.error(ex, this);
        }
    }

    /**
     * Runs the action and logs any exception instead of throwing it.
     */
    private Runnable handled(ExceptionalRunnable run) {
        return () -> {
            try {
                run.run();
            } catch (Exception ex) {
                Log.write(ex);
            }
        };
    }

    /**
     * One international passport is added at once, and two give a choice menu under the button.
     * With none or more than two, paid licences open a tourist form prefilled from the customer
     * (passport number only for Belarus), and other licences open a blank tourist form.
     */
    private void addCustomerIntPassportToTourists() {
        try {
            int customerId = customer.getID();
            List<CustomerIntPassport> passports = new CustomerDao().loadIntPassports(customerId, conn());
            if (passports.size() == 1) {
                addCustomerTourist(passports.get(0).getId());
            } else if (passports.size() == 2) {
                Swing.popupMenu(passports.stream()
                        .map(p -> menuItem(p.name + " " + p.number,
                                handled(() -> addCustomerTourist(p.getId()))))
                        .collect(Collectors.toList()))
                    .show(addCustomerToTouristsButton, 0, addCustomerToTouristsButton.getHeight() + 1);
            } else {
                if (AppCore.hasPaidLicense()) {
                    Optional<BaseCustomer> baseCustomer = new CustomerDao.Base().load(customerId, conn());
                    String passportNumber;
                    if (Agent.country() == SupportedCountry.Belarus) {
                        passportNumber = CustomerDao.loadPassportNumber(customerId, conn());
                    } else {
                        passportNumber = "";
                    }
                    baseCustomer.ifPresent(c -> {
                        order.model.Tourist tourist = new order.model.Tourist(0, Util.genGUID(), "", c.name, c.dob,
                                "", TouristPassportType.International, new Passport(passportNumber),
                                PersonType.Adult, c.sex, c.phone, "",
                                c.id, OptDate.noDate(), "");
                        FormManager.open("tourists", FastFormContext.context(touristTable, tourist).setChild());
                    });
                } else {
                    FormManager.self().openForm("tourists",
                            new FormContext(touristTable, conn()).setChild());
                }
            }
        } catch (SQLException ex) {
            Log.write(ex);
            Messenger.error(ex, this);
        }
    }

    /**
     * Id 0 adds nothing. Otherwise the tourist row is added with its customer link, counted and
     * given to every package service, and the button is hidden.
     */
    private void addCustomerTourist(int touristId) throws SQLException {
        if (touristId == 0) {
            return;
        }
        Document tourist = new Document("tourists");
        tourist.load(touristId, conn());
        Document row = new Document("traveler_order_tourists");
        row.setValue("tourist", tourist.getId());
        row.setPathValue("tourist.customer", tourist.getInt("customer"));
        transferTouristPaths(tourist, row);
        touristTable.addRow(row);
        updateTouristCount();
        addTouristsToPackageServices(Collections.singletonList(row));
        addCustomerToTouristsButton.setVisible(false);
    }

    private void showCustomerToTouristMenu() {
        JMenuItem domesticItem = menuItem(Dict.$("domesticPassport"),
                this::addCustomerDomesticPassportToTourists);
        JMenuItem intItem = menuItem(Dict.$("intPassport"),
                this::addCustomerIntPassportToTourists);
        showPopupMenu(addCustomerToTouristsButton, domesticItem, intItem);
    }

    private void showCustomerSelectorMenu() {
        JMenuItem privateItem = menuItem(Dict.$("privatePerson"),
                this::selectPrivateCustomer);
        JMenuItem companyItem = menuItem(Dict.$("company"),
                AgentOrderForm.this::corporateCustomerItemClicked);
        showPopupMenu(customerSelectorButton, privateItem, companyItem);
    }

    /**
     * Without the corporate-customers feature the menu choice is ignored.
     */
    private void corporateCustomerItemClicked() {
        if (!features(TourfxFeature.CorporateCustomers)) {
            return;
        }
        selectCorporateCustomer();
    }

    /**
     * Switches to corporate mode: corporate lookup, contract and bar shown, private lookup and
     * add-customer button hidden, commission labels on; then client info, buttons and contracts
     * reload.
     */
    private void selectCorporateCustomer() {
        customerLabel.setText(Dict.$("customer") + " " + Dict.$("legalEntityAbbr"));
        customer.setVisible(false);
        corporateCustomer.setVisible(true);
        corporateCustomerContract.setVisible(true);
        corporateCustomerBar.setVisible(true);
        addCustomerToTouristsButton.setVisible(false);
        packages.forEach(p -> p.showCommissionLabel(true));
        updateClientInfo();
        updateAddEditButtons();
        loadContracts();
    }

    /**
     * Switches to private mode, refreshes tourist passport data and hides commission labels.
     */
    private void selectPrivateCustomer() {
        customerLabel.setText(Dict.$("customer"));
        customer.setVisible(true);
        corporateCustomer.setVisible(false);
        corporateCustomerContract.setVisible(false);
        corporateCustomerBar.setVisible(false);
        updateBoundTourist();
        packages.forEach(p -> p.showCommissionLabel(false));
        updateClientInfo();
        updateAddEditButtons();
    }

    /**
     * The client mode is the visibility of the corporate lookup.
     */
    private boolean isCorporateCustomer() {
        return corporateCustomer.isVisible();
    }

    private void showAdvSelectorMenu() {
        JMenuItem advItem = menuItem(Dict.$("advertising"),
                this::selectAdv);
        JMenuItem referrerItem = menuItem(Dict.$("referrer"),
                this::onSelectReferrer);
        showPopupMenu(advSelectorButton, advItem, referrerItem);
    }

    /**
     * Advertising mode hides the referrer and the first package's referrer commission.
     */
    private void selectAdv() {
        advLabel.setText(Dict.$("advertising"));
        advTree.setVisible(true);
        referrer.setVisible(false);
        firstPackagePanel().hideReferrerCommission();
    }

    /**
     * Referrer mode also needs the corporate-customers feature.
     */
    private void onSelectReferrer() {
        if (!features(TourfxFeature.CorporateCustomers)) {
            return;
        }
        selectReferrer();
    }

    /**
     * Loads referrers in the background and selects the stored one. Choosing a percent-commission
     * referrer pushes its rate to every package. If loading fails, a placeholder item is added.
     */
    private void selectReferrer() {
        advLabel.setText(Dict.$("referrer"));
        advTree.setVisible(false);
        referrer.setVisible(true);
        ListLoader<Referrer> loader = () -> new ReferrerDao().load(conn());
        Supplier<Referrer> fallback = () -> new Referrer(Dict.$("error.load"));
        referrer.clear();
        firstPackagePanel().showReferrerCommission();
        MySwingWorker.exec(loader::load).onSuccess(list -> {
            referrer.addAll(list);
            referrer.onSelectionChange(r -> {
                if (r.commissionType == Referrer.CommissionType.Percent) {
                    packages.forEach(p -> p.setReferrerCommissionPercent(r.commission));
                }
            });
            int referrerId = document.getInt("referrer");
            if (referrerId != 0) {
                list.stream()
                    .filter(r -> r.id == referrerId)
                    .findFirst()
                    .ifPresent(referrer::setSelected);
            }
        }).onFailure(e -> {
            common.base.util.Log.write(e);
            referrer.add(fallback.get());
        });
    }

    @Override
    protected void widthChanged(int width) {
        for (PackagePanel panel : packages) {
            panel.formWidthChanged(width);
        }
    }

    /**
     * On the tour end date the departure country is the order's country, and on the start date the
     * agent's home country; any other date, an unset country or a failed lookup gives empty. When
     * start and end are the same day the end-date rule applies.
     */
    @Override
    public Optional<Country>
            getDepartureCountry(LocalDate date) {
        Optional<LocalDate> leaving = tourStart.getLocalDate();
        Optional<LocalDate> returning = tourEnd.getLocalDate();
        if (returning.isPresent() && returning.get().equals(date)) {
            if (country.isFilled()) {
                return Optional.of(new Country(country.getID(), country.getText()));
            }
        } else if (leaving.isPresent() && leaving.get().equals(date)) {
            return tryGetLogged(() -> Agent.getCountry(conn()), Optional.empty());
        }
        return Optional.empty();
    }

    /**
     * Mirror of getDepartureCountry: arriving at the destination on the start date and at home on
     * the end date; on a same-day tour the start-date rule applies.
     */
    @Override
    public Optional<Country> getArrivalCountry(LocalDate date) {
        Optional<LocalDate> leaving = tourStart.getLocalDate();
        Optional<LocalDate> returning = tourEnd.getLocalDate();
        if (leaving.isPresent() && leaving.get().equals(date)) {
            if (country.isFilled()) {
                return Optional.of(new Country(country.getID(), country.getText()));
            }
        } else if (returning.isPresent() && returning.get().equals(date)) {
            return tryGetLogged(() -> Agent.getCountry(conn()), Optional.empty());
        }
        return Optional.empty();
    }

    /**
     * Contact data for the info bar; customer is set only for private clients, which enables the
     * SMS button.
     */
    private static class ClientInfo {
        public final String phone;
        public final String email;
        public final String contactPerson;
        public final Optional<BaseCustomer> customer;

        public ClientInfo(String phone, String email, String contactPerson,
                Optional<BaseCustomer> customer) {
            this.phone = phone;
            this.email = email;
            this.contactPerson = contactPerson;
            this.customer = customer;
        }
    }

    /**
     * Clears cached client values and reloads the active client in the background, then enables
     * editing, fills the info bar and shows the loaded name. With no client only the bar is
     * cleared. It is skipped while lockClientInfoUpdate is set.
     */
    private void updateClientInfo() {
        if (lockClientInfoUpdate) {
            return;
        }
        customerValue = empty();
        corporateCustomerValue = empty();
        if (isCorporateCustomer()) {
            int customerId = corporateCustomer.getID();
            if (customerId != 0) {
                exec(() -> new CorporateCustomerDao.Base().load(customerId, conn()))
                .onSuccess(customer -> {
                    corporateCustomerValue = customer;
                    editClientButton.setEnabled(corporateCustomerValue.isPresent());
                    updateClientInfo(customer.map(it -> new ClientInfo(it.phone, it.email, it.contactPerson,
                            empty())));
                    if (corporateCustomerValue.isPresent()) {
                        this.corporateCustomer.setText(corporateCustomerValue.get().name);
                    }
                });
            } else {
                clearInfoBar();
                Swing.repaint(clientInfoBar);
            }
        } else {
            int customerId = customer.getID();
            if (customerId != 0) {
                exec(() -> new CustomerDao.Base().load(customerId, conn()))
                .onSuccess(customer -> {
                    customerValue = customer;
                    editClientButton.setEnabled(customerValue.isPresent());
                    updateClientInfo(customer.map(it -> new ClientInfo(it.phone, it.email, "",
                            Optional.of(it))));
                    if (customerValue.isPresent()) {
                        this.customer.setText(customerValue.get().name);
                    }
                });
            } else {
                clearInfoBar();
                Swing.repaint(clientInfoBar);
            }
        }
    }

    private void updateClientInfo(Optional<ClientInfo> info) {
        clearInfoBar();
        if (info.isPresent()) {
            updateClientInfo(info.get());
        }
        Swing.repaint(clientInfoBar);
    }

    private void clearInfoBar() {
        clientInfoBar.clear();
        clientInfoLabel.setVisible(false);
    }

    /**
     * Phone, contact person and SMS button appear only when a phone exists; the e-mail link is
     * added on its own condition.
     */
    private void updateClientInfo(ClientInfo info) {
        if (!info.phone.isEmpty()) {
            clientInfoLabel.setText(Dict.$("phone"));
            clientInfoLabel.setVisible(true);
            clientInfoBar.addFixed(MyLabel.create(formatPhone(info.phone)));
            if (!info.contactPerson.isEmpty()) {
                clientInfoBar.addGap(3);
                clientInfoBar.addFixed(MyLabel.create("(" + info.contactPerson + ")"));
            }
            info.customer.ifPresent(customer -> {
                clientInfoBar.addGap(3);
                clientInfoBar.addFixed(smsButton(customer, clientInfoLabel));
            });
        }
        if (!info.email.isEmpty()) {
            clientInfoBar.addGap(15);
            clientInfoBar.addFixed(MyLabel.create("E-mail:").grayed());
            clientInfoBar.addGap(1);
            clientInfoBar.addFixed(Swing.linkButton(info.email, () -> Mail.mail(info.email)));
        }
        clientInfoBar.addFixed(Swing.strut(20));
    }

    /**
     * Formats with PhoneFormatter's mask and falls back to the raw number when it cannot.
     */
    private String formatPhone(String phone) {
        return PhoneFormatter.formatPhone(phone, "+C (M) XXX-XX-XX").orElse(phone);
    }

    private JButton smsButton(BaseCustomer customer, Component errorComponent) {
        return MyFlatButton.flatButton("SMS", () -> sendSms(customer, errorComponent))
               .foreground(Colors.RICH_BLUE);
    }

    /**
     * The SMS popup starts with the last discarded text and order fields built from the current
     * form, not from the database.
     */
    private void sendSms(BaseCustomer bc, Component errorComponent) {
        SendSmsPopup popup = new SendSmsPopup(bc.phone, lastSms,
                Optional.of(bc), this::conn, errorComponent);
        popup.onDiscard(() -> lastSms = popup.getMessageText());
        popup.load(MessageContext.Order);
        popup.setDatasourceValues(OrderSmsSupport.orderSmsDatasource(getMinOrderSummaryForSms()));
        popup.show(QuickEdit.Position.Down);
    }

    /**
     * Minimal summary for SMS fields: the earliest payment date across packages, every flight from
     * detailed-flight packages and the first visa found. Other fields are zero or empty.
     */
    private OrderSummary getMinOrderSummaryForSms() {
        int id = getId();
        String number = num.documentNumber.text();
        Optional<LocalDate> creation = orderDate.getLocalDate();
        TravelerOrderState status = TravelerOrderState.getById(
                document.getInt("state"));
        Optional<LocalDate> nearestPayment = empty();
        List<OrderSummary.Flight> nearestFlights = Lists.newArrayList();
        Optional<OrderSummary.Visa> nearestVisa = empty();
        for (PackagePanel pack : packages) {
            Optional<LocalDate> next = pack.getPaymentLocalDate();
            if (next.isPresent()) {
                if (nearestPayment.isPresent()) {
                    if (next.get().isBefore(nearestPayment.get())) {
                        nearestPayment = next;
                    }
                } else {
                    nearestPayment = next;
                }
            }
            for (PackageService s : pack.getPackageServices()) {
                if (pack.isFlightDetailed() && s instanceof FlightService) {
                    FlightService f = (FlightService)s;
                    OrderSummary.Flight flight = new OrderSummary.Flight(0, DateUtils.objToLocalDate(f.getDate()),
                            f.departure.getText(), f.flightNumber.text(), f.name.text(),
                            f.airline.getText(), f.departureAirport.text(),
                            f.departureTerminal.text());
                    nearestFlights.add(flight);
                } else if (!nearestVisa.isPresent()
                        && s instanceof VisaService) {
                    VisaService v = (VisaService)s;
                    OrderSummary.Visa visa = new OrderSummary.Visa(v.getState(), v.deliveryDate.getLocalDate());
                    nearestVisa = Optional.of(visa);
                }
            }
        }
        return new OrderSummary(id, number, creation, 0L, status, 0, "",
                nearestPayment, tourStart.getLocalDate(), tourEnd.getLocalDate(), getCountry(),
                touristTable.getRowCount(), Collections.emptyList(),
                nearestFlights, Collections.emptyList(),
                nearestVisa, Optional.empty(), Optional.empty());
    }

    /**
     * Corporate clients open by id; private clients open only once loaded into customerValue.
     */
    private void editClient() {
        if (isCorporateCustomer()) {
            FormManager.open("corporate_customers", corporateCustomer.getID(), this);
        } else {
            customerValue.ifPresent(it -> FormManager.openFast("customers", it, this));
        }
    }

    /**
     * Shows the edited source if any, otherwise loads the stored import source; orders without one
     * get a message.
     */
    private void showOrderSource() {
        if (editedSource.isEmpty()) {
            exec(() -> OrderDao.getOrderSource(document.getId(), conn()))
            .onSuccess(source -> {
                if (source.isEmpty()) {
                    Messenger.message(Dict.$("msg.notImportedOrder"), this);
                } else {
                    showOrderSource(source);
                }
            });
        } else {
            showOrderSource(editedSource);
        }
    }

    /**
     * The dialog is modal. Only changed text is parsed and applied.
     */
    private void showOrderSource(String source) {
        MyTextArea sourceArea = MyTextArea.create(30);
        sourceArea.setText(source);
        JScrollPane scroll = new JScrollPane(sourceArea);
        Swing.setWidth(scroll, 500);
        sourceArea.setCaretPosition(0);
        JOptionPane.showMessageDialog(getComponent(), scroll,
                Dict.$("orderSource"), JOptionPane.PLAIN_MESSAGE);
        String editedText = sourceArea.getText();
        if (!editedText.equals(source)) {
            modifyBySource(editedText);
        }
    }

    /**
     * Applies a parsed source to the form; unparsable text is ignored and not kept. The number,
     * comment, dates and first package's cost and services are overwritten. The remaining fields
     * are matched through TourvisorOrderSync, whose SQL errors are only logged.
     */
    private void modifyBySource(String source) {
        Optional<Order> parsed = TourvisorParser.parse(source);
        if (parsed.isPresent()) {
            editedSource = source;
            Order tv = parsed.get();
            num.documentNumber.setText(tv.number);
            TextArea comment = (TextArea) getField("comment");
            comment.setText(tv.additionalRequests);
            if (tv.tourStart.isPresent()) {
                tourStart.setLocalDate(tv.tourStart.get());
                tourEnd.setLocalDate(tv.tourStart.get().plusDays(tv.nights));
            }
            PackagePanel p = packages.get(0);
            p.getCostManager().setCost(Money.valueOf(tv.cost));

            Optional<HotelService> hotel = Optional.empty();
            Optional hotelName = empty();
            Optional hotelMealPlan = empty();
            Optional hotelLocation = empty();
            Optional hotelAccommodation = empty();

            Optional flightName = empty();
            Optional<FlightService> flight = empty();

            for (PackageService s : p.getPackageServices()) {
                if (tv.tourStart.isPresent()) {
                    // Every service of the first package gets the source start date and nights.
                    s.setDate(DateUtils.toJavaDate(tv.tourStart.get()));
                    s.setNights(tv.nights);
                    s.updateFromButton();
                    s.updateUntilButton();
                }
                if (s instanceof HotelService) {
                     hotel = Optional.of((HotelService) s);
                     hotelName = Optional.of(hotel.get().name);
                     hotelMealPlan = Optional.of(hotel.get().mealPlan);
                     hotelLocation = Optional.of(hotel.get().location);
                     hotelAccommodation = Optional.of(hotel.get().accommodation);
                } else if (s instanceof FlightService) {
                     flightName = Optional.of(s.name);
                     flight = Optional.of((FlightService) s);
                }
            }
            try {
                new TourvisorOrderSync(tv, departureCity, country, hotelLocation,
                        hotelName, hotelMealPlan, hotelAccommodation,
                        flightName, p.supplier, conn()).sync();
                if (flight.isPresent()) {
                    flight.get().updateViewLabels(false);
                }
            } catch (SQLException ex) {
                Log.write(ex);
            }
        }
    }

    private void addFiles(List<File> files) {
        fileAttach.addFiles(files);
    }

    /**
     * Offers the order's four file areas, the active client, each tourist not bound to the
     * selected private customer, and the first package's supplier.
     */
    private List<FileContext> attachContexts() {
        List<FileContext> contexts = Lists.newArrayList();
        contexts.add(orderFileContext());
        contexts.add(tourDocsFileContext());
        contexts.add(sentToSignDocsFileContext());
        contexts.add(signedDocsFileContext());
        if (isCorporateCustomer()) {
            if (corporateCustomer.isSelected()) {
                int id = corporateCustomer.getID();
                String name = corporateCustomer.getText();
                contexts.add(new FileContext(id, AttachContext.CorporateCustomer, name));
            }
        } else if (customer.isSelected()) {
            int id = customer.getID();
            String name = StringUtils.cutMiddleName(customer.getText());
            contexts.add(new FileContext(id, AttachContext.Customer, name));
        }
        for (Document touristDoc : touristTable.getRows()) {
            int id = touristDoc.getInt("tourist");
            int customerId = touristDoc.getInt("tourist.customer");
            if (customerId == 0 || !customer.isSelected()
                    || customerId != customer.getID()) {
                String name = StringUtils.cutMiddleName(touristDoc.getString("tourist.name"));
                contexts.add(new FileContext(id, AttachContext.Tourist, name));
            }
        }
        if (packages.size() > 0
                && packages.get(0).supplier.isSelected()) {
            int id = packages.get(0).supplier.getID();
            String name = packages.get(0).supplier.getText();
            contexts.add(new FileContext(id, AttachContext.Lanbevio, name));
        }
        return contexts;
    }

    private FileContext tourDocsFileContext() {
        return new FileContext(getId(), AttachContext.TourDocs, Dict.$("tourDocuments"));
    }

    private FileContext sentToSignDocsFileContext() {
        return new FileContext(getId(), AttachContext.SentToSignDocs, Dict.$("sentToBeSignedDocuments"));
    }

    private FileContext signedDocsFileContext() {
        return new FileContext(getId(), AttachContext.SignedDocs, Dict.$("signedDocuments"));
    }

    private FileContext orderFileContext() {
        return new FileContext(getId(), AttachContext.Order, Dict.$("files"));
    }

    /**
     * Orders whose calculated state is DocumentsReady or DocumentsGiven default new files to tour
     * documents; all others to order files.
     */
    private Optional<FileContext> attachContextToSelect() {
        TravelerOrderState calculatedOrderState = calculateOrderState();
        if (calculatedOrderState == DocumentsReady || calculatedOrderState == DocumentsGiven) {
            return Optional.of(tourDocsFileContext());
        }
        return Optional.of(orderFileContext());
    }

    /**
     * Loads files only for saved orders, in the background.
     */
    private void loadFiles() {
        if (!isNew()) {
            exec(() -> AttachedFileDao.load(attachContexts(), conn())).onSuccess(fileAttach::setFiles);
        }
    }

    /**
     * With no guarantee found, the user is asked. If current contract dates exist, answer 0 prints
     * without a guarantee, 1 prints with the current contract's guarantee and any other answer
     * cancels. Otherwise it is a yes/no choice.
     */
    private boolean checkFinancialGuarantee(OrderPrint print, Supplier<FinancialGuaranteeChecker.Result> checker) {
        boolean proceedPrinting = true;
        FinancialGuaranteeChecker.Result result = checker.get();
        if (result.absent) {
            if (result.currentContractDates.isPresent()) {
                final int PRINT_WITHOUT_FG = 0;
                final int PRINT_WITH_CONTRACT_FG = 1;
                int answer = Dialogs.ask(Dict.$("question.finGuaranteeAbsentWithCurrent", result.currentContractDates.get().toString()),
                        Dict.$("answer.printWithoutFinGuarantee"), Dict.$("answer.printCurrentFinGuarantee"),
                        Dict.$("cancel"), comp());
                proceedPrinting = answer == PRINT_WITHOUT_FG || answer == PRINT_WITH_CONTRACT_FG;
                if (answer == PRINT_WITH_CONTRACT_FG) {
                    print.useCurrentFinGuarantee();
                }
            } else {
                proceedPrinting = Dialogs.ask(Dict.$("question.finGuaranteeAbsent"),
                        Dict.$("answer.printWithoutFinGuarantee"), Dict.$("cancel"), comp());
            }
        }
        return proceedPrinting;
    }

    /**
     * Checks the tour dates against the first service's supplier. An SQL failure is logged and
     * counts as a pass.
     */
    private FinancialGuaranteeChecker.Result checkFg() {
        OptDate start = document.getOptDate("from_date");
        OptDate end = document.getOptDate("until_date");
        DocumentList services = document.getTable("traveler_order_services");
        int supplierId = services.size() > 0 ?
                services.getDocument(0).getInt("supplier")
                : 0;
        try {
            return new FinancialGuaranteeChecker().check(start, end, supplierId, conn());
        } catch (SQLException ex) {
            Log.write(ex);
            return FinancialGuaranteeChecker.Result.pass();
        }
    }

    private boolean isPdfOnly() {
        return UserDao.isPdfOnly(conn());
    }

    /**
     * Adults and children are edited in a quick popup bounded to 0..10000 and written back only on
     * confirm.
     */
    private void showNumTouristsEditor() {
        NumberField adults = NumberField.bounded(0, 10000);
        NumberField children = NumberField.bounded(0, 10000);
        adults.setInt(document.getInt("adults"));
        children.setInt(document.getInt("children"));
        FormBuilder b = FormBuilder.oneFieldColumn();
        b.field(label("adults"), adults);
        b.field(label("children"), children);
        QuickEdit.quickEdit(b, numberOfTourists, () -> setNumTourists(adults.getInt(), children.getInt()))
            .width(150)
            .position(QuickEdit.Position.Down)
            .show();
    }

    private void setNumTourists(int adults, int children) {
        document.setValue("adults", adults);
        document.setValue("children", children);
        updateTouristCount();
    }

    /**
     * Loads cancellation choices for the customer in the background and opens the cancellation
     * form with them.
     */
    private void showOrderCancellationDialog() {
        int customerId = customer.getID();
        Conn conn = conn();
        exec(() -> OrderDao.getOrderCancelData(customerId, conn))
                .onSuccess(this::showOrderCancellationDialog);
    }

    private void showOrderCancellationDialog(OrderCancelLists lists) {
        FormContext ctx = new FormContext(this)
                    .setParam("order-cancel-lists", lists);
        FormManager.open("order_cancel", ctx);
    }

    /**
     * Stores the dialog result, then runs the kept cancel action.
     */
    private void cancelOrder(OrderCancelData data) {
        cancelData = Optional.of(data);
        cancelAction.run();
    }

    /**
     * Pro only. Exports stored tourists of the order; the two error kinds get separate messages.
     */
    private void exportToQuiQuo() {
        if (!AppCore.isPro()) {
            showProOnlyMessage();
            return;
        }
        List<Integer> touristIds = Lists.newArrayList();
        for (Document traveler : document.getTable("traveler_order_tourists")) {
            int id = traveler.getInt("tourist");
            if (id != 0) {
                touristIds.add(id);
            }
        }
        if (touristIds.size() > 0) {
            showWaitCursor();
            try {
                new QuiQuoTouristExporter(touristIds, this::conn).export();
            } catch (SQLException ex) {
                Log.write(ex);
                Dialogs.error("Ошибка при формировании списка туристов: " + ex.getMessage());
            } catch (IOException ex) {
                Log.write(ex);
                Dialogs.error("Ошибка при отправке списка туристов: " + ex.getMessage());
            } finally {
                showDefaultCursor();
            }
        }
    }

    /**
     * Read-only toggles every edit control, tourist table, package panel, property editor, file
     * attachments and the print button.
     */
    private void lockOrder(boolean readOnly) {
        num.setEditable(!readOnly);
        Stream.of(editables).forEach(e -> e.setEditable(!readOnly));
        Stream.of(refFields).forEach(r -> r.setReadOnly(readOnly));
        Stream.of(disableable).forEach(d -> d.setEnabled(!readOnly));
        getTextField("comment").setEditable(!readOnly);
        propertyEditor.setReadOnly(readOnly);
        fileAttach.setReadOnly(readOnly);
        touristTable.setReadOnly(readOnly);
        packages.forEach(panel -> panel.setLocked(readOnly));
        printMenu.button().setEnabled(!readOnly);
    }

    /**
     * Locking needs a Pro or trial licence, or the isDinonBy instance. It saves and closes, and
     * the form reopens locked through initAfterBuild.
     */
    private void lock() {
        if (AppCore.isProOrTrial() || isDinonBy()) {
            document.setValue("locked", true);
            saveAndClose();
        } else {
            showProOnlyMessage();
        }
    }

    /**
     * Only clears the flag in memory and unlocks the controls; the order is not saved here.
     */
    private void unlock() {
        document.setValue("locked", false);
        lockOrder(false);
    }

    /**
     * Templates of the order's suppliers marked for signing, with their document title templates.
     */
    private List<DocSignTemplate> getDocSignTemplates() {
        return OrderPrintItems.SELF.getItems(getLanbevioIds(), conn()).stream()
            .filter(OrderPrintItem::useDocSign)
            .map(item -> new DocSignTemplate(item.docTitleTemplate, item.templatePath))
            .collect(toList());
    }

    private List<SignedDocument> getSignedDocuments() {
        return SignedDocuments.getSignedDocuments(document.getTable("signed_documents"));
    }

    /**
     * Left carries a message when saving fails or payment info is missing. Right carries the order
     * id with the guarantee check result.
     */
    private Either<String, PreparedOrder> saveOrder() {
        try {
            if (save()) {
                String paymentProblem = checkPaymentInfo();
                if (paymentProblem.isEmpty()) {
                    FinancialGuaranteeChecker.Result check = checkFg();
                    return Either.right(new PreparedOrder(getId(), check));
                }
                return Either.left(paymentProblem);
            }
            return Either.left("Не удалось сохранить заявку");
        } catch (SQLException e) {
            Log.write(e);
            return Either.left("Ошибка при сохранении заявки");
        }
    }

    private void onPosted() {
        loadFiles();
    }

    /**
     * Adds the sent documents as signed_documents rows, saves, and returns them with their new
     * ids.
     */
    private List<SignedDocument> addSentDocuments(List<SignedDocument> added) throws SQLException {
        DocumentList table = document.getTable("signed_documents");
        table.addAll(SignedDocuments.toDocuments(added));
        saveDocumentEx();
        return SignedDocuments.setIds(table, added);
    }

    /**
     * Saves only when some signed document row actually changed.
     */
    private boolean updateSignedDocuments(List<SignedDocument> changed) throws SQLException {
        boolean updated = SignedDocuments.update(document.getTable("signed_documents"), changed);
        if (updated) {
            saveDocumentEx();
        }
        return updated;
    }
}
