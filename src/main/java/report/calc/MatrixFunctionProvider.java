/*
 * Extends the base functions with lookups into a MatrixDatasource: value reads a cell, row and
 * column fetch by index or name, plain formats a BigDecimal, and count reports cell, row, column
 * or grand totals. update walks every row and column and fills rowTotals, columnTotals and total.
 * count reads those maps, keyed by the matrix's current row and column, so update must run before
 * row, column or grand counts are requested. Names not handled here go to the base provider.
 */
package report.calc;

import bl.calc.Variable;
import bl.calc.tokens.FunctionToken;

import common.db.Conn;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import report.model.Datasource;
import report.model.MatrixDatasource;

import util.Curr;

public class MatrixFunctionProvider extends FunctionProvider {

    MatrixDatasource matrix;

    private int total;

    /**
     * Keyed by the matrix's row and column objects and never cleared, so a second update adds the
     * whole matrix again.
     */
    private Map<Object, Integer> rowTotals = new LinkedHashMap<>();
    private Map<Object, Integer> columnTotals = new LinkedHashMap<>();

    public MatrixFunctionProvider(MatrixDatasource datasource) {
        super();
        this.matrix = datasource;
    }

    @Override
    public boolean calculates(String function) {
        return "value".equals(function) ||
            "plain".equals(function) ||
            "count".equals(function) ||
            "column".equals(function) ||
            "row".equals(function) || super.calculates(function);
    }

    @Override
    public Object calculate(FunctionToken token, List<Object> arg, Datasource ds, Conn c) {
        // count is matched here before the base class is consulted.
        if ("value".equals(token.getName())) {
            return value(arg);
        } else if ("plain".equals(token.getName())) {
            return plain(arg);
        } else if ("count".equals(token.getName())) {
            return count(arg);
        } else if ("row".equals(token.getName())) {
            return row(arg);
        } else if ("column".equals(token.getName())) {
            return column(arg);
        } else if (super.calculates(token.getName())) {
            return super.calculate(token, arg, ds, c);
        }

        return null;
    }

    /**
     * No argument reads cell 0, a single String reads the cell of that name, and anything else
     * gives null.
     */
    private Object value(List<Object> arg) {
        if (arg.isEmpty()) {
            return matrix.getCellValue(0);
        } else if (arg.size() == 1 && arg.get(0) instanceof String) {
            return matrix.getCellValue((String) arg.get(0));
        }

        return null;
    }

    /**
     * Unwraps a Variable and returns an empty string unless exactly one BigDecimal remains.
     */
    private Object plain(List<Object> arg) {
        if (arg.size() != 1) return "";
        Object o = arg.get(0);
        if (o instanceof Variable) {
            o = ((Variable) o).getValue();
        }
        if (!(o instanceof BigDecimal)) return "";
        return Curr.plainFormat((BigDecimal) o);
    }

    /**
     * An Integer picks by index and a String by name; no argument means index 0. row follows the
     * same rules.
     */
    private Object column(List<Object> arg) {
        if (arg.isEmpty()) {
            return matrix.getColumn(0);
        } else if (arg.size() == 1) {
            Object o = arg.get(0);

            if (o instanceof Integer) {
                return matrix.getColumn((Integer) o);
            } else if (o instanceof String) {
                return matrix.getColumn((String) o);
            }
        }

        return null;
    }

    private Object row(List<Object> arg) {
        if (arg.isEmpty()) {
            return matrix.getRow(0);
        } else if (arg.size() == 1) {
            Object o = arg.get(0);
            if (o instanceof Integer) {
                return matrix.getRow((Integer) o);
            } else if (o instanceof String) {
                return matrix.getRow((String) o);
            }
        }

        return null;
    }

    /**
     * For rows r1, r2, columns c1, c2 and cells 1, 2 / 3, 4 this gives r1=3, r2=7, c1=4, c2=6 and
     * total=10.
     */
    public void update() {
        for (Object r : matrix.getRows()) {
            for (Object c : matrix.getColumns()) {
                int v = matrix.getInt(r, c);
                int rowTotal = rowTotals.containsKey(r) ? rowTotals.get(r) : 0;
                int columnTotal = columnTotals.containsKey(c) ? columnTotals.get(c) : 0;
                rowTotals.put(r, rowTotal + v);
                columnTotals.put(c, columnTotal + v);
                total += v;
            }
        }
    }

    /**
     * One Variable selects a row or column total. Two Strings or two Variables select the current
     * cell. No argument gives the grand total, and any other shape gives null.
     */
    private Integer count(List<Object> arg) {
        if (arg.size() == 1 && arg.get(0) instanceof Variable) {
            return count((Variable) arg.get(0));
        }

        if (arg.size() == 2 && ((arg.get(0) instanceof String && arg.get(1) instanceof String)
            || (arg.get(0) instanceof Variable && arg.get(1) instanceof Variable))) {
            return count();
        }

        if (arg.size() == 0) {
            return total;
        }

        return null;
    }

    private Integer count() {
        return matrix.getInt(matrix.getCurrentColumn(), matrix.getCurrentRow());
    }

    /**
     * Only $row and $column are recognised; any other name, or a current row or column that update
     * never saw, gives 0.
     */
    private int count(Variable var) {
        String name = var.getName();
        if ("$row".equals(name) && rowTotals.containsKey(matrix.getCurrentRow())) {
            return rowTotals.get(matrix.getCurrentRow());
        } else if ("$column".equals(name) && columnTotals.containsKey(matrix.getCurrentColumn())) {
            return columnTotals.get(matrix.getCurrentColumn());
        }

        return 0;
    }

}
