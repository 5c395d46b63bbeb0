/*
 * Edits a customer state's name in a simple form backed by the customer state DAO. putData copies
 * the record's name into the text field, and getData returns the loaded record with only the name
 * replaced, so every other field passes through unchanged. The name is required. Two opaque
 * swatches are painted with fixed sample foreground and background colors in init.
 */
package customer;

import static customer.Dict.$;

import com.google.common.base.Joiner;

import common.base.util.StringUtils;
import common.beans.RequiredField;
import common.swing.component.MyLabel;
import common.swing.component.field.MyTextField;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;

import core.forms.FastForm;

import customer.dao.CustomerStateDao;
import customer.model.CustomerState;

import dao.Dao;

import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

public class CustomerStateForm extends FastForm.Simple<CustomerState> {
	
	MyTextField name = MyTextField.create();
	/**
	 * Fifteen non-breaking spaces inside HTML give the label a visible width even though it has no
	 * text; opaque lets its background color paint.
	 */
	MyLabel foregroundSample = MyLabel.create("<html>" + Joiner.on("")
			.join(StringUtils.repeat("&nbsp;", 15)))
			.opaque();
	MyLabel backgroundSample = MyLabel.create("<html>" + Joiner.on("")
			.join(StringUtils.repeat("&nbsp;", 15)))
			.opaque();
	
	@Override
	protected JComponent build() {
		FormBuilder builder = new FormBuilder("$label, $lcgap, $field");
		builder.field(label("name"), name);
		builder.field(label("foreground"), foregroundSample);
		builder.field(label("background"), backgroundSample);
		
		return withSeparatorAndBottomBar(builder);
	}

	@Override
	protected void init() {
		foregroundSample.setBackground(Colors.MILD_BLUE_DARKER);
		backgroundSample.setBackground(Colors.LIGHT_BACKGROUND);
	}
	
	@Override
	protected CustomerState getData() {
		// Builds on the previously loaded record, so it needs a record to have been loaded first;
		// only the name comes from the field.
		return loadedData.get().withName(name.text());
	}
	
	@Override
	protected void putData(CustomerState e) {
		name.setText(e.name);
	}
	
	@Override
	protected Dao<CustomerState> dao() {
		return new CustomerStateDao();
	}
	
	@Override
	protected List<RequiredField> required() {
		return Collections.singletonList(req(name, $("name")));
	}

	@Override
	public int getMinWidth() {
		return 400;
	}
	
}
