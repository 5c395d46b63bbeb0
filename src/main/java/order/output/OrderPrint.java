/*
 * Base for printing one order through a template. A subclass supplies the datasource and may
 * override the template name and output format. buildReport chains the output directory lookup,
 * datasource loading, choice of report builder and the free-edition check. print opens the
 * resulting file, while save falls back to the default directory for saved reports. Helpers give
 * subclasses tourists, order costs, currency exchange into the national currency and a QR-code
 * image source.
 */
package order.output;

import agent.order.OrderCostFinder;
import agent.order.OrderCosts;

import base.reporting.dao.DocumentOutputPathsDao;
import base.reporting.model.PrintDocumentType;
import base.templates.TemplateOps;

import common.base.Money;
import common.base.util.OptionalUtils;
import common.db.Conn;
import common.db.SqlSelect;

import core.AppCore;
import core.financial.CurrencyRateProvider;
import core.financial.FinancialFunctionCalculator;
import core.forms.Form;

import financial.invoice.QRCodeGenerator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import order.Dict;

import report.GeneratedReport;
import report.OutputFormat;
import report.ReportApi;
import report.ReportUtils;
import report.WordReportBuilder;
import report.model.BasicDatasource;
import report.model.Datasource;
import report.model.TableDatasource;
import report.output.ExcelReportBuilder;

import util.AppStarter;
import util.CurrencyUtils;
import util.Messenger;

public abstract class OrderPrint {

	protected final String customTemplate;
	protected final Conn conn;
	/**
	 * Not final because setOrderId lets one instance be reused for other orders; every loader
	 * below reads the current value.
	 */
	protected int orderId;
	protected final Form form;
	/**
	 * Only ever set to true, through useCurrentFinGuarantee(); it is never cleared.
	 */
	protected boolean useCurrentFinGuarantee;

	protected OrderPrint(String customTemplate, int orderId, Conn conn, Form form) {
		this.customTemplate = customTemplate;
		this.orderId = orderId;
		this.conn = conn;
		this.form = form;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	/**
	 * The default is empty, which makes getTemplatePath yield just "agent/" unless a custom
	 * template is set.
	 */
	protected String getTemplate() {
		return "";
	}

	public abstract Datasource getDatasource() throws SQLException;

	protected OutputFormat getFormat() {
		return OutputFormat.EXCEL;
	}

	public void print() throws SQLException, IOException {
		buildReport().ifPresent(AppStarter::open);
	}

	public Optional<File> buildReport() throws SQLException, IOException {
		// With no configured directory this fallback supplies nothing, so the builder receives an
		// empty directory.
		return buildReport(Optional.empty(), Optional::empty);
	}

	public Optional<File> save(Optional<String> outputName) throws SQLException, IOException {
		return buildReport(outputName, () -> Optional.of(ReportUtils.defaultOutputDirectoryForSaved()));
	}

	private Optional<File> buildReport(Optional<String> outputName, Supplier<Optional<File>> fallbackOutputDir)
			throws SQLException, IOException {
		// The directory configured for order documents is used when present; otherwise the
		// fallback supplier is asked.
		Optional<File> outputDir = OptionalUtils.orElse(DocumentOutputPathsDao.getOutputDir(PrintDocumentType.Orders, conn),
				fallbackOutputDir);
		return checkProTemplate(getReportApi(getDatasource()).build(outputDir, outputName));
	}

	private Optional<File> checkProTemplate(GeneratedReport generated) {
		// A report built from a pro template is withheld in the free edition. The user gets a
		// message and callers receive an empty result, so print opens nothing.
		if (generated.isPro() && AppCore.isFree()) {
			Messenger.message(Dict.$("msg.templateNotAvailableInFreeEdition"), form);
			return Optional.empty();
		}
		return generated.file();
	}

	public ReportApi getReportApi(Datasource ds) throws SQLException, IOException {
		String templatePath = getTemplatePath();
		// The template is checked before any builder is created.
		TemplateOps.check(templatePath, conn);
		ReportApi api = ReportApi.none();
		switch (getFormat()) {
		case WORD:
			// Word reports also get a QR-code image source, which requires the datasource to be a
			// BasicDatasource. Formats other than Word and Excel leave ReportApi.none().
			api = new WordReportBuilder(templatePath, ds, conn)
					.useBankCurrencyNames(isNonResident(ds))
					.useQRCode(generateQrCode((BasicDatasource) ds));
			break;
		case EXCEL:
			api = new ExcelReportBuilder(templatePath, ds, conn)
					.useBankCurrencyNames(isNonResident(ds));
			break;
		default:
			break;
		}
		return api;
	}

	protected boolean isNonResident(Datasource ds) {
		return ds.getBoolean("Нерезидент");
	}

	protected String getTemplatePath() {
		// A custom template path wins; otherwise the subclass template name is placed under
		// "agent/".
		return customTemplate != null ? customTemplate : "agent/" + getTemplate();
	}

	protected TableDatasource getTourists() throws SQLException {
		return OrderDatasourceLoader.getTouristDatasource(orderId, conn);
	}

	protected BigDecimal exchangeToNationalCurrency(BigDecimal amount, String from) {
		String to = OrderDatasourceLoader.getNationalCurrency();
		// The same currency returns the amount untouched and unrounded. An exchange that yields
		// null becomes zero before rounding.
		if (to.equals(from))
			return amount;
		var finances = new FinancialFunctionCalculator(new CurrencyRateProvider());
		BigDecimal exchanged = finances.exchange(amount, from, to, conn);
		if (exchanged == null)
			exchanged = BigDecimal.ZERO;
		return CurrencyUtils.round(exchanged);
	}

	public static String getDocumentNumber(SqlSelect orderSql) throws SQLException {
		return OrderDatasourceLoader.getDocumentNumber(orderSql, "");
	}

	public boolean hasQRCode() {
		// The test ignores case, so "agent/order/ОплатаПоQRКоду.docx" counts as having a QR code.
		return getTemplatePath().toUpperCase().contains("QR");
	}

	protected OrderCosts getOrderCosts() throws SQLException {
		return new OrderCostFinder(orderId, conn).getOrderCosts();
	}

	private Function<Integer, BufferedImage> generateQrCode(BasicDatasource ds) {
		// All fields are read now, while the builder is configured, so the returned function
		// captures these values. Each call builds a new generator for the given id. The payment
		// sum must be a BigDecimal.
		String senderName = ds.getString("Фирма");
		String senderBillNo = ds.getString("РасчетныйСчет");
		String receiverBank = ds.getString("Банк");
		String receiverBic = ds.getString("БИК");
		String receiverBillNo = ds.getString("КоррСчет");
		String receiverKpp = ds.getString("КПП");
		String receiverTin = ds.getString("ИНН");
		String purpose = ds.getString("НазначениеПлатежа");
		Money sum = Money.valueOf((BigDecimal) ds.getValue("СуммаПлатежа"));
		return id -> new QRCodeGenerator(senderName, senderBillNo, receiverBank, receiverBic, receiverBillNo,
				receiverKpp, receiverTin, sum, purpose).generate(id);
	}

	public void useCurrentFinGuarantee() {
		useCurrentFinGuarantee = true;
	}
}
