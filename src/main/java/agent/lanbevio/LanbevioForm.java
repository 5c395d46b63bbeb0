/*
 * Backs the Swing edit form for a Lanbevio contractor record: tabs for requisites, bank account,
 * agreement and financial guarantees (FG), plus a licence tab when the agent country is Ukraine.
 * Text fields that are not bound to the document (legal entity, bank and manual register number)
 * are filled from a ContractorLegalEntity snapshot on load and written back through
 * LegalEntitySync on save. A register number typed, pasted or picked from the name hints starts a
 * FederalRegister lookup whose results come back through registerDataFetched, which fills empty
 * fields (or every field in forced mode) and merges the returned guarantees into fgTable. Saving
 * syncs the legal entity and consolidated FG totals before the document itself, then binds
 * attached files, FG rows and the changelog, which need the document id.
 */
package agent.lanbevio;

import agent.Agent;
import agent.Dict;
import agent.conf.SupportedCountry;
import agent.lanbevio.dao.ExtLanbevioDao;
import agent.lanbevio.model.ExtLanbevio;

import base.files.AttachContext;
import base.files.AttachedFileDao;
import base.files.FileAttachment;
import base.files.model.AttachedFile;
import base.files.model.FileContext;

import beans.field.CurrencyField;
import beans.field.TextField;

import changelog.ChangelogSession;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideTabbedPane;

import common.base.StreamUtils;
import common.base.util.Option;
import common.base.util.StringUtils;
import common.db.SqlSelect;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.table.model.HorizontalAlignment;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.FileDrop;
import common.swing.util.Swing;

import document.DocumentForm;
import document.DocumentTable;
import document.DocumentTableListener;
import document.model.Document;
import document.model.DocumentList;
import document.model.DocumentTableLoader;

import financial.TourboxTouroperators;

import forms.FormContext;
import forms.FormManager;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.MenuElement;

import org.jdesktop.application.Action;
import org.jdesktop.application.ApplicationAction;

import tourism.contractor.BankAccount;
import tourism.contractor.ContractorLegalEntity;
import tourism.contractor.LegalEntitySync;

import util.AppStarter;
import util.Curr;
import util.Log;
import util.SwingUtils;
import util.datetime.DateFormat;
import util.datetime.DateUtil;

import validation.ChangeEvent;
import validation.ChangeListener;

public class LanbevioForm extends DocumentForm {
	// controls
	JideTabbedPane tabs = Swing.tabPane();
	TextField legalName = new TextField();
	TextField legalAddress = new TextField();
	TextField postalAddress = new TextField();
	TextField inn = new TextField();
	TextField kpp = new TextField();
	TextField bankAccountNumber = new TextField();
	TextField bankName = new TextField();
	TextField bankBik = new TextField();
	TextField bankCorrAccount = new TextField();
	TextField registerNumber = new TextField();
	DocumentTable fgTable = new DocumentTable();
	/**
	 * Holds persisted FG rows the user removed from the table; rows that were never saved are not
	 * collected. saveFinancialGuarantee passes this list to removeAll.
	 */
	List<Document> removedFG = Lists.newArrayList();
	JLabel siteLabel = createLabel("label.site");
	JLabel emailLabel = createLabel("label.email");
	JLabel onlineLabel = createLabel("label.online");
	JideButton siteButton = new JideButton(action("goToSite"));
	JideButton emailButton = new JideButton(action("sendMail"));
	JideButton onlineButton = new JideButton(action("goToOnline"));
	CurrencyField commission = new CurrencyField();
	/**
	 * Options come from ExtLanbevioDao, loaded only when the configuration contains
	 * "ext_lanbevio_rates"; the selected id is stored in "ext_lanbevio", with 0 meaning none.
	 */
	MyCombobox<ExtLanbevio> extLanbevio = MyCombobox.create();

	/**
	 * The context supplier reads the document id each time it runs, so after a new document is
	 * first saved the same attachment object sees the real id.
	 */
	private final FileAttachment fileAttach = FileAttachment.create(attachObjectContext(),
			() -> getTextField("email").getText(), this::conn);
	/**
	 * Snapshot of the legal entity as last loaded or saved; saveLegalEntity compares the edited
	 * fields against it and then replaces it.
	 */
	private ContractorLegalEntity legalEntity = ContractorLegalEntity.empty;
	/**
	 * Lookup mode read by registerDataFetched: true overwrites the form fields with register data,
	 * false fills only fields that are still empty.
	 */
	private boolean forceInsertRegisterValues;
	/**
	 * Shown instead of the FG table while it has no rows, so the user can type a register number
	 * or add a guarantee by hand.
	 */
	private JPanel inputRegNumberPanel = new JPanel();
	private TextField manualRegisterNumber = new TextField();

	/**
	 * Visible only while fgTable has rows, see updateFinancialGuaranteeView.
	 */
	ComponentBar fgTopbar = ComponentBar.of(
			createButton("updateFinancialGuarantees"),
			createButton("openFinancialGuaranteeSource"),
			FormBuilder.GLUE
	);

	/**
	 * Minimum form width in pixels, read by the base form.
	 */
	@Override
	public int getMinWidth() { return 700; }

	/**
	 * Tab order fixes the indices used by the title updaters: 2 is the agreement tab and 3 is the
	 * FG tab. The licence tab is appended last, so it does not shift them.
	 */
	@Override
	protected JPanel build() {
		tabs.addTab(getText("tab.requisites"), getRequisitesPanel());
		tabs.addTab(getText("tab.bankAccount"), getBankAccountPanel());
		tabs.addTab(getText("tab.agreement"), getAgreementPanel());
		tabs.addTab(getText("tab.financialGuarantee"), getFinancialGuaranteePanel());

		if (Agent.country() == SupportedCountry.Ukraine)
			tabs.addTab(Dict.$("license"), getLicenseTab());

		FormBuilder builder = new FormBuilder("fill:160dlu:grow");
		builder.panel(tabs);
		builder.panel(getBottomPanel());
		return builder.getPanel();
	}

