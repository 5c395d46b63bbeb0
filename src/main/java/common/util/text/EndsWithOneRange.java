/*
 * A range that matches numbers whose last digit is 1, such as 1, 11 and 21.
 */
package common.util.text;

import common.base.util.Range;

public class EndsWithOneRange extends Range {
  public EndsWithOneRange() {
    super(1,1);
  }

  @Override
  public boolean contains(int number) {
    return number % 10 == 1;
  }
}
