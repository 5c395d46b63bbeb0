/*
 * Default methods that give forms clipboard copy buttons for text and date fields. Each copy
 * action checks AppCore.isFree first and, in that case, calls showPaidOnlyMessage instead of
 * copying.
 */
package core.forms;

import beans.field.DateField;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import common.base.StreamUtils;
import common.base.dict.Dict;
import common.base.util.CollectionUtils;
import common.swing.component.MyButton;
import common.swing.component.MyFlatButton;
import common.swing.component.field.MyTextField;
import common.swing.util.Swing;

import core.AppCore;

import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;

public interface FormOps {

	/**
	 * Both icons are loaded from Form's resources when the interface is initialized; the small one
	 * serves inline buttons, the medium one the date and flat buttons.
	 */
	public static final ImageIcon COPY_SMALL_ICON = new ImageIcon(Form.class.getResource("resources/icons/copy-small.png"));
	public static final ImageIcon COPY_ICON = new ImageIcon(Form.class.getResource("resources/icons/copy-medium.png"));

	void showPaidOnlyMessage();

	/**
	 * The inline button is tied to a predicate that holds only while the field is non-empty.
	 */
	default void installCopyButton(MyTextField field) {
		MyButton copyButton = copyButton(field);
		Swing.installInlineButton(copyButton, field, e -> !field.isEmpty());
	}

	/**
	 * Copies the whole field text through copy, so the free-mode check applies.
	 */
	default MyButton copyButton(MyTextField field) {
		return MyButton.iconButton(COPY_SMALL_ICON, Dict.$("copyToClipboard"), () ->
				copy(field.text())
		).focusless();
	}

	default MyButton installCopyNameButton(MyTextField field) {
		MyButton copyButton = copyNameButton(field);
		Swing.installInlineButton(copyButton, field, e -> !field.isEmpty());
		return copyButton;
	}

	default MyButton copyNameButton(MyTextField field) {
		MyButton button = MyButton.button(COPY_SMALL_ICON, Dict.$("copy"));
		button.setToolTipText(Dict.$("copyToClipboard"));
		button.onClick(() ->
				copyName(field, button)
		);
		return button;
	}

	default MyFlatButton copyNameFlatButton(MyTextField field) {
		MyFlatButton button = MyFlatButton.flatButton(COPY_SMALL_ICON, Dict.$("copyToClipboard"));
		button.onClick(() ->
				copyName(field, button)
		);
		return button;
	}

	default void copy(String s) {
		if (AppCore.isFree()) {
			showPaidOnlyMessage();
		} else {
			Swing.copyToClipboard(s);
		}
	}

	/**
	 * Text is split on spaces, dropping empty pieces. With two or more words a popup lists the
	 * full text first, then each word: "red apple pie" offers "red apple pie", "red", "apple" and
	 * "pie". A single word is copied directly, and empty text copies nothing.
	 */
	default void copyName(MyTextField field, JComponent comp) {
		if (AppCore.isFree()) {
			showPaidOnlyMessage();
		} else {
			String s = field.text();
			if (!s.isEmpty()) {
				List<String> split = Splitter.on(" ").omitEmptyStrings().splitToList(s);
				if (split.size() >= 2) { // Full multi-word text + each word
					Swing.popupMenu(StreamUtils.map(CollectionUtils.list(s, split), word -> Swing.menuItem(word, () ->
							Swing.copyToClipboard(word)
					))).show(comp);
				} else {
					Swing.copyToClipboard(s);
				}
			}
		}
	}

	default JButton copyButton(DateField df) {
		return MyButton.iconButton(COPY_ICON, Dict.$("copyToClipboard"), () ->
				copyFrom(df)
		).fieldSized();
	}

	default JButton copyFlatButton(DateField df) {
		return MyFlatButton.flatIconButton(COPY_ICON, Dict.$("copyToClipboard"), () ->
				copyFrom(df)
		);
	}

	default JButton copyFlatButton(MyTextField txt) {
		return MyFlatButton.flatIconButton(COPY_ICON, Dict.$("copyToClipboard"), () ->
				copyFrom(txt)
		);
	}

	/**
	 * Nothing is copied for an unfilled date.
	 */
	default void copyFrom(DateField df) {
		if (AppCore.isFree()) {
			showPaidOnlyMessage();
		} else {
			if (df.isFilled()) {
				// Copies the selected text if any, otherwise the full date
				String sel = df.getSelectedText();
				if (!Strings.isNullOrEmpty(sel)) {
					Swing.copyToClipboard(sel);
				} else {
					Swing.copyToClipboard(df.getOptDate().formatFullYear());
				}
			}
		}
	}

	/**
	 * A non-empty selection is copied; otherwise the full text is, and an empty field copies
	 * nothing.
	 */
	default void copyFrom(MyTextField txt) {
		if (AppCore.isFree()) {
			showPaidOnlyMessage();
		} else {
			if (txt.notEmpty()) {
				String sel = txt.getSelectedText();
				if (!Strings.isNullOrEmpty(sel)) {
					Swing.copyToClipboard(sel);
				} else {
					Swing.copyToClipboard(txt.text());
				}
			}
		}
	}
}