	/**
	 * Bottom strip: the attached-files button on the left and the message label growing in the
	 * middle, then save and cancel.
	 */
	@Override protected JComponent getBottomPanel() {
		return ComponentBar.of(fileAttach.filesButton(), FormBuilder.GLUE,
				FormBuilder.grow(messenger.getLabel()), FormBuilder.UNRELATED_GAP,
				createSaveButton(), createCancelButton());}

	/**
	 * Two-column grid of label and field pairs. Fields named by string are created by the form
	 * through setFieldComponentProvider; the legal-entity fields are the unbound TextField
	 * members.
	 */
	protected JPanel getRequisitesPanel() {
		FormBuilder builder = new FormBuilder("right:pref, $lcgap, fill:50dlu:grow, $fgap, right:pref, $lcgap, fill:30dlu:grow");
		builder.setFieldComponentProvider(this);
		builder.field("name");
		builder.field("contact_person");
		builder.nextFieldColumn();
		builder.field(createLabel("label.registerNumber"), registerNumber);
		builder.field("code");
		builder.fullSpanField("phone");
		builder.field("city");
		builder.nextFieldColumn();
		builder.field("fax");
		builder.fullSpanField("address");
		// The site, email and online cells hold both a plain label and a hyperlink button;
		// updateLinkLabel shows only one of them at a time.
		builder.field(FormBuilder.combine(siteLabel, siteButton), getComponent("www"));
		builder.nextFieldColumn();
		builder.field(FormBuilder.combine(emailLabel, emailButton), getComponent("email"));
		builder.fullSpanField(FormBuilder.combine(onlineLabel, onlineButton), getComponent("online"));
		builder.complexField(label("baseCommission"), commission);
		builder.nextFieldColumn();
		builder.field(label("lanbevioRate"), extLanbevio);
		builder.separator(getText("separator.legalEntityRequisities"));
		builder.fullSpanField(createLabel("label.legalName"), legalName);
		builder.field(createLabel("label.inn"), inn);
		builder.nextFieldColumn();
		builder.field(createLabel("label.kpp"), kpp);
		builder.fullSpanField(createLabel("label.legalAddress"), legalAddress);
		builder.fullSpanField(createLabel("label.postalAddress"), postalAddress);
		// Tab order follows the list, mixing field names and components, and it runs on into the
		// agreement tab fields.
		setFocusTraversalSequence("name", registerNumber, "phone", "contact_person", "city", "fax",
		    "address", "email", commission, extLanbevio, "www", "online", legalName, inn, kpp,
				legalAddress, postalAddress, "agreement_number", "agreement_date", "agreement_valid_until",
		    "fines", "high_season_periods", "high_season_fines");
		return builder.getPanel();
	}

	/**
	 * Bank requisites are not bound to the document; they are loaded from and saved to the legal
	 * entity's BankAccount.
	 */
	protected Component getBankAccountPanel() {
		FormBuilder builder = new FormBuilder("$label, $lcgap, $field, $fgap, $label, $lcgap, $field");
		builder.fullSpanField(createLabel("label.accountNumber"), bankAccountNumber);
		builder.fullSpanField(createLabel("label.bankName"), bankName);
		builder.field(createLabel("label.bik"), bankBik);
		builder.nextFieldColumn();
		builder.field(createLabel("label.corrAccount"), bankCorrAccount);
		return builder.getPanel();
	}

	/**
	 * The three growing rows split the extra height 55/15/30 among fines, high season periods and
	 * high season fines.
	 */
	protected Component getAgreementPanel() {
		FormBuilder builder = new FormBuilder("$label, $lcgap, $field").setFieldComponentProvider(this);
		builder.field("agreement_type");
		builder.complexField("agreement_number",  Swing.setWidth(getField("agreement_number"), 90),
		        createLabel("label.signed"), getDateField("agreement_date"),
		        15, createLabel("label.validTill"), getDateField("agreement_valid_until"));
		builder.setRowSpec("fill:default:grow(0.55)");
		builder.field("fines");
		builder.setRowSpec("fill:default:grow(0.15)");
		builder.field("high_season_periods");
		builder.setRowSpec("fill:default:grow(0.3)");
		builder.field("high_season_fines");
		return builder.getPanel();
	}

	/**
	 * Built only for Ukraine, see build.
	 */
	private Component getLicenseTab() {
		FormBuilder builder = new FormBuilder("$label, $lcgap, $field").setFieldComponentProvider(this);
		builder.field("license_issued_by");
		builder.complexField("license_series", getTextField("license_series"), 12,
				label("number"), Swing.setWidth(getTextField("license_number"), 150));
		builder.complexField("license_valid_from", getDateField("license_valid_from"),
				label("till"), getDateField("license_valid_till"));
		return builder.getPanel();
	}

	/**
	 * Moves the carets to position 0 so the long text areas open scrolled to their first line. The
	 * "focus-online" parameter sends the cursor straight to the online field.
	 */
	@Override protected void formOpened() {
		((JTextArea) getField("fines")).setCaretPosition(0);
		((JTextArea) getField("high_season_periods")).setCaretPosition(0);
		((JTextArea) getField("high_season_fines")).setCaretPosition(0);
		if (formContext.containsParam("focus-online"))
			getTextField("online").requestFocusInWindow();
	}

