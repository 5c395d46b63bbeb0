/*
 * Persists supplier invoices in supplier_invoice through the Dao.Persisted hooks. insert writes a
 * new row, update writes only changed columns, and select with model builds full SupplierInvoice
 * objects carrying joined order, supplier and payment data. The persisted hook then refreshes the
 * order's invoice digest. Two methods turn an invoice into a payment document,
 * settlement_account_off or rko, and post it to RegAccountsTransactions inside one transaction.
 * Static helpers list an order service's non-cancelled invoices and copy a stored file to a temp
 * file.
 */
package financial.dao;

import bl.BL;

import changelog.ChangelogSession;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import common.base.AppParams;
import common.base.Currency;
import common.base.HasId;
import common.base.date.DateUtils;
import common.base.util.Log;
import common.db.Conn;
import common.db.SqlSelect;

import core.model.User;

import dao.Dao;

import financial.PaymentForm;
import financial.RegAccountsTransactions;
import financial.invoice.Invoice;
import financial.model.BaseSupplierInvoice;
import financial.model.SupplierInvoice;
import financial.model.TransactionInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import order.dao.InvoiceBriefDao;
import order.model.BilledOrder;
import order.tourist.TouristUtils;

import tourism.model.LegalEntityBase;
import tourism.model.Supplier;

import common.base.IdName;
import util.sql.SqlUpdate;

public class SupplierInvoiceDao extends Dao.Persisted<SupplierInvoice> {

	/**
	 * Optional date and due date are written only when present, and a given file is stored
	 * together with its base name in filename. Bank transaction and payment fields are not written
	 * on insert. An IOException from reading the file is rethrown as SQLException with the file
	 * path, so callers handle a single exception type.
	 */
	@Override
	protected int insert(SupplierInvoice entity, Conn conn) throws SQLException {
		try {
			SqlUpdate q = new SqlUpdate("supplier_invoice", conn);
			q.setNew("number", entity.number);
			entity.date.ifPresent(v -> q.set("date", v));
			q.setNew("state", entity.state);
			q.setNew("author", entity.author);
			q.setNew("legal_entity", entity.legalEntity);
			entity.dueDate.ifPresent(v -> q.set("due_date", v));
			q.setNew("supplier", entity.supplier);
			q.setNew("order_service", entity.service);
			q.setNew("amount", entity.amount);
			q.setNew("curr", entity.curr);
			q.setNew("equiv_amount", entity.equivAmount);
			q.setNew("equiv_curr", entity.equivCurr);
			q.setNew("comment", entity.comment);
			if (entity.file.isPresent()) {
				q.set("file", entity.file.get());
				q.setNew("filename", entity.file.get().getName());
			}
			return q.inserted();
		} catch (IOException e) {
			throw new SQLException("File read error: " + entity.file.map(File::getAbsolutePath).orElse(""), e);
		}
	}

	/**
	 * Each column is written only when it differs from old, and the row is found by old.id. A
	 * newly attached file overwrites both file and filename; without one, only a changed filename
	 * is written and the stored file contents stay as they are.
	 */
	@Override
	protected void update(SupplierInvoice o, SupplierInvoice old, Conn conn) throws SQLException {
		try {
			SqlUpdate q = new SqlUpdate("supplier_invoice", conn);
			q.setIfChanged("number", o.number, old.number);
			q.setIfChanged("date", o.date, old.date);
			q.setIfChanged("state", o.state, old.state);
			q.setIfChanged("author", o.author, old.author);
			q.setIfChanged("legal_entity", o.legalEntity, old.legalEntity);
			q.setIfChanged("due_date", o.dueDate, old.dueDate);
			q.setIfChanged("supplier", o.supplier, old.supplier);
			q.setIfChanged("order_service", o.service, old.service);
			q.setIfChanged("amount", o.amount, old.amount);
			q.setIfChanged("curr", o.curr, old.curr);
			q.setIfChanged("equiv_amount", o.equivAmount, old.equivAmount);
			q.setIfChanged("equiv_curr", o.equivCurr, old.equivCurr);
			q.setIfChanged("comment", o.comment, old.comment);
			// An absent transaction maps to 0 on both sides, so removing a linked transaction
			// writes 0 to the column.
			q.setIfChanged("bank_account_transaction", o.bankAccountTransaction.map(t -> t.id).orElse(0).intValue(), old.bankAccountTransaction.map(t -> t.id).orElse(0).intValue());
			q.setIfChanged("payment_document", o.paymentDocumentId, old.paymentDocumentId);
			q.setIfChanged("payment_method", o.paymentMethod, old.paymentMethod);
			q.setIfChanged("payment_date", o.paymentDate, old.paymentDate);
			if (o.file.isPresent()) {
				q.set("filename", o.file.get().getName());
				q.set("file", o.file.get());
			} else if (!o.filename.equals(old.filename)) {
				q.set("filename", o.filename);
			}
			q.updateWithId(old.id);
		} catch (IOException e) {
			throw new SQLException("File read error: " + o.file.map(File::getAbsolutePath).orElse(""), e);
		}
	}

