/*
 * Director data for documents: the name, its genitive form and the basis the director acts on.
 * Equivalence covers all three fields.
 */
package tourism.model;

import common.base.EqChain;
import common.base.Equivalence;

public class Management implements Equivalence<Management> {

	public final String director;
	public final String directorInGenitive;
	public final String actingOnBasis;

	public Management(String director, String directorInGenitive, String actingOnBasis) {
		this.director = director;
		this.directorInGenitive = directorInGenitive;
		this.actingOnBasis = actingOnBasis;
	}


	@Override
	public boolean equalsTo(Management other) {
		return EqChain.start()
				.eq(director, other.director)
				.eq(directorInGenitive, other.directorInGenitive)
				.eq(actingOnBasis, other.actingOnBasis)
				.result();
	}


	/**
	 * Builds a one-line label from the director field alone. Neither the genitive form nor
	 * actingOnBasis appears in it.
	 */
	public String show() {
		return String.format("Директор: %s", director);
	}
}