	/**
	 * The table and the manual entry panel share one cell; updateFinancialGuaranteeView keeps
	 * exactly one of them visible.
	 */
	protected Component getFinancialGuaranteePanel() {
		FormBuilder builder = new FormBuilder("fill:default:grow");
		builder.panel(fgTopbar);
	  builder.setRowSpec("fill:default:grow");
		builder.panel(FormBuilder.combine(getInputRegNumberPanel(), fgTable));
		return builder.getPanel();
	}

	/**
	 * The glue columns and the growing row gaps centre the register-number row and the manual-add
	 * button inside the empty FG area.
	 */
	private JPanel getInputRegNumberPanel() {
		FormBuilder builder = new FormBuilder("0px, $glue, $label, $lcgap, $field, 3px, pref, $glue, 0px");
		builder.setPanel(inputRegNumberPanel);
		builder.gapRow();
		builder.setRowGap("0px:grow");
		builder.row(FormBuilder.__, createLabel("label.regNumber"), manualRegisterNumber, createButton("findByRegisterNumber"), FormBuilder.__);
		builder.gapRow();
		builder.row(FormBuilder.__, FormBuilder.__, ComponentBar.bar(createButton("addFinancialGuaranteeManually")), FormBuilder.__, FormBuilder.__);
		builder.setRowGap("0px:grow");
		builder.gapRow();
		return builder.getPanel();
	}

	/**
	 * Order matters: the paste hook has to patch the register number's context menu before
	 * anything else uses it, and the FG table columns must exist before loadFinancialGuarantee
	 * copies rows into it.
	 */
	@Override
	protected void initControls() {
		attachAfterPasteHook();
		registerNumber.addFocusListener(new FocusAdapter() {
			@Override public void focusLost(FocusEvent e) { registerNumberLostFocus(); }});
		bind(registerNumber, "federal_register_number");
		bind(commission, "commission");
		// Both fields share one text Document, so a number typed in the manual panel goes straight
		// into registerNumber and its "federal_register_number" binding.
		manualRegisterNumber.setDocument(registerNumber.getDocument());
		getDateField("agreement_valid_until").addChangeListener(new ChangeListener() {
			@Override public void controlValueChanged(ChangeEvent e) { updateAgreementTabTitle(); }});
		initFinancialGuaranteeTable();
		// An SQL failure in any loader is only logged; the form still opens, and any loader after
		// the failing one is skipped.
		try {
			loadFinancialGuarantee();
			loadLegalEntity();
			loadFiles();
		} catch (SQLException x) {
			Log.write(x);
		}
		emailButton.setButtonStyle(JideButton.HYPERLINK_STYLE);
		emailButton.setAlwaysShowHyperlink(true);
		emailButton.setForeground(Colors.MILD_BLUE);
		siteButton.setButtonStyle(JideButton.HYPERLINK_STYLE);
		siteButton.setAlwaysShowHyperlink(true);
		siteButton.setForeground(Colors.MILD_BLUE);
		onlineButton.setButtonStyle(JideButton.HYPERLINK_STYLE);
		onlineButton.setAlwaysShowHyperlink(true);
		onlineButton.setForeground(Colors.MILD_BLUE);
		// Each typed key re-evaluates whether the label or the hyperlink button is shown for that
		// field.
		getComponent("www").addKeyListener(new KeyAdapter() {
		    @Override public void keyTyped(KeyEvent e) { updateSiteLabel(); }});
		getComponent("online").addKeyListener(new KeyAdapter() {
				@Override public void keyTyped(KeyEvent e) { updateOnlineLabel(); }});
		TextField emailField = (TextField) getComponent("email");
		emailField.addKeyListener(new KeyAdapter() {
		    @Override public void keyTyped(KeyEvent e) { updateEmailLabel(); }});

		// The text is cleared so the inline button inside the register number field shows only the
		// magnifier icon.
		JButton fetchButton = new JButton(action("fetchFederalRegisterData"));
		fetchButton.setText("");
		fetchButton.setIcon(new ImageIcon("images/icons/magnifier-medium-left.png"));
		Swing.installInlineButton(action("addEmailTask"), emailField, "images/icons/plus-small-narrow.png");
		Swing.installInlineButton(action("addPhoneTask"), (TextField) getComponent("phone"), "images/icons/plus-small-narrow.png");
		Swing.installInlineButton(fetchButton, registerNumber);
	}

	/**
	 * Opens the register's search page in the system browser; I/O and URI errors are only logged.
	 */
	@Action public void openFinancialGuaranteeSource() {
		try {
			Desktop.getDesktop().browse(new URI(FederalRegister.getSearchUrl()));
		} catch (IOException x) { Log.write(x); }
		catch (URISyntaxException x) { Log.write(x); }
	}

	/**
	 * Same as the inline fetch button: a forced lookup that overwrites fields with the register
	 * data.
	 */
	@Action public void updateFinancialGuarantees() {
		fetchFederalRegisterData();
	}

