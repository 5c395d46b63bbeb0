/*
 * Fills the CatalogTree hooks for Adv entries: the root entry, templates for new first-level and
 * child entries, localized labels and messages, the object name and the DAO. New entries come in
 * with id 0, and the withId and withName hooks return updated copies.
 */
package customer;

import catalog.CatalogTree;

import common.db.Conn;

import customer.dao.AdvDao;
import customer.model.Adv;

import java.util.function.Supplier;

public class AdvTree extends CatalogTree<Adv> {
    
    /**
     * Static factory, identical to calling the public constructor.
     */
    public static AdvTree create (Supplier<Conn> connFactory) {
        return new AdvTree(connFactory);
    }

    public AdvTree(Supplier<Conn> conn) {
        super(conn);
    }

    @Override
    protected Adv root () {
        // The root is the shared Adv.undefined constant, not a newly created record.
        return Adv.undefined;
    }

    @Override
    public String addFirstLevelLabel () {
        return Dict.$("addAdv");
    }

    @Override
    protected String addSubnodeLabel () {
        return Dict.$("addSubAdv");
    }

    @Override
    protected String selectNodeMessage () {
        return Dict.$("selectAdv");
    }

    @Override
    protected String removeChildrenFirstMessage () {
        return Dict.$("msg.removeSubAdvFirst");
    }

    @Override
    protected Adv createModel () {
        // A first-level template has id 0 and 0 as the third argument; a child template differs
        // only in its label and in passing parent.id there instead.
        return new Adv(0, Dict.$("newAdv"), 0, 0);
    }

    @Override
    protected Adv createChildModel (Adv parent) {
        return new Adv(0, Dict.$("newSubAdv"), parent.id, 0);
    }

    @Override
    protected Adv withName (String name, Adv entry) {
        // Returns whatever Adv.withName gives back, so the tree works with the result and not with
        // the passed entry.
        return entry.withName(name);
    }

    @Override
    protected String foundRefsMsg (int refsCount) {
        return Dict.$("msg.foundRefToAdv", refsCount);
    }

    @Override
    protected String confirmRemove () {
        return Dict.$("msg.confirmAdvRemove");
    }

    @Override
    protected String suggestTransferToParent (String msg) {
        return Dict.$("msg.transferRefsToParentAdv", msg);
    }

    @Override
    public String objectName () {
        // This literal is returned unchanged as the catalog's object name.
        return "order_advertising";
    }

    @Override
    protected Adv withId (int id, Adv entry) {
        return entry.withId(id);
    }

    @Override
    protected AdvDao createDao() {
        return new AdvDao();
    }
}
