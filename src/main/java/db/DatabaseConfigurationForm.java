/*
 * Shows a dialog that chooses the database the application runs on. Single mode uses the default
 * embedded H2 parameters, while multi mode takes server type, server, database, login and password
 * from the DbParamFields editor. Edits call back into updateControls and updateConnectButton,
 * which enable buttons according to the mode and to whether the entered configuration differs from
 * the current one. test checks a connection on a worker thread, and create builds a new server
 * database after asking for an sa password. connect checks the connection synchronously, saves and
 * closes the running main form, stores the new configuration and calls AppCore.run. The panel sits
 * in a lockable layer whose glass pane holds a progress panel.
 */
package db;

import beans.progress.ProgressManager;

import bl.Configuration;

import com.jhlabs.image.GammaFilter;
import com.jidesoft.popup.JidePopup;

import common.base.dict.Dict;
import common.db.Conn;
import common.db.DatabaseConfiguration;
import common.db.DatabaseType;
import common.db.DbParams;
import common.swing.component.field.PasswordField;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.MySwingChunkWorker;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;
import common.swing.window.Dialogs;

import core.AppCore;
import core.db.DbCreate;
import core.forms.AbstractMainForm;
import core.forms.DbParamFields;
import core.forms.Form;

import forms.FormManager;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImageOp;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Action;
import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.jxlayer.plaf.effect.BufferedImageOpEffect;
import org.jdesktop.jxlayer.plaf.effect.LayerEffect;
import org.jdesktop.jxlayer.plaf.ext.LockableUI;

import common.base.util.StringUtils;

public class DatabaseConfigurationForm extends Form
{
	// region Fields
	protected JButton testButton = createButton("test");
	/**
	 * Останавливает закрытие формы до завершения метода connect
	 */
	private boolean closingLocked = false;
	JButton connectButton = createButton("connect");
	JButton transferButton = createButton("transfer");
	JButton createButton = createButton("create");

	/**
	 * When locked, the panel is drawn through the gamma filter set up in build; unlock releases
	 * it.
	 */
	protected LockableUI lockableUI = new LockableUI();
	JXLayer<JComponent> transferLayer;
	/**
	 * Progress display placed on the layer's glass pane, with its start and running messages set
	 * in build.
	 */
	protected ProgressManager<String> pm = new ProgressManager<>();

	JPanel panel;

	/**
	 * The editor is given three callbacks, updateControls, initDefaultDbParams and
	 * updateConnectButton, through which it refreshes the buttons and default parameters.
	 */
	protected DbParamFields f = new DbParamFields(this::updateControls, this::initDefaultDbParams, this::updateConnectButton);

	// endregion


	@Override
	public int getMinWidth() { return 400; }


	@Override
	protected JComponent build()
	{
		// Five columns: a 50px indent, a zero-width column, then label, gap and field; nextColumn
		// and firstColumn move rows between the indent and the field area.
		FormBuilder b = new FormBuilder("50px, 0px, $label, $lcgap, $field");

		// The transfer button is placed only when isTransferSupported returns true, which it does
		// not in this class.
		b.compositeFieldSpan(3, f.singleRadio(), FormBuilder.GLUE, FormBuilder.conditional(isTransferSupported(), transferButton));
		b.separator();

		b.compositeFieldSpan(3, ComponentBar.of(f.multiRadio()));
		b.nextColumn();
		b.gapField();

		b.complexField(f.dbTypeLabel(), f.mssqlRadio(), f.mariadbRadio());
		b.field(f.serverLabel(),        f.server());
		b.complexField(f.databaseLabel(), FormBuilder.grow(f.database()), createButton);

		b.field(f.loginLabel(),       f.login());
		b.field(f.passwordLabel(),    f.password());

		b.nextColumn();
		b.gapField();
		b.compositeField(Swing.clipToCombobox(testButton));

		b.firstColumn();

		b.field(messenger.getLabel("error"), 3);
		b.separator();
		b.compositePanel(FormBuilder.GLUE, messenger.getLabel(), FormBuilder.UNRELATED_GAP, connectButton, createCloseButton());

		panel = b.getPanel();

		BufferedImageOpEffect frostingEffect = new BufferedImageOpEffect(new BufferedImageOp[] { new GammaFilter(0.3f) });
		lockableUI.setLockedEffects(new LayerEffect[] { frostingEffect });

		// Wrapping the panel in a JXLayer lets lockableUI frost the whole form, while the glass
		// pane, whose GridBagLayout centers the progress panel, stays on top.
		transferLayer = new JXLayer<>(panel, lockableUI);

		JPanel glassPanel = new JPanel();
		glassPanel.setLayout(new GridBagLayout());
		glassPanel.add(pm.createPanel());
		pm.setStartMessage(getText("message.preparingToTransfer"));
		pm.setMessage(getText("message.transferring"));

		glassPanel.setOpaque(false);

		transferLayer.setGlassPane(glassPanel);
		return transferLayer;
	}


