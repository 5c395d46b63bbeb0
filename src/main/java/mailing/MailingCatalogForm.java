/*
 * Catalog form for mailings whose behaviour all comes unchanged from CatalogForm.
 */
package mailing;

import catalog.CatalogForm;

public class MailingCatalogForm extends CatalogForm {

}