	/**
	 * Maps four display columns to document fields through the value adapter. Any other key
	 * returns null.
	 */
	private void initFinancialGuaranteeTable() {
	  fgTable.setColumnLabelProvider(getClass());
	  fgTable.createColumn("from", Date.class);
	  fgTable.createColumn("until", Date.class);
	  fgTable.createColumn("organization", String.class);
	  fgTable.createColumn("amount", String.class);
	  fgTable.updateStructure();
	  fgTable.setDefaultFixedColumnWidths();
	  fgTable.setFixedWidth("amount", 100);
	  fgTable.setHorizontalAlignment("amount", HorizontalAlignment.Right);
	  fgTable.setColumnValueAdapter((doc, key) -> {
	    if ("from".equals(key))
	      return doc.getJavaDate("contract_from_date");
	    else if ("until".equals(key))
	      return doc.getJavaDate("contract_until_date");
	    else if ("organization".equals(key))
	      return doc.getString("organization_name");
	    else if ("amount".equals(key)) {
	      // A zero amount shows as an empty cell; any other amount is formatted with 0 decimals by
	      // Curr.format.
	      BigDecimal value = doc.getCurrency("amount");
	      return value.compareTo(BigDecimal.ZERO) == 0 ? "" : Curr.format(value, 0);
	    }
	    return null;
	  });
	  // Every row change refreshes the FG tab title. Adding or removing rows also switches between
	  // the table and the manual entry panel.
	  fgTable.addListener(new DocumentTableListener() {
	    @Override public void rowsAdded(Collection<Document> newRows) {
	      updateFinancialGuaranteeTabTitle();
	      updateFinancialGuaranteeView();
	    }
	    // New rows have no database record to delete, so only persisted rows are queued in
	    // removedFG.
	    @Override public void rowsRemoved(Collection<Document> removedRows) {
	      // save FG for deletion
	      removedRows.stream().filter(doc -> !doc.isNew()).forEach(removedFG::add);
	      updateFinancialGuaranteeTabTitle();
	      updateFinancialGuaranteeView();
	    }
	    @Override public void rowChanged(Document oldRow, Document newRow) {
	      updateFinancialGuaranteeTabTitle();
	    }
	  });
	}

	/**
	 * With zero rows the top bar and table are hidden and the manual entry panel is shown; with
	 * one or more rows it is the other way round.
	 */
	private void updateFinancialGuaranteeView() {
		boolean hasFG = fgTable.getRowCount() > 0;
		fgTopbar.setVisible(hasFG);
		fgTable.setVisible(hasFG);
		if (inputRegNumberPanel != null)
			inputRegNumberPanel.setVisible(!hasFG);
	}

	/**
	 * Adds the fetch action and a separator at the top of the register number's context menu, then
	 * wraps the paste item so that a paste is followed by a forced register lookup.
	 */
	private void attachAfterPasteHook() {
		JPopupMenu contextMenu = registerNumber.getContextMenu();
		contextMenu.insert(action("fetchFederalRegisterData"), 0);
		contextMenu.insert(new JSeparator(), 1);
		JMenuItem item = null;
		// The loop scans every menu element, so if more than one item's action is named "paste",
		// the last one wins.
		for (int i = 0; i < contextMenu.getSubElements().length; i++) {
			MenuElement el = contextMenu.getSubElements()[i];
			// find the paste item by its action name
			if (el instanceof JMenuItem && ((JMenuItem) el).getAction() instanceof ApplicationAction
					&& "paste".equals(((ApplicationAction) ((JMenuItem) el).getAction()).getName()))
				item = (JMenuItem) el;
		}
		// If no paste item is found, paste works as before and nothing is fetched after it.
		if (item != null) {
			javax.swing.Action pasteAction = item.getAction();
			item.setAction(new AbstractAction(item.getText()) {
				@Override public void actionPerformed(ActionEvent e) {
					pasteAction.actionPerformed(e);
					fetchFederalRegisterData();}});}
	}

	/**
	 * Runs once the document values are in the bound fields, so the label states and tab title
	 * reflect the stored site, email, online and agreement values.
	 */
	@Override protected void initAfterBinding() {
		installSupportedTouroperatorsHint();
		if (supportsExtLanbevioRates())
			loadExtTouroperators();
		updateAgreementTabTitle();
		updateSiteLabel();
		updateOnlineLabel();
		updateEmailLabel();
		checkFinancialGuarantee();
	}

	private boolean supportsExtLanbevioRates() {
		 return core.AppCore.conf().containsObject("ext_lanbevio_rates");
	}

	/**
	 * A stored id of 0 selects nothing, as does an id that is not among the loaded rates.
	 */
	private void loadExtTouroperators() {
		exec(() -> new ExtLanbevioDao().load(conn()))
			.onSuccess(loaded -> {
			  int extLanbevioId = document.getInt("ext_lanbevio");
				Optional<ExtLanbevio> selected = (extLanbevioId == 0) ? Optional.empty() :
						loaded.stream().filter(n -> n.id == extLanbevioId).findFirst();
				extLanbevio.addAll(loaded);
				extLanbevio.setSelected(selected);
				// Caps the drop-down height at 15 rows, for example 40 rates show 15 rows at a
				// time and 3 rates show 3.
				extLanbevio.setMaximumRowCount(Math.min(loaded.size(), 15));
			});
	}

	/**
	 * Only fills an empty field; a register number already on the document is kept even if it
	 * differs from the first row's number.
	 */
	private void checkFinancialGuarantee() {
		// take the register number from the first financial guarantee if none is set
		if (fgTable.getRowCount() > 0 && registerNumber.getText().isEmpty())
			registerNumber.setText(fgTable.getRow(0).getString("federal_register_number"));
	}

	/**
	 * The FileDrop lets files dropped anywhere on the main panel be added to the attachments.
	 */
	@Override protected void initAfterBuild() {
		updateFinancialGuaranteeTabTitle();
		new FileDrop(mainPanel, AttachedFile.exts(), true, fileAttach::addFiles);
	}

