/*
 * Shows a dialog for a failed database connection: the "message" context parameter is matched
 * against known error-message prefixes to pick an error kind, that kind picks an advice kind, and
 * both choose the labels and buttons laid out in build. The user can retry the application start,
 * open the database setup form or exit, and closing the window any other way also ends the
 * process.
 */
package db;

import com.google.common.collect.ImmutableMap;
import com.jidesoft.swing.MultilineLabel;

import common.base.util.EnumUtils;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.Swing;

import core.KernelApplication;
import core.forms.Form;

import forms.FormContext;
import forms.FormManager;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;

import util.Log;
import common.base.util.StringUtils;

/**
 * @noinspection ClassWithoutLogger
 */
public class DatabaseConnectionErrorForm extends Form {
	/**
	 * Error kinds shown through their labels; UnknownError is the fallback when no message prefix
	 * matches.
	 */
	private static enum Error {
		WrongDatabaseConfiguration,
		NoRouteToHost, UnknownServerHostName, ConnectionRefused, LoginFailed, CannotOpenDatabase, WrongConfiguration, UnknownError;
		public String getLabel() {return EnumUtils.getLabel(this, DatabaseConnectionErrorForm.class);}
	}
	private static enum Advice {CheckNetConnection, CheckServer, CheckDatabaseConfiguration;
		public String getLabel() {return EnumUtils.getLabel(this, DatabaseConnectionErrorForm.class);}
	}

	public static String WRONG_CONFIGURATION_MESSAGE = "Wrong configuration";

	/**
	 * Keys are prefixes of the error message; ImmutableMap keeps insertion order, so if two
	 * prefixes could match, the earlier entry wins.
	 */
	private final Map<String, Error> messageToErrorKey = ImmutableMap.<String,Error>builder()
			.put("Network error IOException: No route to host: connect",  Error.NoRouteToHost)
			.put("Network error IOException: Connection refused: connect", Error.ConnectionRefused)
			.put("Unknown server host name", Error.UnknownServerHostName)
			.put("Login failed for user", Error.LoginFailed)
			.put("Cannot open database requested in login", Error.CannotOpenDatabase)
			.put(WRONG_CONFIGURATION_MESSAGE, Error.WrongConfiguration)
			.build();

	/**
	 * Every kind getErrorKey can return, including the UnknownError fallback, has an advice entry
	 * here.
	 */
	private final Map<Error, Advice> errorKeyToAdviceKey = ImmutableMap.<Error, Advice>builder()
			.put(Error.NoRouteToHost, Advice.CheckServer)
			.put(Error.ConnectionRefused, Advice.CheckNetConnection)
			.put(Error.UnknownServerHostName, Advice.CheckServer)
			.put(Error.LoginFailed, Advice.CheckDatabaseConfiguration)
			.put(Error.CannotOpenDatabase, Advice.CheckDatabaseConfiguration)
			.put(Error.WrongConfiguration, Advice.CheckDatabaseConfiguration)
			.put(Error.UnknownError, Advice.CheckDatabaseConfiguration)
			.build();


	private String getError() {
		return getErrorKey().getLabel();
	}
	/**
	 * Example: "Login failed for user 'sa'" gives LoginFailed; a null or empty message, or one
	 * with no known prefix, gives UnknownError.
	 */
	private Error getErrorKey() {
		Error e = Error.UnknownError;
		String message = getMessage();
		if (StringUtils.notEmpty(message))
			for (Map.Entry<String, Error> entry : messageToErrorKey.entrySet()) {
				if (message.startsWith(entry.getKey())) {
					e = entry.getValue();
					break;
				}
			}
		return e;
	}
	private String getAdviceText() {
		return getAdvice().getLabel();
	}
	private Advice getAdvice() {
		return errorKeyToAdviceKey.get(getErrorKey());
	}

	public int getMinWidth() {
		return 564;
	}

	MultilineLabel detailsLabel = new MultilineLabel();

	/**
	 * The full raw message is also set as the tooltip, so text cut off in the label can still be
	 * read.
	 */
	protected void init() {
		String message = getMessage();
		detailsLabel.setText(message);
		detailsLabel.setToolTipText(message);
	}

	FormBuilder formBuilder;

	@Override
	protected JComponent build() {
		formBuilder = new FormBuilder("fill:100dlu:grow");

		formBuilder.panel(Swing.bold(new JLabel(getError())));
		formBuilder.panel(detailsLabel);
		// Example: a "Connection refused: connect" message yields CheckNetConnection, so the
		// advice row becomes a link to the support page and a retry button is added below.
		Advice advice = getAdvice();
		if (advice==Advice.CheckNetConnection)
			formBuilder.compositeField(createLinkButton("showDoc"));
		else
			formBuilder.field(Swing.setForeground(new JLabel(getAdviceText()), Colors.MILD_BLUE));

		// Retry is offered only for network or server problems; configuration errors lead to the
		// setup form instead.
		if (advice==Advice.CheckNetConnection || advice==Advice.CheckServer) {
			formBuilder.gapRow();
			formBuilder.compositeField(createButton("retry"));
		}

		formBuilder.separator();
		formBuilder.compositePanel(createButton("openDatabaseSetup"), FormBuilder.GLUE, createButton("exit"));
		return formBuilder.getPanel();
	}

	private String getMessage() {
		return formContext.getStringParam("message");
	}

	@Action
	public void retry() {
		close(false);
		((KernelApplication)Application.getInstance()).run();
	}

	@Action
	public void openDatabaseSetup() {
		close(false);
		FormContext context = new FormContext(formContext.getCaller());
		FormManager.self.openForm("db_setup", context);
	}

	private void close(boolean exit) {
		super.close();
		if (exit)
			System.exit(0);
	}
	/**
	 * Closing the dialog by default ends the process; retry and openDatabaseSetup avoid this by
	 * calling close(false).
	 */
	@Override
	public void close() {
		close(true);
	}

	@Action
	public void exit() {
		System.exit(0);
	}

	/**
	 * Открываем в браузере страницу поддержки о подключении к SQL-серверу.
	 */
	@Action
	public void showDoc() {
		// A failure to open the browser is only logged or printed, and the dialog stays open.
		try {
			Desktop.getDesktop().browse(new URI("https://vendor.example/support#sql-connect"));
		} catch (IOException e) {
			Log.write(e);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

}
