/*
 * Decides whether two elements are related; argument order matters.
 */
package util.relation;

public interface Relator<E> {
	boolean related(E e, E f);
}
