/*
 * Shows and edits one customer: a top panel laid out either as a read-only summary or as editable
 * fields, plus tabs for the communication log, tour search, passports, comment, orders and
 * subscriptions. loadLists gathers reference lists and per-customer bound data on one connection.
 * loadedLists, putBaseData, putData and putBoundData then push them into the widgets, and getData
 * collects the widgets back into a Customer. That Customer passes isValidated, validate and the
 * input verifiers before stored writes the related rows. The state, autoState, refusal and
 * archiveOrder fields are changed by the state menu, the refusal and feedback popups and the
 * tour-search bridge, and updateState is called after each change to refresh the status label and
 * button visibility. For new customers, phone, email and name lookups can redirect the user to an
 * existing record.
 */
package customer;

import agent.Agent;
import agent.TourfxApp;

import base.files.AttachContext;
import base.files.AttachedFileDao;
import base.files.FileAttachment;
import base.files.model.AttachedFile;
import base.files.model.BoundFile;
import base.files.model.FileContext;
import base.model.Location;
import base.model.meta.LocationMeta;
import base.util.AgeLabel;
import base.util.PhoneFormatter;
import base.util.PhoneParser;

import beans.LookupField;
import beans.field.DateField;
import beans.field.TextField;

import bl.BL;
import bl.Configuration;
import bl.UserSettings;

import com.google.common.collect.ImmutableList;
import com.jgoodies.forms.layout.CellConstraints;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.JideTabbedPane;
import com.jidesoft.swing.StyledLabel;

import common.app.App;
import common.base.TreeNode;
import common.base.date.Datetime;
import common.beans.DateInputVerifier;
import common.beans.InputVerifier;
import common.beans.InvalidField;
import common.beans.RequiredField;
import common.beans.VerifiedField;
import common.date.Date;
import common.date.OptDateTime;
import common.db.Conn;
import common.db.SqlSelect;
import common.swing.PopupWindow;
import common.swing.component.MyButton;
import common.swing.component.MyFlatButton;
import common.swing.component.MyIntelliHints;
import common.swing.component.MyLabel;
import common.swing.component.MyTextArea;
import common.swing.component.StyledLabelConfig;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.combobox.TreeCombobox;
import common.swing.component.field.MyTextField;
import common.swing.component.radio.MyRadioButton;
import common.swing.component.tag.Tag;
import common.swing.component.tag.TagLabelContainer;
import common.swing.form.FormBuilder;
import common.swing.quickedit.QuickEdit;
import common.swing.util.Colors;
import common.swing.util.FileDrop;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;
import common.swing.window.Dialogs;
import common.swing.window.QuickEditCallback;

import core.AppCore;
import core.forms.FastForm;
import core.forms.FormOps;
import core.model.User;
import core.utils.ObjComboboxEnhancer;
import core.utils.TreeComboboxEnhancer;

import customer.dao.AdvDao;
import customer.dao.CustomerGroupDao;
import customer.dao.CustomerStateDao;
import customer.model.Adv;
import customer.model.BaseCustomer;
import customer.model.CommunicationType;
import customer.model.Customer;
import customer.model.CustomerGroup;
import customer.model.CustomerIntPassport;
import customer.model.CustomerIntrinsicState;
import customer.model.CustomerStage;
import customer.model.CustomerState;
import customer.model.CustomerSummary;
import customer.model.RefusalReason;
import customer.model.TourSearch;
import customer.report.model.Birthday;

import document.autofill.Autofill;
import document.autofill.FieldValueDomain;
import document.autofill.FieldValueGenerator;
import document.model.Document;

import forms.FastFormContext;
import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormListener;
import forms.FormManager;
import forms.FormMode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Point;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import mailing.SendSmsPopup;
import mailing.dao.SubscriberDao;
import mailing.model.MessageContext;

import order.TravelerOrderState;

import tourism.dao.CountryDao;
import tourism.dao.UserDao;
import tourism.model.Country;

import util.Log;
import util.Mail;
import util.Messenger;
import util.Util;
import util.datetime.DateValue;

/**
 * Customer card form. The same instance serves new customers (id 0, edit layout from the start)
 * and existing ones (view layout until the edit link is pressed), and it listens to other forms
 * closing so it can attach tourists and reload groups.
 */
