/*
 * SQL condition text paired with its bound values, plus a weak flag that weak() sets on this
 * instance and returns.
 */
package common.db;

import java.util.Collection;

public abstract class Filter {
	private boolean weak;

	public abstract String getCondition();
	public abstract Collection<? extends Object> getValues();

	@SuppressWarnings("unchecked")
	public <F extends Filter> F weak() {
		weak = true;
		return (F)this;
	}

	public boolean isWeak() {
		return weak;
	}

	public Filter prefix(String str) {
		return new Filter() {
			public String getCondition() {
				// Inserts the alias after each "[", so "[id] = ?" prefixed with "t" becomes
				// "[t.id] = ?"; values and weakness come from the wrapped filter.
				return Filter.this.getCondition().replace("[", "[" + str + ".");
			}

			public Collection<? extends Object> getValues() {
				return Filter.this.getValues();
			}

			public boolean isWeak() {
				return Filter.this.isWeak();
			}
		};
	}
}
