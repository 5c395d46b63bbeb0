/*
 * Shows an HTML editor page from the application data directory in a JavaFX WebView embedded in a
 * Swing panel. build puts the empty JFXPanel into the form, and formCreated later fills it with
 * the scene and loads the page.
 */
package mailing;

import common.base.AppParams;
import common.swing.form.FormBuilder;

import core.forms.Form;

import java.io.File;
import java.net.MalformedURLException;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.JComponent;

import util.Log;

public class EmailTemplatesForm extends Form {

	JFXPanel fxPanel = new JFXPanel();
	private WebEngine engine;

	@Override
	public int getMinWidth() {
		return 1000;
	}
	
	@Override
	protected JComponent build() {
		FormBuilder builder = new FormBuilder("fill:200dlu:grow");
		builder.panel(fxPanel);
		return builder.getPanel();
	}

	@Override
	public void formCreated() {
		// WebView and WebEngine have to be created on the JavaFX application thread, hence
		// runLater; engine stays null until this block has run.
		Platform.runLater(() -> {

			WebView webView = new WebView();
			engine = webView.getEngine();
			fxPanel.setScene(new Scene(webView));
			
			File f = new File(AppParams.dataDir(), "htmleditor/html-editor.html");
			try {
				engine.load(f.toURI().toURL().toExternalForm());
			} catch (MalformedURLException e) {
				Log.write(e);
			}
		});
	}
}