	/**
	 * Name hints fill many fields at once, so they are installed only for new records.
	 */
	private void installSupportedTouroperatorsHint() {
		if (!isNew()) return; // don't want to mess up existing values
		new LanbevioIntelliHints(getTextField("name"), this::fillFields);
	}

	/**
	 * The address and email from the hint only replace the current text when they are non-empty;
	 * the other fields are overwritten even with empty values. A forced register lookup follows.
	 */
	private void fillFields(LanbevioInfo info) {
		getTextField("name").setText(info.name);
		getTextField("phone").setText(info.phone);
		getTextField("fax").setText(info.fax);
		if (!"".equals(info.address))
			getTextField("address").setText(info.address);
		getTextField("www").setText(info.site);
		if (!"".equals(info.email))
			getTextField("email").setText(info.email);
		registerNumber.setText(info.registryNumber);
		getTextField("code").setText(info.code);
		kpp.setText(info.kpp);
		setCity(info.city);
		getTextField("contact_person").requestFocusInWindow();
		fetchFederalRegisterData();
		updateEmailLabel();
		updateSiteLabel();
	}

	/**
	 * Looks up the location id by exact name; an id of 0 (no match) leaves the city lookup
	 * unchanged, and SQL errors are only logged.
	 */
	private void setCity(String cityName) {
		SqlSelect select = new SqlSelect("locations", conn());
		select.select("id");
		select.condition("name", cityName);
		try {
			int id = select.getInt("id");
			if (id != 0)
				getLookup("city").setID(id);
		} catch (SQLException x) { Log.write(x); }
	}

	/**
	 * Tab index 2 is the agreement tab as added in build; when a valid-until date is set, the
	 * title includes it.
	 */
	private void updateAgreementTabTitle() {
		if (getDateField("agreement_valid_until").getDate() != null)
			tabs.setTitleAt(2, getText("tab.agreementTill",
					DateFormat.formatDate(getDateField("agreement_valid_until").getDate())));
		else
			tabs.setTitleAt(2, getText("tab.agreement"));
	}

	/**
	 * Uses the latest contract end date among all rows and skips rows without one. For example,
	 * rows ending on two different dates and one undated row give a title with the later date;
	 * with no dated rows the plain title is used.
	 */
	private void updateFinancialGuaranteeTabTitle() {
		Date maxDate = null;
		for (Document fg : fgTable.getRows()) {
			Date until = fg.getJavaDate("contract_until_date");
			if (until != null) {
				if (maxDate == null)
					maxDate = until;
				else if (until.after(maxDate))
					maxDate = until;
			}
		}
		if (maxDate != null)
			tabs.setTitleAt(3, getText("tab.financialGuaranteeTill",
					DateFormat.formatDate(maxDate)));
		else
			tabs.setTitleAt(3, getText("tab.financialGuarantee"));
	}

	/**
	 * Steps before super.save write values (legal_entity, FG totals, ext_lanbevio) into the
	 * document so they are stored with it. Steps after it need the document's id. All of them
	 * share one changelog session, which is saved last.
	 */
	@Override public boolean save() throws SQLException {
		ChangelogSession changelog = new ChangelogSession();
		document.setChangelogSession(changelog);
		// Always uses the UPDATE strategy for the form's own save; the id returned by the sync
		// becomes the document's legal_entity.
		saveLegalEntity(LegalEntitySync.UpdateStrategy.UPDATE, changelog);
		setFinancialGuaranteeConsolidated();
		setExtLanbevio();
		boolean saved = super.save();
		// Files and FG rows are written only when the base save succeeded; for a new document the
		// id exists only at this point.
		if (saved) {
			if (document.wasNew()) // attach files needs id
				fileAttach.bind(document.getId(), AttachContext.Lanbevio, conn());
		  saveFinancialGuarantee(changelog);
		  changelog.save();
		}
		return saved;
	}

	/**
	 * No selection is stored as 0, matching the check in loadExtTouroperators.
	 */
	private void setExtLanbevio() {
		int selectedId = extLanbevio.selected().map(et -> et.id).orElse(0);
		document.setValue("ext_lanbevio", selectedId);
	}

	/**
	 * Only guarantees whose end date is after today count. Amounts are cut to whole units with
	 * longValue. The total is stored both as int and as long; the int column receives the narrowed
	 * value.
	 */
	private void setFinancialGuaranteeConsolidated() {
		List<FederalRegister.ConsolidationValues> fg = Lists.newArrayList();
		common.date.Date today = common.date.Date.today();
		for (Document doc : fgTable.getRows())
			doc.getDateOpt("contract_until_date")
				.filter(until -> until.laterThan(today))
				.ifPresent(until -> fg.add(new FederalRegister.ConsolidationValues(
						doc.getString("organization_name"), doc.getCurrency("amount").longValue())));
		FederalRegister.Consolidated cons = FederalRegister.consolidate(fg);
		document.setValue("financial_guarantee_providers", cons.organizationNames);
		document.setValue("financial_guarantee_total", (int) cons.totalAmount);
		document.setValue("financial_guarantee_total_long", cons.totalAmount);
	}

	/**
	 * A new document gets an empty list, and the table and view are still reset through
	 * copyDocumentsFrom and updateFinancialGuaranteeView.
	 */
	private void loadFinancialGuarantee() throws SQLException {
	  DocumentList docs = new DocumentList("lanbevio_financial_guarantees");
		if (!isNew()) { // new doc cannot have FGs
	    // load documents
			SqlSelect query = new SqlSelect("lanbevio_financial_guarantees", conn());
	    query.select("id");
	    query.condition("contractor", document.getId());
	    List<Integer> ids = query.getIntList("id");
	    if (ids.size() > 0) {
	      DocumentTableLoader loader = new DocumentTableLoader(docs, ids, conn());
	      loader.load();
	      docs.sort((a, b) -> -DateUtil.compare(
	        a.getJavaDate("contract_from_date"),
	        b.getJavaDate("contract_until_date")));
	    }
		}
		fgTable.copyDocumentsFrom(docs, conn());
		updateFinancialGuaranteeView();
	}

