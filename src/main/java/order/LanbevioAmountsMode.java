/*
 * Three display modes for operator amounts, each rendered through EnumUtils.getLabel keyed by this
 * constant and CostManager.
 */
package order;

import common.base.util.EnumUtils;

/**
 * Режим отображения показателей туроператора (себест./комиссия).
 */
public enum LanbevioAmountsMode {

	NetCost, Commission, Hidden;

	@Override
	public String toString() {
		return EnumUtils.getLabel(this, CostManager.class);
	}
}