	/**
	 * Column names here must match those read in model; the tourist counts are read back through
	 * the aliases num_tourists, adults and children.
	 */
	@Override
	public SqlSelect select(Conn conn) {
		SqlSelect q = new SqlSelect("supplier_invoice", conn);
		q.select("id");
		q.select("number");
		q.select("date");
		q.select("author");
		q.select("author.name");
		q.select("legal_entity");
		q.select("legal_entity.name");
		q.select("legal_entity.legal_name");
		q.select("state");
		q.select("supplier");
		q.select("supplier.name");
		q.select("order_service");
		q.select("order_service.traveler_order");
		q.select("order_service.traveler_order.number");
		q.select("order_service.traveler_order.date");
		q.select("order_service.traveler_order.from_date");
		q.select("order_service.traveler_order.until_date");
		q.select("order_service.traveler_order.legal_entity");
		q.select("order_service.traveler_order.legal_entity.name");
		q.select("order_service.traveler_order.legal_entity.legal_name");
		q.select("order_service.traveler_order.countries");
		q.select("order_service.traveler_order.first_traveler.tourist.name");
		q.select("order_service.traveler_order.view_order_ntourists.ntourists").as("num_tourists");
		q.select("order_service.traveler_order.adults").as("adults");
		q.select("order_service.traveler_order.children").as("children");
		q.select("order_service.traveler_order_package.confirmation_number");
		q.select("order_service.traveler_order_package.confirmation_date");
		q.select("due_date");
		q.select("amount");
		q.select("curr");
		q.select("curr.name");
		q.select("equiv_amount");
		q.select("equiv_curr");
		q.select("equiv_curr.name");
		q.select("comment");
		q.select("bank_account_transaction");
		q.select("bank_account_transaction.date");
		q.select("bank_account_transaction.document_number");
		q.select("bank_account_transaction.document_date");
		q.select("payment_document");
		q.select("payment_method");
		q.select("payment_date");
		q.select("filename");
		return q;
	}

