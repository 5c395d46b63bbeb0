/*
 * Builds and runs the filter window for one ObjectFilter. Each filter gets a control view in the
 * window's panel, and filters whose schema marks them for the header get a second, separate view
 * in a compact header bar with a refresh button. Views push edits straight into their filters;
 * fireAllFiltersChanged pushes filter values back into every view, and applyFilters then tells
 * registered ObjectFilterListeners to refresh. The constructor fixes the order: create views, run
 * the FILTERS_SETTING business hook, lay out the window, then build the header panels. The window
 * closes itself when the form sharing its context closes.
 */
package filter.view;

import bl.BL;
import bl.Pointcut;

import com.google.common.collect.Lists;
import com.jgoodies.forms.builder.ButtonBarBuilder;

import common.db.Conn;

import core.forms.AbstractForm;

import filter.ObjectFilterListener;
import filter.model.BooleanFilter;
import filter.model.ComplexFilter;
import filter.model.DateIntervalFilter;
import filter.model.LinkFilter;
import filter.model.ListFilter;
import filter.model.LookupFilter;
import filter.model.MultiSelectListFilter;
import filter.model.ObjectFilter;
import filter.model.OldFilter;
import filter.model.ValueFilter;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormListener;
import forms.FormManager;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

import view.builder.OldFormBuilder;

public class ObjectFilterView extends AbstractForm implements FormListener {
  private ObjectFilter objectFilter;
  /**
   * The header list holds separate view instances for the same filters as this list, so one filter
   * can have two controls kept in step through change notices.
   */
  private List<FilterView> panelFilterViews = new ArrayList<FilterView>();
  private List<FilterView> headerFilterViews = new ArrayList<FilterView>();

  private JButton refreshButtonPanel = new JButton("  Обновить  ");
  private JButton refreshButtonHeader = new JButton("  Обновить  ");
  private JButton dropButtonPanel = new JButton("Сбросить");
  private JButton filtersButton = new JButton(" Фильтры ");
  private JButton closeButton = new JButton("Закрыть");

  private List<ObjectFilterListener> objectFilterListeners = Lists.newArrayList();  

  private JPanel headerFiltersPanel = null;
  private JPanel filtersRefreshDropPanel = null;
  private JPanel allFiltersPanel;
  
  private FormContext formContext;
  
  /**
   * Above this many header views the header switches to two label/control column pairs.
   */
  private static final int MAX_HEADER_ONE_COLUMN_VIEW_SIZE = 2;
  /**
   * Above this many panel views the panel splits into two label/control column pairs.
   */
  private static final int MAX_ONE_COLUMN_VIEW_SIZE = 8;
  private static final int BUTTON_BAR_HEIGHT = 35;
  private static final int ADDITIONAL_RIGHT_BORDER_WIDTH = 15;

  private Conn conn;

