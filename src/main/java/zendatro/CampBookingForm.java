/*
 * Runs a Swing form for creating or editing one camp program booking: the child, the parent and
 * their passport, the price and payment dates, optional program services, and an optional agent or
 * referrer. For a new booking, init reads the program, dates, manager and an optional prefill
 * booking from the form context. For a saved booking, putBaseData and putData copy a Booking into
 * the controls. getData gathers the controls back into a Booking, and storeAsync checks free
 * places and duplicate names before handing off to the base save. The fields campProgram,
 * agentMode, loadedData and the two index-aligned lists serviceControls and services are shared by
 * building, binding, totalling and saving. build reads campProgram.serviceCount, so campProgram
 * must be set before build runs.
 */
package zendatro;

import agent.order.Sex;

import beans.field.CurrencyField;
import beans.field.DateField;
import beans.field.TextArea;
import beans.field.TextField;

import bl.BL;
import bl.Configuration;

import catalog.CatalogTable;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import common.base.Currency;
import common.base.HasId;
import common.base.Money;
import common.base.date.Datetime;
import common.beans.InvalidField;
import common.beans.RequiredField;
import common.date.Date;
import common.db.Conn;
import common.db.SqlSelect;
import common.swing.component.MyButton;
import common.swing.component.MyCheckbox;
import common.swing.component.MyIntelliHints;
import common.swing.component.MyLabel;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.field.MyTextField;
import beans.field.NumberField;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.quickedit.QuickEdit;
import common.swing.util.Colors;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;
import common.swing2.ListLoader;

import core.AppCore;
import core.forms.FastForm;
import core.model.User;

import customer.corporate.CorporateCustomerDao;
import customer.corporate.model.BaseCorporateCustomer;
import customer.corporate.model.CorporateCustomerContract;
import customer.model.NationalPassport;

import zendatro.dao.CampBookingDao;
import zendatro.model.BaseBooking;
import zendatro.model.Booking;
import zendatro.model.CampProgram;
import zendatro.model.CampService;
import zendatro.model.ClothSizes;

import document.autofill.Autofill;
import document.autofill.FieldValueDomain;
import document.autofill.FieldValueGenerator;
import document.autofill.Names;
import document.model.Document;

import financial.dao.CurrencyDao;

import forms.FormContext;
import forms.FormManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import order.TravelerOrderState;
import order.dao.ReferrerDao;
import order.model.Referrer;

import org.jdesktop.application.Action;

import tourism.dao.UserDao;
import tourism.model.Country;

import util.Log;
import util.Messenger;

/**
 * The Lists type parameter carries the currencies and users fetched by loadLists into loadedLists.
 */
public class CampBookingForm extends FastForm.WithBase <BaseBooking, Booking, CampBookingForm.Lists> {
  /**
   * Each sex marker has an active and an inactive icon, and updateSex and updateParentSex swap
   * between them to show the chosen sex.
   */
  private static ImageIcon
    maleIcon = new ImageIcon(CampBookingForm.class.getResource("resources/male.png")),
    maleInactiveIcon = new ImageIcon(CampBookingForm.class.getResource("resources/male-inactive.png")),
    femaleIcon = new ImageIcon(CampBookingForm.class.getResource("resources/female.png")),
    femaleInactiveIcon = new ImageIcon(CampBookingForm.class.getResource("resources/female-inactive.png"));

  MyLabel
    programLabel = MyLabel.create().bold(),
    datesLabel = MyLabel.create().bold();
  /**
   * The dates combobox is shown only while the dates are being edited; otherwise datesLabel stands
   * in its place.
   */
  MyCombobox<CampProgram.Dates>
    dates = MyCombobox.create();
    
  TextField
    name = TextField.create().ru();
  MyLabel
    male = MyLabel.create(),
    female = MyLabel.create(),
    parentMale = MyLabel.create(),
    parentFemale = MyLabel.create();
  DateField
    dob = new DateField();
  TextField
    birthCertificateSeries = (TextField) TextField.create().ru().installHint(Dict.$("series")),
    birthCertificateNumber = TextField.create().ru();
  /**
   * The bounds limit what can be entered, and hideZero shows an unset size of 0 as a blank field.
   */
  NumberField
    height = NumberField.bounded(50, 230).hideZero(),
    chest = NumberField.bounded(50, 150).hideZero(),
    waist = NumberField.bounded(50, 150).hideZero(),
    foot = NumberField.bounded(25, 50).hideZero();
  TextField
    playerNumber = (TextField) TextField.create().width(20);
  /**
   * Opens a popup editor for the sizes and player number. Its text colour shows whether any size
   * is filled.
   */
  MyButton
    sizesButton = MyButton.create(Dict.$("sizes")).fieldSized().foreground(Colors.GRAY_DARKER)
      .onClick(this::showSizesEdit);
  TextField
    parentName = TextField.create().ru(),
    parentPassportNumber = TextField.create().ru(),
    parentPassportIssuedBy = TextField.create().ru();
  DateField
    parentPassportIssueDate = new DateField();
  MyTextField
    parentPassportSubdivisionNumber = TextField.create().installHint(Dict.$("subdivisionNumber"));
  TextField
    phone = TextField.create(),
    email = TextField.create().en(),
    regAddress = TextField.create().ru();
  CurrencyField
    cost = new CurrencyField();
  MyLabel
    totalLabel = MyLabel.create().bold();
  MyCombobox<Currency>
    curr = MyCombobox.<Currency>create().width(60);
  MyLabel
    datetime = MyLabel.create().foreground(Colors.GRAY_DARKER),
    managerLabel = MyLabel.create().foreground(Colors.GRAY_DARKER);
  MyCombobox<User>
    manager = MyCombobox.create();
  DateField
    prepaymentDue = new DateField(),
    prepaidOn = new DateField(),
    paymentDue = new DateField(),
    paidOn = new DateField();
  /**
   * saveButton and cancelButton are assigned only inside build. Each today link writes the current
   * date into its date field.
   */
  JButton
    saveButton, cancelButton,
    prepaidOnToday = Swing.linkButton(Dict.$("today"), () -> prepaidOn.setDate(Date.today())),
    paidOnToday = Swing.linkButton(Dict.$("today"), () -> paidOn.setDate(Date.today()));
  /**
   * serviceControls and services are aligned by index: element i of each refers to the same
   * program service. build fills the first list, and bindServices fills the second.
   */
  List<ServiceControls>
    serviceControls = new ArrayList();
  List<CampProgram.Service>
    services = new ArrayList();
  JButton
    cancelBookingButton = CatalogTable.fixEditButton(buttonDict("cancelBooking", this::cancelBooking)),
    restoreButton = buttonDict("restoreBooking", this::restoreBooking),
    createOrderButton = buttonDict("createOrder", this::createOrder),
    orderLink = Swing.linkButton(Dict.$("travelerOrder"), this::openOrder);
  MyLabel
    agentLabel = label("agent"),
    agentValueLabel = MyLabel.create().bold();
  MyCombobox<BaseCorporateCustomer>
    agentCombo = MyCombobox.create();
  MyCombobox<CorporateCustomerContract>
    agentContract = MyCombobox.<CorporateCustomerContract>create().width(120);
  /**
   * The agent combo grows to fill the space, and the contract combo sits after a short label.
   */
  ComponentBar
    agentBar = ComponentBar.of(
      FormBuilder.grow(agentCombo), MyLabel.create("Дог.").grayed(), 1, agentContract);
  MyCombobox<Referrer>
    referrer = MyCombobox.create();
  JButton
    agentTypeButton = Swing.lookupFlatButton(this::showAgentTypeMenu);
  MyLabel
    commissionLabel = MyLabel.create().foreground(Colors.GRAY_DARKER);
  MyCheckbox
    cashless = MyCheckbox.create(Dict.$("cashlessAbbr"));
  TextArea
    comment = TextArea.create();

