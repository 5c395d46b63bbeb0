package common.swing.form;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;
import java.util.List;

/**
 * Row specs in FormLayout notation, e.g. "pref, 3dlu, pref", taken one by one.
 */
public final class RowSpecs implements Iterable<String> {
	private final List<String> specs;

	public RowSpecs(String encodedSpecs) {
		specs = ImmutableList.copyOf(Splitter.on(',').trimResults().omitEmptyStrings().split(encodedSpecs));
	}

	@Override
	public Iterator<String> iterator() {
		return specs.iterator();
	}
}
