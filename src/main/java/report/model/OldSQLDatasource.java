/*
 * Runs a select over a source object and iterates over its rows as datasources. It is built either
 * from a ready builder or from paths, filters, ordering and a distinct flag. In the second case
 * init() builds the main select plus one extra select for each fold-by path. The iterator walks
 * the main result set. For each row it joins the fold-by values that share the row's id into one
 * newline-separated string, which the row datasource returns in place of that path's column value.
 */
package report.model;

import bl.calc.Variable;

import common.db.Conn;
import common.db.SimpleResultSet;
import common.db.schema.ObjectSchema;

import filter.model.OldFilter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import util.sql.OldSQLSelectBuilder;
import util.sql.QuietSQL;

public class OldSQLDatasource extends Datasource {
	private Logger log = Logger.getLogger(OldSQLDatasource.class);
	private Conn conn;
	private ObjectSchema source;
	private OldSQLSelectBuilder builder;
	/**
	 * Fold-by selects keyed by path. They are filled only by initFolded, so the two constructors
	 * that take a builder never fold.
	 */
	private Map<String, OldSQLSelectBuilder> fb = new HashMap<String, OldSQLSelectBuilder>();
    private Collection<String> paths;
    private Collection<OldFilter> filters;
    private Collection<String> groupByPaths;
    private Collection<String> foldByPaths;
	private Collection<String> orderByPaths;
	private boolean selectDistinct;
	private Map<String, Variable> vars;
    public OldSQLDatasource(OldSQLSelectBuilder builder) {
    	this.conn = builder.getDB();
    	this.source = builder.getObjectSchema();
    	this.builder = builder;
	}
	public OldSQLDatasource(Conn conn, ObjectSchema source, OldSQLSelectBuilder builder) {
    	this.conn = conn;
        this.source = source;
    	this.builder = builder;
	}

    public OldSQLDatasource(Conn conn, ObjectSchema source, Collection<String> paths, Collection<Variable> vars, Collection<OldFilter> filters, Collection<String> groupByPaths, Collection<String> foldByPaths, Collection<String> orderByPaths, boolean selectDistinct) {
    	this.conn = conn;
    	this.source = source;
    	this.paths = paths;
    	if (vars != null) {
    		this.vars = new HashMap<String, Variable>();
    		for(Variable x : vars) this.vars.put(x.getName(), x);
    	}
    	this.filters = filters;
    	this.groupByPaths = groupByPaths;
    	this.foldByPaths = foldByPaths;
    	this.orderByPaths = orderByPaths;
    	this.selectDistinct = selectDistinct;
    	init();
    }
    class ResultSetIterator implements Iterator<Datasource> {
        private SimpleResultSet rs;
        private boolean hasNext;
        private Datasource row;
        private Map<String, SimpleResultSet> frs = new HashMap<String, SimpleResultSet>();
        private Map<String, Object> values = new HashMap<String, Object>();

        /**
         * One row datasource is reused for every row and always reads the current cursor position.
         * A caller must read its values before advancing.
         */
        public ResultSetIterator() {
            rs = new SimpleResultSet(builder, log);
            rs.open();
            row = new OldRowDatasource(source, rs) {
				@Override
				public Object getValue(String alias) {
					if (values != null && values.containsKey(alias)) return values.get(alias);
					return super.getValue(alias);
				}
            };
            initFoldByResultSets();
        }
        /**
         * Each fold-by result set is moved to its first row. An empty one is closed and left out
         * of frs, so its path is never folded.
         */
        private void initFoldByResultSets() {
            if (foldByPaths == null) return;
            for(String path : foldByPaths) {
            	SimpleResultSet rs = new SimpleResultSet(fb.get(path), log);
            	if (rs.next()) {
                    frs.put(path, rs);
            	} else {
            		rs.close();
            	}
            }
        }
        /**
         * hasNext() itself advances the main cursor and next() does not. Calling hasNext() twice
         * without next() therefore skips a row. Once the result set is exhausted it is closed and
         * dropped, and every later call returns false.
         */
        @Override
        public boolean hasNext() {
            if (rs != null && !rs.isAfterLast()) {
                hasNext = rs.next();
            } else {
                hasNext = false;
            }
            closeResultSetIfFinished();
            return hasNext;
        }
        @Override
        public Datasource next() {
            fetchFoldedValues();
            return row;
        }

		private void fetchFoldedValues() {
			if (foldByPaths == null) return;
			// The fold cursor only moves forward while its id matches curId. Example: fold rows
			// (7,a),(7,b),(9,c) with curId 7 give "a\nb" and leave the cursor on (9,c) for a later
			// row.
			int curId = rs.getInt("id");
	        for(String path : foldByPaths) {
	        	if (frs.containsKey(path)) {
		        	SimpleResultSet frs1 = frs.get(path);
		        	StringBuilder sb = null;
		        	// joins all folded values of the current id, one per line
		        	while(!frs1.isAfterLast() && frs1.getInt("id") == curId) {
		        		if (sb == null) sb = new StringBuilder(); 
		        		if (sb.length() > 0) sb.append("\n");
		        		sb.append(frs1.getString(2));
		        		frs1.next();
		        	}
		        	if (sb != null) 
		        		values.put(path, sb.toString());
	        	}
	        }
		}
        private void closeResultSetIfFinished() {
            if (!hasNext) {
                rs.close();
                rs = null;
            }
        }
        public void remove() {
        }
    }
	
    private void init() {
        builder = new OldSQLSelectBuilder(source, conn);
        if(this.selectDistinct) builder.distinct();
		builder.select(paths);
        builder.filter(filters);
        builder.orderBy(orderByPaths);
        initFolded();
    }
	private void initFolded() {
		if (foldByPaths == null) return;
		for(String path : foldByPaths) {
			OldSQLSelectBuilder fbuilder = new OldSQLSelectBuilder(source, conn);
			fbuilder.select("id");
			fbuilder.select(path);
			fbuilder.filter(filters);
			// Null fold values are excluded, so a row with no values for this path gets nothing
			// joined in for it.
			fbuilder.condition("["+path+"] is not null");
			fbuilder.orderBy(orderByPaths);
			fb.put(path, fbuilder);
		}
	}
	public Conn getDB() {
		return conn;
	}
    public Collection<String> getOrderBy() {
    	return orderByPaths;
    }
	@Override
	public Object getValue(String alias) {
		return null;
	}
	@Override
	public Datasource getDatasource(String field) {
		return null;
	}
	@Override
	public boolean hasSub(String field) {
		return false;
	}
	@Override
	public int getCount() {
		// Each call runs a separate count query on the database, and SQL errors are handled by
		// QuietSQL.
		return QuietSQL.getIntQuietly(conn, builder.getCountStatement(), log);
	}
	@Override
	public ObjectSchema getObjectSchema() {
		return source;
	}
	@Override
	public Iterator<Datasource> iterator() {
		return new ResultSetIterator();
	}
	public Variable getVar(String varName) {
		return vars != null ? vars.get(varName) : null;
	}
	public OldSQLSelectBuilder getBuilder() {
		return builder;
	}
}
