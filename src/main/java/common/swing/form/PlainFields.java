package common.swing.form;

import common.base.model.FieldMeta;
import common.base.model.Obj;
import common.base.model.ObjectMeta;

import java.util.List;
import java.util.Optional;

import javax.swing.JComponent;

/**
 * Form fields of one object, looked up by field metadata.
 *
 * @param <T> object type
 * @param <M> object meta
 * @param <F> field meta
 */
public abstract class PlainFields<T extends Obj, M extends ObjectMeta<?>, F extends FieldMeta> {

	/**
	 * The field for the meta, created on first request and the same instance afterwards.
	 */
	public abstract <C extends JComponent, V> Field<C, V> field(F meta);

	/**
	 * Fields requested so far, in request order.
	 */
	public abstract List<Field> fields();

	/**
	 * A field that was requested before; empty for any other meta.
	 */
	public abstract Optional<Field> find(FieldMeta meta);
}
