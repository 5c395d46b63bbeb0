/*
 * Base for exporters that POST JSON to the URL from baseUrl and then open a page under that URL in
 * the desktop browser. showError and display are the two outcomes a subclass routes a response to.
 */
package agent.order;

import common.base.Either;
import common.swing.util.Swing;
import common.swing.window.Dialogs;
import common.web.WebClient;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

public abstract class QuiQuoExporter {

	protected abstract String baseUrl();

	protected void showError(String error) {
		Dialogs.error(error);
	}

	/**
	 * If the browser cannot be launched, the full address is copied to the clipboard and an error
	 * dialog tells the user so.
	 */
	protected void display(String path) {
		try {
			Desktop.getDesktop().browse(URI.create(baseUrl() + "/" + path));
		} catch (IOException e) {
			Swing.copyToClipboard(baseUrl() + "/" + path);
			Dialogs.error("Не удалось запустить браузер!\n\n" +
					"Адрес страницы для экспорта данных туристов помещен в буфер обмена.");
		}
	}

	protected Either<String, String> post(String json) throws IOException {
		return new WebClient(baseUrl()).postJson(json);
	}
}
