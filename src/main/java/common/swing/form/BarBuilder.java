/*
 * Builds one horizontal bar of components through a fluent chain and hands the finished bar to a
 * peer that owns the surrounding form. Each add call first inserts a related gap if a component
 * was added just before it, then records the new component as the last one. Glue, explicit gaps
 * and noGap clear that record, so no related gap follows them and width has nothing to size. The
 * bar is finished through end, or through moveRight, newline or nextRow, which end it and then
 * continue on the peer.
 */
package common.swing.form;

import common.swing.util.Swing;

import java.util.Optional;

import javax.swing.JComponent;

public final class BarBuilder<P> {

	/**
	 * Receives the finished bar and performs the next layout step; each method returns the peer's
	 * own fluent type.
	 */
	interface Peer<P> {

		P complete(Comp comp, int colspan, int cells);

		P moveRight();

		P newline();

		P nextRow();

	}

	private final NewComponentBar bar = new NewComponentBar().disableGapUpdate();

	private final Peer<P> peer;
	private final int colspan;

	private Optional<Comp> lastComponent = Optional.empty();

	/**
	 * When set, end asks the peer for a single cell instead of the full colspan.
	 */
	private boolean takeOneCell;

	public BarBuilder(Peer<P> context, int colspan) {
		this.peer = context;
		this.colspan = colspan;
	}

	public BarBuilder<P> enableGapUpdate() {
		bar.enableGapUpdate();
		return this;
	}

	public BarBuilder<P> fixed(Field field) {
		return this.fixed(field, 0);
	}

	public BarBuilder<P> fixed(Field field, int span) {
		this.addRelatedGap();
		this.bar.addComponent(field.viewerAndEditor(), span);
		this.lastComponent = Optional.of(field.editor());
		return this;
	}

	public BarBuilder<P> fixed(Comp b, int span) {
		this.addRelatedGap();
		this.bar.addComponent(b, span);
		this.lastComponent = Optional.of(b);
		return this;
	}

	public BarBuilder<P> fixed(JComponent b) {
		this.addRelatedGap();
		Comp c = Comp.wrap(b);
		this.bar.addFixedComp(c);
		this.lastComponent = Optional.of(c);
		return this;
	}

	public BarBuilder<P> fixed(LazyComp l) {
		this.addRelatedGap();
		this.bar.addFixedComp(l);
		this.lastComponent = Optional.of(l);
		return this;
	}

	public BarBuilder<P> grow(JComponent b) {
		return this.grow(Comp.wrap(b));
	}

	public BarBuilder<P> grow(Comp b) {
		this.addRelatedGap();
		this.bar.addGrowing(b);
		this.lastComponent = Optional.of(b);
		return this;
	}

	public BarBuilder<P> grow(Field field) {
		this.addRelatedGap();
		Comp c = field.viewerAndEditor();
		// A combined viewer/editor is made growing as a whole, while any other comp is cast to
		// JComponent first. The editor, not the viewer, becomes the last component, so a following
		// width call sizes the editor.
		if (c instanceof NewCombinedComponents) {
			bar.addComponent(NewFormBuilder.grow(((NewCombinedComponents) c)));
		} else {
			bar.addComponent(NewFormBuilder.grow((JComponent) c.component()));
		}
		this.lastComponent = Optional.of(field.editor());
		return this;
	}

	public BarBuilder<P> glue() {
		this.bar.addGlue();
		this.lastComponent = Optional.empty();
		return this;
	}

	public BarBuilder<P> unrelated() {
		this.bar.addUnrelatedGap();
		this.lastComponent = Optional.empty();
		return this;
	}

	public BarBuilder<P> gap(int pixels) {
		this.bar.addGap(pixels);
		this.lastComponent = Optional.empty();
		return this;
	}

	public BarBuilder<P> noGap() {
		this.lastComponent = Optional.empty();
		return this;
	}

	/**
	 * Only sizes the most recently added component; after glue, a gap or noGap, this does nothing.
	 */
	public BarBuilder width(int width) {
		this.lastComponent.ifPresent(comp -> Swing.setWidth(comp.jcomp(), width));
		return this;
	}

	private void addRelatedGap() {
		this.lastComponent.ifPresent(comp -> this.bar.addRelatedGap());
	}

	public NewComponentBar get() {
		return bar;
	}

	public P end() {
		this.bar.update();
		Comp component = this.bar.comp();
		// The bar's gaps are refreshed before it is handed over. For example, with colspan 3 the
		// peer receives span 3 and 3 cells, or 3 and 1 cell after takeOneCell.
		return this.peer.complete(component, colspan, takeOneCell ? 1 : colspan);
	}

	public P moveRight() {
		this.end();
		return peer.moveRight();
	}

	public P newline() {
		this.end();
		return peer.newline();
	}

	public P nextRow() {
		this.end();
		return peer.nextRow();
	}

	public BarBuilder<P> takeOneCell() {
		this.takeOneCell = true;
		return this;
	}

}