  private CampProgram campProgram;
  private CampProgram.Dates campProgramDates;
  private User user;
  private Sex
    sex = Sex.Undefined,
    parentSex = Sex.Undefined;
  /**
   * Set only by cancelBooking. When it is present, state() returns Cancelled and validate() skips
   * all checks.
   */
  private Optional<Datetime> cancelled = Optional.empty();
  /**
   * Lets canEdit return true during restoreBooking, even though the loaded booking is cancelled.
   */
  private boolean restoring;
  /**
   * A value of 0 means no linked traveler order. Changing the dates is allowed only while it stays
   * 0.
   */
  private int orderId;
  /**
   * Decides which agent controls updateAgentFields shows and which agent or referrer getData
   * stores. build adds the agent row only when the mode is not NoAgent.
   */
  private AgentMode agentMode = AgentMode.Agent;
  private FormBuilder
    form;
  
  private final ItemListener
    datesItemListener = (ItemEvent event) -> {
      if(event.getStateChange() == ItemEvent.SELECTED)
        dates.selected().ifPresent(item -> {
          campProgramDates = item;
          datesLabel.setText(item.toString());
          setDatesEditingMode(false);
        });
    },
    managerItemListener = (ItemEvent event) -> {
      if(event.getStateChange() == ItemEvent.SELECTED)
        manager.selected().ifPresent(item -> {
          managerLabel.setText(item.name);
          managerLabel.setVisible(true);
          manager.setVisible(false);
        });
    };
  
  /**
   * Holds the reference lists that loadLists fetches on a connection and loadedLists puts into the
   * combos.
   */
  public static class Lists {
    public final List <Currency> currencies;
    public final List <User> users;
    public Lists(List <Currency> currencies, List <User> users) {
      this.currencies = currencies;
      this.users = users;
    }
  }

  /**
   * NoAgent hides the agent controls, Label shows the saved agent or referrer as read-only text,
   * Agent shows the customer and contract combos, and Referrer shows the referrer combo.
   */
  public enum AgentMode {
    NoAgent, Label, Agent, Referrer
  }

