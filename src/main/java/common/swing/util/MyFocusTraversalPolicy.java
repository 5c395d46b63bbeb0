/*
 * Defines focus order for Swing with an explicit array of components, plus an optional map of
 * alternative successors that takes precedence in getComponentAfter. Forward and backward lookups
 * skip components that are hidden or disabled; forward lookups also skip components with no
 * parent, recursing until a usable one or null is found. Every control in the sequence is also set
 * up so that Enter moves focus forward, unless it handles this itself through FocusTransferByEnter
 * or carries the NO_TRANSFER_BY_ENTER client property.
 */
package common.swing.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

public class MyFocusTraversalPolicy extends FocusTraversalPolicy {
	
	/**
	 * Focus order; index 0 is the first and default component.
	 */
	Component[] controlSequence;
	/**
	 * Maps a component to the component that follows it, ahead of the array order; built by
	 * setAlternativeSequence.
	 */
	Map<Component, Component> alternatives;
	
	public static final String NO_TRANSFER_BY_ENTER = "no-transfer-by-enter";
	
  private boolean transferByEnter = true;
	
	public static MyFocusTraversalPolicy on(Component... controlSequence) {
		return new MyFocusTraversalPolicy(controlSequence);
	}
	
	public MyFocusTraversalPolicy() {
		controlSequence = new Component[0];
	}
	
	/**
	 * Installs Enter transfer on every control passed in, because transferByEnter starts out true.
	 */
	public MyFocusTraversalPolicy(Component... controls) {
		controlSequence = controls;
		setTransferByEnter(transferByEnter);
	}

	public MyFocusTraversalPolicy(Collection<? extends Component> controls) {
		this(controls.toArray(new Component[controls.size()]));
	}
	
	/**
	 * Grows the array by one copy per call and sets up Enter transfer only for the new component.
	 */
	public void add(Component c) {
		controlSequence = Arrays.copyOf(controlSequence, controlSequence.length + 1);
		controlSequence[controlSequence.length - 1] = c;
	  installTransferByEnter(c);
	}
	
	@Override
	public Component getDefaultComponent(Container c) {
		if (controlSequence == null || controlSequence.length == 0) {
			return null;
		} else {
			return controlSequence[0];
		}
	}

	@Override
	public Component getFirstComponent(Container c) {
		return controlSequence[0];
	}

	@Override
	public Component getLastComponent(Container c) {
		return controlSequence[controlSequence.length - 1];
	}
	
	/**
	 * Uses equals and returns -1 when the component is not in the sequence.
	 */
	private int getIndex(Component a) {
		int indexA = -1;
		for (int i = 0; i < controlSequence.length; i++) {
			Component comp = controlSequence[i];
			if (a.equals(comp)) {
				indexA = i;
				break;
			}
		}
		return indexA;
	}
	
	/**
	 * Follows only the array order for the first step, but the fallback getComponentAfter also
	 * consults alternatives. For example, with sequence [A, B, C] and B disabled, the result for A
	 * is C.
	 */
	public Component getComponentAfterFromSequence(Container c, Component a) {
		int index = getIndex(a);
		
		if (index == -1 || index == controlSequence.length - 1) {
			return null;
		}
		
		Component after = controlSequence[index + 1];
		
		/* if after component is invisible, then return the next one present */
		return after.isVisible() && after.isEnabled() ? after : getComponentAfter(c, after);
	}

	@Override
	public Component getComponentAfter(Container c, Component a) {
		int indexA = getIndex(a);
		
		// A component outside the sequence, or at its end, still has a successor if it has an
		// alternative.
		if ((indexA == -1 || indexA == controlSequence.length - 1) && !hasAlternative(a)) {
			return null;
		}
		
		Component after;
		if (hasAlternative(a)) {
			after = alternatives.get(a);
		} else {
			after = controlSequence[indexA + 1];
		}
		
		/* if after component is invisible, then return the next one present */
		return after.getParent() != null && after.isVisible() && after.isEnabled() 
				? after 
				: getComponentAfter(c, after);
	}
	
	private boolean hasAlternative(Component a) {
		return alternatives != null && alternatives.containsKey(a);
	}

	@Override
	public Component getComponentBefore(Container container, Component a) {
		int indexA = getIndex(a);
		
		// Backward movement uses only the array order; alternatives are ignored, and the first
		// component has no predecessor.
		if (indexA > 0) {
			Component before = controlSequence[indexA - 1];

			/* if before component is invisible, then return the previous one present */
			return before.isVisible() && before.isEnabled() 
					? before 
							: getComponentBefore(container, before);
					
		} else {
			return null;
		}
	}
	
	/**
	 * The first control is the entry point: Ctrl+Tab on it focuses controls[1]. Each later control
	 * maps to the control after it, and the last maps back into the main sequence after
	 * controls[0]. For example, with sequence [A, B, C] and a call with (A, X, Y), Ctrl+Tab on A
	 * goes to X, then X leads to Y and Y leads to B.
	 */
	public void setAlternativeSequence(Component... controls) {
		if (alternatives == null) {
			alternatives = new HashMap<>();
		}
		
		controls[0].addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// The modifiers must equal exactly CTRL_MASK, so Ctrl+Shift+Tab does not trigger
				// this.
				boolean isCtrlTab = e.getKeyCode() == KeyEvent.VK_TAB && e.getModifiers() == KeyEvent.CTRL_MASK;
				if (isCtrlTab) {
					controls[1].requestFocus();
				}
			}
		});
		
		for (int i = 0; i < controls.length; i++) {
			if (i == 0) {
				continue;
			}
			alternatives.put(controls[i], i < controls.length - 1 
					? controls[i+1] 
					: getComponentAfterFromSequence(null, controls[0]));
		}
	}
	
	public Collection<Component> getComponents() {
		return Arrays.asList(controlSequence);
	}
	
	public void setTransferByEnter(boolean transferByEnter) {
	  this.transferByEnter = transferByEnter;
	  for (Component component : controlSequence) {
	    installTransferByEnter(component);
	  }
	}
	
	private void installTransferByEnter(Component component) {
	  if (component == null) {
	    return;
	  }
	  // Components that implement FocusTransferByEnter receive the flag and decide for themselves.
	  // Other components get Tab and Enter as forward traversal keys, but only while the flag is
	  // true.
	  if (component instanceof FocusTransferByEnter) {
	    FocusTransferByEnter casted = (FocusTransferByEnter) component;
	    casted.setTransferFocusByEnter(transferByEnter);
	  } else if (transferByEnter && ((JComponent) component).getClientProperty(MyFocusTraversalPolicy.NO_TRANSFER_BY_ENTER) == null) {
	    component.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Swing.tabAndEnter);
    }	  
	}

  /**
   * The property is read when a component is installed, so this must run before the component is
   * passed to a constructor, add or setTransferByEnter.
   */
  public static void disableTransferByEnter(JComponent... components) {
    for (JComponent c : components) {
      c.putClientProperty(NO_TRANSFER_BY_ENTER, true);
    }
  }

}