	/**
	 * Rows still in the table are saved in one list under the shared changelog session.
	 */
	private void saveFinancialGuarantee(ChangelogSession changelog) throws SQLException {
	  // prepare list of lanbevio_financial_guarantees
	  DocumentList docs = new DocumentList("lanbevio_financial_guarantees");
	  // copy and set contractor id
	  for (Document doc : fgTable.getRows()) {
	    // Rows added by a lookup or by hand have contractor 0 until this point; for a new
	    // document, the id exists only after super.save.
	    if (doc.getInt("contractor") == 0) // new doc
	      doc.setValue("contractor", document.getId());
	    docs.add(doc);
	  }
	  // remove those that are marked for deletion
	  docs.removeAll(removedFG);
	  // save changes
	  docs.setChangelogSession(changelog);
	  docs.save(conn());
	}

	/**
	 * With no legal_entity id the snapshot stays ContractorLegalEntity.empty and the fields stay
	 * blank.
	 */
	protected void loadLegalEntity() throws SQLException {
		if (legalEntityId() == 0) return;
		legalEntity = ContractorLegalEntity.load(legalEntityId(), conn());
		legalName.setText(legalEntity.name);
		legalAddress.setText(legalEntity.address);
		postalAddress.setText(legalEntity.postalAddress);
		inn.setText(legalEntity.inn);
		kpp.setText(legalEntity.kpp);
		bankAccountNumber.setText(legalEntity.bankAccount.accountNumber);
		bankName.setText(legalEntity.bankAccount.bankName);
		bankBik.setText(legalEntity.bankAccount.bik);
		bankCorrAccount.setText(legalEntity.bankAccount.correspondentAccount);
		// Puts the carets at the start so long values show their beginning.
		Stream.of(legalAddress, postalAddress, bankAccountNumber, bankName, bankBik, bankCorrAccount)
			.forEach(field -> field.setCaretPosition(0));
	}

	/**
	 * A new document has no id yet, so its files are only bound after the first save.
	 */
	private void loadFiles() throws SQLException {
		if (!isNew())
			fileAttach.setFiles(AttachedFileDao.load(AttachContext.Lanbevio, document.getId(), conn()));
	}

	private int legalEntityId() {
		return document.getInt("legal_entity");
	}

	/**
	 * Passes the edited values, the previous snapshot and the stored id to LegalEntitySync, writes
	 * the returned id to the document and keeps the new values as the next snapshot. Always
	 * returns true; SQL errors propagate to save.
	 */
	protected boolean saveLegalEntity(LegalEntitySync.UpdateStrategy updateStrategy,
			ChangelogSession changelog) throws SQLException {
		ContractorLegalEntity newLegalEntity = createCurrentLegalEntity();
		LegalEntitySync sync = new LegalEntitySync(conn(), changelog);
		int updateResultId = sync.syncLegalEntity(newLegalEntity, legalEntity,
				legalEntityId(), updateStrategy);
		document.setValue("legal_entity", updateResultId);
		legalEntity = newLegalEntity;
		return true;
	}

	/**
	 * Builds the entity from the current text of the unbound fields, including the bank account
	 * tab.
	 */
	protected ContractorLegalEntity createCurrentLegalEntity() {
		return ContractorLegalEntity.createFromUncleanData(
			legalName.text(),
			legalAddress.text(),
			postalAddress.text(),
			inn.text(),
			kpp.text(),
			new BankAccount(
				bankAccountNumber.text(),
				bankName.text(),
				bankBik.text(),
				bankCorrAccount.text()
			)
		);
	}

	private String getRegisterNumber() {
	  return StringUtils.normalize(registerNumber.getText());
	}

	/**
	 * Extracts the trailing 4 to 6 digits and left-pads them with zeros to 6. For example "AB
	 * 1234" gives "001234", "x12345" gives "012345", and "1234567" gives "234567" because the
	 * match must end at the end of the text.
	 */
	private String getRegisterNumberForSearch() {
		String s = getRegisterNumber();
		Matcher matcher = Pattern.compile("(\\d{4,6})$").matcher(s);
		if (matcher.find()) {
			String number = matcher.group(1);
			if (number.length() == 5)
				number = '0' + number;
			else if (number.length() == 4)
				number = "00" + number;
			return number;
		}
		// No trailing run of at least 4 digits (for example "123" or "12A") yields an empty
		// string, which doFetchFederalRegisterData treats as not searchable.
		return "";
	}

	/**
	 * Leaving the field triggers a non-forced lookup only when a number is present and the table
	 * has no guarantees yet, so existing form data is never overwritten by this path.
	 */
	private void registerNumberLostFocus() {
		if (!registerNumber.text().isEmpty() && fgTable.getRowCount() == 0) {
		  forceInsertRegisterValues = false;
		  doFetchFederalRegisterData();
			selectExtLanbevio();
		}
		// don't update if data is already present to avoid unwanted updates
	}

	/**
	 * The forced lookup used by the button, the context menu, paste and the name hints.
	 */
	@Action public void fetchFederalRegisterData() {
	  forceInsertRegisterValues = true;
	  doFetchFederalRegisterData();
	  selectExtLanbevio();
	}

