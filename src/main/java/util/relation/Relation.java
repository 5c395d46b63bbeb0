/*
 * Compares two collections through a Relator and returns the elements of one side that have, or
 * lack, a partner on the other side. Each query rescans both collections in nested loops. Results
 * keep the iteration order and any duplicates.
 */
package util.relation;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

public class Relation<E> {
	private Collection<E> set;
	private Collection<E> subset;
	private Relator<E> relator;
	
	public Relation(Collection<E> set, Collection<E> subset, Relator<E> relator) {
		this.set = set;
		this.subset = subset;
		this.relator = relator;
	}
	
	/**
	 * Keeps each set element for which related(e, f) fails for every subset element. Example: set
	 * [1,2,3], subset [2] and an equality relator give [1,3].
	 */
	public Collection<E> getNotRelatedFromSet() {
		List<E> notRelated = Lists.newArrayList();
		
		for (E e : set) {
			boolean hit = false;
			for (E f : subset) {
				if (relator.related(e, f)) {
					hit = true;
					break;
				}
			}
			if (!hit) {
				notRelated.add(e);
			}
		}
		
		return notRelated;
	}
	
	/**
	 * The call is related(f, e) so that the set element still comes first, which keeps results
	 * consistent for asymmetric relators.
	 */
	public Collection<E> getNotRelatedFromSubset() {
		List<E> notRelated = Lists.newArrayList();
		
		for (E e : subset) {
			boolean hit = false;
			for (E f : set) {
				if (relator.related(f, e)) {
					hit = true;
					break;
				}
			}
			if (!hit) {
				notRelated.add(e);
			}
		}
		
		return notRelated;
	}
	
	/**
	 * The break adds a set element at most once, however many subset elements match it.
	 */
	public Collection<E> getRelatedFromSet() {
		List<E> l = Lists.newArrayList();
		
		for (E e : set) {
			for (E f : subset) {
				if (relator.related(e, f)) {
					l.add(e);
					break;
				}
			}
		}
		
		return l;
	}
}
