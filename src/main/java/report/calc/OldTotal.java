/*
 * Base for the legacy aggregates. create picks a sum, count or no-op subclass from the token and
 * binds its first argument, processor and datasource, then works out a basis path. nextSegment
 * clears only value, so total keeps growing across segments.
 */
package report.calc;

import bl.calc.Processor;
import bl.calc.Variable;
import bl.calc.tokens.FunctionToken;
import bl.calc.tokens.PathToken;
import bl.calc.tokens.Token;
import bl.calc.tokens.VarToken;

import common.db.impl.ObjectPath;
import common.db.schema.util.PathUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import report.model.Datasource;
import report.model.OldSQLDatasource;

import util.Util;

public abstract class OldTotal {
	FunctionToken functionToken;
	Collection<Token> expr;
	protected Processor proc;
	
	protected Object value;  // нетоговое значение агрегата, т.е. в рамках одного сегмента
	protected Object total;  // итоговое значение агрегата, т.е. в рамках всех сегментов
	private String basis;
	private Object lastBasisValue;
	private OldSQLDatasource ds;
	
	public static OldTotal create(FunctionToken token, Processor proc, OldSQLDatasource ds) {
		OldTotal t;
		// The English and the Cyrillic names select the same subclass; any other name gets an
		// update that does nothing.
		if ("sum".equals(token.getValue()) || "сумма".equals(token.getValue())) {
			t = new OldSum();
		} else if ("count".equals(token.getValue()) || "количество".equals(token.getValue())) {
			t = new OldCount();
		} else {			
			t = new OldTotal() {
				@Override
				public void update(Datasource ds) {
				}			
			};
		}
		
		t.functionToken = token;
		t.expr = token.getArg(0);				
		t.proc = proc;
		t.ds = ds;
		t.findOutBasis();
		
		return t;
	}
	
	/**
	 * Asks ObjectPath for a basis over the expression's multi-node paths; with no such path, basis
	 * stays null.
	 */
	private void findOutBasis() {
		if (expr != null) {
			List<String> paths = new ArrayList<String>();
			extractPaths(expr, paths);
			
			if (paths.size() > 0) {
				basis = ObjectPath.findOutNotExtendingBasis(ds.getObjectSchema(), paths);				
			}
		}
	}

	private void extractPaths(Collection<Token> expr, List<String> paths) {
		for (Token t : expr) {
			if (t instanceof PathToken) {
				if (PathUtils.isMultiNode((String) t.getValue())) {
					paths.add((String) t.getValue());
				}
			} else if (t instanceof VarToken) {
				Variable var = ds.getVar(((VarToken) t).getName());
				if (var != null) {
					extractPaths(var.getDefinition(), paths);
				}
			}
		}		
	}

	public Object getValue() {
		return value;
	}
	
	public FunctionToken getFunctionToken() {
		return functionToken;
	}
	
	/**
	 * With a basis, returns whether its value differs from the one seen on the previous call and
	 * records the new value, so a second call on the same row gives false. Without a basis it
	 * always returns true.
	 */
	public boolean notTheSameBasisValue(Datasource ds) {
		boolean b = true;
		
		if (basis != null) {
			b = Util.notEqual(lastBasisValue, ds.getValue(basis));
			lastBasisValue = ds.getValue(basis);
		}
		return b;
	}
	
	public abstract void update(Datasource ds);		
	public Object getTotal() {
		return total;
	}

	public void nextSegment() {
		value = null;
	}

	public void setProc(Processor proc) {
		this.proc = proc;
	}
}
