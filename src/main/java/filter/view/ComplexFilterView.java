/*
 * Shows a compound filter as a vertical stack of the views of its child filters, with the compound
 * filter's logic name printed between neighbours. The child views are built once, in the
 * constructor, through ObjectFilterView.getFilterView. Dropping resets every child view. A change
 * notice on the compound filter is passed on by making each child filter fire its own change with
 * this view as sender. getControl returns null, so getFirstControl yields nothing for this view.
 */
package filter.view;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import filter.model.ComplexFilter;
import filter.model.OldFilter;

import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class ComplexFilterView extends FilterView {
	List<FilterView> filterViews = new ArrayList<FilterView>();
	
	
	public ComplexFilterView(OldFilter filter) {
		super(filter);
		for (OldFilter f: ((ComplexFilter)this.filter).getFilters()) {
			filterViews.add(ObjectFilterView.getFilterView(f));
		}
	}

	@Override
	public Object getControl() {
		return null;
	}

	@Override
	public JPanel getControlView() {
		FormLayout l=new FormLayout("5dlu, fill:pref:grow, 5dlu ","2dlu"); //колонки и строки (размер)
        CellConstraints cc = new CellConstraints();
        DefaultFormBuilder b=new DefaultFormBuilder(l);
       
       //рисуем границу в виде надписи
        TitledBorder border=BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED)," ");
		border.setTitleJustification(TitledBorder.LEFT);
		b.setBorder(border);
		// Row counter: the layout starts with one 2dlu row, so the first child goes in row 2, and
		// each content row is followed by a gap row, hence steps of two. For three children the
		// views sit in rows 2, 6 and 10, and the logic labels in rows 4 and 8.
		int i=2;
		for (int g=0; g<filterViews.size(); g++) {
			FilterView f=filterViews.get(g);
			b.appendRow(new RowSpec("p"));
			b.add(f.getControlView(), cc.xy(2,i));
			i+=2;
			if (g!=filterViews.size()-1) {
				b.appendRow(new RowSpec("2dlu"));
				b.appendRow(new RowSpec("p"));
				String str_logic=((ComplexFilter)filter).getLogic().getRusName();
				b.add(new JLabel("   "+str_logic), cc.xy(2,i));
				b.appendRow(new RowSpec("2dlu"));
				i+=2;
			} else {
				b.appendRow(new RowSpec("2dlu"));
			}
		}
		
		return b.getPanel();
	}

	@Override
	public void dropFilter() {
		for (FilterView f:filterViews) {
			f.dropFilter();
		}
	}

	@Override
	public void filterChanged(Object sender, Object value) {
		for (OldFilter f: ((ComplexFilter)filter).getFilters()) {
			f.fireFilterChanged(this);
		}
	}

	public List<FilterView> getFilterViews() {
		return filterViews;
	}

	/**
	 * Returns the first child view whose name equals path, or null when none does; path itself
	 * must not be null.
	 */
	public FilterView getFilterView(String path) {
		FilterView fv=null;
		for (FilterView v:filterViews) {
			if (path.equals(v.getName())) {
				fv=v;
				break;
			}
		}
		return fv;
	}
}