	/**
	 * The file column is not selected, so the built invoice carries only filename and an empty
	 * file; the content is fetched separately by download. The service is built as an IdName with
	 * an empty name.
	 */
	@Override
	public SupplierInvoice model(SqlSelect s, int i) throws SQLException {
		User author = new User(s.getInt("author"), s.getString("author.name"));
		Supplier supplier = new Supplier(s.getInt("supplier"), s.getString("supplier.name"));
		// A single tourist count is derived from the adults, children and view counts by
		// TouristUtils.
		int touristsNum = TouristUtils.getNumTourists(s.getInt("adults"), s.getInt("children"), s.getInt("num_tourists"));
		BilledOrder order = new BilledOrder(
				s.getInt("order_service.traveler_order"),
				s.getString("order_service.traveler_order.number"),
				s.getOptDate("order_service.traveler_order.date"),
				new LegalEntityBase(
						s.getInt("order_service.traveler_order.legal_entity"),
						s.getString("order_service.traveler_order.legal_entity.name"),
						s.getString("order_service.traveler_order.legal_entity.legal_name")
				),
				new BilledOrder.Info(
						s.getOptDate("order_service.traveler_order.from_date"),
						s.getOptDate("order_service.traveler_order.until_date"),
						s.getString("order_service.traveler_order.countries"),
						s.getString("order_service.traveler_order.first_traveler.tourist.name"),
						touristsNum,
						s.getString("order_service.traveler_order_package.confirmation_number"),
						s.getOptDate("order_service.traveler_order_package.confirmation_date"))
		);
		Optional<TransactionInfo> transactionInfo = Optional.empty();
		// A bank_account_transaction of 0 means none is linked; missing transaction or document
		// dates default to today.
		if (s.getInt("bank_account_transaction") != 0) {
			transactionInfo = Optional.of(new TransactionInfo(s.getInt("bank_account_transaction"),
					s.getLocalDate("bank_account_transaction.date").orElseGet(DateUtils::today),
					s.getString("bank_account_transaction.document_number"),
					s.getLocalDate("bank_account_transaction.document_date").orElseGet(DateUtils::today)));
		}
		// The payment method is resolved from its stored id, with BankTransfer passed as the
		// default.
		PaymentForm paymentMethod = HasId.getById(s.getInt("payment_method"), PaymentForm.values(), PaymentForm.BankTransfer);
		return new SupplierInvoice(
				s.getInt("id"),
				s.getString("number"),
				s.getOptDate("date"),
				Invoice.State.getById(s.getInt("state")),
				author,
				new LegalEntityBase(
						s.getInt("legal_entity"),
						s.getString("legal_entity.name"),
						s.getString("legal_entity.legal_name")
				),
				s.getOptDate("due_date"),
				supplier,
				new IdName(s.getInt("order_service"), ""),
				s.getMoney("amount"),
				new Currency(s.getInt("curr"), s.getString("curr.name")),
				s.getMoney("equiv_amount"),
				new Currency(s.getInt("equiv_curr"), s.getString("equiv_curr.name")),
				order,
				s.getString("comment"),
				transactionInfo,
				s.getInt("payment_document"),
				paymentMethod,
				s.getOptDate("payment_date"),
				s.getString("filename"),
				Optional.empty()
		);
	}

	/**
	 * Within one transaction, inserts a settlement_account_off row built from the invoice and
	 * posts it to the account registers under the same ChangelogSession. On SQLException it rolls
	 * back and rethrows, and auto-commit is restored in every case. An empty paymentDate falls
	 * back to today for both the row and the posting. Returns the new row id.
	 */
	public int createSettlementAccountOff(SupplierInvoice supplierInvoice, String paymentOrderNumber, Conn conn) throws SQLException {
		conn.begin();
		try {
			ChangelogSession s = new ChangelogSession();
			SqlUpdate q = new SqlUpdate("settlement_account_off", conn);
			q.setChangelogSession(s);
			q.setNew("author", BL.self().getUserId());
			q.set("input_datetime", DateUtils.now());
			q.set("date", supplierInvoice.paymentDate.orElse(DateUtils::today));
			q.setNew("legal_entity", supplierInvoice.legalEntity);
			q.setNew("recipient", supplierInvoice.supplier);
			q.setNew("analytics", supplierInvoice.order);
			q.setNew("analytics2", supplierInvoice.service.id);
			q.setNew("amount", supplierInvoice.amount);
			q.setNew("curr", supplierInvoice.curr);
			q.setNew("equiv_amount", supplierInvoice.equivAmount);
			q.setNew("equiv_curr", supplierInvoice.equivCurr);

			q.setNew("supplier_invoice", supplierInvoice.id);
			q.setNew("payment_order_number", paymentOrderNumber);
			// Unlike date above, payment_order_date is set from the Optional as is, with no
			// fallback to today.
			q.set("payment_order_date", supplierInvoice.paymentDate);
			// The id must exist before posting, because move refers to the document by this id and
			// the table name.
			int id = q.inserted();
			RegAccountsTransactions.SELF.move(conn, s, DateUtils.toJavaDate(supplierInvoice.paymentDate.orElse(DateUtils::today)), id,
					"settlement_account_off", supplierInvoice.legalEntity.getId(), supplierInvoice.supplier.id, 0,
					supplierInvoice.order.id, 0, supplierInvoice.service.id, 0, supplierInvoice.amount.toBigDecimal(), supplierInvoice.curr.getId(),
					supplierInvoice.equivAmount.toBigDecimal(), supplierInvoice.equivCurr.getId());
			conn.commit();
			return id;
		} catch (SQLException e) {
			conn.rollback();
			throw e;
		} finally {
			conn.restoreAutoCommit();
		}
	}