  @Override
  protected JComponent build() {
    // The layout has two label and field pairs per row. The form is kept in a field so that
    // showAgentFields can insert rows later.
    FormBuilder fb = form = new FormBuilder("$label, $lcgap, $field, $fgap, $label, $lcgap, $field");
    
    // combineShowingFirst places the manager label and the manager combo in one cell, and their
    // visibility decides which one is seen.
    fb.complexFieldSpan(
      label("program"), 3,
      programLabel,
      FormBuilder.GLUE,
      FormBuilder.combineShowingFirst(managerLabel, manager));
    fb.complexFieldSpan(
      label("programDates"), 3,
      FormBuilder.combineShowingFirst(datesLabel, dates),
      FormBuilder.GLUE, datetime);
    // This row exists only when agentMode is not NoAgent at build time. Otherwise showAgentFields
    // can insert it later.
    if(agentMode != AgentMode.NoAgent)
      fb.field(ComponentBar.bar(agentTypeButton, 3, agentLabel),
        FormBuilder.combineShowingFirst(agentBar, referrer, agentValueLabel));
    fb.separator();
    fb.complexFieldSpan(label("nameOfChild"), 3, FormBuilder.grow(name), 3, sizesButton);
    fb.complexFieldSpan(label("dob"), 2, dob, 0, FormBuilder.GLUE, label("birthCertificate"));
    fb.skipColumns(3);
    fb.compositeField(
      birthCertificateSeries,
      MyLabel.create("№"), FormBuilder.grow(birthCertificateNumber));
    fb.firstColumn();
    fb.separator();
    fb.fullSpanField(label("nameOfParent"), parentName);
    fb.field(label("phone"), phone);
    fb.nextFieldColumn();
    fb.field(label("email"), email);
    fb.fullSpanField(label("regAddress"), regAddress);
    fb.flatSeparator();
    fb.field(label("passportNumber"), parentPassportNumber);
    fb.nextFieldColumn();
    fb.field(label("issuedOn"), parentPassportIssueDate);
    fb.firstColumn();
    fb.complexFieldSpan(label("issuedBy"), 2, FormBuilder.grow(parentPassportIssuedBy));
    fb.skipColumns(3);
    fb.field(parentPassportSubdivisionNumber);
    
    fb.separator();
    fb.complexFieldSpan(label("cost"), 2, cost, curr, 15, cashless);
    fb.complexFieldSpan(label("prepaymentDue"), 2, prepaymentDue, FormBuilder.GLUE, label("prepaid"));
    fb.complexFieldSpan(label("paymentDue"), 2, paymentDue, FormBuilder.GLUE, label("paidFully"));
    fb.skipColumns(3);
    fb.nextRow();
    fb.compositeField(prepaidOn, 5, prepaidOnToday);
    fb.compositeField(paidOn, 5, paidOnToday);
    // One checkbox row is built for each program service. The placeholder "..." text is replaced
    // by the service name in bindServices.
    if(campProgram.serviceCount > 0) {
      fb.separator();
      for(int i = 0; i < campProgram.serviceCount; i++) {
        MyCheckbox service = MyCheckbox.create("...");
        MyLabel label = MyLabel.create().foreground(Colors.GRAY);
        
        // Ticking or unticking a service recomputes the displayed total.
        service.addItemListener(e -> updateTotal());
        // Clicking the grey cost label toggles its service checkbox, so the label acts as part of
        // the checkbox.
        label.addMouseListener(new MouseAdapter() {
          @Override
          public void mouseClicked(MouseEvent event) {
            service.setSelected(!service.isSelected());
          }
        });
        serviceControls.add(new ServiceControls(service, label));
        // The first service row carries the field label, which is singular for a single service.
        // Later services continue in the field columns without a label.
        if(i == 0) {
          fb.complexFieldSpan(label(campProgram.serviceCount == 1 ? "service" : "services"), 3, service, 5, label);
          fb.nextColumn();
        } else
          fb.compositeFieldSpan(3, service, 5, label);
      }
      fb.gapRow();
      fb.firstColumn();
      // The total row exists only when the program has services. updateTotal still sets its text
      // either way.
      fb.complexField(label("total"), totalLabel);
    }
    fb.separator();
    fb.fullSpanField(label("comment"), comment);
    fb.separator();
    fb.compositePanel(
      cancelBookingButton,
      orderLink,
      0, restoreButton,
      FormBuilder.GLUE, messenger.getLabel(), 5,
      createOrderButton,
      FormBuilder.UNRELATED_GAP,
      saveButton = saveButton(),
      cancelButton = cancelButton());
    return fb.getPanel();
  }