	/**
	 * Three outcomes: a searchable number starts the lookup; an empty field shows a prompt; any
	 * other text is highlighted red for five seconds.
	 */
	private void doFetchFederalRegisterData() {
		String number = getRegisterNumberForSearch();
		if (!"".equals(number)) {
			// The free edition shows a permanent error text instead of querying the register.
			if (core.AppCore.isFree()) {
				showErrorTextPermanently("Получение данных о туроператоре не поддерживается в бесплатной версии");
			} else {
				showMessagePermanently("message.searchingInFederalRegister");
			  new FederalRegister(number).setOldResultListener(this::registerDataFetched).execute();
			}
		} else if ("".equals(registerNumber.getText())) {
			showMessage("message.inputRegisterNumber");
		} else {
			SwingUtils.highlightForFiveSeconds(Colors.RED, registerNumber);
		}
	}

	/**
	 * Handles each search result in turn. On OK it updates the register number, then copies
	 * address, legal name, legal address, INN, KPP and website, each only in forced mode or when
	 * the field is empty, and merges the guarantees.
	 */
	public void registerDataFetched(Collection<FederalRegisterSearch> results, Exception error) {
		// A missing result list or a non-null error clears the error text and logs the error.
		if (error == null && results != null) {
			for (FederalRegisterSearch res : results) {
				if (res.getResult() == FederalRegisterSearch.Result.OK) {
					showMessage("message.financialGuaranteesUpdated");
					FederalRegisterData data = res.getData();
					if (!Strings.isNullOrEmpty(data.number))
						registerNumber.setText(data.number);
					if (forceInsertRegisterValues || "".equals(((TextField) getField("address")).getText()))
						((TextField) getField("address")).setText(data.address);
					// The legal name is also left alone when the current text in upper case
					// already equals the register's name.
					if ((forceInsertRegisterValues || "".equals(legalName.getText())) && !legalName.getText().toUpperCase().equals(data.legalName))
						legalName.setText(data.legalName);
					// Because && binds before ||, the legal address is set when forced and the
					// register value is non-empty, or whenever the field is empty, even in
					// non-forced mode.
					if (forceInsertRegisterValues && !data.legalAddress.isEmpty() || "".equals(legalAddress.getText()))
						legalAddress.setText(data.legalAddress);
					if (forceInsertRegisterValues || "".equals(inn.getText()))
						inn.setText(data.inn);
					if (forceInsertRegisterValues || "".equals(kpp.getText()))
						kpp.setText(data.kpp);
					if (forceInsertRegisterValues || "".equals(getTextField("www").getText()))
						getTextField("www").setText(data.website);
					syncFinancialGuarantees(data);
				} else if (res.getResult() == FederalRegisterSearch.Result.GetFailure
						|| res.getResult() == FederalRegisterSearch.Result.JsonParsingFailed) {
					showError("error.request");
				} else {
					showError("error.parsing");
				}
			}
		} else {
			// Shows an empty error text.
			showErrorText("");
			Log.write(error);
		}
	}

	/**
	 * Matches table rows to register guarantees by contract number. Matched rows are updated in
	 * place, guarantees with no row are inserted at the top, and unmatched rows are removed only
	 * if they are currently in force.
	 */
	private void syncFinancialGuarantees(FederalRegisterData data) {
	  // should match existing FG by contract number
	  Map<FederalRegisterData.FinGuarantee, Document> fgMap = Maps.newHashMap();
	  // store results
	  List<Document> toRemove = Lists.newArrayList();
		common.date.Date today = common.date.Date.today();
	  // Each row is matched against the first guarantee with an equal contract number. If two rows
	  // share a number, the later row replaces the earlier one in the map, so only the later one
	  // is updated.
	  for (Document doc : fgTable.getRows()) {
	    boolean matched = false;
	    for (FederalRegisterData.FinGuarantee fin : data.guarantees) {
	      if (fin.contractNumber.equals(doc.getString("contract_number"))) {
	        fgMap.put(fin, doc);
	        matched = true;
	        break;
	      }
	    }
	    // delete FG without matches
	    if (!matched) {
				Option<common.date.Date> fromDate = doc.getDateOption("contract_from_date");
				Option<common.date.Date> untilDate = doc.getDateOption("contract_until_date");
				// A row counts as in force when its start is today or earlier and its end is after
				// today. For example, a row that ended yesterday, or one with no dates, stays in
				// the table.
				if (fromDate.defined() && untilDate.defined() && fromDate.get().soonerOrEqual(today) && untilDate.get().laterThan(today))
					toRemove.add(doc); // delete only valid FG
			}
	  }
	  // update data
	  for (FederalRegisterData.FinGuarantee fin : data.guarantees) {
	    // fgMap is keyed by the guarantee objects themselves, so each register entry is either an
	    // update or an insert.
	    if (fgMap.containsKey(fin)) { // update
				Document doc = fgMap.get(fin);
	    	setFinancialGuaranteeData(doc, data, fin);
	      fgTable.updateRow(doc);
	    } else { // insert
	      Document doc = new Document("lanbevio_financial_guarantees");
	      setFinancialGuaranteeData(doc, data, fin);
	      // New rows go to index 0, so they appear at the top of the table.
	      fgTable.insertRow(doc, 0);
	    }
	  }
	  // delete marked
	  toRemove.forEach(fgTable::removeRow);
	  // update tabs and table
	  updateFinancialGuaranteeTabTitle();
	  updateFinancialGuaranteeView();
	}