public class CustomerForm extends FastForm.WithBase<BaseCustomer, Customer, CustomerForm.Lists> implements FormListener,
        FormOps, CustomerOps {

  private static final Pattern EMAIL_REGEX = Pattern.compile(".+@.+\\..{2,3}");
  /**
   * Optional '+', optional leading digit, then exactly ten digits, each of which may be preceded
   * by spaces, parentheses or hyphens. "+7 (912) 345-67-89" passes (7, then ten digits).
   * "912-345-67" fails with only eight digits, and a trailing separator also fails.
   */
  private static final Pattern PHONE_REGEX = Pattern.compile("\\+?\\d?([ ()-]*\\d){10}");

  /**
   * Filled by buildViewPanel or buildEditPanel. buildEditPanel clears it first so it can replace
   * the view layout in place.
   */
  JPanel topPanel = new JPanel();

  JideTabbedPane tabs = Swing.tabPane();

  MyLabel nameLabel = MyLabel.create();
  MyLabel dobLabel = MyLabel.create();
  MyLabel phoneLabel = MyLabel.create();
  TextField name = TextField.create();
  SexControls sexControls = new SexControls();
  MyLabel stateLabel = MyLabel.create();
  /**
   * Opens the state menu, whose entries depend on canChangeStatesManually. putBaseData hides it
   * for post-sale customers.
   */
  JButton stateButton = Swing.lookupFlatButton(this::showStateMenu);
  MyCombobox<User> manager = MyCombobox.create();
  TreeCombobox<Adv> advTree = (TreeCombobox) new TreeCombobox<>().lowlightFirst();
  MyCombobox<Location> city = MyCombobox.create();
  DateField dob  = new DateField();
  /**
   * Displays the age derived from the dob field it is bound to.
   */
  AgeLabel age = AgeLabel.of(dob);
  MyTextField phone = MyTextField.create();
  MyTextField additionalPhones = MyTextField.create();
  TextField email = TextField.create();
  JButton emailButton = Swing.linkButton("", this::sendEmail);
  MyLabel groupLabel = label("groups");
  /**
   * Tag strip of the checked groups. Clicking it opens groupPopup below the strip through
   * changeGroups.
   */
  TagLabelContainer groups = TagLabelContainer.create(this::changeGroups);
  /**
   * Its checked nodes are what selectedGroups returns, so the saved groups, the group string and
   * the tags all come from this tree.
   */
  CustomerGroupTree groupTree = (CustomerGroupTree) CustomerGroupTree.create(this::conn).selectMode();
    /**
     * Created in initGroups around groupTree's scroll pane.
     */
    JidePopup groupPopup;
  JButton createTaskButton = Swing.linkButton(Dict.$("createTask"), this::showTaskMenu);
  MyLabel phoneTitleLabel = label("phone").grayed().fontSize(12);
  MyLabel emailTitleLabel = label("email").grayed().fontSize(12);
  MyLabel dobTitleLabel = label("dob").grayed().fontSize(12);
  MyLabel managerTitleLabel = label("manager").grayed().fontSize(12);
  MyLabel managerLabel = MyLabel.create().fontSize(12).foreground(Colors.MILD_BLUE);

  /**
   * The tab objects are created in field initializers, which Java runs in textual order.
   * passportTab must therefore come before the verifiers below that install themselves on its date
   * fields.
   */
  private CustomerLogTab logTab = new CustomerLogTab(this::conn, this::getMinData, messenger);
  private TourSearchTab tourSearchTab = new TourSearchTab(stateBridge(), this::conn);
  private PassportTab passportTab = new PassportTab(this, this::conn);
  private CommentTab commentTab = new CommentTab();
  private OrderTab orderTab = new OrderTab(this::conn);
  private SubscriptionTab subscriptionTab = new SubscriptionTab(stateLabel, this::conn);

  /**
   * Accepts birth years from 1920 up to the year after the current one.
   */
  private DateInputVerifier dobVerifier = new DateInputVerifier(1920, DateValue.getCurrentYear() + 1,
      Dict.$("error.dob")).install(dob);

  /**
   * Issue dates must fall between 1990 and 2200.
   */
  private DateInputVerifier passportIssueDateVerifier = new DateInputVerifier(1990, 2200,
      Dict.$("invalid.passportIssued")).install(passportTab.passportIssueDate);

  /**
   * Valid-until dates must fall between 2000 and 2200.
   */
  private DateInputVerifier intPassportValidUntilVerifier = new DateInputVerifier(2000, 2200,
      Dict.$("invalid.validUntil")).install(passportTab.intPassportValidUntil);

  JButton editButton = Swing.linkButton(Dict.$("edit"), this::edit).foreground(Colors.GRAY);

  /**
   * Starts hidden. updateState shows it only for saved customers whose state allows a refusal and
   * who have no cancellable tour search.
   */
  JButton refuseButton = buttonDict("refusal", this::handleCustomerRefusal).hidden();

  JButton cancellationCompletedButton = buttonDict("cancellationCompleted", this::completeCancellation).hidden();

  /**
   * Visibility is set in updateStateLabel: only for saved, passive, unrefused customers when no
   * archiving is pending.
   */
  JButton activateButton = buttonDict("activate", this::activate);

  JButton cancelTourSearchButton = Swing.linkButton(Dict.$("overrule"), this::cancelTourSearch);

  JButton feedbackReceivedButton = buttonDict("feedbackReceived", this::feedbackReceived);

  /**
   * State currently shown and saved. autoState holds the automatically assigned state; when it
   * equals NO_STATE the label is black, otherwise blue. getData saves autoState as NO_STATE when
   * it equals state.
   */
  private CustomerState state = CustomerState.absent();
  private CustomerState autoState = CustomerState.absent();
  /**
   * Set when the refusal popup is confirmed, saved through getData, and hides the activate button
   * while present.
   */
  private Optional<Customer.Refusal> refusal = Optional.empty();
  /**
   * Copied from the base data and handed to logTab.setLog.
   */
  private boolean hasNextTask;
  /**
   * When set, buildViewPanel adds transferredLabel above the name. putData then fills that label
   * if transferredBy is present.
   */
  private boolean transferred;
  
  /**
   * Tour search as it was loaded. updateState compares against it to offer cancelling, and stored
   * compares against it to skip writing an unchanged search.
   */
  private Optional<TourSearch> loadedTourSearch = Optional.empty();
  /**
   * Replaced from loaded data in putData. getData stores it merged with the current tour search
   * via summary.updated.
   */
  private CustomerSummary summary = CustomerSummary.empty();
  /**
   * Filled from bound data. The refusal popup shows one radio per entry and falls back to the
   * first entry.
   */
  private List<RefusalReason> refusalReasons = Collections.emptyList();
  private MyLabel transferredLabel;
  /**
   * Set by the feedback popup. It makes stored archive the customer's orders and hides the
   * activate button.
   */
  private boolean archiveOrder;
  private JButton smsButton = MyFlatButton.flatButton("SMS", this::sendSms).foreground(Colors.RICH_BLUE);
  /**
   * Text left in the SMS popup when it was discarded, offered again the next time.
   */
  private String lastSms = "";
  /**
   * True when the customer has a manager other than the current user. buildViewPanel then shows a
   * manager row.
   */
  private boolean showManager;
  private final CustomerDao dao = new CustomerDao();
  /**
   * The file context is built on each call through attachObjectContext, so it reads id() at that
   * moment rather than at construction.
   */
  private final FileAttachment fileAttach = FileAttachment.create(attachObjectContext(), email::text, this::conn);

  /**
   * Set by the layout builders. The phone and email verifiers only report errors in Edit.
   */
  private enum Mode {
    View, Edit
  }
  
  private boolean multiUser = AppCore.multiUser();
  private Mode mode;

  public static void open(int customerId, Conn conn) {
    open(customerId, null, conn);
  }

  /**
   * Loads the lightweight customer record and opens the form with it as base data. For users
   * restricted to their own customers, another manager's customer is silently not opened. SQL
   * errors are only logged.
   */
  public static void open(int customerId, Object caller, Conn conn) {
    try {
      new CustomerDao.Base().load(customerId, conn).ifPresent(customer -> {
         if (!TourfxApp.userRestrictions().ownCustomersOnly || customer.manager.getId() == AppCore.userId()) {
           FastFormContext context = FastFormContext.baseContext(customer);
           context.setCaller(caller);
           FormManager.open("customers", customerId, context);
        }
      });
    } catch (SQLException e) {
      Log.write(e);
    }
  }

  public static void openPassportTab(int customerId, Object caller, Conn conn) {
    openTab("passports", customerId, caller, conn);
  }

  public static void openSubscriptionTab(int customerId, Conn conn) {
    openTab("subscriptions", customerId, null, conn);
  }

  /**
   * Opens the form with a display-tab parameter that build and formOpened read to choose the
   * starting tab. Nothing opens if the customer is not found.
   */
  private static void openTab(String tab, int customerId, Object caller, Conn conn) {
    try {
      Optional<BaseCustomer> customer = new CustomerDao.Base().load(customerId, conn);
      if (customer.isPresent()) {
        FastFormContext context = FastFormContext.baseContext(caller, customer.get());
        context.setParam("display-tab", tab);
        FormManager.open("customers", customerId, context);
      }
    } catch (SQLException e) {
      Log.write(e);
    }
  }

  /**
   * Everything loadLists reads in one pass, consumed by loadedLists.
   */
  public static final class Lists {
    public final List<CustomerState> states;
    public final List<CommunicationType> communicationTypes;
    public final List<CustomerGroup> groups;
    public final List<User> users;
    public final List<Adv> adv;
    public final BoundData boundData;
    public final List<BoundFile> files;
    public final List<Country> countries;
    public final List<Location> cities;

    public Lists(List<CustomerState> states, List<CommunicationType> communicationTypes, List<CustomerGroup> groups,
                 List<User> users, List<Adv> adv, BoundData boundData, List<BoundFile> files, List<Country> countries, List<Location> cities) {
      this.states = states;
      this.groups = groups;
      this.users = users;
      this.communicationTypes = communicationTypes;
      this.adv = adv;
      this.boundData = boundData;
      this.files = files;
      this.countries = countries;
      this.cities = cities;
    }
  }

  /**
   * Per-customer data tied to the loaded record. It can be reloaded on its own through
   * loadBoundData, as insertData does.
   */
  public static final class BoundData {
    public final List<CustomerIntPassport> intPassports;
    public final int orders;
    public final int subscriptions;
    public final List<Customer.Record> log;
    public final Optional<TourSearch> tourSearch;
    public final List<RefusalReason> refusalReasons;

    public BoundData(List<CustomerIntPassport> intPassports, int orders, int subscriptions, List<Customer.Record> log,
                     Optional<TourSearch> tourSearch, List<RefusalReason> refusalReasons) {
      this.intPassports = intPassports;
      this.orders = orders;
      this.subscriptions = subscriptions;
      this.log = log;
      this.tourSearch = tourSearch;
      this.refusalReasons = refusalReasons;
    }
  }

  @Override
  public int getMinWidth() {
    return 600;
  }

  /**
   * Adds 4 px to the base minimum and, for base fonts above 11, another 20 px scaled to the font.
   * A font of 11 adds only 4 px.
   */
  @Override
  public int getMinHeight() {
    int fontSize = Swing.getBaseFontSize();
    return super.getMinHeight() + 4 + (fontSize > 11 ? Swing.scaleByFontSize(20, fontSize) : 0);
  }

  /**
   * Builds the tabs, chooses the starting tab, then the top panel, and stacks them above a bottom
   * row of the files button, messenger label, Save and Cancel.
   */
  @Override
  protected JComponent build() {
    tabs.setUI(Swing.fixedTabbedUI());
    
    // The flag tells the log tab whether the customer is new (id 0).
    tabs.addTab(Dict.$("communication"), logTab.build(id() == 0));
    // Tabs added with an empty title get a grayed label as tab component just below. markTabAsFull
    // and markTabAsEmpty recolor those labels, so they only work for these four tabs.
    tabs.addTab("", tourSearchTab.panel());
    tabs.addTab(Dict.$("passportData"), passportTab.getComponent());
    tabs.addTab("", commentTab.build());
    tabs.addTab("", orderTab.build());
    tabs.addTab("", subscriptionTab.panel());
    
    tabs.setTabComponentAt(commentTabIndex(), MyLabel.create(Dict.$("comment")).grayed());
    tabs.setTabComponentAt(orderTabIndex(), MyLabel.create(Dict.$("orders")).grayed());
    tabs.setTabComponentAt(tourSearchTabIndex(), MyLabel.create(Dict.$("tourSearch")).grayed());
    tabs.setTabComponentAt(subscriptionTabIndex(), MyLabel.create(mailing.Dict.$("subscriptions")).grayed());

    // A customer on the tour-search stage opens on that tab unless the caller explicitly asked for
    // the communications tab.
    boolean openTourSearch = state.stage == CustomerStage.TourSearch 
        && !"communications".equals(formContext.getParam("display-tab"));

    if (openTourSearch) {
      tabs.setSelectedIndex(tourSearchTabIndex());
    }

    // New customers go straight to the edit layout; existing ones start in the view layout with an
    // edit link.
    if (id() == 0) {
      buildEditPanel();
    } else {
      buildViewPanel();
    }

    FormBuilder b = new FormBuilder("$field");
    b.panel(topPanel);
    b.panel(tabs);
    b.compositePanel(fileAttach.filesButton(), FormBuilder.GLUE, messenger.getLabel(), saveButton(), cancelButton());
    return b.getPanel();
  }

  /**
   * Also called by edit to swap the view layout for editable fields, which is why the panel is
   * emptied and mode is reset first.
   */
  private void buildEditPanel() {
    mode = Mode.Edit;
    topPanel.removeAll();

    FormBuilder b = new FormBuilder("$label, $lcgap, $field");
    b.useEmptyBorder();
    b.setPanel(topPanel);

    b.field(label("fullName"), name);
    b.complexField(label("dobAbbr"), dob, 4, copyFlatButton(dob), 9, age, FormBuilder.GLUE, label("manager"), manager);
    b.complexField(label("phone"), Swing.setWidth(phone, 140), 3, copyFlatButton(phone), 3, smsButton, 10, FormBuilder.grow(additionalPhones.withHint(Dict.$("additionalPhones"))));

    b.field(label("email"), email);
    b.complexField(label("advertising"), FormBuilder.grow(advTree), FormBuilder.UNRELATED_GAP, label("city"), city);
    b.setCellAlignment(CellConstraints.RIGHT, CellConstraints.TOP);
    // Right/top alignment keeps the groups caption level with the first row of tags, which may
    // wrap over several lines.
    b.field(groupLabel);
    b.nextColumn();
    b.panel(groups, 1);
    b.firstColumn();

    b.setRowGap("1px");
    b.setRowSpec(Swing.scaleByFontSize(22) + "px");
    b.complexField(label("status"), stateLabel.softBlack().bold(), stateButton, 10,
        activateButton, refuseButton, cancelTourSearchButton, feedbackReceivedButton);

    b.build();
    
    // Focus order for the main fields. Selecting the passport or tour-search tab replaces it with
    // a longer sequence.
    setFocusTraversalSequence(name, dob, phone, email, advTree);
  }
  
  /**
   * Installed when the passport tab is selected, so Tab runs from the main fields straight through
   * all passport inputs.
   */
  private void setPassportSequence() {
    setFocusTraversalSequence(
        name, dob, phone, email, advTree,
        passportTab.passportNumber,
        passportTab.passportIssueDate,
        passportTab.passportIssuedBy,
        passportTab.passportSubdivisionNumber,
        passportTab.regAddress,
        passportTab.address,
        passportTab.intPassportName,
        passportTab.intPassportNumber,
        passportTab.intPassportIssueDate,
        passportTab.intPassportValidUntil,
        passportTab.intPassportIssuedBy,
        passportTab.secondPassportName,
        passportTab.secondPassportNumber,
        passportTab.secondPassportIssueDate,
        passportTab.secondPassportValidUntil,
        passportTab.secondPassportIssuedBy);
  }
  
  /**
   * Installed when the tour-search tab is selected: the main fields followed by the tab's own
   * traversal order.
   */
  private void setTourSearchSequence() {
    List<Component> list = new ArrayList<>();
    list.addAll(ImmutableList.of(name, dob, phone, email, advTree));
    list.addAll(tourSearchTab.traversalSequence());
    setFocusTraversalSequence(list);
  }

  /**
   * The layout depends on which labels already hold text, since isPhoneDefined, isEmailDefined and
   * isDobDefined read labels rather than fields. Empty values get no row.
   */
  private void buildViewPanel() {
    mode = Mode.View;
    FormBuilder b = new FormBuilder("$label, $lcgap, fill:70dlu:grow(0.30), $fgap, $label, $lcgap, fill:50dlu:grow(0.70)");
    b.useEmptyBorder();
    b.setPanel(topPanel);

    // transferredLabel exists only in this case, and putData writes to it when the customer has a
    // transferring manager.
    if (transferred) {
      transferredLabel = MyLabel.create().foreground(Colors.MILD_BLUE);
      b.fullSpanField(transferredLabel);
      b.setRowGap("2px");
    }

    b.setRowSpec("top:pref");
    b.compositePanelColspan(4, nameLabel, 4, copyNameFlatButton(name), FormBuilder.GLUE, editButton);
    b.setRowGap("10px");
    
    if (isPhoneDefined()) {
      b.complexField(phoneTitleLabel, phoneLabel, 4, copyFlatButton(phone), smsButton);
      b.setRowGap("2px");
    }
    if (isEmailDefined()) {
      b.complexField(emailTitleLabel, emailButton, 4, copyFlatButton(email));
    }

    // With a phone or an email, the birth date goes in the right-hand column. Without either, it
    // takes the first row on its own.
    if (isPhoneDefined() || isEmailDefined()) {
      // Together with the showManager check after this block, exactly one manager row appears. It
      // sits here when there is a phone but no email, and after the block when there is an email
      // or no phone.
      if (showManager && !isEmailDefined()) {
        b.field(managerTitleLabel, managerLabel);
      }
      b.nextFieldColumn();
      if (isDobDefined()) {
        b.complexField(dobTitleLabel, dobLabel, 4, copyDobButton(), 9, age.inParentheses().fontSize(12), FormBuilder.GLUE);
      } else {
        b.nextRow();
      }
      b.nextRow();
    } else if (isDobDefined()) {
      b.complexField(dobTitleLabel, dobLabel, 9, age.fontSize(12), FormBuilder.GLUE);
      b.nextFieldColumn();
      b.nextRow();
    }
    b.firstColumn();

    if (showManager && (isEmailDefined() || !isPhoneDefined())) {
      b.field(managerTitleLabel, managerLabel);
    }
    if (isGroupsDefined()) {
      b.setCellAlignment(CellConstraints.RIGHT, CellConstraints.TOP);
      b.field(groupLabel.grayed().fontSize(12));
      b.nextColumn();
      b.panel(groups, 3);
      b.firstColumn();
    }

    b.setRowGap("2px");
    b.setRowSpec(Swing.scaleByFontSize(23) + "px");
    // Status row: the state name, the menu button, a 2 px spacer and the state action buttons,
    // whose visibility updateState controls.
    b.complexFieldSpan(label("status").grayed().fontSize(12), 3, stateLabel.fontSize(12),
        stateButton, Swing.setWidth(new JPanel(), 2), activateButton,
        refuseButton, cancelTourSearchButton, cancellationCompletedButton, feedbackReceivedButton);

    b.build();
  }

  private MyFlatButton copyDobButton() {
    return copyButton(this::copyDob);
  }

  private MyFlatButton copyButton(Runnable action) {
    return MyFlatButton.flatIconButton(COPY_ICON, Dict.$("copyToClipboard"), action);
  }

  /**
   * Copies the formatted date shown in the label and leaves the clipboard untouched when no date
   * is set.
   */
  private void copyDob() {
    String dob = dobLabel.getText();
    if (!dob.isEmpty()) {
      Swing.copyToClipboard(dob);
    }
  }

  /**
   * One-time widget setup, run for both new and existing customers.
   */
  @Override
  protected void init() {
    int fontSize = Swing.getBaseFontSize();
    // Unless the user chose manual keyboard layouts, the name field is switched to ru and the
    // email field to en.
    if (!UserSettings.isManualKeyboardLayout()) {
      name.ru();
      email.en();
    }
    // The copy button sits inside the name field with its text, background and hand cursor
    // removed, so it looks like an inline icon.
    MyButton copyNameButton = copyNameButton(name);
    copyNameButton.setText("");
    copyNameButton.setOpaque(false);
    copyNameButton.setCursor(Cursor.getDefaultCursor());
    Swing.addInlineComponents(name, 35, 0, copyNameButton);

    Swing.setScaledWidth(manager, 150, fontSize);
    Swing.setScaledWidth(city, 150, fontSize);
    createTaskButton.setVisible(false);

    new DefaultOverlayable(email, MyLabel.create("Overlay").foreground(Color.RED));

    Swing.installInlineButton(copyButton(email), email);
    // Masks phone input with the configured pattern, or the default one from phonePattern.
    PhoneFormatter.install(phone, phonePattern());
    passportTab.initTransliteration(name);

    initGroups();
    initAdv();
    ObjComboboxEnhancer.enhance(city, LocationMeta.LOCATION, App.conf(), this::conn);
    // Sex controls follow the name field, and the call also learns whether the customer is new.
    sexControls.init(name, isNew());
    cancelTourSearchButton.setVisible(false);
    feedbackReceivedButton.setVisible(false);
    Stream.<JButton>of(refuseButton, cancellationCompletedButton, activateButton, feedbackReceivedButton).forEach(Swing::clipToComboboxAndShrink);
    
    // Colors the comment tab label gray while the comment is empty and black once it has text.
    commentTab.comment.onChange(text -> {
      int idx = commentTabIndex();
      Color defaultColor = tabs.getForegroundAt(idx);
      Color color = text.isEmpty() ? Colors.GRAY_DARKER : Color.BLACK;
      if (color != defaultColor) {
        tabs.getTabComponentAt(idx).setForeground(color);
      }
    });

    // Orders and subscriptions are loaded each time their tab is selected rather than up front.
    // The comment cursor is moved after the switch finishes, via invokeLater.
    tabs.addChangeListener(e -> {
      if (tabs.getSelectedIndex() == commentTabIndex()) {
        SwingUtilities.invokeLater(commentTab::moveCursorInTheEnd);
      } else if (tabs.getSelectedIndex() == orderTabIndex()) {
        orderTab.load(id());
      } else if (tabs.getSelectedIndex() == subscriptionTabIndex()) {
        subscriptionTab.load(id());
      } else if (tabs.getSelectedIndex() == passportTabIndex()) {
        setPassportSequence();
      } else if (tabs.getSelectedIndex() == tourSearchTabIndex()) {
        setTourSearchSequence();
      }
    });

    Swing.setScaledFontSize(name, 18, fontSize);
    Swing.setScaledFontSize(nameLabel, 18, fontSize);
    Swing.setScaledFontSize(phoneLabel, 12, fontSize);
    Swing.setScaledFontSize(emailButton, 12, fontSize);
    
    Swing.setScaledFontSize(dobLabel, 12, fontSize);
    Swing.setScaledFontSize(editButton, 10, fontSize);

    // Clicking any of these read-only labels copies its text.
    Stream.of(nameLabel, phoneLabel, dobLabel).forEach(label -> label.onClick(e -> Swing.copyToClipboard(label.getText())));
  }

  /**
   * Puts the undefined entry first, then lets the enhancer fill the tree from the advertising
   * source.
   */
  private void initAdv() {
    Adv undef = Adv.undefined;
    advTree.add(undef);
    AdvDao advDao = new AdvDao();
    TreeComboboxEnhancer.enhance(advTree, "order_advertising", advDao, this::conn);
  }

  /**
   * Runs only for new customers: the current user becomes manager, the state starts at Presale,
   * and leaving the name, phone or email field triggers capitalization or a duplicate search.
   */
  @Override
  protected void initNew() {
    manager.setSelected(AppCore.currentUser());
    state = CustomerStates.get(CustomerIntrinsicState.Presale);
    updateState();

    name.onFocusLost(() -> capitalizeFullName(name));
    phone.onFocusLost(this::searchByPhone);
    email.onFocusLost(this::searchByEmail);
    
    // Name hints need a paid license. Picking a hint calls insertData, which loads that customer
    // into this form.
    if (AppCore.hasPaidLicense()) {
      MyIntelliHints.install(name, this::searchByName, this::insertData).renderer(this::renderCustomerHints);
    }
  }

  /**
   * Renders a hint row as the name with the matched part in blue, then the grayed birth date, the
   * phone and, in multi-user mode, the manager. For name "abcdef" with startIndex 2 and
   * matchLength 3, "ab" is plain, "cde" blue and "f" plain. A startIndex of -1 means nothing is
   * highlighted.
   */
  private void renderCustomerHints(StyledLabel label, CustomerDao.SearchData data) {
    StyledLabelConfig cfg = StyledLabelConfig.start();
    if (data.startIndex == -1) {
      cfg.append(data.name);
    } else {
      int end = data.startIndex + data.matchLength;
      cfg.append(data.name.substring(0, data.startIndex));
      cfg.append(data.name.substring(data.startIndex, end), Colors.MILD_BLUE);
      cfg.append(data.name.substring(end));
    }
    if (data.dob.isPresent()) {
      cfg.append("  ");
      cfg.appendGrayed(data.dob.formatFullYear());
    }
    if (!data.phone.isEmpty()) {
      cfg.append("  ");
      cfg.append(data.phone);
    }
    if (!data.manager.isEmpty() && multiUser) {
      cfg.append("  ");
      cfg.append(data.manager, Colors.darker(Colors.RICH_BLUE, 0.8));
    }
    cfg.applyTo(label);
  }

  /**
   * Files dropped anywhere on the form with an accepted extension are added to the attachments.
   */
  @Override
  protected void initAfterBuild() {
    new FileDrop(mainPanel, AttachedFile.exts(), true, fileAttach::addFiles);
  }

  /**
   * These checks read the display labels filled by putBaseData, so they reflect the loaded values,
   * not unsaved edits.
   */
  private boolean isPhoneDefined() {
    return !phoneLabel.getText().isEmpty();
  }

  private boolean isEmailDefined() {
    return ! emailButton.getText().isEmpty();
  }

  private boolean isDobDefined() {
    return ! dobLabel.getText().isEmpty();
  }

  private boolean isGroupsDefined() {
    return groups.nonEmpty();
  }

  /**
   * Chooses the initial focus. The focus-email parameter wins, then the passport, tour-search and
   * subscription tabs, and finally the log summary for saved presale customers.
   */
  @Override
  protected void formOpened() {
    if (formContext.containsParam("focus-email")) {
      email.requestFocusInWindow();
    } else {
      String dislplayTab = formContext.getStringParam("display-tab");
      if (isDisplayPassportTab()) {
        tabs.setSelectedIndex(getTabIndex(passportTab.getComponent()));
      } else if ("tour-search".equals(dislplayTab)) {
        tabs.setSelectedIndex(getTabIndex(tourSearchTab.panel()));
      } else if ("subscriptions".equals(dislplayTab)) {
        tabs.setSelectedIndex(subscriptionTabIndex());
      } else if (state.intrinsicState.isPresent() && state.stage == CustomerStage.Presale && !isNew()) {
        // focus on log summary
        new Timer(100, e -> {
          ((javax.swing.Timer) e.getSource()).stop();
          logTab.summary.requestFocusInWindow();
        }).start();
      }
    }
  }

  /**
   * True for a new customer opened from an order, for display-tab "passports", or when the caller
   * is a lookup field.
   */
  private boolean isDisplayPassportTab() {
    String dislplayTab = formContext.getStringParam("display-tab");
    return isNewFromOrder() || "passports".equals(dislplayTab) ||
      formContext.getCaller() instanceof LookupField;
  }

  private boolean isNewFromOrder() {
    return formContext.containsParam("called-from-order") && isNew();
  }

  /**
   * Reads the configured phone mask and falls back to a default pattern when the setting is empty.
   */
  public static String phonePattern() {
    String phoneFormat = Configuration.self().getString("phone_format");
    if (phoneFormat.isEmpty()) {
      phoneFormat = "+C (M) XXX-XX-XX";
    }
    return phoneFormat;
  }

  private void initGroups() {
    groups.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    // The popup is 240 by 340 and syncGroups is passed as its callback to refresh the tags from
    // the tree's checked nodes.
    groupPopup = new PopupWindow(groupTree.scrollPane(), name, 240, 340, this::syncGroups);
  }

  /**
   * Reads every reference list plus the customer's bound data and attached files on one
   * connection. id() is 0 for a new customer.
   */
  @Override
  protected Lists loadLists(Conn conn) throws SQLException {
    CustomerDao dao = dao();
    List<CustomerState> states = CustomerStateDao.loadStates(conn);
    List<CommunicationType> communicationTypes = dao.loadCommunicationTypes(conn);
    List<CustomerGroup> groups = new CustomerGroupDao().load(conn);
    List<Adv> adv = new AdvDao().loadFlat(conn);
    List<User> users = new UserDao().load(conn);
    BoundData boundData = loadBoundData(conn);
    List<BoundFile> files = AttachedFileDao.load(AttachContext.Customer, id(), conn);
    List<Country> countries = CountryDao.loadAll(conn);
    List<Location> cities = CustomerDao.getHomelandCities(conn);
    return new Lists(states, communicationTypes, groups, users, adv, boundData, files, countries, cities);
  }

  /**
   * Tour search and refusal reasons are always read. Passports, order count, log and subscription
   * count are read only when a customer is loaded, otherwise they stay empty or zero.
   */
  private BoundData loadBoundData(Conn conn) throws SQLException {
    CustomerDao dao = this.dao;
    Optional<TourSearch> tourSearch = new TourSearchDao().loadCurrent(id(), conn);
    List<CustomerIntPassport> intPassports = Collections.emptyList();
    int orders = 0;
    int subscriptions = 0;
    List<Customer.Record> log = Collections.emptyList();
    List<RefusalReason> refusalReasons = new RefusalReasonDao().load(conn);
    if (loadedData.isPresent()) {
      Customer customer = loadedData.get();
      intPassports = dao.loadIntPassports(customer, conn);
      orders = dao.loadCustomerOrderCount(customer, conn);
      log = dao.loadRecords(customer, conn);
      subscriptions = SubscriberDao.getSubscriptionCount(customer, conn);
    }
    BoundData data = new BoundData(intPassports, orders, subscriptions, log, tourSearch, refusalReasons);
    return data;
  }

  /**
   * The combos and the group tree are filled before the customer's own selections are applied,
   * because those selections need the items to exist. updateState runs last, once loadedTourSearch
   * is known.
   */
  @Override
  protected void loadedLists(Lists lists) {
    groupTree.setNodes(lists.groups);
    manager.addAll(lists.users);
    advTree.appendAll(lists.adv);
    city.addAll(lists.cities);
    
    loadedData.ifPresent(customer -> {
      // Turns the customer's group links into groups. Tags are built from the flattened tree
      // filtered to the checked set, so they follow tree order.
      Set<CustomerGroup> checked = customer.groups.stream().map(cg -> (CustomerGroup) cg.group).collect(Collectors.toSet());
      if (checked.size() > 0) {
        groupTree.setChecked(checked);
        updateGroupTags(TreeNode.flatten(lists.groups).stream().filter(checked::contains).collect(Collectors.toList()), true);
      }

      customer.adv.ifPresent(adv -> advTree.setSelected(adv));
    });
    logTab.setListValues(lists.communicationTypes, lists.users);
    passportTab.setCountries(lists.countries, isNew());
    putBoundData(lists.boundData);
    updateState();

    fileAttach.setFiles(lists.files);
  }

  /**
   * Shows bound data: passports, black labels on tabs that have content, the log for saved
   * customers, and the tour search. It also keeps the loaded tour search and the refusal reasons
   * for later comparisons.
   */
  private void putBoundData(BoundData data) {
    passportTab.putIntPassportData(data.intPassports);
    if (data.orders > 0) {
      markTabAsFull(orderTabIndex()); 
    } else {
      orderTab.showNoOrders();
    }
    if (data.subscriptions > 0) {
      markTabAsFull(subscriptionTabIndex());
    }
    
    if (id() != 0) {
      logTab.setLog(data.log, hasNextTask);
    }
    if (data.tourSearch.isPresent()) {
      markTabAsFull(tourSearchTabIndex());
    }

    tourSearchTab.putData(data.tourSearch, id());
    tourSearchTab.repaint();
    loadedTourSearch = data.tourSearch;
    refusalReasons = data.refusalReasons;
  }

  private void markTabAsFull(int tabIdx) {
    tabs.getTabComponentAt(tabIdx).setForeground(Color.BLACK);
  }
  
  private void markTabAsEmpty(int tabIdx) {
    tabs.getTabComponentAt(tabIdx).setForeground(Colors.GRAY_DARKER);
  }

  /**
   * Recomputes button visibility from state. With state TourSearch, no loaded search and a saved
   * state of Presale, the cancel-search button shows and refusal is hidden. If the saved state is
   * also TourSearch, both are hidden.
   */
  private void updateState() {
    updateStateLabel();
    CustomerIntrinsicState savedState = loadedData.flatMap(c -> c.state.intrinsicState).orElse(CustomerIntrinsicState.Presale);
    boolean canCancelSearch = this.state.is(CustomerIntrinsicState.TourSearch) && !loadedTourSearch.isPresent();
    boolean showCancelSearch = canCancelSearch && savedState != CustomerIntrinsicState.TourSearch;
    refuseButton.setVisible(!isNew() && state.canCustomerRefuse() && !canCancelSearch);
    cancelTourSearchButton.setVisible(showCancelSearch);
    cancellationCompletedButton.setVisible(state.is(CustomerIntrinsicState.TourCancelled));
    feedbackReceivedButton.setVisible(state.is(CustomerIntrinsicState.TourEnded)); 
  }

  /**
   * An empty state name shows "..."; otherwise the name is chosen by the current sex. autoState
   * picks the color.
   */
  private void updateStateLabel() {
    stateLabel.setText(state.name.isEmpty() ? "..." : state.name(sexControls.sex()));
    stateLabel.setForeground(autoState == CustomerState.NO_STATE ? Color.BLACK : Colors.MILD_BLUE_DARKER);
    activateButton.setVisible(!isNew() && state.isPassive() && !refusal.isPresent() && !archiveOrder);
  }
  
  /**
   * Snapshot of the basic fields as currently typed, used by the log tab and the SMS popup.
   */
  private BaseCustomer getMinData() {
    return new BaseCustomer(id(), name.text(), dob.getOptDate(), sexControls.sex(), phone.text(), email.text(), getManager());
  }

  /**
   * Rejects comments over 8000 characters. For a new customer with a phone or email, it looks for
   * an existing customer.
   */
  @Override
  protected boolean isValidated(Customer data) {
    
    final int maxCommentLength = 8000;
    if (data.comment.length() > maxCommentLength) {
      Messenger.error(Dict.$("msg.textLengthExceeds", Dict.$("comment")) + " " + maxCommentLength, this);
      return false;
    }
    
    // Ищем клиента с введеными данными и выводим сообщение, если такой уже существует
    if (isNew()) {
      String phone = data.phone;
      String email = data.email;
      // Phone is checked first and email only if the phone found nothing. On a match the existing
      // customer is opened and saving stops by returning false. A database error is only logged,
      // and saving goes on.
      if (!phone.isEmpty() || !email.isEmpty()) {
        try (Conn conn = Conn.create()) {
          CustomerDao.SearchData found = null;
          if (!phone.isEmpty()) {
            List<CustomerDao.SearchData> result = CustomerDao.searchByPhone(phone, conn);
            if (result.size() > 0) {
              found = result.get(0); 
              Messenger.message(Dict.$("message.customerWithThisPhoneExists", found.name) + " " + found.manager, this);
            }
          }
          if (!email.isEmpty() && found == null) {
            List<CustomerDao.SearchData> result = CustomerDao.searchByEmail(email, conn);
            if (result.size() > 0) {
              found = result.get(0); 
              Messenger.message(Dict.$("message.customerWithThisEmailExists", found.name) + " " + found.manager, this);
            }
          }
          if (found != null) {
            open(found.id, formContext.getCaller(), conn);
            return false;
          }
        } catch (SQLException e) {
          Log.write(e);
        }
      }
    }
    return true;
  }

  /**
   * Builds the full Customer from the widgets. A new customer gets now as creation time and no
   * modification time, and the order count comes from loaded data or 0.
   */
  @Override
  protected Customer getData() {
    Optional nextContactData = logTab.getNextContactData();
    CustomerState autoState = this.autoState;
    // An automatic state equal to the chosen one carries no information, so it is saved as
    // NO_STATE.
    if (autoState.id == state.id) {
      autoState = CustomerState.NO_STATE;
    }
    
    OptDateTime ctime = loadedData.map(c -> c.ctime).orElseGet(OptDateTime::now);
    OptDateTime mtime = loadedData.map(c -> c.mtime).orElseGet(OptDateTime::none);
    BaseCustomer baseCustomer = new BaseCustomer(id(), name.text(), dob.getOptDate(),
          sexControls.sex(), phone.text(), email.text(), groupString(), state, autoState,
        getManager(), nextContactData.isPresent(), false,
        loadedData.map(c -> c.orders).orElse(0), passportTab.intPassportCount(),
        passportTab.nonResident.isSelected(), ctime, mtime);

    // данные тур-поиска берем только для клиента на стадии тур-поиска
    Optional<TourSearch> tourSearch = Optional.empty();
    if (baseCustomer.isOnTourSearch()) {
      tourSearch = tourSearchTab.getData();
    }

    // Keeps the transferring manager only when it is the current user.
    Optional<User> transferredBy = loadedData.flatMap(c -> c.transferredBy).filter(user -> user.getId() == AppCore.currentUserId());
    return new Customer(baseCustomer, guid(c -> c.guid), Birthday.nextBirthday(baseCustomer.dob), advTree.selected(), passportTab.getData(), additionalPhones.text(),
        city.selected().orElseGet(Location::undefined), passportTab.address.text(), passportTab.regAddress.text(),
        commentTab.comment.text(), collectCustomerGroups(), nextContactData, transferredBy, refusal, summary.updated(tourSearch));
  }

  /**
   * When a passive customer is brought back to an active state and another user is the selected
   * manager, the current user becomes the manager.
   */
  private User getManager() {
    User manager = this.manager.getSelected(); 
    if (loadedData.isPresent() && loadedData.get().state.isPassive() && !state.isPassive()) {
      // когда возвращаем клиента из пассивного состояния
      if (manager.getId() != AppCore.currentUserId()) {
        manager = AppCore.currentUser();
      }
    }
    return manager;
  }

  /**
   * Only the full name is mandatory.
   */
  @Override
  protected List<RequiredField> required() {
    return ImmutableList.of(
        req(name, Dict.$("fullName"))
    ); 
  }
  
  @Override
  protected List<InputVerifier> inputVerifiers() {
    return ImmutableList.of(
        phoneVerifier(),
        emailVerifier(),
        dobVerifier,
        passportIssueDateVerifier,
        intPassportValidUntilVerifier
    );
  }

  /**
   * Phone format is checked only in edit mode, only for non-empty input, and only when
   * isBlueLagoon holds.
   */
  private InputVerifier phoneVerifier() {
    return new InputVerifier(Dict.$("msg.wrongPhoneFormat")) {
      @Override
      public Optional<VerifiedField> verify() {
        String phone = CustomerForm.this.phone.text();
        if (mode == Mode.Edit && !phone.isEmpty() && 
            !PHONE_REGEX.matcher(phone).matches() &&
            isBlueLagoon()) {
          return verificationError(CustomerForm.this.phone);
        }
        return Optional.empty();
      }
    };
  }
  
  private InputVerifier emailVerifier() {
    return new InputVerifier(Dict.$("msg.wrongEmailFormat")) {  
      @Override
      public Optional<VerifiedField> verify() {
        String email = CustomerForm.this.email.text();
        if (mode == Mode.Edit && !email.isEmpty() &&
            !EMAIL_REGEX.matcher(email).matches()) {
          return verificationError(CustomerForm.this.email);
        }
        return Optional.empty();
      }
    };
  }
  
  /**
   * Compares the database instance identifier with one fixed value.
   */
  private boolean isBlueLagoon() {
    return "7df297b7-1c86-4641-af92-32d17a82ffe2".equals(Agent.dbInstanceGuid()); 
  }

  /**
   * Adds to the base comparison the checks the base Customer comparison does not cover. It stops
   * at the first change found.
   */
  @Override
  protected boolean isDataChanged(Customer data) {
    boolean hasChanges = super.isDataChanged(data) || passportTab.detachAllTourists;
    
    if (!hasChanges) {
      CustomerIntPassport intPassport = getIntPassport();
      // A loaded international passport counts as changed when it differs from the fields. With
      // none loaded, any filled field counts as a change.
      hasChanges = passportTab.intPassport.map(ip -> !ip.equalsTo(intPassport)).orElseGet(intPassport::notEmpty);
      if (!hasChanges) {
        Optional<CustomerIntPassport> secondPassport = getSecondPassport();
        if (secondPassport.isPresent()) {
          hasChanges = passportTab.secondPassport.map(sp -> !sp.equalsTo(secondPassport.get())).orElseGet(secondPassport.get()::notEmpty);
        }
      }
    }

    if (!hasChanges) {
      hasChanges = logTab.getData().size() > 0;
    }

    if (!hasChanges) {
      hasChanges = logTab.getNextContactData().isPresent();
    }

    if (!hasChanges) { 
      hasChanges = tourSearchTab.getData().isPresent();
    }

    if (!hasChanges) {
      hasChanges = subscriptionTab.isDataChanged();
    }

    return hasChanges;
  }

  /**
   * Log tab errors are returned alone. The base validation runs only once the log tab is clean.
   */
  @Override
  protected List<InvalidField> validate() {
    List<InvalidField> logErrors = logTab.validate(false);
    if (logErrors.isEmpty()) {
      return super.validate();
    } else {
      return logErrors;
    }
  }
  
  /**
   * Writes the related rows after the customer row itself, with the saved id and the same
   * connection.
   */
  @Override
  protected void stored(Customer customer, int customerId, Conn conn) throws SQLException {
    CustomerDao dao = dao();
    if (passportTab.detachAllTourists) {
      dao.detachTourists(customerId, conn);
    }

    CustomerIntPassport intPassport = getIntPassport();
    // Also written when its fields were cleared but it already has an id, so the existing passport
    // row gets updated.
    if (intPassport.notEmpty() || intPassport.id != 0) {
      dao.storeTourist(intPassport, customerId, conn);
    }

    Optional<CustomerIntPassport> secondPassport = getSecondPassport();
    if (secondPassport.isPresent() && secondPassport.get().notEmpty()) {
      dao.storeTourist(secondPassport.get(), customerId, conn);
    }
    
    // при смене гражданства обновляем данные туриста
    if (loadedData.isPresent()) { 
      if (loadedData.get().nationalPassport.nationality.getId() != customer.nationalPassport.nationality.getId()) {
        dao.updateDomesticTourist(customer, loadedData.get(), conn);
      }
    }
    
    // Each new log entry from this session is inserted.
    for (Customer.Record record : logTab.getData()) {
      dao.insertRecord(record, customerId, conn);
    }

    Optional<TourSearch> tourSearch = tourSearchTab.getData();
    if (tourSearch.isPresent()) {
      // The tour search is written only when there was none before or it differs from the loaded
      // one.
      if (!loadedTourSearch.isPresent() || !loadedTourSearch.get().equalsTo(tourSearch.get())) {
        new TourSearchDao().store(tourSearch.get(), customerId, conn);
      }
    }

    List subscriptions = subscriptionTab.getData();
    // Subscriptions are synced for existing customers, and for new ones only when there are any.
    if (customer.id != 0 || !subscriptions.isEmpty()) {
      new SubscriberDao().syncSubscriptions(customerId, subscriptions, conn);
    }
    if (archiveOrder) {
      CrmProc.archiveOrders(customer, conn);
    }

    // Если клиент назначен другому менеджеру, оповещаем об изменении данных CRM
    if (customer.manager.getId() != AppCore.currentUserId() && isManagerChanged(customer)) {
      CrmProc.fireCrmDataChanged(conn);
    }
    // Files attached before the first save are bound now that the customer has an id.
    if (isNew()) {
      fileAttach.bind(customerId, AttachContext.Customer, conn);
    }
  }
  
  private Supplier<Conn> connProvider() {
    return this::conn;
  }

  /**
   * A new customer always counts as changed.
   */
  private boolean isManagerChanged(Customer customer) {
    return !loadedData.isPresent() || loadedData.get().manager.getId() != customer.manager.getId();
  }

  private CustomerIntPassport getIntPassport() {
    return passportTab.getIntPassport(name.text(), dob.getLocalDate(), phone.text(), sexControls.sex());
  }

  private Optional<CustomerIntPassport> getSecondPassport() {
    return passportTab.getSecondPassport(name.text(), dob.getLocalDate(), phone.text(), sexControls.sex());
  }

  /**
   * Reuses the stored link for a group that was already assigned, keeping its id. Newly checked
   * groups get id 0.
   */
  private List<Customer.Group> collectCustomerGroups() {
    return selectedGroups().stream().map(group -> {
            if (loadedData.isPresent()) {
              return loadedData.get().groups.stream().
                  filter(cg -> cg.group.id == group.id).findFirst().orElse(new Customer.Group(0, group)); 
            } else {
              return new Customer.Group(0, group);
            }
        }).collect(Collectors.toList());
  }
  
  private String groupString() {
    return selectedGroups().stream().map(g -> g.name).collect(Collectors.joining(", "));
  }

  private Collection<CustomerGroup> selectedGroups() {
    return groupTree.getChecked();
  }

  /**
   * Fills both the edit fields and the view labels, so either layout shows the same data.
   */
  @Override
  protected void putBaseData(BaseCustomer data) {
    name.setText(data.name);
    nameLabel.setText(data.name);
    dob.setOptDate(data.dob);
    dobLabel.setText(data.dob.formatFullYear());
    phone.setText(data.phone);
    phoneLabel.setText(data.phone);
    email.setText(data.email);
    emailButton.setText(data.email);
    manager.setSelected(data.manager);
    managerLabel.setText(data.manager.getId() == 0 ? Dict.$("undefinedManager") : data.manager.name);
    groups.updateTags(data.groupsLabel);
    hasNextTask = data.hasNextTask;
    transferred = data.transferred; 
    showManager = data.manager.getId() != 0 && data.manager.getId() != AppCore.currentUserId();
    
    // A customer without a saved state is shown as ProspectiveCustomer.
    state = data.state.id == 0 ? CustomerStates.get(CustomerIntrinsicState.ProspectiveCustomer) : data.state;
    autoState = data.autoState;
    // Post-sale states can be changed by hand only by administrators in multi-user mode.
    stateButton.setVisible(state.stage != CustomerStage.PostSale || canChangeStatesManually());
    sexControls.setSex(data.sex);
    updateStateLabel();
    passportTab.setIntPassportCount(data.intPassports);
  }

  @Override
  protected void putData(Customer data) {
    // A restricted user holding another manager's customer gets the form closed.
    if (data.manager.getId() != 0 && TourfxApp.userRestrictions().ownCustomersOnly && 
        data.manager.getId() != AppCore.userId()) {
      doClose();
    }
    putBaseData(data.base());
    if (data.city.isDefined()) {
      city.setSelected(data.city);
    }
    additionalPhones.setText(data.additionalPhones);
    logTab.putData(data.id, data.nextContact);
    passportTab.putData(data);

    sexControls.setSex(data.sex);

    data.adv.ifPresent(advTree::setSelected);

    commentTab.comment.setText(data.comment);

    createTaskButton.setVisible(true);
    summary = data.summary;

    data.transferredBy.ifPresent(manager -> transferredLabel.setText(Dict.$("transferredBy", manager.name)));
    
    // Adds a context-menu entry that opens the state history of this customer.
    getContextMenu().add(Swing.menuItem(Dict.$("statusLog"), () -> showStateLog(data.id)));
    getContextMenu().addSeparator();
  }


  /**
   * The tab lookups depend on build/panel/getComponent returning the same instance that was added
   * to tabs, because getTabIndex compares by identity.
   */
  private int commentTabIndex() {
    return getTabIndex(commentTab.build());
  }

  private int orderTabIndex() {
    return getTabIndex(orderTab.build());
  }

  private int tourSearchTabIndex() {
    return getTabIndex(tourSearchTab.panel());
  }

  private int subscriptionTabIndex() {
    return getTabIndex(subscriptionTab.panel());
  }

  private int passportTabIndex() {
    return getTabIndex(passportTab.getComponent());
  }

  /**
   * Linear identity search over the tabs, returning -1 when the component is not a tab.
   */
  private int getTabIndex(JComponent component) {
    for (int i = 0; i < tabs.getTabCount(); i++) {
      if (tabs.getComponentAt(i) == component) {
        return i;
      }
    }
    return -1;
  }

  @Override
  protected CustomerDao dao() {
    return dao;
  }

  private void sendEmail() {
    Mail.mail(email.text());
  }

  /**
   * Shows the group popup just below the tag strip, 1 px under its bottom edge.
   */
  private void changeGroups() {
    Component groups = this.groups;
    Point location = groups.getLocationOnScreen();
    groupPopup.showPopup(location.x, location.y + groups.getHeight() + 1, groups);
  }

  private void syncGroups() {
    updateGroupTags(selectedGroups(), false);
  }

  /**
   * The caption reads "group" for exactly one selection and "groups" otherwise, including none.
   * The root pane is repainted only when updateTags reports a change.
   */
  private void updateGroupTags(Collection<CustomerGroup> selected, boolean compareIds) {
    groupLabel.setText(selected.size() == 1 ? Dict.$("group") : Dict.$("groups"));
    List<Tag> tags = selected.stream().map(g -> new Tag(g.name, g.foreground, g.background)).collect(Collectors.toList());
    if (groups.updateTags(tags, compareIds)) {
      Swing.repaint(getRootPane());
    }
  }
  
  /**
   * Opens a task form prefilled with this customer, the given text and today's date. Nothing
   * happens for an unsaved customer.
   */
  private void addTask(String description) {
    if (loadedData.isPresent()) {
      FormContext formContext = new FormContext(this);
      formContext.setParam("customer-id", loadedData.get().getId());
      formContext.setParam("customer-name", name.text());
      formContext.setParam("task", description);
      formContext.setParam("date", LocalDate.now());
      FormManager.open("tasks", formContext);
    }
  }

  public void addEmailTask() {
    addTask(Dict.$("text.emailTask"));
  }

  public void addPhoneTask() {
    addTask(Dict.$("text.phoneTask"));
  }

  private void showTaskMenu() {
    Swing.popupMenu(
        Swing.menuItem(Dict.$("createPhoneTask"), this::addPhoneTask),
        Swing.menuItem(Dict.$("createEmailTask"), this::addEmailTask)
      ).show(createTaskButton, 0, 0);
  }

  /**
   * When the tourist picker closes, the chosen tourist is attached to the passport tab.
   */
  @Override
  public void openedFormClosed(FormClosedEvent event) {
    if ("tourists".equals(event.getObjectName())) {
      int touristId = event.getContext().getSelectedId();
      passportTab.attachTourist(touristId);
    }
  }

  @Override
  public void formClosed(FormClosedEvent event) {
    // After the group editor closes, the group tree is reloaded so new or renamed groups appear.
    if ("customer_groups".equals(event.getObjectName()) && event.getMode() == FormMode.FORM) {
      updateGroups();
    }
  }

  /**
   * The load runs in the background. The current checks are copied before setNodes and re-applied
   * after it, so the user's selection survives the rebuild.
   */
  private void updateGroups() {
    MySwingWorker.exec(() -> new CustomerGroupDao().load(conn()))
        .onSuccess(groups -> {
          ImmutableList<CustomerGroup> selected = ImmutableList.copyOf(groupTree.getChecked());
          groupTree.setNodes(groups);
          groupTree.setChecked(selected);
        });
  }

  @Override
  protected Optional<Autofill> autofill() {
    // Shared so the international passport's valid-until date is exactly ten years after its
    // generated issue date.
    Date issueDate = FieldValueGenerator.date(2012, 2);
    return Optional.of(
        Autofill.create()
        .field(name, FieldValueDomain.FullName)
        
        .field(dob, FieldValueDomain.Dob)
        .field(email, FieldValueDomain.Email)
        .field(phone, FieldValueDomain.Phone)

        .field(passportTab.regAddress, FieldValueDomain.Address)
        .field(passportTab.address, FieldValueDomain.Address)
 
        .field(passportTab.passportNumber, FieldValueDomain.NationalPassport)
        .field(passportTab.passportIssueDate, FieldValueDomain.IssueDate)
        .field(passportTab.passportSubdivisionNumber, () -> FieldValueGenerator.digits(3) + "-" + FieldValueGenerator.digits(3))
        .field(passportTab.passportIssuedBy, () -> "ФМС № " + FieldValueGenerator.digits(6))
        
        .field(passportTab.intPassportName, FieldValueDomain.IntName)
        .field(passportTab.intPassportNumber, FieldValueDomain.IntPassport)
        .field(passportTab.intPassportIssueDate, () -> issueDate)
        .field(passportTab.intPassportValidUntil, () -> issueDate.addYears(10))
        .field(passportTab.intPassportIssuedBy, () -> "FMS " + FieldValueGenerator.digits(6))
        .doAfter(() -> sexControls.updateSex(name)));
  }

  /**
   * Lets the tour-search tab read the state and change it through this form.
   */
  private CustomerBridge stateBridge() {
    return new CustomerBridge() {
      @Override
      public void createOrder() { 
        CustomerForm.this.createOrder();
      }

      @Override
      public void removeTourSearch(CustomerIntrinsicState state) {
        changeState(state);
      }

      @Override
      public CustomerState getState() {
        return state;
      }

      @Override
      public void setState(CustomerIntrinsicState intrinsicState, String text) {
        // Acts only on an actual change. It refreshes the buttons, marks the tab as filled when
        // entering TourSearch, and logs the given text when it is non-empty.
        if (CustomerForm.this.state.isNot(intrinsicState)) {
          CustomerForm.this.state = CustomerStates.get(intrinsicState);
          updateState();
          if (intrinsicState == CustomerIntrinsicState.TourSearch) {
            markTabAsFull(tourSearchTabIndex());
          }
          if (!text.isEmpty()) {
            logTab.addToLog(Customer.Record.create(text));
          }
        }
      }
    };
  }
  
  /**
   * Switches from the view to the edit layout: fonts are reset to 11, the panel is rebuilt and
   * relaid out, and the window grows to at least 600 px tall.
   */
  private void edit() {
    Stream.of(stateLabel, groupLabel, age).forEach(label -> label.fontSize(11));
    groups.fontSize(Swing.scaleByFontSize(11));
    groupLabel.foreground(Color.BLACK);
    buildEditPanel();
    Container contentPane = getContentPane();
    contentPane.invalidate();
    contentPane.validate();
    contentPane.repaint();
    
    if (getHeight() < 600) {
      setSize(getWidth(), 600);
    }
    
  }

  private void showStateMenu() {
    Swing.popupMenu(stateMenuItems()).show(stateButton);
  }

  /**
   * Administrators in multi-user mode get every state. Others get the Presale states, a "-" item,
   * then the TourSearch states. Either list starts with the return-to-auto entry when an automatic
   * state exists.
   */
  private List<JMenuItem> stateMenuItems() {
    if (canChangeStatesManually()) {
      return allStatesMenuItems();
    } else {
      List<JMenuItem> items = com.google.common.collect.Lists.newArrayList();
      addReturnToAutoStateMenuItem(items);
      for (CustomerStage stage : ImmutableList.of(CustomerStage.Presale, CustomerStage.TourSearch)) {
        items.addAll(CustomerStates.getOnStage(stage).stream().map(stateItem()).collect(Collectors.toList()));
        if (stage != CustomerStage.TourSearch) {
          items.add(new JMenuItem("-"));
        }
      }
      return items;
    }
  }

  private boolean canChangeStatesManually() {
    return BL.isAdministrator() && multiUser;
  }

  private void addReturnToAutoStateMenuItem(List<JMenuItem> items) {
    if (autoState != CustomerState.NO_STATE) {
      items.add(Swing.menuItem("(" + Dict.$("auto") + ") " + autoState.toString(), this::returnToAutoState));
      items.add(new JMenuItem("-"));
    }
  }

  private List<JMenuItem> allStatesMenuItems() {
    List<JMenuItem> items = new ArrayList<>();
    addReturnToAutoStateMenuItem(items);
    items.addAll(CustomerStates.all().stream().map(stateItem()).collect(Collectors.toList()));
    return items;
  }

  private Function<CustomerState, JMenuItem> stateItem() {
    return state -> Swing.menuItem(state.name, () -> setManualState(state));
  }

  /**
   * Restores the automatic state and clears it, so the status label turns black.
   */
  private void returnToAutoState() {
    state = autoState;
    autoState = CustomerState.NO_STATE;
    updateState();
  }

  /**
   * When the user moves off an order-stage state with no automatic state recorded, that order
   * state is kept as autoState. The menu can then offer the way back.
   */
  private void setManualState(CustomerState state) {
    if (autoState == CustomerState.NO_STATE && this.state.stage == CustomerStage.Order) {
      // когда перешли из состояния заказа в другое. вернем в заказ, если выбрали другое или вернуть авто-состояние
      autoState = this.state;
    }
    this.state = state;
    updateState();
  }

  /**
   * Puts the customer back into Presale.
   */
  private void activate() {
    state = CustomerStates.get(CustomerIntrinsicState.Presale);
    updateState();
  }

  private void completeCancellation() {
    showRefusalForm(cancellationCompletedButton);
  }

  private void handleCustomerRefusal() {
    showRefusalForm(refuseButton);
  }

  /**
   * Builds the refusal popup: one radio per reason, an optional comment whose hint follows the
   * selected reason, and a choice of final state.
   */
  private void showRefusalForm(JButton button) {
    List<MyRadioButton<RefusalReason>> reasonRadios = refusalReasons.stream()
        .map(MyRadioButton::create).collect(Collectors.toList());
    Swing.createButtonGroup(reasonRadios);

    MyTextArea comment = MyTextArea.create(3).maxLength(255);
    MyCombobox<CustomerIntrinsicState> stateCombo = MyCombobox.of(refusalFinalStates()).selectFirst();

    DefaultOverlayable commentOverlay = comment.withHint(Dict.$("optionalComment"));

    Consumer<RefusalReason> refusalHandler = refusal ->
      ((JLabel) commentOverlay.getOverlayComponents()[0]).setText(refusalDetailHint(refusal));

    reasonRadios.forEach(r -> {
      r.setFocusable(false);
      r.onSelect(refusalHandler);
    });
    
    FormBuilder b = new FormBuilder("$field");
    b.field(MyLabel.create(Dict.$("refusalReason") + ":"));
    reasonRadios.forEach(b::field);
    b.panel(commentOverlay);
    b.compositeField(label("newStatus"), stateCombo);
    
    Supplier<Optional<String>> validation = refusalValidation(reasonRadios, comment, stateCombo); 
    
    // On confirm, the selected reason is used, or the first reason when none is selected
    // (validation requires one). The state changes and the refusal is kept, to be saved with
    // getData.
    QuickEdit.builder(b, button, () -> {
      RefusalReason reason = reasonRadios.stream()
          .filter(MyRadioButton::isSelected)
          .map(MyRadioButton::item).findFirst().orElse(refusalReasons.get(0));
      changeState(stateCombo.getSelected());
      refusal = Optional.of(new Customer.Refusal(reason, comment.text()));
    })
        .firstField(comment)
        .position(QuickEdit.Position.DownCenter)
        .validation(validation)
        .show();
  }

  /**
   * Sets the state explicitly, clears the automatic state, cancels any tour search on its tab and
   * refreshes the buttons.
   */
  private void changeState(CustomerIntrinsicState status) {
    this.state = CustomerStates.get(status);
    autoState = CustomerState.NO_STATE;
    tourSearchTab.cancelSearch();
    updateState();
  }

  public static String refusalDetailHint(RefusalReason refusal) {
    return refusal.detailRequired ? Dict.$("requiredComment") : Dict.$("optionalComment"); 
  }

  /**
   * Final states offered on refusal. A single cancelled order allows Regular, BlackListed or
   * Removed. Other order histories allow only the computed state. With no orders, the choice is
   * Regular when the order count is positive, else Prospective, plus Presale during a tour search,
   * BlackListed and Removed.
   */
  private List<CustomerIntrinsicState> refusalFinalStates() {
    if (loadedData.isPresent() && !loadedData.get().summary.orders.isEmpty()) {
      Customer customer = loadedData.get();
      if (customer.summary.orders.size() == 1 && 
          (customer.summary.orders.get(0).state == TravelerOrderState.Cancelled 
           || customer.summary.orders.get(0).state == TravelerOrderState.CancelledWithPenalty)) { 
        return ImmutableList.of(CustomerIntrinsicState.RegularCustomer, CustomerIntrinsicState.BlackListed, CustomerIntrinsicState.Removed);
      } else {
        CustomerSummary summary = loadedData.get().summary;
        return Collections.singletonList(CustomerStateCalc.getCustomerState(summary.orders, summary.orderCount));
      }
    } else {
      CustomerIntrinsicState state = loadedData.map(c -> c.summary.orderCount).orElse(0) > 0 ? 
          CustomerIntrinsicState.RegularCustomer : CustomerIntrinsicState.ProspectiveCustomer;
      if (this.state.stage == CustomerStage.TourSearch) {
        return ImmutableList.of(state, CustomerIntrinsicState.Presale, 
          CustomerIntrinsicState.BlackListed, CustomerIntrinsicState.Removed);
      } else {
        return ImmutableList.of(state, CustomerIntrinsicState.BlackListed, CustomerIntrinsicState.Removed);
      }
    }
  }

  /**
   * A reason must be chosen. A comment becomes required when the reason demands detail or
   * BlackListed is chosen.
   */
  public static Supplier<Optional<String>> refusalValidation(List<MyRadioButton<RefusalReason>> reasonRadios, MyTextArea comment, MyCombobox<CustomerIntrinsicState> combo) {
    return () -> {
      Optional<RefusalReason> refusal = reasonRadios.stream()
          .filter(MyRadioButton::isSelected)
          .map(MyRadioButton::item).findFirst();
      if (!refusal.isPresent()) {
        return Optional.of(Dict.$("error.selectRefusalReason"));
      } else if (refusal.get().detailRequired || combo.getSelected() == CustomerIntrinsicState.BlackListed) {
        if (comment.text().isEmpty()) {
          return Optional.of(Dict.$("error.inputRefusalDetail"));
        }
      }
      return Optional.empty();
    };
  }

  /**
   * Clears the tour-search fields and returns to the saved state, or Presale for a new customer,
   * then grays the tab label.
   */
  private void cancelTourSearch() {
    tourSearchTab.resetFields();
    state = loadedData.map(customer -> customer.state).orElse(CustomerStates.get(CustomerIntrinsicState.Presale));
    updateState();
    markTabAsEmpty(tourSearchTabIndex());
  }

  /**
   * Saves first. Only with a saved id does it build a new order for the current user and this
   * customer, close this form, open the order and announce the close.
   */
  private void createOrder() {
    validateAndStore(customerId -> customerId.ifPresent(customerId_ -> {
      Document order = new Document("traveler_order");
      order.setValue("guid", Util.genGUID());
      order.setValue("input_datetime", Datetime.now());
      order.setValue("author", AppCore.currentUserId());
      order.setValue("manager", AppCore.currentUser());
      order.setValue("customer", customerId_);
      fillOrder(order);
      doClose();
      FormManager.open("traveler_order", new FormContext(order));
      fireFormClosed(customerId_);
    }));
  }

  /**
   * Copies the tour-search country into the order when a country with that name exists (id not 0).
   * Lookup errors are only logged.
   */
  private void fillOrder(Document order) {
    String country = tourSearchTab.getData().map(tourSearch -> tourSearch.country).orElse("");
    if (!country.isEmpty()) {
      SqlSelect select = new SqlSelect("countries", conn());
      select.select("id");
      select.condition("name", country);
      try {
        int id = select.getInt("id");
        if (id != 0) {
          Document countryDoc = new Document("traveler_order_countries");
          countryDoc.setValue("country", id);
          order.getTable("traveler_order_countries").add(countryDoc);
          order.setValue("countries", country);
        }
      } catch (SQLException e) {
        Log.write(e);
      }
    }
  }

  private Supplier<Optional<String>> feedbackValidation(MyTextArea feedback) {
    return () -> {
      if (feedback.isEmpty()) {
        return Optional.of(Dict.$("error.fillFeedback"));
      }
      return Optional.empty();
    };
  }

  /**
   * On confirm, the feedback goes to the log, the customer becomes Regular with no automatic
   * state, and archiveOrder makes the next save archive the orders.
   */
  private void feedbackReceived() {
    MyTextArea feedback = MyTextArea.create(3).maxLength(255);
    FormBuilder b = new FormBuilder("$field");
    b.panel(feedback.withHint(Dict.$("customerFeedback")));

    QuickEditCallback action = () -> {
      logTab.addToLog(Customer.Record.create(feedback.text()));
      state = CustomerStates.get(CustomerIntrinsicState.RegularCustomer);
      autoState = CustomerState.NO_STATE;
      archiveOrder = true;
      updateState();
    };

    QuickEdit.builder(b, feedbackReceivedButton, action)
        .firstField(feedback)
        .position(QuickEdit.Position.DownCenter)
        .validation(feedbackValidation(feedback))
        .show();
  }

  private void showStateLog(int customerId) {
    FormManager.open("customer_state_log", FormContext.of(this, "customer-id", customerId));
  }

  /**
   * Chosen name hint: copies its name and birth date, then loads that customer into this form. For
   * a passive customer the form's own state is kept so that saving reactivates it. Bound data then
   * loads in the background.
   */
  private void insertData(CustomerDao.SearchData data) {
    name.setText(data.name);
    sexControls.updateSex(name);
    data.dob.toLocalDate().ifPresent(dob::setLocalDate);

    try {
      dao.load(data.id, conn()).ifPresent(customer -> {
        CustomerState savedState = state;
        putData(customer);
        loadedData = Optional.of(customer);
        if (customer.state.isPassive()) {
          state = savedState;
          updateState();
        }
        MySwingWorker.exec(() -> loadBoundData(conn()))
            .onSuccess(this::putBoundData);
      });
    } catch (SQLException e) {
      Log.write(e);
    }
  }

  /**
   * On database errors the hint list is simply empty.
   */
  private List<CustomerDao.SearchData> searchByName(String name) {
    try {
      return CustomerDao.search(name, conn());
    } catch (SQLException e) {
      Log.write(e);
      return Collections.emptyList();
    }
  }

  /**
   * Requires a phone usable for SMS. Discarded popup text is kept in lastSms for the next attempt.
   */
  private void sendSms() {
    BaseCustomer customer = getMinData();
    String phone = customer.phone;
    if (phone.isEmpty()) {
      Messenger.message(mailing.Dict.$("msg.inputPhone"), this);
    } else if (PhoneParser.isInvalidForSms(phone)) {
      Messenger.message(mailing.Dict.$("msg.invalidPhoneForSms"), this);
    } else {
      SendSmsPopup popup = new SendSmsPopup(phone, lastSms, Optional.of(customer), this::conn, smsButton);
      popup.load(MessageContext.Customer);
      popup.onDiscard(() -> lastSms = popup.getMessageText());
      popup.show(QuickEdit.Position.DownCenter);
    }
  }

  /**
   * Runs 500 ms after focus leaves the field, on a one-shot timer, then searches in the
   * background. If the form is still visible and a match exists, it closes this form and opens the
   * existing customer.
   */
  private void searchByPhone() {
    String phone = this.phone.text();
    if (!phone.isEmpty()) {
      new Timer(500, e -> {
        ((javax.swing.Timer) e.getSource()).stop();
        exec(() -> {
              try (Conn conn = Conn.create()) {
                return CustomerDao.searchByPhone(phone, conn);
              }
            })
            .onSuccess(found -> {
              if (isVisible() && found.size() > 0) {
                CustomerDao.SearchData data = found.get(0);
                Messenger.message(Dict.$("message.customerWithThisPhoneExists", data.name) + " " + data.manager, this);
                doClose();
                try (Conn conn = Conn.create()) {
                  open(data.id, formContext.getCaller(), conn);
                }
              }
            });
      }).start();
    }
  }

  /**
   * Same flow as the phone search, keyed by email.
   */
  private void searchByEmail() {
    String email = this.email.text();
    if (!email.isEmpty()) {
      new Timer(500, e -> {
        ((javax.swing.Timer) e.getSource()).stop();
        exec(() -> {
              try (Conn conn = Conn.create()) {
                return CustomerDao.searchByEmail(email, conn);
              }
            })
            .onSuccess(found -> {
              if (isVisible() && found.size() > 0) {
                CustomerDao.SearchData data = found.get(0);
                Messenger.message(Dict.$("message.customerWithThisEmailExists", data.name) + " " + data.manager, this);
                doClose();
                try (Conn conn = Conn.create()) {
                  open(data.id, formContext.getCaller(), conn);
                }
              }
            });
      }).start();
    }
  }

  private Supplier<FileContext> attachObjectContext() {
    return () -> new FileContext(id(), AttachContext.Customer);
  }

  /**
   * Without a license, an existing customer created more than 14 days ago cannot be edited. For
   * example, one created 15 days ago gets a message and the form is discarded and closed.
   */
  @Override
  protected boolean canSave() {
    if (AppCore.notLicensed() && !isNew()) {
      if (getData().ctime.isPresent() && getData().ctime.toZonedDateTime().get().until(ZonedDateTime.now(), ChronoUnit.DAYS) > 14) {
        Dialogs.message(Dict.$("msg.limitedCustomerEdit"), getComponent());
        discardAndClose();
        return false;
      }
    }
    return true;
  }
}
