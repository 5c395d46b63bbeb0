/*
 * Manages a growable, numbered list of field groups of one kind, all sharing one form mode.
 * putData reuses existing groups by index and creates and inserts new ones past the end.
 * removeWithUndo hides a group's rows and registers an undo step that restores them. Removed
 * groups stay in listWithRemoved, so size, emptiness and numbering can tell live groups from
 * removed ones.
 */
package common.swing.form;

import com.google.common.collect.Lists;

import common.base.model.FieldMeta;
import common.base.model.InnerMeta;
import common.base.model.Obj;
import common.base.model.ObjectMeta;
import common.swing.util.UndoManager;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.JPanel;

public abstract class FieldsList <T extends Obj, M extends ObjectMeta<?>, F extends FieldMeta, I extends InnerMeta>
		implements Iterable<Fields<T, M, F, I>> {
	/**
	 * Live groups; an undone removal puts the group back at the end.
	 */
	private final List<Fields<T, M, F, I>> list = Lists.newArrayList();
	/**
	 * Every group ever added, in the order added; it never shrinks, so renumber keeps original
	 * positions.
	 */
	private final List<Fields<T, M, F, I>> listWithRemoved = Lists.newArrayList();
	private final List<Fields<T, M, F, I>> removed = Lists.newArrayList();
	/**
	 * Null until setMode is called; new groups get whatever value it holds.
	 */
	protected FormMode formMode;
	protected final UndoManager undoManager;

	public FieldsList(UndoManager undoManager) {
		this.undoManager = undoManager;
	}

	public abstract void init(int number);
	protected abstract Fields<T, M, F, I> createFields(Optional<T> modelObj);
	public abstract JPanel panel();

	@Override
	public Iterator<Fields<T, M, F, I>> iterator() {
		Iterator<Fields<T, M, F, I>> iter = list.iterator();
		// Only hasNext and next are forwarded, so remove falls back to Iterator's default and
		// throws UnsupportedOperationException.
		return new Iterator<Fields<T, M, F, I>>() {
			@Override
			public boolean hasNext() {
				return iter.hasNext();
			}
			@Override
			public Fields<T, M, F, I> next() {
				return iter.next();
			}
		};
	}

	public int sizeWithRemoved() {
		return listWithRemoved.size();
	}

	public int size() {
		return list.size();
	}

	public boolean isEmpty() {
		// Counts removed groups too, so a list whose groups were all removed is not empty.
		return listWithRemoved.isEmpty();
	}

	protected Fields<T, M, F, I> createFields() {
		Fields<T, M, F, I> fields = createFields(Optional.empty());
		fields.setMode(formMode);
		return fields;
	}

	protected Fields<T, M, F, I> createFields(T modelObj) {
		Fields<T, M, F, I> fields = createFields(Optional.of(modelObj));
		fields.setMode(formMode);
		return fields;
	}

	protected void add(Fields<T, M, F, I> fields) {
		list.add(fields);
		listWithRemoved.add(fields);
		fields.setMode(formMode);
	}

	protected abstract void insert(Fields<T, M, F, I> fields);

	public void putData(List<T> models) {
		// Model i goes to the group at index i if there is one; otherwise a new group is created.
		// Groups beyond the last model keep their data.
		for (int i = 0; i < models.size(); i++) {
			putData(models.get(i), i);
		}
	}

	protected void putData(T model, int idx) {
		if (idx < list.size()) {
			get(idx).putData(model);
		}
		else {
			createAndInsertFields(model);
		}
	}

	protected void createAndInsertFields(T model) {
		Fields<T, M, F, I> f = createFields(model);
		f.setMode(formMode);
		f.putData(model);
		insert(f);
		add(f);
	}

	protected Fields<T, M, F, I> get(int idx) {
		return list.get(idx);
	}

	private void remove(Fields<T, M, F, I> fields) {
		list.remove(fields);
		removed.add(fields);
	}

	public void removeWithUndo(Fields<T, M, F, I> fields, String undoName, Supplier<NewFormBuilder> formProvider) {
		// The gap is chosen before removal, since removal changes which group is first. Removing
		// the first group hides its rows with a bottom gap; removing any other uses a top gap.
		RowGap gap = itemGapPosition(list.get(0) == fields);

		remove(fields);
		fields.hide();
		fields.editors().forEach(editor -> formProvider.get().hideRow(editor, gap));

		afterRemove();

		// No undo step is registered for a group whose isEmpty is true; undo always reopens the
		// group in Edit mode.
		if (!fields.isEmpty()) {
			undoManager.register(undoName, () -> {
				removed.remove(fields);
				list.add(fields);
				fields.edit();
				editors(fields).forEach(editor -> formProvider.get().showRow(editor, gap));
				afterUndo();
			});
		}
	}

	protected RowGap itemGapPosition(boolean isFirst) {
		return isFirst ? RowGap.BOTTOM : RowGap.TOP;
	}

	protected void afterRemove() {}
	protected void afterUndo() {}

	private Stream<LazyComp> editors(Fields<T, M, F, I> fields) {
		return fields.editors();
	}

	public void setMode(FormMode mode) {
		this.formMode = mode;
		list.forEach(fields -> fields.setMode(mode));
	}

	public void edit() {
		setMode(FormMode.Edit);
	}

	public void view() {
		setMode(FormMode.View);
	}

	protected void renumber(BiConsumer<Fields<T, M, F, I>, Integer> numberUpdater) {
		// Numbers follow the original add order and skip removed groups: with A, B and C added and
		// B removed, A gets 1 and C gets 2.
		int number = 1;
		for (Fields<T, M, F, I> fields : listWithRemoved) {
			if (removed.contains(fields)) continue;
			numberUpdater.accept(fields, number);
			number++;
		}
	}
}
