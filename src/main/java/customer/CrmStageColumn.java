/*
 * Renders one CRM board column: a scrollable stack of customer tiles for a single stage. setData
 * replaces the overviews. build sorts them, draws one CustomerTile per overview into tiles in that
 * order, flashes tiles matched by the ignore arguments and swaps the panel into a reused scroll
 * pane. Since tiles and overviews share indices, scroll can locate a matched tile through its
 * overview.
 */
package customer;

import com.google.common.collect.Lists;

import common.swing.component.MyLabel;
import common.swing.component.MyScrollPane;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;

import customer.model.BaseCustomer;
import customer.model.CustomerStage;

import java.awt.Color;
import java.awt.Component;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.jdesktop.core.animation.timing.Animator;
import org.jdesktop.core.animation.timing.TimingTargetAdapter;
import org.jdesktop.core.animation.timing.interpolators.AccelerationInterpolator;

public class CrmStageColumn {

	public final CustomerStage stage;
	/**
	 * Sorted in place by build; tiles holds the drawn panel for each overview at the same index.
	 */
	private List<CustomerOverview> overviews = Lists.newArrayList();
  private final List<JPanel> tiles = Lists.newArrayList();
	private Crm crm;
	private MyScrollPane scrollPane;
	
	public CrmStageColumn(CustomerStage stage, Crm crm) {
		this.stage = stage;
		this.crm = crm;
	}

	/**
	 * Appends to tiles, which only setData clears; scroll reads tiles by overview index, so the
	 * two line up when setData precedes each build.
	 */
	public void build(Optional<Integer> ignoreUser, Optional<Integer> ignoredCustomer) {
		FormBuilder b = new FormBuilder("$field").emptyBorder();
    boolean first = true;

    Collections.sort(overviews);
		for (CustomerOverview overview: overviews) {
		  JPanel tile = new CustomerTile(overview, stage, crm).draw();
      // The 10px gap goes only between tiles, never above the first.
      if (!first)
        b.setRowGap("10px");
      b.field(tile);
      first = false;
      tiles.add(tile);

      if (overview.isMatched(ignoreUser, ignoredCustomer))
        animateUpdate(tile);
		}

		if (overviews.isEmpty()) {
			b.compositeField(MyLabel.create("(" + Dict.$("emptyColumn") + ")").foreground(Colors.GRAY), FormBuilder.GLUE);
		}
		
		JPanel panel = b.getPanel();
				
		JScrollPane scroll = scrollPane();
		
		// The position is read before the view is replaced, then restored clamped to the new
		// maximum; a position of 0 is left alone.
		int scrollPosition = scroll.getVerticalScrollBar().getValue();
		scroll.getViewport().setView(panel);
		
    // FIXME set stable scrollbar position
		if (scrollPosition != 0) {
			int max = scroll.getVerticalScrollBar().getMaximum();
			scroll.getVerticalScrollBar().setValue(Math.min(scrollPosition, max));
		}
	}

  /**
   * Flashes the tile and its direct children. The first animator blends towards the highlight over
   * one second; the second starts after one second and runs backward over two, blending back. Both
   * drive one target that mixes colours linearly: background (240,240,240), highlight
   * (200,220,255) at fraction 0.5 give (220,230,247), the cast truncating 7.5 to 7.
   */
  private void animateUpdate(final JPanel tile) {
    final Color highColor = Colors.PALE_BLUE;
    final Color bg = tile.getBackground();
    final TimingTargetAdapter target = new TimingTargetAdapter() {
      @Override
      public void timingEvent(Animator source, double fraction) {
        final int dR = (int)((highColor.getRed() - bg.getRed()) * fraction);
        final int dG = (int)((highColor.getGreen() - bg.getGreen()) * fraction);
        final int dB = (int)((highColor.getBlue() - bg.getBlue()) * fraction);
        final Color c = new Color(bg.getRed() + dR, bg.getGreen() + dG, bg.getBlue() + dB);
        tile.setBackground(c);
        for (Component component: tile.getComponents())
          component.setBackground(c);
      }
    };

    final Animator animator1 = new Animator.Builder()
        .addTarget(target)
        .setDuration(1, TimeUnit.SECONDS)
        .setRepeatCount(1)
        .setInterpolator(new AccelerationInterpolator(0.6, 0.4)).build();
    final Animator animator2 = new Animator.Builder()
        .addTarget(target)
        .setStartDelay(1, TimeUnit.SECONDS)
        .setDuration(2, TimeUnit.SECONDS)
        .setStartDirection(Animator.Direction.BACKWARD)
        .setRepeatCount(1)
        .setInterpolator(new AccelerationInterpolator(0.4, 0.6)).build();
    animator1.start();
    animator2.start();
  }

