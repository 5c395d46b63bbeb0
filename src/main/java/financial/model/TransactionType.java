/*
 * Transaction direction with fixed stored ids: In is 1 and Out is 2.
 */
package financial.model;

import common.base.HasId;

public enum TransactionType implements HasId
{
  In(1), Out(2);

  public final int id;

  private TransactionType(int id)
  {
    this.id = id;
  }

  @Override
  public int getId()
  {
    return id;
  }

  public static TransactionType getById(int id)
  {
    // Inverse of getId; any id other than 1 or 2 throws IllegalArgumentException.
    switch (id)
    {
      case 1:
        return In;
      case 2:
        return Out;

      default:
        IllegalArgumentException e = new IllegalArgumentException("Type of transaction must be either 1 or 2");
        e.fillInStackTrace();
        throw e;
    }
  }
}
