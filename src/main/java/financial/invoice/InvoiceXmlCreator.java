/*
 * Builds an XML exchange message for one invoice and writes it to a file. save calls create, which
 * walks the invoice fields through an XmlBuilder chain into a Message element with a Header
 * (format, current timestamp, version) and a Body holding one customer-invoice document. Whether
 * the invoice has a corporate customer decides where the contract comes from, the counterparty's
 * full name and legal type, and which phone and email are used.
 */
package financial.invoice;

import bl.calc.EmbeddedFunctionCalculator;

import com.google.common.io.Files;

import common.date.OptDate;
import common.xml.XmlBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

import tourism.model.LegalEntity;

public class InvoiceXmlCreator {

	private final Invoice inv;

	public InvoiceXmlCreator(Invoice inv) {
		this.inv = inv;
	}

	private Document create() {
		// Contract details come from the corporate customer's contract when a corporate customer
		// is present, giving an empty number and no date if it has no contract; otherwise they
		// come from the order's number and date.
		String contractNumber;
		OptDate contractDate;
		if (inv.corporateCustomer.isPresent()) {
			contractNumber = inv.corporateCustomerContract.map(x -> x.number).orElse("");
			contractDate = inv.corporateCustomerContract.map(x -> x.date).orElse(OptDate.noDate());
		} else {
			contractNumber = inv.order.number;
			contractDate = inv.order.date;
		}

		String msgUri = "http://www.1c.ru/SSL/Exchange/Message";
		Namespace msg = Namespace.getNamespace("msg", msgUri);
		Namespace xs = Namespace.getNamespace("xs",
				"http://www.w3.org/2001/XMLSchema");
		Namespace xsi = Namespace.getNamespace("xsi",
				"http://www.w3.org/2001/XMLSchema-instance");
		Namespace ns = Namespace.getNamespace("http://v8.1c.ru/edi/edi_stnd/EnterpriseData/1.4");

		XmlBuilder b = new XmlBuilder("Message", msg, xs, xsi);
		b.elem("Header", msg).children()
			.elem("Format", msg).content("http://v8.1c.ru/edi/edi_stnd/EnterpriseData/1.4")
			.elem("CreationDate", msg).content(LocalDateTime.now())
			.elem("AvailableVersion", msg).content("1.4")
		.end();

		// Body stays open until b.end() after the document, and every children() below needs a
		// matching end(), or later elements land at the wrong depth.
		b.elem("Body", ns).children();
		b.elem("Документ.СчетПокупателю").children()
			.elem("КлючевыеСвойства").children()
				.elem("Дата").content(inv.date)
				.elem("Номер").content(inv.number)
				.elem("Организация").children()
					.elem("ИНН").content(inv.legalEntity.inn)
					.elem("КПП").content(inv.legalEntity.kpp)
					.elem("Наименование").content(
							((LegalEntity) inv.legalEntity).name)
					.elem("НаименованиеПолное").content(inv.legalEntity.fullName())
					.elem("НаименованиеСокращенное").content(inv.legalEntity.legalName)
					.elem("ЮридическоеФизическоеЛицо")
						.content("ЮридическоеЛицо")
					.end()
				.end()
				.elem("Валюта").children()
					.elem("Код").content(inv.curr.code)
					.elem("Наименование").content(inv.curr.name())
				.end()
				.elem("Сумма").content(inv.amount)
				.elem("Контрагент").children()
					.elem("ИНН").content(inv.billingInfo.inn)
					.elem("КПП").content(inv.billingInfo.kpp)
					.elem("Наименование").content(inv.buyer)
					.elem("НаименованиеПолное").content(
							inv.corporateCustomer.isPresent() ?
									EmbeddedFunctionCalculator.propertyFullName(inv.buyer) : "")
					.elem("ЮридическоеФизическоеЛицо").content(
							inv.corporateCustomer.isPresent() && !inv.privateEntrepreneur ?
									"ЮридическоеЛицо" : "ФизическоеЛицо")
					.elem("Адрес").content(inv.billingInfo.address)
					.elem("Телефон").content(phone())
					.elem("Email").content(email())
				.end()
				.elem("Договор").children(el -> {
					// Needs both a non-empty number and a present date; otherwise Договор is
					// written with no children, as for a corporate customer without a contract.
					if (!contractNumber.isEmpty() && contractDate.isPresent()) {
						el.elem("Номер").content(contractNumber)
							.elem("Дата").content(contractDate.orNull());
					}
				})
				.elem("БанковскийСчетОрганизации").children()
					.elem("Банк").children()
						.elem("БИК").content(inv.legalEntity.bik)
						.elem("КоррСчет").content(inv.legalEntity.bankCorrespondentAccount)
						.elem("Наименование").content(inv.legalEntity.bank)
					.end()
					.elem("НомерСчета").content(inv.legalEntity.settlementAccount)
				.end()
				.elem("Услуги").children(el -> {
					// With no entries, a single line numbered 1 is built from the invoice itself,
					// and its sum adds the discount back: amount 900 with discount 100 gives 1000.
					if (inv.entries.isEmpty()) {
						el.elem("Строка").children()
							.elem("НомерСтрокиДокумента").content(1)
							.elem("Номенклатура").children()
								.elem("Наименование").content(inv.description)
							.end()
							.elem("Количество").content(inv.quantity)
							.elem("Сумма").content(inv.amount.add(inv.discount))
						.end();
					} else {
						// Each entry becomes one line that keeps its own number, in list order.
						inv.entries.forEach(entry -> {
							el.elem("Строка").children()
								.elem("НомерСтрокиДокумента").content(entry.number)
								.elem("Номенклатура").children()
									.elem("Наименование").content(entry.name)
								.end()
								.elem("Количество").content(entry.quantity)
								.elem("Сумма").content(entry.amount)
							.end();
						});
					}
				})
				.elem("Комментарий").content(inv.comment)
				.elem("ДополнительныеРеквизиты").children(el -> {
					// Written only for a non-zero discount. The property name is the contract's
					// commission type, or Скидка when there is no contract, and ЗначениеСвойства
					// sits beside Свойство, not inside it.
					if (inv.discount.notZero()) {
						String discType = inv.corporateCustomerContract
								.map(x -> x.commissionType.toString())
								.orElse("Скидка");

						el.elem("Свойство").children()
							.elem("Наименование").content(discType)
						.end();

						el.elem("ЗначениеСвойства").content(inv.discount);
					}
				}).end();

		b.end();
		Element el = b.build();
		return new Document(el);
	}

	/**
	 * Uses the corporate customer's phone when one is present, otherwise the private customer's,
	 * and gives an empty string when the chosen one is absent.
	 */
	private String phone() {
		return inv.corporateCustomer.isPresent()
				? inv.corporateCustomer.map(x -> x.phone).orElse("")
				: inv.customer.map(x -> x.phone).orElse("");
	}

	/**
	 * Makes the same choice as phone, for the email address.
	 */
	private String email() {
		return inv.corporateCustomer.isPresent()
				? inv.corporateCustomer.map(x -> x.email).orElse(	"")
				: inv.customer.map(x -> x.email).orElse("");
	}

	/**
	 * Builds the document before touching the disk and creates missing parent directories. It then
	 * writes pretty-printed XML over any existing file, and the stream is closed even if output
	 * fails.
	 */
	public void save(File f) throws IOException {
		Document d = create();
		Files.createParentDirs(f);
		XMLOutputter xml = new XMLOutputter(Format.getPrettyFormat());
		try (FileOutputStream out = new FileOutputStream(f)) {
			xml.output(d, out);
		}
	}

}
