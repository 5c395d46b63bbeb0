/*
 * Declares the CustomerCommentTab class, which has no members.
 */
package customer;

public class CustomerCommentTab {

}
