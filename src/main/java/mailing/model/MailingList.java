/*
 * A named mailing list with an id and an Active or Archived state, compared field by field through
 * equalsTo().
 */
package mailing.model;

import common.base.EqChain;
import common.base.Equivalence;

import common.base.IdName;

public class MailingList extends IdName<MailingList> implements Equivalence<MailingList> {
  public final int id;
  public final String name;
  public final MailingListState state;

  public MailingList(int _id, MailingListState _state, String _name) {
    super(_id, _name);
    id = _id;
    name = _name;
    state = _state;
  }

  /**
   * Two lists are equivalent only when id, name and state all match, with state compared by its id
   * through eqId.
   */
  @Override
  public boolean equalsTo(MailingList ml) {
    return EqChain.start()
        .eq(id, ml.id)
        .eq(name, ml.name)
        .eqId(state, ml.state)
        .result();
  }
}
