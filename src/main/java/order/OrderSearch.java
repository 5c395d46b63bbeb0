package order;

/**
 * Settings for order search.
 */
public class OrderSearch {

  /** Max number of orders extracted for the search criteria. */
  public static final int MAX_RESULT_COUNT = 500;

  /** Max number of orders shown as hints. */
  public static final int MAX_HINT_COUNT = 25;

  /** Min number of symbols for performing order search. */
  public static final int minSearchStrSize = 3;

}