  public ObjectFilterView(ObjectFilter objectFilter, FormContext formContext, Conn conn) {
    this.objectFilter = objectFilter;
    this.formContext = formContext;
    this.conn = conn;
    this.setIconImage(new ImageIcon("images/icon.png"));
    
    FormManager.self.addFormListener(this);

    // Views are created before the hook runs and the panel is built after it, so the hook can
    // reach the views through the form context and any views it adds are part of the layout; the
    // panel field must be set before setSize, which reads its preferred size.
    createFilterViews();
    formContext.setObjectFilter(objectFilter);
    formContext.setObjectFilterView(this);
    BL.self().process(objectFilter.getName(), Pointcut.FILTERS_SETTING, formContext);

    allFiltersPanel = getAllFiltersPanel();
    getContentPane().add(allFiltersPanel);
    setTitle("Фильтры");
    setSize(getMinWidth(), getMinHeight());
    setLocationRelativeTo(null);
    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    filtersButton.addActionListener(filtersClickListener);
    refreshButtonHeader.addActionListener(refreshListenerHeader);
    refreshButtonPanel.addActionListener(refreshListenerPanel);
    dropButtonPanel.addActionListener(dropListener);
    // Closing through this button resyncs every control from its filter but does not notify
    // ObjectFilterListeners, unlike the refresh buttons.
    closeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        fireAllFiltersChanged();
        dispose();
      }
    });

    // The header panels are built last and kept for callers; the header panel stays null when no
    // filter is on the header.
    headerFiltersPanel = buildHeaderFiltersPanel();
    filtersRefreshDropPanel = buildFiltersRefreshDropPanel();
    this.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        fireAllFiltersChanged();
      }

      // Reactivation redraws all controls from the filter values, picking up changes made
      // elsewhere, such as through the header views.
      public void windowActivated(WindowEvent e) {
        fireAllFiltersChanged();
      }
    });
    setLocationRelativeTo(null);
  }

  public void addObjectFilterListener(ObjectFilterListener filterListener) {
    objectFilterListeners.add(filterListener);
  }

  public FormContext getFormContext() {
    return formContext;
  }

  public JPanel getHeaderFiltersPanel() {
    return headerFiltersPanel;
  }

  public JPanel getFiltersRefreshDropPanel() {
    return filtersRefreshDropPanel;
  }

  ActionListener filtersClickListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
        // Controls are refreshed before the window is shown so the panel reflects the current
        // filter values.
        fireAllFiltersChanged();
        setVisible(true);
    }
  };
  ActionListener refreshListenerHeader = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      applyFilters();
    }
  };

  public void applyFilters() {
    // Resyncing controls first means listeners are notified only after every view shows the same
    // filter values.
    fireAllFiltersChanged();
    fireObjectFilterChanged();
  }

  ActionListener refreshListenerPanel = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      // The panel's refresh applies and then closes the window; the header refresh only applies.
      applyFilters();
      dispose();
    }
  };

  ActionListener dropListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      // Dropping clears the controls only; ObjectFilterListeners are not notified, so results
      // change on a later refresh.
      for (FilterView fw : headerFilterViews) {
        dropFilter(fw);
      }
      for (FilterView fw : panelFilterViews) {
        dropFilter(fw);
      }
    }
  };

  /**
   * Complex views are cleared by recursing into their child views; a plain view is cleared only
   * when its control is enabled, and a view exposing a list of components is cleared once per
   * enabled component. Controls of other types are left untouched.
   */
  private void dropFilter(FilterView filterView) {
    if (filterView instanceof ComplexFilterView) {
      for (FilterView fw : ((ComplexFilterView) filterView).getFilterViews()) {
        dropFilter(fw);
      }
    } else if (filterView.getControl() instanceof Component) {
      if (((Component)filterView.getControl()).isEnabled())
        filterView.dropFilter();
    } else if (filterView.getControl() instanceof List) {
      for (Component component : (List<Component>)filterView.getControl()) {
        if (component.isEnabled())
          filterView.dropFilter();
      }
    }
  }

  private int getMinHeight() {
    // The window height is the panel's preferred height plus room for the button bar.
    return (int) allFiltersPanel.getPreferredSize().getHeight() + BUTTON_BAR_HEIGHT;
  }
  
  private int getMinWidth() {
    return (int) allFiltersPanel.getPreferredSize().getWidth() + ADDITIONAL_RIGHT_BORDER_WIDTH;
  }

  /**
   * The two passes give a header filter two independent views; filters whose type has no view
   * mapping are skipped.
   */
  private void createFilterViews() {
    for (OldFilter filter : objectFilter.get()) {
      FilterView fv = getFilterView(filter);
      if (fv != null) {
        fv.setObjectFilterView(this);
        panelFilterViews.add(fv);
      }
    }
    for (OldFilter filter : objectFilter.get()) {
      if (filter.getFilterSchema() != null && filter.getFilterSchema().isOnHeader()) {
        FilterView fv = getFilterView(filter);
        if (fv != null) {
          fv.setObjectFilterView(this);
          headerFilterViews.add(fv);
        }
      }
    }
  }

  public static FilterView getFilterView(OldFilter filter) {
      // The first matching instanceof branch wins, and null comes back for any other filter type,
      // so callers must check for null.
      FilterView fv = null;
      if (filter instanceof ValueFilter) {
          fv = new ValueFilterView(filter);
      } else if (filter instanceof DateIntervalFilter) {
          fv = new DateIntervalFilterView(filter);
      } else if (filter instanceof LookupFilter) {
          fv = new LookupFilterView(filter);
      } else if (filter instanceof ListFilter) {
          fv = new ListFilterView(filter);
      } else if (filter instanceof MultiSelectListFilter) {
          fv = new MultiSelectListFilterView(filter);
      } else if (filter instanceof BooleanFilter) {
          fv = new FlagFilterView(filter);
      } else if (filter instanceof LinkFilter) {
          fv = new LinkFilterView(filter);
      } else if (filter instanceof ComplexFilter) {
          fv = new ComplexFilterView(filter);
      }

      return fv;
  }

  /**
   * Notifies every filter that its value changed, with this view as the sender.
   */
  public void fireAllFiltersChanged() {
    for (OldFilter filter : objectFilter.get()){
      // Passing this window as sender means no view matches its own sender == this check, so every
      // view updates from its filter.
      filter.fireFilterChanged(ObjectFilterView.this);
    }
  }

  /**
   * Notifies the object filter listeners that the filters changed.
   */
  public void fireObjectFilterChanged(){
    for (ObjectFilterListener objectFilterListener : objectFilterListeners){
      objectFilterListener.filtersChanged();
    }
  }

  public void addFilterViewToPanel(FilterView filterView) {
    // The view is attached before being listed so it can load its data; it appears in the panel
    // only if added before the constructor builds the panel.
    filterView.setObjectFilterView(this);
    panelFilterViews.add(filterView);
  }
  public void addFilterViewToHeader(FilterView filterView) {
    filterView.setObjectFilterView(this);
    headerFilterViews.add(filterView);
  }

  public JPanel buildHeaderFiltersPanel() {
    JPanel headerFiltersPanel = null;
    int hSize = headerFilterViews.size();

    if (headerFilterViews.size() > 0) {
      OldFormBuilder hb = new OldFormBuilder(getHeaderLayoutColumns(), getHeaderLayoutRows(), BorderFactory.createEmptyBorder());
      hb.noGroupColumns();
      // With more than two header views the layout moves to the right column pair after the second
      // view; for example four views give two rows of two label/control pairs.
      if (hSize > MAX_HEADER_ONE_COLUMN_VIEW_SIZE){
        int counter = 0;
        for (FilterView fv : headerFilterViews){
          String labelName = fv.getFilterLabel().getText();
          hb.add(labelName, fv.getControlView());
          counter++;
          if (counter == MAX_HEADER_ONE_COLUMN_VIEW_SIZE)
            hb.nextColumn();
        }
      }else{
        for (FilterView fv : headerFilterViews){
          String filterPanelTitle = fv.getFilterLabel().getText();
          hb.add(filterPanelTitle, fv.getControlView());         
        }
      }
      headerFiltersPanel = hb.getPanel();

    }
    return headerFiltersPanel;
  }

  private String getHeaderLayoutColumns(){
    String columns;
    if (headerFilterViews.size() > MAX_HEADER_ONE_COLUMN_VIEW_SIZE)
      columns = "right:pref, 2dlu, max(65dlu;pref), 5dlu, right:pref, 2dlu, max(60dlu;pref)";
    else
      columns = "right:pref, 2dlu, max(80dlu;pref)";

    return columns;
  }
  private String getHeaderLayoutRows(){
    String row = "";
    int rowCount;
    // Example: three header views give (3 + 1) / 2 = 2 rows, so the spec is "pref, 2dlu, pref";
    // two or fewer views give one row each.
    rowCount = headerFilterViews.size() > MAX_HEADER_ONE_COLUMN_VIEW_SIZE ?
      (headerFilterViews.size() + 1) / MAX_HEADER_ONE_COLUMN_VIEW_SIZE : headerFilterViews.size();
    for (int i = 0; i < rowCount - 1; i++){
      row += "pref, 2dlu, ";
    }
    return row + "pref";
  }

  /**
   * Requires filtersRefreshDropPanel to be built first; a missing header panel counts as zero
   * width.
   */
  public int getHeaderWidth(){Double hW = headerFiltersPanel != null ? new Double(headerFiltersPanel.getPreferredSize().getWidth()) : new Double(0);                                        
    Double rdW = new Double(filtersRefreshDropPanel.getPreferredSize().getWidth());
    return hW.intValue() + rdW.intValue();
  }

  public JPanel buildFiltersRefreshDropPanel() {
    ButtonBarBuilder bb = new ButtonBarBuilder();
    bb.addFixedNarrow(refreshButtonHeader);
    // The Filters button appears only when there is at least one view to show in the window.
    if (!headerFilterViews.isEmpty() || !panelFilterViews.isEmpty()) {
      bb.addRelatedGap();
      bb.addFixedNarrow(filtersButton);
      filtersButton.setMargin(new Insets(filtersButton.getMargin().top, 4, filtersButton.getMargin().bottom, 4));      
    }
    return bb.getPanel();
  }

  private JPanel buildRefreshDropBar() {
    ButtonBarBuilder bb = new ButtonBarBuilder();
    bb.setDefaultButtonBarGapBorder();
    bb.addGlue();
    bb.addGridded(refreshButtonPanel);
    bb.addRelatedGap();
    bb.addGridded(dropButtonPanel);
    bb.addRelatedGap();
    bb.addGridded(closeButton);
    return bb.getPanel();
  }

  public JPanel getAllFiltersPanel() {
    OldFormBuilder builder = new OldFormBuilder(getLayoutColumns(), getLayoutRows());
    int size = panelFilterViews.size();
    if (size > MAX_ONE_COLUMN_VIEW_SIZE) {
      int counter = 0;
      for (FilterView fv : panelFilterViews) {
        String labelName = fv.getFilterLabel().getText();
        builder.add(labelName, fv.getControlView());
        counter++;
        // Example: ten views put five in each column; nine views put four on the left and five on
        // the right.
        if (counter == size / 2)
          builder.nextColumn();
      }
    } else {
      for (FilterView fv : panelFilterViews) {
        String filterPanelTitle = fv.getFilterLabel().getText();
        builder.add(filterPanelTitle, fv.getControlView());
      }
    }
    builder.addSeparator();
    builder.addPanel(buildRefreshDropBar());
    // Fills the controls from the current filter values before the window first appears.
    fireAllFiltersChanged();
    return builder.getPanel();
  }

  private String getLayoutColumns(){
    String columns;
    if (panelFilterViews.size() > MAX_ONE_COLUMN_VIEW_SIZE)
      columns = "right:pref, 3dlu, fill:default:grow, 10dlu, right:pref, 3dlu, fill:default:grow";
    else
      columns = "right:pref, 3dlu, fill:default:grow";

    return columns;
  }

  private String getLayoutRows(){
    String row = "";
    // Example: ten views give (10 + 1) / 2 = 5 rows, so four "pref, 3dlu" pairs, then "pref,
    // 9dlu:grow", and the closing "pref, 3dlu, pref" holds the separator and the button bar.
    int rowCount = panelFilterViews.size() > MAX_ONE_COLUMN_VIEW_SIZE ?
      (panelFilterViews.size() + 1) / 2 : panelFilterViews.size();
    for (int i = 0; i < rowCount - 1; i++){
      row += "pref, 3dlu, ";
    }
    // With no views the spec holds only the separator and button-bar rows.
    if (rowCount > 0){
      row += "pref, 9dlu:grow, ";
    }

    return row + "pref, 3dlu, pref";
  }

  /**
   * Returns the first view whose filter has this name, or null; name must not be null because
   * equals is called on it.
   */
  public FilterView getPanelFilterView(String name) {
    FilterView result = null;
    for (FilterView fv : panelFilterViews) {
      if (name.equals(fv.filter.getName())) {
        result = fv;
        break;
      }
    }

    return result;
  }

  public FilterView getHeaderFilterView(String name) {
    FilterView result = null;
    for (FilterView fv : headerFilterViews) {
      if (name.equals(fv.filter.getName())) {
        result = fv;
        break;
      }
    }    
    return result;
  }

  public void formClosed(FormClosedEvent e) {
    // Only the close of the form sharing this context matters; the listener is removed so the
    // manager no longer holds this window.
    if (e.getContext() == formContext) {
      FormManager.self.removeFormListener(this);
      if (isVisible()) {
        dispose();
      }
    }
  }

  public List<FilterView> getHeaderFilterViews() {
    return headerFilterViews;
  }

  public List<FilterView> getPanelFilterViews() {
    return panelFilterViews;
  }

  public void close() {
    dispose();
  }

  public Conn getConn() {
    return conn;
  }
}
