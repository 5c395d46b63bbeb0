/*
 * Stores height, chest, waist and foot sizes as ints. isEmpty is true only when all four are zero,
 * and equalsTo needs all four to match.
 */
package zendatro.model;

import common.base.EqChain;
import common.base.Equivalence;

public class ClothSizes implements Equivalence<ClothSizes> {

	public final int height;
	public final int chest;
	public final int waist;
	public final int foot;

	public ClothSizes(int height, int chest, int waist, int foot) {
		this.height = height;
		this.chest = chest;
		this.waist = waist;
		this.foot = foot;
	}

	@Override
	public boolean equalsTo(ClothSizes other) {
		return EqChain.start()
				.eq(height, other.height)
				.eq(chest, other.chest)
				.eq(waist, other.waist)
				.eq(foot, other.foot)
				.result();
	}

	public boolean isEmpty() {
		return height == 0 && chest == 0 && waist == 0 && foot == 0;
	}

}