	@Override
	protected void init()
	{
		setFocusTraversalSequence(f.server(), f.database(), f.login(), f.password());
		Swing.clipToCombobox(transferButton);
		Swing.clipMinMargin(createButton, f.database());

		// Starts from the current configuration, or from the default H2 parameters when none is
		// set.
		DatabaseConfiguration dbParams = DBConfigurations.getCurrent();

		if (dbParams == null)
		{
			dbParams = new DatabaseConfiguration(AppCore.app().getDefaultDbParams(DatabaseType.H2));
		}

		f.apply(dbParams.params);

		// Hiding the error label shrinks the form back through resize.
		messenger.getLabel("error").addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentHidden(ComponentEvent e)
			{
				resize();
			}
		});
	}


	protected boolean isTransferSupported() { return false; }


	private void updateControls()
	{
		// Test and create apply only to a server database; transfer is also available in a dev
		// configuration.
		testButton.setEnabled(f.isMulti());
		updateConnectButton();
		transferButton.setEnabled(f.isMulti() || Configuration.dev());
		createButton.setEnabled(f.isMulti());

		// Switching to multi mode with an empty database field fills in the defaults of the
		// selected type.
		if (f.isMulti() && f.database().isEmpty())
		{
			initDefaultDbParams();
		}

		transferButton.setVisible(f.isMulti() || Configuration.dev());
	}


	private void initDefaultDbParams()
	{
		DatabaseConfiguration conf = getDefaultConfiguration(f.getDatabaseType());
		f.apply(conf.params);
	}


	private void updateConnectButton()
	{
		// Connect stays enabled when no main form is open, even for the current configuration, so
		// the first start can proceed.
		boolean enable = !getConfiguration().equals(DBConfigurations.getCurrent()) || (getMainForm()==null);

		connectButton.setEnabled(enable);
	}


	@Action
	public void test()
	{
		// There is nothing to test for the embedded database.
		if (f.isSingle()) return;

		DatabaseConfiguration conf = getConfiguration();

		if (conf.isInvalid())
		{
			showMessage("message.fillFields");

			if (f.server().isEmpty())
			{
				f.server().requestFocusInWindow();
			}
		}
		else
		{
			showMessagePermanently("message.testingConnection");
			testButton.setEnabled(false);

			// The connection test runs off the event thread; done re-enables the button and shows
			// either a success message or the error text, an empty result meaning success.
			new MySwingWorker<String>()
			{
				@Override
				protected String doInBackground()
				{
					return Conn.create(conf).testConnection();
				}


				@Override
				protected void done(String result, Exception e)
				{
					testButton.setEnabled(true);

					if (StringUtils.isEmpty(result))
					{
						showMessage("message.connected");
					}
					else
					{
						messenger.hide();
						messenger.showErrorText(getText("error.connect"), result, "error");

						resize();
					}
				}

			}.execute();
		}
	}


	private boolean tryToConnect()
	{
		// Runs on the calling thread; embedded mode always counts as connected, and a null or
		// empty test message means success.
		if (f.isSingle()) return true;

		boolean isConnected = false;

		DatabaseConfiguration conf = getConfiguration();

		if (conf.isInvalid())
		{
			showMessage("message.fillFields");

			if (f.server().isEmpty())
			{
				f.server().requestFocusInWindow();
			}
		}
		else
		{
			String error = Conn.create(conf).testConnection();

			if (error==null || "".equals(error))
			{
				isConnected = true;
			}
			else
			{
				messenger.showErrorText(getText("error.connect") + ": " + error, "error");
				resize();
			}
		}

		return isConnected;
	}


	private DatabaseConfiguration getConfiguration()
	{
		// Embedded mode always yields the default H2 configuration, while multi mode builds one
		// from the fields with changelog enabled; connect and updateConnectButton compare this
		// result against the current configuration.
		if (f.isSingle())
		{
			return new DatabaseConfiguration(AppCore.app().getDefaultDbParams(DatabaseType.H2));
		}

		DbParams dbParams = f.getParams();

		return new DatabaseConfiguration(dbParams).enableChangelog();
	}


	private DatabaseConfiguration getDefaultConfiguration(DatabaseType type)
	{
		return new DatabaseConfiguration(AppCore.app().getDefaultDbParams(type));
	}


	@Action
	public void connect()
	{
		DatabaseConfiguration newConfiguration = getConfiguration();
		AbstractMainForm mainForm = getMainForm();

		// Reselecting the current configuration while the main form is open just closes this form.
		if (newConfiguration.equals(DBConfigurations.getCurrent()) && mainForm!=null)
		{
			close();
			return;
		}

		if (tryToConnect())
		{
			// While this flag is set, close() does nothing, so a close triggered during the switch
			// cannot exit the application; finally clears it even if the switch throws.
			closingLocked = true;

			try
			{
				boolean isClosed = true;

				if (mainForm != null)
				{
					// If open forms refuse to close, the main form stays and the configuration is
					// not changed.
					isClosed = mainForm.saveAndCloseAllForms();

					if (isClosed)
					{
						mainForm.dispose();
					}
				}

				if (isClosed)
				{
					// super.close bypasses the overridden close, which would exit the application;
					// the new configuration is stored before AppCore.run starts with it.
					super.close();

					DBConfigurations.setCurrentDb(newConfiguration);
					AppCore.run();
				}
			}
			finally
			{
				closingLocked = false;
			}
		}
	}


	private AbstractMainForm getMainForm()
	{
		return FormManager.self().getMainForm();
	}


	@Override
	@Action
	public void close()
	{
		// Closing this form ends the application: after doClose, System.exit is queued on the
		// event thread, unless a connect is in progress.
		if (!closingLocked)
		{
			doClose();

			SwingUtilities.invokeLater(() -> System.exit(0));
		}
	}


	@Action
	public void create()
	{
		// Proceeds only when the editor's fields are valid, then asks for the sa password in a
		// popup before creating the database.
		if (checkServerDatabaseFields())
		{
			JidePopup popup = new JidePopup();

			final PasswordField saPasswordField = new PasswordField();
			final JButton button = new JButton();

			AbstractAction action = new AbstractAction(getText("button.saPassword"))
			{
				@Override
				public void actionPerformed(ActionEvent actionEvent)
				{
					String saPassword = new String(saPasswordField.getPassword());

					// An empty password keeps the popup open and refocuses the field.
					if (StringUtils.isEmpty(saPassword))
					{
						saPasswordField.requestFocus();
					}
					else
					{
						popup.hidePopup();

						DbParams dbParams = f.getParams();

						create(dbParams, saPassword);
					}
				}
			};

			button.setAction(action);

			Swing.setWidth(saPasswordField, 150);
			popup.setDefaultFocusComponent(saPasswordField);
			saPasswordField.requestFocus();
			Swing.setEnterAction(saPasswordField, action);

			FormBuilder b = new FormBuilder("$label, $lcgap, pref");

			b.field(createLabel("label.saPassword"), saPasswordField);
			b.gapRow();
			b.nextColumn();
			b.compositeField(FormBuilder.GLUE, button);

			popup.getContentPane().add(b.getPanel());
			popup.packPopup();
			// Centers the popup horizontally on the form and aligns it vertically with the create
			// button; a form at x 100 that is 400 wide with a 200-wide popup gives x 200.
			popup.showPopup((int) (getComponent().getLocationOnScreen().getX() + (getComponent().getWidth() / 2) - (popup.getPreferredSize().getWidth() / 2)), (int) (createButton.getLocationOnScreen().getY()), createButton);
		}
	}


	private void create(DbParams dbParams, String saPassword)
	{
		// Both the normal and the error message lines are cleared before starting.
		messenger.hide();
		messenger.hide("error");
		showWaitCursor();
		createButton.setEnabled(false);

		// DbCreate publishes dictionary keys as it works, and only the latest is shown. On
		// completion the cursor and button are restored; a failure names its stage in a permanent
		// error line and in a dialog with the exception text.
		MySwingChunkWorker.<CreateDbResult, String>exec( c -> new DbCreate().createDb(dbParams, saPassword, c, collation()) )
				.onProcessingLast(s ->
				{
					messenger.showMessageTextPermanently(Dict.$(s));
				})
				.onSuccess(result ->
				{
					showDefaultCursor();
					createButton.setEnabled(true);
					messenger.hide();

					if (result.isSuccess())
					{
						messenger.showMessageTextPermanently(Dict.$("msg.databaseCreated"));
					}
					else
					{
						String title = String.format(Dict.$("error.creatingDatabaseAt"), Dict.$(result.stageKey()));

						messenger.showErrorTextPermanently(title, "error");
						resize();

						Dialogs.error(title, result.getExceptionMessage(), getComponent());
					}

				});

	}


	/**
	 * @return boolean validation result
	 */
	protected boolean checkServerDatabaseFields()
	{
		// Shows the fill-fields hint when the editor reports invalid input.
		boolean result = f.isValid();

		if (! result)
		{
			showMessage("message.fillFields");
		}

		return result;
	}


	protected void unlock()
	{
		// Releases the frosted lock on lockableUI.
		lockableUI.setLocked(false);
	}


	@Action
	public void transfer() { }


	/**
	 * Passed to DbCreate.createDb; this class supplies an empty string, and subclasses may
	 * override it.
	 */
	protected String collation()
	{
		return "";
	}


}