	/**
	 * Same transaction and posting pattern as createSettlementAccountOff, writing to rko with
	 * recipient_type 0 and without the payment order number and date.
	 */
	public int createRko(SupplierInvoice supplierInvoice, Conn conn) throws SQLException {
		conn.begin();
		try {
			ChangelogSession s = new ChangelogSession();
			SqlUpdate q = new SqlUpdate("rko", conn);
			q.setChangelogSession(s);
			q.setNew("author", BL.self().getUserId());
			q.set("input_datetime", DateUtils.now());
			q.set("date", supplierInvoice.paymentDate.orElse(DateUtils::today));
			q.setNew("legal_entity", supplierInvoice.legalEntity);
			q.setNew("recipient", supplierInvoice.supplier);
			q.setNew("recipient_type", 0);
			q.setNew("analytics", supplierInvoice.order);
			q.setNew("analytics2", supplierInvoice.service.id);
			q.setNew("amount", supplierInvoice.amount);
			q.setNew("curr", supplierInvoice.curr);
			q.setNew("equiv_amount", supplierInvoice.equivAmount);
			q.setNew("equiv_curr", supplierInvoice.equivCurr);
			q.setNew("supplier_invoice", supplierInvoice.id);
			int id = q.inserted();
			RegAccountsTransactions.SELF.move(conn, s, DateUtils.toJavaDate(supplierInvoice.paymentDate.orElse(DateUtils::today)), id,
					"rko", supplierInvoice.legalEntity.getId(), supplierInvoice.supplier.id, 0,
					supplierInvoice.order.id, 0, supplierInvoice.service.id, 0, supplierInvoice.amount.toBigDecimal(), supplierInvoice.curr.getId(),
					supplierInvoice.equivAmount.toBigDecimal(), supplierInvoice.equivCurr.getId());
			conn.commit();
			return id;
		} catch (SQLException e) {
			conn.rollback();
			throw e;
		} finally {
			conn.restoreAutoCommit();
		}
	}

	/**
	 * Brief invoice list for one order service, skipping cancelled invoices and ordered by date,
	 * then number.
	 */
	public static List<BaseSupplierInvoice> getInvoices(int orderServiceId, Conn conn) throws SQLException {
		SqlSelect q = new SqlSelect("supplier_invoice", conn);
		q.select("id");
		q.select("number");
		q.select("date");
		q.select("state");
		q.select("due_date");
		q.condition("order_service", orderServiceId);
		q.not("state", Invoice.State.Cancelled);
		q.orderBy("date");
		q.orderBy("number");
		return q.fetch(
				s -> new BaseSupplierInvoice(
						s.getInt("id"),
						s.getString("number"),
						s.getOptDate("date"),
						Invoice.State.getById(s.getInt("state")),
						s.getOptDate("due_date")
				)
		);
	}

	/**
	 * Copies the stored file into a new temp directory under the data directory, named with the
	 * current milliseconds, under the given name. Returns empty when no row matches or when
	 * copying fails, in which case the error is logged.
	 */
	public static Optional<File> download(int invoiceId, String name, Conn conn) throws SQLException {
		SqlSelect q = new SqlSelect("supplier_invoice", conn);
		q.select("file");
		q.condition("id", invoiceId);
		if (q.next()) {
			File tmpDir = new File(AppParams.dataDir(), "temp/si" + System.currentTimeMillis());
			File file = new File(tmpDir, name);
			try {
				// the temp directory must exist before the output stream is opened
				Files.createParentDirs(file);
				try (InputStream is = q.getInputStream("file");
				     FileOutputStream fos = new FileOutputStream(file)
				) {
					ByteStreams.copy(is, fos);
					// deleteOnExit runs in reverse order of registration, so registering the file
					// before its directory lets the directory be empty when it is deleted at JVM
					// exit.
					file.deleteOnExit();
					tmpDir.deleteOnExit();
					return Optional.of(file);
				}
			} catch (IOException e) {
				Log.write(e);
			}
		}
		return Optional.empty();
	}

	/**
	 * Recomputes the supplier invoice digest of the invoice's order, identified by invoice.order's
	 * id.
	 */
	@Override
	protected void persisted(SupplierInvoice invoice, Conn conn) throws SQLException {
		InvoiceBriefDao.updateSupplierInvoicesDigest(invoice.order.getId(), conn);
	}
}
