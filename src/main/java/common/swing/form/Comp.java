/*
 * Wraps an AWT component so that single, combined, proxied and lazy components can be handled
 * alike. Equality and hashing go by the identity of the wrapped component. A LazyComp argument is
 * never equal to a plain comp, and a wrapper without a component equals only itself. A Proxy holds
 * another comp and stores no component of its own. It exposes the inner comp through unwrap, and
 * reports the inner component unless that comp is lazy.
 */
package common.swing.form;

import com.google.common.base.Preconditions;

import java.awt.Component;
import java.util.Collection;
import java.util.Collections;
import java.util.function.Consumer;

import javax.swing.JComponent;

/**
 * Modified wrapper around swing components.
 */
public class Comp {

	/**
	 * Interface for containers of comps.
	 */
	interface Container {
		Collection<Comp> components();
	}

	private final Component component;

	public Comp(Component component) {
		this.component = component;
	}

	public Component component() {
		return component;
	}

	public static Comp wrap(Component component) {
		Preconditions.checkNotNull(component);
		return new Comp(component);
	}

	/**
	 * Skips the consumer when there is no component, as with a proxy around a lazy comp.
	 */
	public void apply(Consumer<Component> c) {
		Component co = component();
		if (co != null) {
			c.accept(co);
		}
	}

	public JComponent jcomp() {
		return (JComponent) this.component();
	}

	public Comp unwrap() {
		return this;
	}

	@Override
	public int hashCode() {
		return this.component != null ? this.component.hashCode() : super.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof Comp) || o instanceof LazyComp) {
			return false;
		}
		if (component == null) {
			// equality is only reflexive
			return this == o;
		}
		Comp other = (Comp) o;
		return component == other.component();
	}

	@Override
	public String toString() {
		return component != null ? component.toString() : super.toString();
	}

	public boolean isVisible() {
		return this.component().isVisible();
	}

	/**
	 * A combined comp yields its parts; any other comp yields a one-element list of itself.
	 */
	public Collection<Comp> comps() {
		if (this instanceof NewCombinedComponents) {
			return ((NewCombinedComponents) this).components();
		}
		return Collections.singletonList(this);
	}

	/**
	 * Proxy comp.
	 */
	public static class Proxy extends Comp {

		private final Comp comp;

		public Proxy(Component component) {
			this(Comp.wrap(component));
		}

		public Proxy(Comp comp) {
			super(null);
			this.comp = comp;
		}

		@Override
		public Component component() {
			// Reports null for a lazy inner comp, so callers must use unwrap to reach it.
			return comp instanceof LazyComp ? null : this.comp.component();
		}

		@Override
		public Comp unwrap() {
			return comp;
		}

	}

}