  @Override
  protected void init() {
    // The same wiring serves the child and the parent through getter and setter lambdas for their
    // separate sex fields.
    initSexControls(name, () -> sex, male, female, sex -> updateSex(sex), this::updateSex);
    initSexControls(parentName, () -> parentSex, parentMale, parentFemale, parentSex -> updateParentSex(parentSex), this::updateParentSex);
    paidOnToday.setForeground(Colors.GRAY_DARKER);
    prepaidOnToday.setForeground(Colors.GRAY_DARKER);
    // These buttons start hidden. createOrderButton is shown for new bookings, and checkOrder and
    // updateCancelRestoreButtons reveal the rest for saved ones.
    createOrderButton.setVisible(false);
    cancelBookingButton.setVisible(false);
    restoreButton.setVisible(false);
    orderLink.setVisible(false);
    Swing.setWidth(birthCertificateSeries, 50);
    Swing.setWidth(dob, 70);
    Swing.setMinWidth(dob, 70);
    Swing.setWidth(parentPassportIssueDate, 70);
    
    if(isNew()) {
      campProgram = formContext.getParam("camp_program");
      campProgramDates = formContext.getParam("camp_program_dates");
      // An optional booking parameter prefills the form through putData. Because the lines below
      // run afterwards, they overwrite the prefilled cost and currency with the program defaults
      // and reset the child's sex to Undefined.
      if(formContext.containsParam("booking"))
        putData(formContext.getParam("booking"));
      user = formContext.getParam("manager");
      manager.setSelected(user);
      cost.setValue(campProgram.cost);
      curr.setSelected(campProgram.curr);
      createOrderButton.setVisible(true);
      updateProgramInfo();
      updateTotal();
      updateSex(Sex.Undefined);
    }
    datesLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    // Dates can be changed only on a saved booking that has no linked order. New bookings keep the
    // dates given in the context.
    datesLabel.onClick(event -> {
      if(!isNew())
        if(orderId == 0)
          setDatesEditingMode(true);
        else
          showErrorText(Dict.$("cantChangeDatesInLinkedToOrder"));
    });
    // Leaving the combo closes the editor and detaches the listener, so the label reappears.
    dates.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        setDatesEditingMode(false);
      }
    });
    managerLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    managerLabel.onClick(event -> setManagerEditingMode(true));
    manager.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        setManagerEditingMode(false);
      }
    });
    cost.addChangeListener(e -> updateTotal());
    // Name suggestions from earlier bookings are offered only for new bookings. Picking one runs
    // insertData.
    if(isNew())
      MyIntelliHints.install(name, this::searchByName, this::insertData);
    // Each change of agent reloads that customer's contracts.
    agentCombo.onSelect(this::loadContracts);
  }
  
  /**
   * A new layout is built on each call around the same field objects, so values persist between
   * openings. Closing the popup, whether the edit is committed or discarded, recolours the sizes
   * button.
   */
  private void showSizesEdit() {
    FormBuilder fb = FormBuilder.oneFieldColumn();
    
    fb.usePreciseLayout();
    fb.field(label("humanHeight"), height);
    fb.field(label("chest"), chest);
    fb.field(label("waist"), waist);
    fb.field(label("footSize"), foot);
    fb.flatSeparator();
    fb.field(label("playerNumber"), playerNumber);
    
    QuickEdit.builder(fb, sizesButton, () -> updateSizesButton(getClothSizes()))
      .width(175)
      .position(QuickEdit.Position.DownLeft)
      .onDiscard(() -> updateSizesButton(getClothSizes()))
      .show();
  }
  
  private void updateSizesButton(ClothSizes sizes) {
    sizesButton.setForeground(sizes.isEmpty() ? Colors.GRAY_DARKER : Color.BLACK);
  }

  /**
   * A booking counts as new when the context carries a camp_program parameter, not when loadedData
   * is empty.
   */
  @Override
  public boolean isNew() {
    return formContext.containsParam("camp_program");
  }
  
  @Override
  protected void initAfterBuild() {
    // Only new bookings bind services here, using the prefill booking's services or none. Saved
    // bookings bind through putData, which may run before the checkboxes exist.
    if(formContext.containsParam("camp_program"))
      if(formContext.containsParam("booking"))
        bindServices(formContext.<Booking>getParam("booking").services);
      else
        bindServices(Collections.emptyList());
    // The messenger is tied to the buttons that start actions.
    messenger.setBoundControls(cancelBookingButton, createOrderButton, orderLink, saveButton);
  }
  
  @Override
  protected void formOpened() {
    resize();
    name.requestFocus();
  }
  
  @Override
  protected void loaded(Optional<Booking> data) {
    // A saved booking with neither an agent nor a referrer gets a context menu item for adding
    // one. A new booking starts in Agent mode, with its customer list loading.
    if(data.isPresent()) {
      if(!data.get().agent.isPresent() && !data.get().referrer.isPresent())
        getContextMenu().add(Swing.menuItem(
          Dict.$("selectAgentOrReferrer"),
          this::showAgentFields));
    } else
      selectAgent();
  }
  
  private void showAgentFields() {
    // The agent row is missing when the form was built without an agent
    if(!agentLabel.isDisplayable()) {
      form.insertRow(4, "5px");
      form.insertRow(5, "pref");
      form.addComponents(5, ComponentBar.bar(agentTypeButton, 3, agentLabel),
        FormBuilder.combine(agentBar, referrer));
      selectAgent();
      form.repaint();
      resize();
    }
  }

  @Override
  protected void putBaseData(BaseBooking data) {
    // The dates combo is refilled with every date range of the program, so the dates editor offers
    // only this program's ranges.
    campProgram = data.program;
    campProgramDates = data.programDates;
    dates.clear();
    dates.addAll(campProgram.dates);
    dates.setSelected(campProgramDates);
    updateProgramInfo();
    // A cancelled booking shows the cancellation time in red. putData leaves this text in place,
    // because it writes the creation time only for other states.
    if(data.state == Booking.State.Cancelled) {
      datetime.setForeground(Colors.RED);
      datetime.setText(Dict.$("cancelled") + " " + data.cancelled.map(Datetime::toString).orElse(""));
    }
    managerLabel.setText(data.manager.name);
    manager.setSelected(data.manager);
    name.setText(data.name);
    updateSex(data.sex);
    dob.setDate(data.dob);
    parentName.setText(data.parentName);
    updateParentSex(data.parentSex);
    phone.setText(data.phone);
    email.setText(data.email);
    prepaymentDue.setDate(data.prepaymentDue);
    paymentDue.setDate(data.paymentDue);
    cashless.setSelected(data.cashless);
    comment.setText(data.comment);
    // The mode is derived from the saved data: NoAgent when nothing is linked, otherwise Label. If
    // both an agent and a referrer are present, the referrer's name and caption win, because they
    // are set last.
    agentMode = AgentMode.NoAgent;
    data.agent.ifPresent(agent -> {
      agentValueLabel.setText(agent.name + " " + data.agentContract.map(CorporateCustomerContract::info).orElse(""));
      agentMode = AgentMode.Label;
    });
    data.referrer.ifPresent(r -> {
      agentValueLabel.setText(r.name);
      // The commission is followed by whatever ifPercent returns for the commission type, for
      // example a percent sign for percentage commissions.
      commissionLabel.setText(r.commission.formatWithLastFractionalZeroCut() + r.commissionType.ifPercent());
      agentMode = AgentMode.Label;
      agentLabel.setText(Dict.$("referrer"));
    });
    updateAgentFields();
    // Shows the stored total first. putData then recomputes it from the current cost and services
    // through updateTotal.
    totalLabel.setText(data.totalCost.format(0));
  }

  @Override
  protected void putData(Booking data) {
    putBaseData(data);
    if(data.state != Booking.State.Cancelled)
      datetime.setText(data.created.toString());
    // When a saved booking is opened before build, bindServices returns early and the checkboxes
    // stay unbound.
    bindServices(data.services);
    birthCertificateSeries.setText(data.birthCertificate.series);
    birthCertificateNumber.setText(data.birthCertificate.number);
    height.setInt(data.clothSizes.height);
    chest.setInt(data.clothSizes.chest);
    waist.setInt(data.clothSizes.waist);
    foot.setInt(data.clothSizes.foot);
    updateSizesButton(data.clothSizes);
    playerNumber.setText(data.playerNumber);
    regAddress.setText(data.regAddress);
    parentPassportNumber.setText(data.parentPassport.number);
    parentPassportIssueDate.setLocalDate(data.parentPassport.issueDate);
    parentPassportIssuedBy.setText(data.parentPassport.issuedBy);
    parentPassportSubdivisionNumber.setText(data.parentPassport.subdivisionNumber);
    cost.setValue(data.cost.toBigDecimal());
    curr.setSelected(data.curr);
    prepaidOn.setDate(data.prepaymentDate);
    // A today link is offered only while its payment date is still empty.
    prepaidOnToday.setVisible(data.prepaymentDate == null);
    paidOn.setDate(data.paymentDate);
    paidOnToday.setVisible(data.paymentDate == null);
    updateTotal();
    // Runs last, so the button visibility reflects the booking's state and any linked order.
    checkOrder(data);
  }

  /**
   * Shows at most one of the three agent views, matching agentMode. The combineShowingFirst cell
   * in build then displays the visible one.
   */
  private void updateAgentFields() {
    switch(agentMode) {
      case NoAgent:
        agentBar.setVisible(false);
        referrer.setVisible(false);
        agentValueLabel.setVisible(false);
        break;
      case Label:
        agentBar.setVisible(false);
        referrer.setVisible(false);
        agentValueLabel.setVisible(true);
        break;
      case Agent:
        agentBar.setVisible(true);
        referrer.setVisible(false);
        agentValueLabel.setVisible(false);
        break;
      case Referrer:
        agentBar.setVisible(false);
        referrer.setVisible(true);
        agentValueLabel.setVisible(false);
    }
  }
  
  /**
   * Adds the two sex markers inside the name field. Clicking a marker that is already active
   * clears it: with Male set, clicking male gives Undefined, and clicking female gives Female.
   */
  private void initSexControls(
    TextField nameField, Supplier <Sex> sex, MyLabel male, MyLabel female,
    Consumer <Sex> updateSex, Runnable verifySex)
  {
    Swing.addInlineComponents(nameField, 0, 3, male, female);
    Swing.bold(male);
    Swing.bold(female);
    male.setToolTipText(Dict.$("male"));
    male.setIcon(maleInactiveIcon);
    male.setCursor(Cursor.getDefaultCursor());
    female.setToolTipText(customer.Dict.$("female"));
    female.setIcon(femaleInactiveIcon);
    female.setCursor(Cursor.getDefaultCursor());
    male.onClick(e -> updateSex.accept(sex.get() == Sex.Male ? Sex.Undefined : Sex.Male));
    female.onClick(e -> updateSex.accept(sex.get() == Sex.Female ? Sex.Undefined : Sex.Female));
    nameField.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        // Guessing from the name happens only on new bookings and only while the sex is still
        // Undefined, so a choice made by hand is never overwritten.
        if(sex.get() == Sex.Undefined && isNew())
          verifySex.run();
      }
    });
    // Clearing the name also clears its sex marker.
    Swing.installChangeListener(nameField, str -> {
      if(str.isEmpty())
        updateSex.accept(Sex.Undefined);
    });
  }
  
  /**
   * Asks SexFinder for the sex that matches the current child name and applies the result to the
   * markers.
   */
  public void updateSex() {
    updateSex(new SexFinder(name.text()).find());
  }
  
  private void updateSex(Sex sex) {
    this.sex = sex;
    male.setIcon(sex == Sex.Male ? maleIcon : maleInactiveIcon);
    female.setIcon(sex == Sex.Female ? femaleIcon : femaleInactiveIcon);
  }
  
  public void updateParentSex() {
    updateParentSex(new SexFinder(parentName.text()).find());
  }
  
  private void updateParentSex(Sex sex) {
    this.parentSex = sex;
    parentMale.setIcon(sex == Sex.Male ? maleIcon : maleInactiveIcon);
    parentFemale.setIcon(sex == Sex.Female ? femaleIcon : femaleInactiveIcon);
  }
  
  /**
   * The item listener is attached only while editing, for the same reason as the dates editor. The
   * resize is queued so that it runs after the visibility change is laid out.
   */
  private void setManagerEditingMode(boolean setEditingMode) {
    managerLabel.setVisible(!setEditingMode);
    manager.setVisible(setEditingMode);
    if(setEditingMode)
      manager.addItemListener(managerItemListener);
    else
      manager.removeItemListener(managerItemListener);
    SwingUtilities.invokeLater(() -> resize());
  }

  @Override
  protected List <RequiredField> required() {
    return ImmutableList.of(
      req(name, Dict.$("nameOfChild")),
      req(parentName, Dict.$("nameOfParent")),
      req(phone, Dict.$("phone")));
  }
  
  /**
   * Returns early when the program has services but build has not yet created their checkboxes.
   * Otherwise it appends the program services so that they line up with serviceControls by index.
   * A checkbox is ticked when a booked service has the same program service id. A cost label is
   * written only for services with a non-zero cost.
   */
  private void bindServices(List <Booking.Service> bookedServices) {
    // Service controls are not built yet
    if(serviceControls.isEmpty() && campProgram.services.size() > 0)
      return;
    services.addAll(campProgram.services);
    for(int i = 0; i < campProgram.services.size(); i++) {
      CampProgram.Service service = services.get(i);
      ServiceControls ctrls = serviceControls.get(i);
      // Requires each program service's service to be a CampService.
      ctrls.serviceCheckbox.setText(((CampService) service.service).name);
      ctrls.serviceCheckbox.setSelected(bookedServices.stream()
        .anyMatch(booked -> booked.programService.id == service.id));
      if(!service.cost.isZero())
        ctrls.costLabel.setText(formatCost(service.cost, campProgram.curr.code));
    }
  }
  
  /**
   * Gives format(0) of the amount, followed by a space and the currency code.
   */
  private String formatCost(Money cost, String code) {
    return cost.format(0) + " " + code;
  }
  
  /**
   * Requires both campProgram and campProgramDates to be set.
   */
  private void updateProgramInfo() {
    programLabel.setText(campProgram.name);
    datesLabel.setText(campProgramDates.toString());
  }
  
  @Override
  protected Lists loadLists(Conn conn) throws SQLException {
    List <Currency> currencies = new CurrencyDao().load(conn);
    List <User> users = new UserDao().load(conn);
    return new Lists(currencies, users);
  }

  @Override
  protected void loadedLists(Lists lists) {
    curr.addAll(lists.currencies);
    manager.addAll(lists.users);
    // The national currency is a fallback used only when nothing is selected yet. A new booking
    // has already selected the program currency in init.
    if(!curr.isSelected())
      curr.setSelected(Configuration.getNationalCurrency());
  }
  
  @Override
  protected Booking getData() {
    ClothSizes clothSizes = getClothSizes();
    
    NationalPassport parentPassport = new NationalPassport(
      Country.undefined,
      parentPassportNumber.getText(),
      parentPassportIssuedBy.getText(),
      parentPassportIssueDate.getLocalDate(),
      parentPassportSubdivisionNumber.getText());
    Optional <Referrer> ref = Optional.empty();
    Optional <BaseCorporateCustomer> agent = Optional.empty();
    Optional <CorporateCustomerContract> contract = Optional.empty();
    
    switch(agentMode) {
      case Label:
        ref = loadedData.flatMap(b -> b.referrer);
        agent = loadedData.flatMap(b -> b.agent);
        contract = loadedData.flatMap(b -> b.agentContract);
        break;
      case Agent:
        agent = agentCombo.selected();
        contract = agentContract.selected();
        break;
      case Referrer:
        ref = referrer.selected();
    }
    return new Booking(
      id(), 0, state(),
      loadedData.map(x -> x.author).orElse(user),
      manager.getSelected(),
      loadedData.map(x -> x.created).orElse(Datetime.now()),
      cancelled,
      campProgram,
      campProgramDates,
      agent, contract, ref,
      name.text(),
      new Booking.BirthCertificate(birthCertificateSeries.text(), birthCertificateNumber.text()),
      dob.getDate2(),
      sex,
      clothSizes,
      playerNumber.text(),
      parentName.text(),
      parentSex,
      parentPassport,
      phone.text(),
      email.text(),
      regAddress.text(),
      cost.getMoney(),
      curr.getSelected(),
      calcTotal(),
      prepaymentDue.getDate2(),
      prepaidOn.getDate2(),
      paymentDue.getDate2(),
      paidOn.getDate2(),
      cashless.isSelected(),
      comment.text(),
      services());
  }
  
  private ClothSizes getClothSizes() {
    return new ClothSizes(
      height.getInt(),
      chest.getInt(),
      waist.getInt(),
      foot.getInt());
  }
  
  /**
   * Includes only the ticked services, keeping the index alignment between checkboxes and program
   * services.
   */
  private List <Booking.Service> services() {
    return IntStream.range(0, serviceControls.size())
      .filter(i -> serviceControls.get(i).serviceCheckbox.isSelected())
      .mapToObj(i -> service(i))
      .collect(Collectors.toList());
  }
  
  /**
   * Reuses the id of the loaded booking's matching service, with a match found by program service
   * id, and uses 0 for a newly added one. The cost is always taken from the program service.
   */
  private Booking.Service service(int index) {
    CampProgram.Service service = services.get(index);
    Optional <Integer> foundId = loadedData.flatMap(booking ->
      findServiceInLoaded(service, booking).map(s -> s.id));
    return new Booking.Service(foundId.orElse(0), service, service.cost);
  }
  
  private Optional <Booking.Service> findServiceInLoaded(
    CampProgram.Service service, Booking loadedBooking)
  {
    return loadedBooking.services.stream()
      .filter(x -> x.programService.id == service.id)
      .findFirst();
  }
  
  /**
   * A cancellation takes priority over payment dates, and a full payment over a prepayment. For
   * example, with both paidOn and prepaidOn filled, the result is Paid.
   */
  private Booking.State state() {
    if(cancelled.isPresent())
      return Booking.State.Cancelled;
    else if(paidOn.getDate2() != null)
      return Booking.State.Paid;
    else if(prepaidOn.getDate2() != null)
      return Booking.State.Prepaid;
    else
      return Booking.State.Active;
  }
  
  @Override
  protected List <InvalidField> validate() {
    // Lets a cancellation be saved even when required fields such as the phone are empty.
    if(cancelled.isPresent())
      return Collections.emptyList();
    else
      return super.validate();
  }

  @Override
  protected CampBookingDao dao() {
    return new CampBookingDao();
  }
  
  @Override
  public int getMinWidth() {
    return 520;
  }

  /**
   * Adds 4 pixels to the base class minimum height.
   */
  @Override
  public int getMinHeight() {
    return super.getMinHeight() + 4;
  }
  
  /**
   * Asks for confirmation, stamps the cancellation time, marks the context with "cancelled", and
   * saves and closes the form.
   */
  @Action
  public void cancelBooking() {
    if(Messenger.ask(Dict.$("confirmCancelBooking"), Dict.$("cancelBooking"), Dict.$("cancel"), getComponent())) {
      cancelled = Optional.of(Datetime.now());
      formContext.addParam("cancelled");
      saveAndClose();
    }
  }
  
  /**
   * The cancelled field is still empty here, so state() derives the restored state from the
   * payment dates.
   */
  public void restoreBooking() {
    restoring = true;
    formContext.addParam("restored");
    saveAndClose();
  }
  
  @Override
  protected boolean canEdit() {
    // With a loaded booking, editing is allowed when canEdit(booking) allows it, or during a
    // restore. Without one, the base class decides.
    if(loadedData.isPresent())
      return canEdit(loadedData.get()) || restoring;
    else
      return super.canEdit();
  }
  
  /**
   * The booking's manager or a supervisor may edit it, and no one may edit it while it is
   * cancelled.
   */
  private boolean canEdit(Booking booking) {
    boolean isSupervisor = supervisor();
    return (owner(booking.manager) || isSupervisor)
      && booking.state != Booking.State.Cancelled;
  }
  
  /**
   * When editing is not allowed, the save button is hidden and the cancel button becomes a close
   * button.
   */
  @Override
  protected void applyAccessRules() {
    loadedData.ifPresent(booking -> {
      boolean canEdit = canEdit(booking);
      saveButton.setVisible(canEdit);
      if(!canEdit)
        cancelButton.setText(Dict.$("close"));
    });
  }
  
  /**
   * An owner may cancel only an Active booking, and a supervisor may cancel any booking that is
   * not cancelled. Only a supervisor may restore, and only a cancelled booking.
   */
  private void updateCancelRestoreButtons(Booking booking) {
    boolean isSupervisor = supervisor();
    boolean cancel =
        (owner(booking.manager) && booking.state == Booking.State.Active) ||
        (isSupervisor && booking.state != Booking.State.Cancelled);
    boolean restore = isSupervisor && booking.state == Booking.State.Cancelled;
    
    cancelBookingButton.setVisible(cancel);
    restoreButton.setVisible(restore);
  }
  
  /**
   * Compares the manager's id with the logged-in user's id.
   */
  private boolean owner(User owner) {
    return owner.getId() == BL.self().getUserId();
  }
  
  private boolean supervisor() {
    // Checks the "supervise" permission on camp_program_bookings.
    return AppCore.accessControl().can("supervise", "camp_program_bookings");
  }
  
  @Override
  protected void storeAsync(Consumer <Optional <Integer>> doAfter) {
    try {
      // Free places are queried on every save, but they block the save only for a new booking, a
      // restore of a cancelled one, or a change of dates. An active booking saved with unchanged
      // dates goes through even when its dates are full. The same-name check applies only to new
      // bookings.
      boolean hasPlaces = dao().hasAvailablePlace(campProgramDates, conn());
      boolean isNew = !loadedData.isPresent();
      boolean isDatesChanged =
        !isNew && campProgramDates.id != loadedData.get().programDates.id;
      boolean isCancelledBefore =
        !isNew && loadedData.get().state == Booking.State.Cancelled;
      
      if(isNew && !hasPlaces)
        messenger.showMessageText(Dict.$("noPlacesAvailable"));
      else if((isCancelledBefore || isDatesChanged) && !hasPlaces)
        messenger.showMessageText(Dict.$("noPlacesAvailable"));
      else if(isNew && dao().checkExists(name.text(), campProgramDates, conn()))
        messenger.showMessageText(Dict.$("foundBookingWithSameName", name.text()));
      else
        super.storeAsync(doAfter);
    } catch(SQLException ex) {
      // A database error is logged and shown permanently, and nothing is saved.
      Log.write(ex);
      messenger.showMessageTextPermanently(Dict.$("sqlError") + ex.getMessage());
    }
  }
  
  private void updateTotal() {
    // Uses an empty currency code when no currency is selected.
    totalLabel.setText(formatCost(calcTotal(), curr.selected().map(x -> x.code).orElse("")));
  }
  
  /**
   * Adds the cost of each ticked service to the base cost. For example, a base cost of 1000 with
   * services costing 200 and 300, of which only the second is ticked, gives 1300.
   */
  private Money calcTotal() {
    Money baseCost = cost.getMoney();
    return baseCost.add(IntStream.range(0, serviceControls.size())
      .filter(i -> serviceControls.get(i).serviceCheckbox.isSelected())
      .mapToObj(i -> services.get(i).cost)
      .reduce(Money.ZERO, Money::add));
  }
  
  private void createOrder() {
    // Saves first. Only after a successful save is the order built from the saved booking with its
    // new id, this form closed, the order form opened and the close event fired.
    validateAndStore(stored -> {
      stored.ifPresent(id -> {
        Conn conn = conn();
        Booking booking = getData().withId(id);
        try {
          Document document = new OrderCreator(booking, conn).create();
          doClose();
          FormManager.open("traveler_order", new FormContext(document));
          fireFormClosed(id);
        } catch(SQLException ex) {
          Log.write(ex);
          showErrorText(Dict.$("sqlError") + ex.getMessage());
        }
      });
    });
  }
  
  private void checkOrder(Booking booking) {
    // An unsaved or prefilled booking has id 0 and cannot have an order, so only the cancel and
    // restore buttons are updated.
    if(booking.id == 0) {
      updateCancelRestoreButtons(booking);
      return;
    }
    new MySwingWorker <Integer>() {
      @Override
      protected Integer doInBackground() throws Exception {
        // Looks in the background for a traveler order that is linked to this booking and not
        // cancelled.
        SqlSelect select = new SqlSelect("traveler_order", conn());
        
        select.select("id");
        select.condition("camp_program_booking", booking.id);
        select.not("state", TravelerOrderState.Cancelled);
        return select.getInt("id");
      }

      @Override
      protected void successfully(Integer id) {
        // A result of 0 is treated as no linked order, which allows creating one unless the
        // booking is cancelled. When an order exists, the cancel, restore and create buttons stay
        // hidden, and orderId enables the order link and blocks date changes.
        if(id == 0) {
          createOrderButton.setVisible(booking.state != Booking.State.Cancelled);
          updateCancelRestoreButtons(booking);
        } else {
          orderId = id;
          orderLink.setVisible(true);
        }
      }
    }.execute();
  }

  private void openOrder() {
    FormManager.open("traveler_order", orderId, new FormContext());
  }
  
  /**
   * Mirrors setManagerEditingMode for the dates label and combo.
   */
  private void setDatesEditingMode(boolean editing) {
    datesLabel.setVisible(!editing);
    dates.setVisible(editing);
    if(editing)
      dates.addItemListener(datesItemListener);
    else
      dates.removeItemListener(datesItemListener);
    SwingUtilities.invokeLater(() -> resize());
  }
  
  /**
   * The checkbox and cost label of one program service row, stored at the same index as its
   * service in services.
   */
  private static class ServiceControls {
    public final MyCheckbox serviceCheckbox;
    public final MyLabel costLabel;
    public ServiceControls(MyCheckbox selectService, MyLabel serviceCost) {
      serviceCheckbox = selectService;
      costLabel = serviceCost;
    }
  }
  
  /**
   * Lets the user switch the agent row between a corporate agent and a referrer.
   */
  private void showAgentTypeMenu() {
    JMenuItem
      agentItem = Swing.menuItem(Dict.$("agent"), this::selectAgent),
      referrerItem = Swing.menuItem(Dict.$("referrer"), this::selectReferrer);
    Swing.showPopupMenu(agentTypeButton, agentItem, referrerItem);
  }
  
  /**
   * Switches to Agent mode and loads the corporate customers into the combo. The supplier builds
   * an item that carries the load-error text.
   */
  private void selectAgent() {
    agentMode = AgentMode.Agent;
    agentLabel.setText(Dict.$("agent"));
    updateAgentFields();
    ListLoader loader = ()-> new CorporateCustomerDao.Base().load(conn());
    Supplier <BaseCorporateCustomer> noAgent = ()-> new BaseCorporateCustomer(Dict.$("error.load"));
    ListLoader.loadCombobox(agentCombo, loader, noAgent);
  }
  
  private void selectReferrer() {
    agentMode = AgentMode.Referrer;
    agentLabel.setText(Dict.$("referrer"));
    updateAgentFields();
    ListLoader loader = ()-> new ReferrerDao().load(conn());
    Supplier <Referrer> noReferrer = ()-> new Referrer(Dict.$("error.load"));
    ListLoader.loadCombobox(referrer, loader, noReferrer);
  }
  
  /**
   * The parent's name is generated from the child's person, so the two fit together. After
   * autofill, both sex markers are guessed from the generated names.
   */
  @Override
  protected Optional <Autofill> autofill() {
    Names.Person person = FieldValueGenerator.person(Optional.empty());
    Names.Person parentPerson = FieldValueGenerator.person(Optional.of(person));
    
    return Optional.of(Autofill.create()
      .field(name, person::fullName)
      .field(dob, FieldValueDomain.ChildDob)
      .field(parentName, parentPerson::fullName)
      .field(email, FieldValueDomain.Email)
      .field(phone, FieldValueDomain.Phone)
      .field(regAddress, FieldValueDomain.Address)
      .field(birthCertificateSeries, FieldValueDomain.TwoDigits)
      .field(birthCertificateNumber, FieldValueDomain.SixDigits)
      .field(parentPassportNumber, FieldValueDomain.NationalPassport)
      .field(parentPassportIssueDate, FieldValueDomain.IssueDate)
      .field(parentPassportSubdivisionNumber, ()-> FieldValueGenerator.digits(3) + "-" + FieldValueGenerator.digits(3))
      .field(parentPassportIssuedBy, ()-> "ФМС № " + FieldValueGenerator.digits(6))
      .doAfter(()-> {
        updateSex();
        updateParentSex();
      }));
  }
  
  /**
   * Equality and hashing use only the name and date of birth, ignoring the id, so searchByName
   * keeps one hint per person. toString appends the birth year when a date of birth is known.
   */
  private final class SearchData {
    public final int id;
    public final String name;
    public final Optional <Date> dob;

    public SearchData(int id, String name, Optional <Date> dob) {
      this.id = id;
      this.name = name;
      this.dob = dob;
    }
    
    @Override
    public int hashCode() {
      return Objects.hashCode(name, dob);
    }
    
    @Override
    public boolean equals(Object obj) {
      if(obj == this)
        return true;
      if(!(obj instanceof SearchData))
        return false;
      SearchData other = (SearchData) obj;
      return name.equals(other.name) && dob.equals(other.dob);
    }
    
    @Override
    public String toString() {
      return name + dob.map(date -> " (" + date.formatYYYY() + ")").orElse("");
    }
  }
  
  /**
   * Copies the child's identity, and the parent's contact and passport details, from an earlier
   * booking. The program, services, sizes and prices are not copied. A database error is only
   * logged, and the fields filled so far stay as they are.
   */
  private void insertData(SearchData searchData) {
    name.setText(searchData.name);
    updateSex();
    searchData.dob.ifPresent(dob::setDate);
    try {
      new CampBookingDao().load(searchData.id, conn())
        .ifPresent(data -> {
          birthCertificateSeries.setText(data.birthCertificate.series);
          birthCertificateNumber.setText(data.birthCertificate.number);
          parentName.setText(data.parentName);
          phone.setText(data.phone);
          email.setText(data.email);
          regAddress.setText(data.regAddress);
          parentPassportNumber.setText(data.parentPassport.number);
          parentPassportIssueDate.setLocalDate(data.parentPassport.issueDate);
          parentPassportIssuedBy.setText(data.parentPassport.issuedBy);
          parentPassportSubdivisionNumber.setText(data.parentPassport.subdivisionNumber);
        });
    } catch(SQLException ex) {
      Log.write(ex);
    }
  }
  
  /**
   * Offers earlier bookings whose name starts with the input. Rows are sorted by name, then date
   * of birth, then newest program start, so for a child booked twice only the booking with the
   * later program start is kept. Any database error returns an empty list.
   */
  private List <SearchData> searchByName(String input) {
    try {
      List <SearchData> result = com.google.common.collect.Lists.newArrayList();
      Set <SearchData> set = Sets.newHashSet();
      SqlSelect query = new SqlSelect("camp_program_bookings", conn());
      
      query.select("id");
      query.select("name");
      query.select("date_of_birth");
      // Quotes are doubled so the input stays inside the string literal
      query.condition("[name] like '" + String.valueOf(input).replace("'", "''") + "%'");
      query.orderBy("name");
      query.orderBy("date_of_birth");
      query.orderByDesc("program_dates.from");
      while(query.next()) {
        SearchData searchData = new SearchData(
          query.getInt("id"),
          query.getString("name"),
          query.getDateOptional("date_of_birth"));
        
        if(!set.contains(searchData)) {
          result.add(searchData);
          set.add(searchData);
        }
      }
      return result;
    } catch(SQLException ex) {
      Log.write(ex);
      return Collections.emptyList();
    }
  }
  
  private void loadContracts() {
    // No selected agent gives 0, which clears the contracts. Otherwise the contracts load in the
    // background, and when there is exactly one it is selected automatically.
    int customerId = agentCombo.selected().map(HasId::getId).orElse(0);
    if(customerId == 0) {
      agentContract.clear();
      agentContract.setSelectedItem(null);
    } else
      exec(()-> CorporateCustomerDao.loadContracts(customerId, conn()))
        .onSuccess(list-> {
          agentContract.clear();
          agentContract.addAll(list);
          if(list.size() == 1)
            agentContract.setSelectedItem(list.get(0));
        });
  }
}
