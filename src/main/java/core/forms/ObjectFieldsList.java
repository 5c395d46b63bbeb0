/*
 * Renders a titled, scrollable list of repeated field groups for an inner collection of objects,
 * with an add button at the end. The constructor lays out the fixed header row and scroll pane
 * once. init then creates the requested number of field groups and rebuilds the item panel,
 * letting the caller-supplied output callback place each group's fields. Each group is an
 * ObjectFields built from the same meta, initializers and label provider.
 */
package core.forms;

import common.base.dict.Dict;
import common.base.model.FieldMeta;
import common.base.model.InnerMeta;
import common.base.model.Obj;
import common.base.model.ObjectMeta;
import common.swing.component.MyButton;
import common.swing.component.MyLabel;
import common.swing.component.MyScrollPane;
import common.swing.form.FieldComponentInitializers;
import common.swing.form.FieldLabelProvider;
import common.swing.form.Fields;
import common.swing.form.FieldsList;
import common.swing.form.NewFormBuilder;
import common.swing.form.ObjectFields;
import common.swing.util.Colors;
import common.swing.util.UndoManager;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.IntStream;

import javax.swing.JPanel;

public class ObjectFieldsList<ST extends Obj, SM extends ObjectMeta<?>, SF extends FieldMeta, SI extends InnerMeta> extends FieldsList<ST, SM, SF, SI> {
	/**
	 * Row gap added after each item's fields, so consecutive items are visually separated.
	 */
	private static final String ITEM_GAP = "14px";
	private final JPanel panel = new JPanel();
	private final JPanel itemPanel = new JPanel();
	private final MyScrollPane scrollPane = new MyScrollPane(itemPanel);
	private final MyLabel header;
	private final MyLabel countLabel;
	private final MyButton addButton;
	private final SM meta;
	private final String colSpecs;
	private final BiConsumer<Fields<ST, SM, SF, SI>, NewFormBuilder> itemFieldsOutput;
	private final FieldComponentInitializers<SF, SI> initializers;
	private final FieldLabelProvider dictProvider;
	/**
	 * Rebuilt on every outputFields call and laid out into itemPanel.
	 */
	private NewFormBuilder form;

	public ObjectFieldsList(SM meta, String title, String colSpecs, BiConsumer<Fields<ST, SM, SF, SI>, NewFormBuilder> itemFieldsOutput, UndoManager undoManager, FieldComponentInitializers<SF, SI> initializers,
													FieldLabelProvider dictProvider) {
		super(undoManager);
		this.meta = meta;
		this.itemFieldsOutput = itemFieldsOutput;
		this.colSpecs = colSpecs;
		this.initializers = initializers;
		this.dictProvider = dictProvider;
		header = MyLabel.create(title).softBlack().fontSize(14);
		countLabel = MyLabel.create().fontSize(14).foreground(Colors.GRAY);
		addButton = MyButton.button(Form.icons().add(), Dict.$("add"), this::addItem);
		// The outer panel holds only the header, with the count label beside it, and the scroll
		// pane; the items go into itemPanel inside that pane.
		NewFormBuilder b = new NewFormBuilder("$field").emptyBorder();
		b.setPanel(panel);
		b.cell().fixed(header).fixed(countLabel).newline();
		b.panel(scrollPane);
		b.build();
	}

	@Override
	public void init(int count) {
		// Appends count new groups to this list before laying out, and zero gives a list with only
		// the add button.
		IntStream.range(0, count).forEach(i -> {
			add(createFields());
		});
		outputFields();
	}

	private void outputFields() {
		// A fresh builder uses the caller's column spec, so each item's fields follow the caller's
		// column layout.
		form = new NewFormBuilder(colSpecs).emptyBorder();
		form.setPanel(itemPanel);
		for (Fields<ST, SM, SF, SI> fields : this) {
			itemFieldsOutput.accept(fields, form);
			form.setRowGap(ITEM_GAP);
		}
		// The add button goes in the next column after the last item, and is placed even when
		// there are no items.
		form.nextColumn().cell().fixed(addButton).end();
		form.build();
	}

	@Override
	public JPanel panel() {
		return panel;
	}

	@Override
	protected Fields<ST, SM, SF, SI> createFields(Optional<ST> data) {
		return new ObjectFields<>(meta, initializers, dictProvider);
	}

	@Override
	protected void insert(Fields<ST, SM, SF, SI> fields) {

	}

	private void addItem() {

	}
}
