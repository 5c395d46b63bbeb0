/*
 * Tree catalog form for Adv entries: it builds an AdvTree bound to this form's conn method and
 * sets a minimum width of 500.
 */
package customer;

import catalog.CatalogTree;
import catalog.TreeCatalogForm;

import customer.model.Adv;

public class AdvForm extends TreeCatalogForm<Adv> {

    @Override
    protected CatalogTree<Adv> createCatalogTree () {
        return new AdvTree(this::conn);
    }

    @Override
    protected String addSubnodeLabel (String name) {
        return Dict.$("addInside", name);
    }

    @Override
    public int getMinWidth () {
        return 500;
    }
}