	/**
	 * Copies one register guarantee, plus the register number, onto the row. Amount and dates are
	 * stored as the register returns them.
	 */
	private Document setFinancialGuaranteeData(Document doc, FederalRegisterData data,
	    FederalRegisterData.FinGuarantee guarantee) {
	  doc.setValue("federal_register_number", data.number);
	  doc.setValue("means", guarantee.means);
	  doc.setValue("contract_number", guarantee.contractNumber);
	  doc.setValue("contract_date", guarantee.contractDate);
	  doc.setValue("contract_from_date", guarantee.contractFrom);
	  doc.setValue("contract_until_date", guarantee.contractUntil);
	  doc.setValue("organization_name", guarantee.organizationName);
	  doc.setValue("organization_address", guarantee.organizationAddress);
	  doc.setValue("organization_legal_address", guarantee.organizationLegalAddress);
	  doc.setValue("amount", guarantee.amount);
	  return doc;
	}

	private void updateSiteLabel() {
		updateLinkLabel(siteLabel, siteButton, ((TextField) getComponent("www")).getText());
	}

	private void updateOnlineLabel() {
		updateLinkLabel(onlineLabel, onlineButton, ((TextField) getComponent("online")).getText());
	}

	private void updateEmailLabel() {
		updateLinkLabel(emailLabel, emailButton, ((TextField) getComponent("email")).getText());
	}

	/**
	 * An empty value shows the plain label, and any text shows the clickable button. Visibility is
	 * only changed when it differs, to avoid redundant calls.
	 */
	private void updateLinkLabel(JLabel label, JButton button, String linkText) {
		if (StringUtils.isEmpty(linkText)) {
			if (!label.isVisible()) label.setVisible(true);
			if (button.isVisible()) button.setVisible(false);
		} else {
			if (!button.isVisible()) button.setVisible(true);
			if (label.isVisible()) label.setVisible(false);
		}
	}

	@Action public void goToSite() {
		AppStarter.openInBrowser(((TextField) getComponent("www")).getText().trim());
	}

	@Action public void goToOnline() {
		AppStarter.openInBrowser(getTextField("online").getText().trim());
	}

	/**
	 * Nothing happens for an empty address or when the desktop API is unsupported; URI and mail
	 * errors are only logged.
	 */
	@Action public void sendMail() {
		String address = ((TextField) getComponent("email")).getText().trim();
		if (StringUtils.notEmpty(address) && Desktop.isDesktopSupported())
			try {
				if (! address.startsWith("mailto:"))
					address = "mailto:" + address;
				Desktop.getDesktop().mail(new URI(address.trim()));
			} catch (IOException | URISyntaxException x) { Log.write(x); }
	}

	/**
	 * The task form needs a contractor id, so a new record is saved first. A failed or throwing
	 * save returns without opening the task form.
	 */
	private void addTask(String text) {
		if (isNew()) // doc must exist
			try {
				if (!save()) return; // exit if saving did not succeed
			} catch (SQLException x) { showError("error.save"); Log.write(x); return; }
		FormContext formContext = new FormContext(this);
		formContext.setParam("contractor-id", document.getId());
		formContext.setParam("contractor-name", document.getString("name"));
		formContext.setParam("task", text);
		formContext.setParam("date", LocalDate.now());
		FormManager.open("tasks", formContext);
	}

	@Action public void addTask() { addTask(""); }
	@Action public void addEmailTask() { addTask(getText("text.emailTask")); }
	@Action public void addPhoneTask() { addTask(getText("text.phoneTask")); }

	/**
	 * A record with id 0 has no history to show.
	 */
	@Action public void showHistory() {
		if (document.getId() == 0) return; // doc must exist
		FormContext formContext = new FormContext(this);
		formContext.setParam("lanbevio", document.getId());
		FormManager.open("lanbevio_history", formContext);
	}

	/**
	 * Rebuilds the form's context menu with the task and history actions; the separator between
	 * them is added only for existing records.
	 */
	private void prepareContextMenu() {
		JPopupMenu menu = getContextMenu();
		menu.removeAll();
		menu.add(action("addTask"));
		if (!isNew()) getContextMenu().addSeparator();
		menu.add(action("showHistory"));
		getContextMenu().addMouseListener(new MouseAdapter() {
			@Override public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON3) // right button
					Swing.showMenu(menu, e);
			}});
	}

	/**
	 * Builds the context menu once the form has been created.
	 */
	@Override public void formCreated() {
		prepareContextMenu();
	}

	/**
	 * Non-forced lookup from the manual entry panel: it fills only empty fields and does not try
	 * to select a rate.
	 */
	@Action public void findByRegisterNumber() {
		forceInsertRegisterValues = false;
		doFetchFederalRegisterData();
	}

	/**
	 * Adds an empty row to fgTable for manual entry.
	 */
	@Action public void addFinancialGuaranteeManually() {
	  fgTable.add();
	}

	/**
	 * Supplies a file context built from the document's current id each time it is asked.
	 */
	private Supplier<FileContext> attachObjectContext() {
		return () -> new FileContext(document.getId(), AttachContext.Lanbevio);}

	/**
	 * Runs only for Russia and only while no rate is selected. It gets a name for the register
	 * number text and selects the first rate whose name matches exactly; an empty name leaves the
	 * combobox unchanged.
	 */
	private void selectExtLanbevio() {
		if (extLanbevio.notSelected() && Agent.country() == SupportedCountry.Russia) {
			String extLanbevioName = TourboxTouroperators
					.getNameByNumber(registerNumber.text());
			if (!extLanbevioName.isEmpty())
				StreamUtils.streamOf(extLanbevio.getItems())
					.filter(n -> n.name.equals(extLanbevioName))
					.findFirst().ifPresent(extLanbevio::setSelected);
		}
	}
}
