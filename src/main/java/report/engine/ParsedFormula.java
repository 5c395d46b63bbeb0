/*
 * Splits formula text into literal text and cell reference tokens, in order. The references are
 * also kept in a list, and they are the same objects held in tokens, so changing their rows shows
 * up in toString.
 */
package report.engine;

import com.google.common.collect.Lists;

import java.util.List;

import report.model.Formula;

class ParsedFormula {
	private String formula;
	private List<Object> tokens = Lists.newArrayList();
	private List<CellRef> cellRefs=Lists.newArrayList();

	public ParsedFormula(Formula formula) {
		this.formula = formula.toString();
		parse();
	}

	/**
	 * A letter starts a reference only when it is directly followed by a digit and no reference is
	 * open, or the open one ends in a colon; digits and colons then extend it. Lowercase letters
	 * count too. "SUM( H1, H2; N102 ) + sum(a2:a3)" yields "SUM( ", H1, ", ", H2, "; ", N102, " )
	 * + sum(", a2:a3, ")".
	 */
	private void parse() {
		StringBuilder cellRef = new StringBuilder();
		StringBuilder other = new StringBuilder();
		for (int i = 0; i < formula.length(); i++) {
			char ch = formula.charAt(i);
			// Если цифра и перед ней цифра либо буква
			boolean cellNumber = Character.isDigit(ch) && cellRef.length() > 0 && Character.isLetterOrDigit(cellRef.charAt(cellRef.length() - 1));
			boolean newCellRef = Character.isLetter(ch) && (cellRef.length() == 0 || cellRef.charAt(cellRef.length() - 1) == ':') && i < formula.length() - 1 && Character.isDigit(formula.charAt(i + 1));
			boolean colon = ch == ':';
			// Adding to one buffer flushes the other, so the tokens keep the text order.
			if (!cellNumber && !newCellRef && !colon) {
				other.append(ch);
				flushRef(cellRef);
			} else {
				cellRef.append(ch);
				flushBuf(other);
			}
		}
		flushBuf(other);
		flushRef(cellRef);
	}

	private void flushRef(StringBuilder cellRef) {
		if (cellRef.length() > 0) {
			CellRef ref = new CellRef(cellRef.toString());
			cellRefs.add(ref);
			tokens.add(ref);
			cellRef.delete(0, cellRef.length());
		}
	}

	private void flushBuf(StringBuilder other) {
		if (other.length() > 0) {
			tokens.add(other.toString());
			other.delete(0, other.length());
		}
	}

	public void print() {
		for (Object s:tokens) System.out.println("[" + s + "]");
	}

	public static void main(String[] args) {
		new ParsedFormula(new Formula("SUM( H1, H2; N102 ) + sum(a2:a3)")).print();
	}

	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder();
		for (Object token : tokens) {
			ret.append(token);
		}
		return ret.toString();
	}

	public List<CellRef> getCellRefs() {
		return cellRefs;
	}
}
