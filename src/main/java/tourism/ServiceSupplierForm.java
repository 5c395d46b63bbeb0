/*
 * Lays out an object form for a service supplier from its meta: name and code, a contact-details
 * group, and a sub-list of companies. The companies list is given an eleven-column spec together
 * with outputCompanyFields, which it uses to lay out each company's fields. form assembles these
 * pieces and hands the builder to appendSeparatorAndBottomBarTo for the bottom bar.
 */
package tourism;

import common.swing.form.Field;
import common.swing.form.Fields;
import common.swing.form.FieldsList;
import common.swing.form.FormMode;
import common.swing.form.NewFormBuilder;
import common.swing.form.PlainFields;
import common.swing.util.Swing;

import core.forms.ObjectForm;
import core.forms.ObjectFormParams;

import javax.swing.JComponent;

import tourism.model.ServiceSupplier;
import tourism.model.ServiceSupplierCompany;
import tourism.model.meta.ServiceSupplierCompanyMeta;
import tourism.model.meta.ServiceSupplierMeta;

public class ServiceSupplierForm extends ObjectForm<
	ServiceSupplier, ServiceSupplierMeta,
	ServiceSupplierMeta.Field, ServiceSupplierMeta.Inner, ServiceSupplierMeta.Sub
> {

	/**
	 * Created by field initializers, which Java runs only after the superclass constructor has
	 * returned.
	 */
	PlainFields<ServiceSupplier.ContactDetails, ServiceSupplierMeta.ContactDetailsMeta, ServiceSupplierMeta.ContactDetailsMeta.Field>
	contacts = group(ServiceSupplierMeta.Inner.ContactDetails);
	FieldsList<ServiceSupplierCompany, ServiceSupplierCompanyMeta, ServiceSupplierCompanyMeta.Field, ServiceSupplierCompanyMeta.Inner>
	companies = subList(ServiceSupplierMeta.Sub.Companies, companyColSpecs(), this::outputCompanyFields);

	public ServiceSupplierForm(ObjectFormParams<ServiceSupplier> p) {
		super(p);
	}
	
	@Override
	protected ServiceSupplierMeta meta() {
		return ServiceSupplierMeta.SERVICE_SUPPLIER;
	}
	
	@Override
	public int getMinWidth() {
		return 600;
	}
	
	@Override
	public int getMinHeight() {
		return 400;
	}
	
	@Override
	protected NewFormBuilder form() {
		// Two label/field pairs separated by a field gap.
		NewFormBuilder b = new NewFormBuilder("$label, $lcgap, $field,   $fgap,   $label, $lcgap, $field");
		Field name = field(ServiceSupplierMeta.Field.Name).largeSize();
		Field sid  = field(ServiceSupplierMeta.Field.Code).largeSize();
		// The row holds the name label, the name viewer, the name editor spread over three columns
		// and the code editor at a fixed width of 70.
		b.row().cell(name.editLabel()).join(4).fixed(name.viewer()) .end()
		.cellSpan(3).grow(name.editor())
		.fixed(sid.editor(), 70).newline();
		b.gapRow();
		// Phone takes the full width; the remaining contact fields are paired two per row.
		b.fullSpanField(contacts.field(ServiceSupplierMeta.ContactDetailsMeta.Field.Phone));
		b.row().cells(contacts.field(ServiceSupplierMeta.ContactDetailsMeta.Field.ContactPerson), contacts.field(ServiceSupplierMeta.ContactDetailsMeta.Field.Fax)).newline();
		b.row().cells(contacts.field(ServiceSupplierMeta.ContactDetailsMeta.Field.Email), contacts.field(ServiceSupplierMeta.ContactDetailsMeta.Field.Website)).newline();
		b.separator();
		b.panel(companies.panel());
		return appendSeparatorAndBottomBarTo(b);
	}

	private void outputCompanyFields(Fields<ServiceSupplierCompany, ServiceSupplierCompanyMeta, ServiceSupplierCompanyMeta.Field, ServiceSupplierCompanyMeta.Inner> f, NewFormBuilder b) {
		Field name = f.field(ServiceSupplierCompanyMeta.Field.Name).mediumSize();
		PlainFields details = f.group(ServiceSupplierCompanyMeta.Inner.ContactDetails);
		Field city = details.field(ServiceSupplierCompanyMeta.ContactDetailsMeta.Field.City);
		Field phone = details.field(ServiceSupplierCompanyMeta.ContactDetailsMeta.Field.Phone);
		Field inn = f.field(ServiceSupplierCompanyMeta.Field.Inn);
		Field kpp = f.field(ServiceSupplierCompanyMeta.Field.Kpp);
		Field comment = f.field(ServiceSupplierCompanyMeta.Field.Description);
		// The comment's viewer is grayed and placed on the name row, next to the name viewer.
		b.row().cell(name.editLabel()).join(6).fixed(name.viewer()).unrelated().unrelated().fixed(comment.viewer().with(l -> Swing.grayed((JComponent) l))).end()
			.cellSpan(5, name.editor())
		.newline();
		// This row is shown only while the company's fields are in Edit mode; onModeChange
		// switches it on each mode change.
		b.row().visible(setVisible -> f.onModeChange(mode -> setVisible.accept(mode == FormMode.Edit)))
			.cell(comment.label())
			.cellSpan(5).grow(comment.editor())
			.unrelated().fixed(f.field(ServiceSupplierCompanyMeta.Field.Main).editor())
		.newline();
		// Three label/field pairs fill the eleven columns of companyColSpecs.
		b.row().cells(inn, city, f.field(ServiceSupplierCompanyMeta.Field.FederalRegisterNumber)).newline();
		b.row().cell(kpp.label()).cell(kpp.editor()).join(5).fixed(kpp.viewer()).unrelated().fixed(phone.viewerLabel()).fixed(phone.viewer()).end()
			.cell(phone.label()).cellSpan(3, phone.editor())
			.newline();
	}
	
	private String companyColSpecs() {
		// Three label/field pairs, matching the widest company row.
		return "$label, $lcgap, $field,   $fgap,   $label, $lcgap, $field,   $fgap,   $label, $lcgap, $field";
	}

	@Override
	public String getHint(ServiceSupplierMeta.Field field) {
		switch (field) {
		// Only the code field has a hint; every other field gets an empty string.
		case Code: return Dict.$("code");
		default: return "";
		}
	}
}