	/**
	 * Set data, existing data - replace.
	 */
	public void setData(Collection<CustomerOverview> data) {
    // Clearing tiles makes scroll return at once until the next build.
    tiles.clear();
		overviews.clear();
		overviews .addAll(data);
	}
	
	/**
	 * Checks every pair and triple, up to n cubed comparisons, and throws AssertionError at the
	 * first violation. The pair check requires compare(x, y) to be exactly the negation of
	 * compare(y, x), so results 2 and -1 fail despite opposite signs.
	 */
	public static <T> void verifyTransitivity(Comparator<T> comparator, Collection<T> coll) {
	  // Verify that sgn(compare(x,y)) == -sgn(compare(y,x)) for all x and y
	  for (T x: coll)
	    for (T y: coll) {
        int xy = comparator.compare(x, y);
        int yx = comparator.compare(y, x);
        if (xy != -yx) {
          comparator.compare(x, y);
          throw new AssertionError("compare(" + x + ", " + y
              + ") == " + xy + " but swapping the parameters returns " + yx);

        }
      }

	  // Verify that compare(x,y)>0 ^ compare(y,z)>0 => compare(x,z)>0 for all x, y and z
	  for (T x: coll)
      for (T y: coll) {
        if (comparator.compare(x, y) <= 0) continue;
        for (T z: coll) {
          if (comparator.compare(y, z) <= 0) continue;
          int result = comparator.compare(x, z);
          if (result <= 0) {
            comparator.compare(x, z);
            throw new AssertionError("compare(\n" + x + ", \n" + y
                + ") > 0, \ncompare(\n" + y + ", \n" + z
                + ") > 0\n, but compare(\n" + x + ", \n" + z
                + ") == " + result);

          }
        }
      }
	}

  /**
   * Index of the first overview matched by the arguments, or -1.
   */
  private int tileIndex(Optional<Integer> ignoreUser, Optional<Integer> ignoredCustomer) {
    int tileIndex = -1;
    for (int i = 0; i < overviews.size(); i++) {
      CustomerOverview ov = overviews.get(i);
      if (ov.isMatched(ignoreUser, ignoredCustomer)) {
        tileIndex = i;
        break;
      }
    }
    return tileIndex;
  }

  public boolean contains(int customerId) {
    return overviews.stream().anyMatch(ov -> ((BaseCustomer) ov.customer).id == customerId);
  }

  /**
   * The lookup is deferred to the event thread. The bar moves only when the tile's top edge is
   * outside the visible range: with the bar at 100 and a 300-pixel viewport, a tile at y 450 sets
   * it to 450, one at 250 leaves it.
   */
  public void scroll(Optional<Integer> ignoreUser, Optional<Integer> ignoredCustomer) {
    if (tiles.isEmpty())
      return;
    SwingUtilities.invokeLater(() -> {
      final int tileIndex = tileIndex(ignoreUser, ignoredCustomer);
      if (tileIndex == -1)
        return;
      JPanel tile = tiles.get(tileIndex);
      final int position = tile.getY();
      final int top = scrollPane.getVerticalScrollBar().getValue();
      final int viewportHeight = scrollPane.getViewport().getHeight();
      final int bottom = top + viewportHeight;
      if (position < top || position > bottom)
        scrollPane.getVerticalScrollBar().setValue(position);
    });
  }

  public JScrollPane scrollPane() {
		// Created lazily once and reused by every build, which lets build carry the scroll
		// position over.
		if (scrollPane == null)
			scrollPane = new MyScrollPane(new JPanel(), BorderFactory.createEmptyBorder(0, 2, 2, 2), true, 25); 
		return scrollPane;
	}
	
}
