/*
 * Transaction and print actions for a cash receipt document stored in the pko table.
 * makeTransaction posts the receipt into the reg_accounts register through
 * RegAccountsTransactions, with both the amount and the equivalent amount negated. getDatasource
 * builds one row of print data for the receipt template. It selects document, legal entity,
 * cashier office, payer, order and amount columns under the template's field names, then adds
 * computed values: document number, formatted date, order number, the national-currency amount in
 * figures and in words, the payer name and, when it differs from the national currency, the
 * equivalent amount. Camp program fields are added only when the camp feature is on.
 */
package financial.receipt;

import base.reporting.model.PrintDocumentType;

import bl.Configuration;

import common.base.util.StringUtils;
import common.db.SqlSelect;

import core.AppCore;

import document.DocumentFormAdapter;

import financial.DocumentStateListener;
import financial.FinancialDocumentActionsWithPrinting;
import financial.RegAccountsTransactions;

import java.math.BigDecimal;
import java.sql.SQLException;

import order.output.OrderDatasourceLoader;
import order.output.OrderPrint;

import report.model.BasicDatasource;
import report.model.RowDatasource;

import schema.SchemaUtils;

import util.Curr;

public class PKO extends FinancialDocumentActionsWithPrinting {
	private static final String TEMPLATE = "agent/financial/ПКО.xls";

	public PKO( DocumentFormAdapter form, DocumentStateListener listener ) {
		super( form, listener );
	}

	@Override
	protected void makeTransaction() throws SQLException {
		// Both amounts are negated, so a receipt of 100 is posted to the register as -100. The
		// analytics type is passed through transformOffset to map its value from the pko column to
		// the reg_accounts column, while analytics2 always uses the traveler_order_services
		// offset.
		RegAccountsTransactions.SELF.move( conn, document.getChangelogSession(), document.getJavaDate( "date" ), document.getId(), "pko",
				document.getInt( "legal_entity" ), document.getInt( "payer" ), document.getInt( "payer_type" ),
				document.getInt( "analytics" ), SchemaUtils.transformOffset( document.getInt( "analytics_type" ), "pko", "analytics", "reg_accounts", "analytics" ),
				document.getInt( "analytics2" ), SchemaUtils.getOffset( "reg_accounts", "analytics2", "traveler_order_services" ),
				document.getBigDecimal( "amount" ).negate(), document.getInt( "curr" ),
				document.getBigDecimal( "equiv_amount" ).negate(), document.getInt( "equiv_curr" ) );
	}

	@Override
	protected PrintDocumentType printDocumentType() {
		return PrintDocumentType.Pko;
	}

	@Override
	protected String getTemplate() {
		return TEMPLATE;
	}

	@Override
	public BasicDatasource getDatasource() throws SQLException {
		String nationalCurrencyCode = Configuration.getNationalCurrencyCode();
		SqlSelect q = new SqlSelect( "pko", conn );
		q.select( "id" );
		q.select( "number" );
		q.select( "date" ).as( "ДатаСокр" );
		q.select( "legal_entity.legal_name" ).as( "Организация" );
		q.select( "legal_entity.chief_accountant" ).as( "ГлавныйБухгалтер" );
		q.select( "legal_entity.legal_address" ).as( "ЮрАдрес" );
		q.select( "legal_entity.ogrn" ).as( "ОГРН" );
		q.select( "legal_entity.payer_info" ).as("ИнформацияОПлательщике");
		q.select( "author.name" ).as( "Кассир" );
		q.select( "author.office.address" ).as( "АдресОфиса" );
		q.select( "author.office.phone" ).as( "Телефон" );
		q.select( "author.office.fax" ).as( "Факс" );
		q.select( "author.office.city.name" ).as("Город");
		// Names from both possible payer tables are selected; getPayer chooses between them.
		q.select( "payer:contractors.name" );
		q.select( "payer:customers.name" );
		q.select( "payer:customers.id_number" ).as( "ИдентификационныйНомер" );
		q.select( "person" ).as( "ПринятоОт" );
		q.select( "description" ).as( "Основание" );
		q.select( "analytics.manager.name" ).as( "Менеджер" );
		q.select( "analytics.id" );
		q.select( "analytics.number" );
		q.select( "analytics.countries" ).as("Страны");
		q.select( "analytics.from_date" ).as("НачалоТура");
		q.select( "analytics.until_date" ).as("КонецТура");
		// The same feature check guards the abbreviation step further down, which reads one of
		// these camp values.
		if (AppCore.featuresCamp()) {
			q.select( "analytics.camp_program_booking.program_dates.camp_program.name" ).as("Лагерь.Программа");
			q.select( "analytics.camp_program_booking.program_dates.name" ).as("Лагерь.Смена");
			q.select( "analytics.camp_program_booking.name" ).as("Лагерь.Ребенок");
		}
		q.select( "amount" );
		q.select( "curr" );
		q.select( "curr.name" );
		q.select( "equiv_amount" );
		q.select( "equiv_curr" );
		q.select( "equiv_curr.name" );
		q.select( "amount_nc" );
		q.select( "comment" ).as( "Комментарий" );
		q.condition( "id", document.getId() );
		
		RowDatasource datasource = RowDatasource.createWithNext( q );
		// Values set here use keys the template expects in addition to the selected columns.
		datasource.setValue( "НомерДокумента", OrderPrint.getDocumentNumber( q ) );
		datasource.setValue( "Дата", formatDate( q.getJavaDate( "date" ) ) );
		datasource.setValue( "НомерЗаявки", OrderDatasourceLoader.getDocumentNumber( q, "analytics." ) );

		BigDecimal currency;
		// The printed sum is always in national currency: the amount itself when the document
		// currency is national, otherwise the stored amount_nc. For example, a receipt of 100 in a
		// foreign currency with amount_nc 9000 prints 9000.
		if ( Configuration.getNationalCurrencyId() == q.getInt( "curr" ) ) {
			currency = q.getCurrency( "amount" );
		} else {
			currency = q.getCurrency( "amount_nc" );
		}
		datasource.setValue( "Сумма", Curr.formatShortName( currency, nationalCurrencyCode ) );
		// The same national-currency sum is written out in words for the template.
		datasource.setValue( "СуммаПрописью", Curr.inWords( currency, nationalCurrencyCode, true, false ) );
		datasource.setValue( "Плательщик", getPayer( q ) );
		
		if (AppCore.featuresCamp()) {
			// Replaces the child's name with its initials-abbreviated form.
			datasource.setValue("Лагерь.Ребенок", StringUtils.abbreviateInitials(datasource.getString("Лагерь.Ребенок")));
		}
		
		String equivCurrencyCode = q.getString( "equiv_curr.name" );
		// The equivalent line is set only when the equivalent currency differs from the national
		// one; when they match, the key stays unset.
		if ( !nationalCurrencyCode.equals( equivCurrencyCode ) ) {
			datasource.setValue( "Эквивалент", Curr.formatShortName( q.getCurrency( "equiv_amount" ), equivCurrencyCode ) );
		}
		
		return datasource;
	}

	private String getPayer( SqlSelect q ) throws SQLException {
		String payerName = q.getString( "payer:contractors.name" );
		// Falls back to the customer name when the contractor name is empty; if both are empty, an
		// empty string is returned.
		if ( "".equals( payerName ) ) {
			payerName = q.getString( "payer:customers.name" );
		}
		return payerName;
	}

}
