/*
 * Fills Swing form fields with generated sample values. Callers register each field with either a
 * FieldValueDomain or their own Supplier, can attach a follow-up action, and then call run to fill
 * only blank fields or runWithReplace to overwrite them. Each pass creates one FieldValueGenerator
 * and feeds every domain field from it, so the person, address and company it caches stay
 * consistent across fields. Supplier fields are filled after the domain fields, and then the
 * follow-up action runs.
 */
package document.autofill;

import beans.field.DateField;

import com.google.common.collect.Maps;

import common.base.util.CollectionUtils;

import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JTextField;

public class Autofill {

    /**
     * Registering a field again replaces its earlier domain or supplier. A field held in both maps
     * is filled twice, domain value first.
     */
    private final Map<JComponent, FieldValueDomain> domainMap = Maps.newHashMap();
    private final Map<JComponent, Supplier<Object>> generators = Maps.newHashMap();
    private Optional<Runnable> postAction = Optional.empty();
	
	public static Autofill create() {
		return new Autofill();
	}

	public <T extends JComponent> Autofill field(T field, FieldValueDomain domain) {
        domainMap.put(field, domain);
		return this;
	}

	public <T extends JComponent> Autofill field(T field, Supplier<Object> generator) {
        generators.put(field, generator);
		return this;
	}

    /**
     * Only the latest action is kept; runPostAction runs it, or does nothing if none was set.
     */
    public Autofill doAfter(Runnable runnable) {
		postAction = Optional.of(runnable);
		return this;
	}

	public Autofill runPostAction() {
		postAction.ifPresent(Runnable::run);
		return this;
	}

    @SuppressWarnings("unchecked")
    private <T> T cast(Object value) {
        return (T)value;
    }

	public void run() {
        FieldValueGenerator generator = new FieldValueGenerator();
        CollectionUtils.entries(domainMap).foreach((field, domain) -> filloutField(field, generator.generate(domain), false));
        CollectionUtils.entries(generators).foreach((field, generator2) -> filloutField(field, generator2.get(), false));
		runPostAction();
	}

	public void runWithReplace() {
        FieldValueGenerator generator = new FieldValueGenerator();
        CollectionUtils.entries(domainMap).foreach((field, domain) -> filloutField(field, generator.generate(domain), true));
        CollectionUtils.entries(generators).foreach((field, generator2) -> filloutField(field, generator2.get(), true));
		runPostAction();
	}

	/**
	 * Only DateField and JTextField are written; any other component is left as it is. When the
	 * flag is false, a field is written only if it is blank, so user input survives run. A text
	 * field given a non-String value fails with ClassCastException.
	 */
	public void filloutField(JComponent field, Object value, boolean ignoreValue) {
		if (field instanceof DateField) {
			DateField dateField = (DateField) field;
	        if (dateField.isClear() || (ignoreValue)) {
	        	dateField.setDate(cast(value));
	        }
		} else if (field instanceof JTextField) {
	        JTextField textField = (JTextField) field;
	        if (textField.getText().isEmpty() || (ignoreValue)) {	        	
	            textField.setText(cast(value));
	        }
		}
	}
}
