/*
 * Back-fills three per-order digests on traveler_order: a services entry in the values string,
 * built from the order's package service types, and JSON lists of customer invoices and of
 * supplier invoices. The service step skips cancelled orders and orders whose values already
 * contain "services:". The invoice steps read only invoices of orders whose digest column is an
 * empty string. Each step first gathers rows into a map keyed by order id, then writes one batched
 * update.
 */
package agent.patch;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import common.base.json.JsonBuilder;
import common.base.util.Log;
import common.db.SqlSelect;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

import order.TravelerOrderState;
import order.dao.InvoiceBriefDao;
import order.model.InvoiceBrief;
import order.service.OrderServiceType;

import patch.Patch;

import util.sql.SqlUpdate;

public class Patch160804_ServiceTypes_InvoicesDigest extends Patch {

    public void run() throws SQLException {
        createServiceTypes();
        createInvoicesDigest();
        createSupplierInvoicesDigest();
    }

    private void createServiceTypes() throws SQLException {
        SqlSelect sel = new SqlSelect("traveler_order_package_services", conn);
        sel.distinct();
        sel.select("service.traveler_order");
        sel.select("type");
        sel.not("service.traveler_order.state", TravelerOrderState.Cancelled);
        // Distinct (order, service type) pairs for orders that are not cancelled, grouped by order
        // id.
        Multimap<Integer,Integer> orderServices = sel.getIntToIntMultimap();

        sel = new SqlSelect("traveler_order", conn);
        sel.select("id");
        sel.select("values");
        sel.not("state", TravelerOrderState.Cancelled);
        Map<Integer,String> orders = sel.getIntToString();

        SqlUpdate upd = new SqlUpdate("traveler_order", conn).disableChangelog();
        for (Map.Entry<Integer,String> entry : orders.entrySet()) {
            int id = entry.getKey();
            String values = entry.getValue();
            // Orders without services, or with an existing services entry, are skipped, so a rerun
            // does not append a second entry.
            if (orderServices.containsKey(id) && !values.contains("services:")) {
                String svcString = getServicesString(orderServices.get(id));
                // Entries are comma-separated: values "a:1" becomes "a:1,services:" followed by
                // the symbols, while an empty string becomes just "services:" plus the symbols.
                if (!values.isEmpty())
                    values += ",";
                values += "services:" + svcString;
                upd.set("values", values);
                upd.condition("id", id);
                upd.addBatch();
            }
        }
        int updated = upd.update();

        Log.info("Created " + updated + " service types", getClass());
    }

    /**
     * Appends the symbol of every OrderServiceType whose id is in ids. Symbols follow the enum's
     * declaration order rather than the order of ids, and unknown ids add nothing.
     */
    private String getServicesString(Collection<Integer> ids) {
        StringBuilder sb = new StringBuilder();
        for (OrderServiceType type : OrderServiceType.values())
            if (ids.contains(type.id))
                sb.append(type.symbol);
        return sb.toString();
    }

    private void createInvoicesDigest() throws SQLException {
        Multimap<Integer,InvoiceBrief> orderInvoices = ArrayListMultimap.create();
        SqlSelect sel = InvoiceBriefDao.selectInvoiceBrief(conn);
        sel.select("order");
        // Only orders whose invoices digest is still empty are read, so orders that already have
        // one are not rewritten.
        sel.condition("order.invoices", "");
        while (sel.next()) {
            int id = sel.getInt("order");
            InvoiceBrief inv = InvoiceBriefDao.invoiceBriefModel(sel);
            orderInvoices.put(id, inv);
        }

        SqlUpdate upd = new SqlUpdate("traveler_order", conn);
        for (int order : orderInvoices.keySet()) {
            JsonBuilder json = new JsonBuilder();
            // All invoice briefs of one order go into a single JSON object under the field
            // "invoices".
            json.field("invoices", InvoiceBrief.toJsonList(orderInvoices.get(order)));
            upd.set("invoices", json.toString());
            upd.condition("id", order);
            upd.addBatch();
        }
        int updated = upd.update();

        Log.info("Created " + updated + " invoice digests", getClass());
    }

    private void createSupplierInvoicesDigest() throws SQLException {
        Multimap<Integer,InvoiceBrief> orderInvoices = ArrayListMultimap.create();
        SqlSelect sel = InvoiceBriefDao.selectSupplierInvoiceBrief(conn);
        sel.select("order_service.traveler_order");
        // Works like the customer digest, but the order is reached through order_service.
        sel.condition("order_service.traveler_order.supplier_invoices", "");
        while (sel.next()) {
            int id = sel.getInt("order_service.traveler_order");
            InvoiceBrief inv = InvoiceBriefDao.invoiceBriefModel(sel);
            orderInvoices.put(id, inv);
        }

        SqlUpdate upd = new SqlUpdate("traveler_order", conn);
        for (int order : orderInvoices.keySet()) {
            JsonBuilder json = new JsonBuilder();
            // The JSON field is named "invoices" here too; only the target column differs,
            // supplier_invoices.
            json.field("invoices", InvoiceBrief.toJsonList(orderInvoices.get(order)));
            upd.set("supplier_invoices", json.toString());
            upd.condition("id", order);
            upd.addBatch();
        }
        int updated = upd.update();

        Log.info("Created " + updated + " supplier invoice digests", getClass());
    }
}
