/*
 * Checks that an invoice's required text is filled in: the number, the legal entity name, the
 * buyer, our legal entity's BIK and settlement account, and each entry's name. Labels of the empty
 * ones are collected, then folded into at most one message, so the returned list is empty when the
 * invoice passes.
 */
package financial.invoice;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import financial.Dict;

import java.util.List;

import tourism.model.LegalEntity;

public class InvoiceValidator {

  private final Invoice inv;

  public InvoiceValidator(Invoice inv) {
    this.inv = inv;
  }

  public List<String> validate() {
    List<String> errors = Lists.newArrayList();
    List<String> emptyFields = Lists.newArrayList();

    validateNonEmpty(inv.number, Dict.$("number"), emptyFields);
    validateNonEmpty(((LegalEntity) inv.legalEntity).name, Dict.$("legalEntity"), emptyFields);
    validateNonEmpty(inv.buyer, Dict.$("buyer"), emptyFields);
    validateNonEmpty(inv.legalEntity.bik, Dict.$("bik") + " " + Dict.$("ofOurLegalEntity"), emptyFields);
    validateNonEmpty(inv.legalEntity.settlementAccount, Dict.$("settlementAccount") + " " + Dict.$("ofOurLegalEntity"), emptyFields);
    for (InvoiceEntry e : inv.entries)
      validateNonEmpty(e.name, Dict.$("title") + " " + Dict.$("ofService") + e.number, emptyFields);

    // One empty field gives a single-line message. Two or more give a header followed by one line
    // per field, each prefixed with a newline, two spaces and a dash; for example, an empty number
    // and buyer produce two such lines.
    if (!emptyFields.isEmpty())
      if (emptyFields.size() == 1)
        errors.add(Dict.$("msg.fillInField") + " " + emptyFields.get(0));
      else
        errors.add(Dict.$("msg.fillInFields") + ":\n  -" + Joiner.on("\n  -").join(emptyFields));
    return errors;
  }

  private void validateNonEmpty(String s, String fieldName, List<String> emptyFields) {
    // Only the empty string counts as missing, so whitespace passes.
    if (s.isEmpty()) emptyFields.add(fieldName);
  }
}
