/*
 * Form that hosts a CustomerGroupTree, passing it this form's connection supplier, and supplies a
 * width and a subgroup label.
 */
package customer;

import catalog.CatalogTree;
import catalog.TreeCatalogForm;

import customer.model.CustomerGroup;

public class CustomerGroupsForm extends TreeCatalogForm<CustomerGroup> {
  @Override protected CatalogTree<CustomerGroup> createCatalogTree () {
    return new CustomerGroupTree(this::conn);
  }

  @Override public int getMinWidth () {
    return 400;
  }

  @Override protected String addSubnodeLabel (String name) {
    return Dict.$("addSubgroupIn", name);
  }
}
