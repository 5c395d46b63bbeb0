/*
 * Offers autocomplete hints for a text field from the entries of Touroperators.SELF. updateHints
 * keeps each entry whose name or alternative name starts with the typed text, ignoring case, and
 * acceptHint passes a chosen entry to the listener given at construction.
 */
package agent.lanbevio;

import com.google.common.collect.Lists;

import common.swing.component.MyAbstractListIntelliHints;

import java.util.List;

import javax.swing.text.JTextComponent;

public class LanbevioIntelliHints extends MyAbstractListIntelliHints {
	private Listener listener;
	
	public LanbevioIntelliHints(JTextComponent textComponent, Listener listener) {
		super(textComponent);
		this.listener = listener;
	}

	@Override
	public boolean updateHints(String expression) {
		// An empty expression shows no hints, since every name would match it.
		if ("".equals(expression)) {
			return false;
		}
		String s = expression.toLowerCase();
		List<LanbevioInfo> list = Lists.newArrayList();
		for (LanbevioInfo operator : Touroperators.SELF) {
			if (operator.name.toLowerCase().startsWith(s)
					|| operator.altName.toLowerCase().startsWith(s)) {
				list.add(operator);
			}
		}
		if (list.size() > 0) {
			// The list is sized to show every match without scrolling; when nothing matches, false
			// is returned and no hints are shown.
			getList().setVisibleRowCount(list.size());
			setListData(list.toArray(new LanbevioInfo[list.size()]));
		}
		return list.size() > 0;
	}

	@Override
	public void acceptHint(Object hint) {
		if (hint instanceof LanbevioInfo) {
			listener.lanbevioSelected((LanbevioInfo) hint);
		}
	}
	
	public interface Listener {
		void lanbevioSelected(LanbevioInfo lanbevio);
	}
}
