/*
 * Keeps named Swing controls in step with formulas given as text lines such as "total = price *
 * qty" or "default(rate) = 1". The constructor parses each right side into postfix tokens and maps
 * every referenced variable to the variables whose formulas use it. It then flags simple cycles
 * and attaches a listener per control. When a control changes, varChanged walks that map
 * depth-first, evaluates each dependent with the Processor and writes the result back; the
 * Processor's datasource reads current control values. Listeners stay attached until detach is
 * called.
 */
package core.financial;

import beans.CurrencyControl;
import beans.combobox.DBComboBox;
import beans.field.CurrencyField;
import beans.field.DateField;
import beans.label.CurrencyLabel;

import bl.calc.FunctionCalculator;
import bl.calc.Postfixer;
import bl.calc.Processor;
import bl.calc.Tokenizer;
import bl.calc.tokens.PathToken;
import bl.calc.tokens.Token;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import common.db.Conn;
import common.swing.util.Colors;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import report.model.BasicDatasource;
import report.model.Datasource;

import validation.ChangeListener;
import validation.InputValidating;

/**
 * Управляет расчетом значений контролов-переменных по формулам
 */
public class CalcController {
    /* Все контролы-переменные */
    Map<String, Component> controls = new HashMap<String, Component>();
    /* Формулы для расчета */
    Map<String, Collection<Token>> formulae = new LinkedHashMap<String, Collection<Token>>();
    /* Дефолтовые значения */
    Map<String, Collection<Token>> defaults = new LinkedHashMap<String, Collection<Token>>();
    /* Карта взаимосвязей между переменными */
    Map<String, List<String>> dependencies = new HashMap<String, List<String>>();
    /* true если присутствуют циклические зависимости */
    private boolean circularDependency = false;
    /* блокировка слушателей полей для избежания циклов */
    private boolean disableVarListeners;
    /* Не реагировать на события полей, если они не в фокусе */
    private boolean checkFocus = true;
    /* процессор для вычислений */
    Processor calc = new Processor();
    /* Обработчкик функций */
    FunctionCalculator funcProvider;
    /**
     * Single external observer, told after each top-level change has cascaded; detach sets it to
     * null.
     */
    CalcControllerListener listener;

    /**
     * Records the listener attached to each control so detachListeners can remove it; one entry
     * per component.
     */
    private Map<Component, EventListener> listeners = Maps.newHashMap();

    /**
     * Used for DBComboBox and DateField controls; the source component's name is the variable
     * name.
     */
    private class MyChangeListener implements ChangeListener {
        public void controlValueChanged(validation.ChangeEvent ev) {
            varChanged(((Component) ev.getSource()).getName());
        }
    }

    /**
     * Used for CurrencyLabel controls, resolving the variable by component name like the other
     * listeners.
     */
    private class LabelChangeListener implements javax.swing.event.ChangeListener {
        public void stateChanged(javax.swing.event.ChangeEvent e) {
            varChanged(((Component) e.getSource()).getName());
        }
    }

    /**
     * Attached to CurrencyFields instead of a document listener when a cycle was found and
     * documentListeners is false. Recalculation then waits for Enter and fills empty formula
     * controls, rather than cascading on each keystroke.
     */
    private class MyKeyListener extends KeyAdapter {
        public void keyPressed(KeyEvent ev) {
            if (ev.getKeyChar() == '\n') {
                recalc(ev.getComponent());
            }
        }
    }

    /**
     * Reacts to edits only while its field has focus, or when focus checking is off, so values the
     * cascade writes into unfocused fields are ignored here. A removal is also accepted when the
     * field reports isReadyToClear.
     */
    private class MyDocumentListener implements DocumentListener {
        private CurrencyField f;

        public MyDocumentListener(CurrencyField field) {
            f = field;
        }

        public void insertUpdate(DocumentEvent e) {
            if (f.hasFocus() || !checkFocus)
                varChanged(f.getName());
        }

        public void removeUpdate(DocumentEvent e) {
            if (f.hasFocus() || f.isReadyToClear() || !checkFocus)
                varChanged(f.getName());
        }

        public void changedUpdate(DocumentEvent e) {
            if (f.hasFocus() || !checkFocus)
                varChanged(f.getName());
        }
    }

    /**
     * The same listener object is attached to every control of its kind.
     */
    private final ChangeListener myChangeListener = new MyChangeListener();
    private final javax.swing.event.ChangeListener labelChangeListener = new LabelChangeListener();
    private final KeyListener keyListener = new MyKeyListener();

    /**
     * Подключается ко всем контролам. Затем его необходимо будет отцепить
     */
    public CalcController(String formulae[], Component controls[], Conn conn) {
        // Passes a null provider, so the default financial function calculator is used, and
        // document listeners are used only where no cycle is found.
        this(formulae, controls, conn, null);
    }

    public CalcController(
            String formulae[],
            Component controls[],
            Conn conn,
            FunctionCalculator funcProvider) {
        this(formulae, controls, conn, funcProvider, false);
    }

    public CalcController(String formulae[], Component controls[], Conn conn, boolean documentListeners) {
        this(formulae, controls, conn, null, documentListeners);
    }

    /**
     * Dependencies must be analysed and cycles found before attachListeners, because it picks key
     * or document listeners from circularDependency. The datasource field is already set here,
     * since field initializers run before this body.
     */
    public CalcController(
            String formulae[],
            Component controls[],
            Conn conn,
            FunctionCalculator funcProvider,
            boolean documentListeners) {
        // A null provider falls back to a FinancialFunctionCalculator backed by a new
        // CurrencyRateProvider.
        if (funcProvider == null) {
            this.funcProvider = new FinancialFunctionCalculator(new CurrencyRateProvider());
        } else {
            this.funcProvider = funcProvider;
        }

        // Controls are keyed by name, so a later control with the same name replaces an earlier
        // one; unnamed controls are rejected in attachListeners.
        for (Component co : controls) {
            this.controls.put(co.getName(), co);
        }
        parse(formulae);
        analyzeDependencies();
        findCircularDependencies();
        attachListeners(documentListeners);
        calc.setDB(conn);
        calc.setDatasource(datasource);
        calc.setCalc(this.funcProvider);
    }

    /**
     * Resolves each formula variable to the current value of the control with that name, or null
     * if there is none.
     */
    private Datasource datasource
            = new BasicDatasource() {

        @Override
        public Object getValue(String name) {
            return CalcController.this.getControlValue(name);
        }
    };

    /**
     * Рассчитывает значения контролов, для которых значение ещё не задано
     */
    public CalcController calculateUndefinedControls() {
        // Iterates in formula insertion order, so a value filled earlier is visible to later
        // formulas. Only controls reading null are filled, and the controller is returned for
        // chaining.
        for (String control : formulae.keySet())
            if (datasource.getValue(control) == null)
                setControlValue(control, calc.process(formulae.get(control)));
        return this;
    }

    /**
     * Принудительно пересчитывает значения по умолчанию
     */
    public void calculateDefaults() {
        // Evaluates a default only for controls whose current value is null; filled controls keep
        // their values.
        for (String control : defaults.keySet())
            if (datasource.getValue(control) == null)
                setControlValue(control, calc.process(defaults.get(control)));
    }

    /**
     * Splits each line at its first '='; lines without '=' or starting with it are skipped. A left
     * side containing "default(" stores the text between the first parentheses as a defaults key,
     * e.g. "default(rate) = 1" gives key "rate". When a name repeats, the first line wins.
     */
    private void parse(String text[]) {
        Postfixer postfixer = new Postfixer();
        for (String line : text) {
            int i = line.indexOf('=');
            if (i > 0) {
                String left = line.substring(0, i).trim();
                String right = line.substring(i + 1).trim();
                if (left.indexOf("default(") != -1) {
                    String def = left.substring(left.indexOf("(") + 1, left.indexOf(")")).trim();
                    if (!defaults.containsKey(def))
                        defaults.put(def, postfixer.postfix(Tokenizer.parse(right)));
                } else if (!formulae.containsKey(left))
                    formulae.put(left, postfixer.postfix(Tokenizer.parse(right)));
            }
        }
    }

    /**
     * Построить карту зависимостей переменных друг от друга
     */
    private void analyzeDependencies() {
        // Defaults are scanned first, then formulae, into one shared map, so a variable's
        // dependents include targets from both.
        analyzeDependencies(defaults);
        analyzeDependencies(formulae);
    }

    /**
     * дополняет карту зависимостей переменных друг от друга
     */
    private void analyzeDependencies(Map<String, Collection<Token>> formulae) {
        // For every variable token in a formula, records the formula's target under that variable,
        // without repeated entries. E.g. "total = price * qty" yields price→[total] and
        // qty→[total].
        for (String control : formulae.keySet()) {
            for (Token token : formulae.get(control)) {
                if (token instanceof PathToken) {
                    String var = (String) token.getValue();
                    List<String> list = dependencies.get(var);
                    if (list == null) {
                        list = new ArrayList<String>();
                        dependencies.put(var, list);
                    }
                    if (!list.contains(control))
                        list.add(control);
                }
            }
        }
    }

    /**
     * Поиск циклических зависимостей переменных
     */
    private void findCircularDependencies() {
        // Sets the flag when a variable reaches itself within two steps, e.g. a→b→a or a→a. The
        // break leaves only the innermost loop, but the flag stays true.
        for (String var : dependencies.keySet())
            for (String related : dependencies.get(var))
                if (dependencies.containsKey(related))
                    for (String nested : dependencies.get(related)) {
                        if (var.equals(nested)) {
                            circularDependency = true;
                            break;
                        }
                    }
    }

    /**
     * Подключить слушателей к полям
     */
    private void attachListeners(boolean documentListeners) {
        // Names are required because they are the variable keys. Only CurrencyField,
        // CurrencyLabel, DBComboBox and DateField get listeners; other controls are read by
        // formulas but never start a cascade.
        for (Component c : controls.values())
            if (c.getName() == null) {
                throw new RuntimeException(
                        "Для корректной работы CalcController всем контролам-переменным должны быть " +
                                "присвоены соответсвующие имена.");
            } else {
                if (c instanceof CurrencyField) {
                    CurrencyField field = (CurrencyField) c;
                    if (circularDependency && !documentListeners) {
                        field.addKeyListener(keyListener);
                        registerListener(field, keyListener);
                    } else {
                        MyDocumentListener documentListener = new MyDocumentListener(field);
                        field.getDocument().addDocumentListener(documentListener);
                        registerListener(field, documentListener);
                    }
                } else if (c instanceof CurrencyLabel) {
                    ((CurrencyLabel) c).addChangeListener(labelChangeListener);
                    registerListener(c, labelChangeListener);
                } else if (c instanceof DBComboBox) {
                    ((DBComboBox) c).addChangeListener(myChangeListener);
                    registerListener(c, myChangeListener);
                } else if (c instanceof DateField) {
                    ((DateField) c).addChangeListener(myChangeListener);
                    registerListener(c, myChangeListener);
                }
            }
    }

    /**
     * A second registration for the same component replaces the first in the map.
     */
    private void registerListener(Component component, EventListener listener) {
        listeners.put(component, listener);
    }

    /**
     * Отвязать слушателей от полей
     */
    private void detachListeners() {
        // Removes each recorded listener by component type (document listener, InputValidating
        // change listener or label change listener), then empties the map so a repeated call does
        // nothing.
        for (Component component : listeners.keySet()) {
            EventListener listener = listeners.get(component);
            if (component instanceof CurrencyField) {
                CurrencyField field = (CurrencyField) component;
                field.getDocument().removeDocumentListener((DocumentListener) listener);
            } else if (component instanceof InputValidating) {
                InputValidating vComponent = ((InputValidating) component);
                if (!(listener instanceof ChangeListener)) {
                    System.out.println(listener);
                }
                vComponent.removeChangeListener((ChangeListener) listener);
            } else if (component instanceof CurrencyLabel) {
                ((CurrencyLabel) component).removeChangeListener((javax.swing.event.ChangeListener) listener);
            }
        }

        listeners.clear();
    }

    /**
     * Entry point for control events. The flag makes re-entrant calls no-ops: setControlValue
     * during the cascade fires listener events that land here again, and without the guard each
     * would start its own cascade. The finally block clears the flag even if evaluation throws.
     */
    public void varChanged(String field) {
        if (!disableVarListeners) {
            disableVarListeners = true;
            try {
                varChanged(field, null);
                fireVarChanged(field);
            } finally {
                disableVarListeners = false;
            }
        }
    }

    private void fireVarChanged(String field) {
        if (listener != null) {
            listener.varChanged(field, this);
        }
    }

    /**
     * Расчет переменных без дублирования
     */
    private void varChanged(String field, List<String> calculated) {
        // Depth-first propagation. calculated is shared across the recursion and holds every
        // visited variable, so each one is recomputed at most once per cascade. usedFields is
        // local to one level. Example with tax = price * 0.2 and total = price + tax, giving
        // price→[tax,total] and tax→[total]: changing price computes tax, recurses to compute
        // total, then skips total back at price.
        Set<String> usedFields = Sets.newHashSet();
        if (calculated == null)
            calculated = Lists.newArrayList();

        calculated.add(field);
        if (dependencies.containsKey(field))
            for (String f : dependencies.get(field)) {
                if (!calculated.contains(f) && !usedFields.contains(f)) {
                    Object value = null;
                    // A default takes precedence over a formula for the same variable, and a null
                    // result is still written, which clears the control.
                    if (defaults.containsKey(f)) {
                        value = calc.process(defaults.get(f));
                        if (value != null)
                            usedFields.addAll(getUsedVars(defaults.get(f)));
                    } else if (formulae.containsKey(f)) {
                        value = calc.process(formulae.get(f));
                        if (value != null)
                            usedFields.addAll(getUsedVars(formulae.get(f)));
                    }
                    setControlValue(f, value);
                    if (!calculated.contains(f)) {
                        varChanged(f, calculated);
                    }
                }
            }
    }

    /**
     * Collects the variable names a token list refers to, without duplicates.
     */
    private Set<String> getUsedVars(Collection<Token> tokens) {
        Set<String> fields = new HashSet<>();
        for (Token token : tokens) {
            if (token instanceof PathToken) {
                fields.add((String) token.getValue());
            }
        }
        return fields;
    }

    /**
     * Only CurrencyControl targets are written; other control types keep their value. Integer
     * results become BigDecimal, null passes through, and any other non-BigDecimal type fails the
     * cast.
     */
    private void setControlValue(String name, Object value) {
        Component cont = controls.get(name);
        if (cont instanceof CurrencyControl) {
            if (value instanceof Integer) {
                value = new BigDecimal((Integer) value);
            }
            ((CurrencyControl) cont).setValue((BigDecimal) value);
        }
    }

    /**
     * Возвращает значение контрола для его идентификатора
     */
    private Object getControlValue(String name) {
        // Unknown names give null. The branch order picks the value kind: CurrencyControl value,
        // combo box label text, trimmed JLabel text, or DateField date.
        Object value = null;
        if (controls.containsKey(name)) {
            Component cont = controls.get(name);
            if (cont instanceof CurrencyControl) {
                value = ((CurrencyControl) cont).getValue();
            } else if (cont instanceof DBComboBox) {
                value = ((DBComboBox) cont).getSelectedItemLabel();
            } else if (cont instanceof JLabel) {
                value = ((JLabel) cont).getText();
                if (value != null)
                    value = ((String) value).trim();
            } else if (cont instanceof DateField) {
                value = ((DateField) cont).getDate();
            }
        }
        return value;
    }

    /**
     * Unlike the cascade, a formula wins over a default here when the variable has both; names
     * with neither are ignored.
     */
    public void calc(String variable) {
        if (formulae.containsKey(variable)) {
            setControlValue(variable, calc.process(formulae.get(variable)));
        } else if (defaults.containsKey(variable)) {
            setControlValue(variable, calc.process(defaults.get(variable)));
        }
    }

    /**
     * NOTHING_TO_CALCULATE means no empty control was found. FOUND_NOT_CALCULATED means empty
     * controls were found and all evaluated to non-null. NOT_ALL_CALCULATED means at least one
     * evaluated to null, and later successes do not undo it.
     */
    enum RecalcResult {
        FOUND_NOT_CALCULATED, NOT_ALL_CALCULATED, NOTHING_TO_CALCULATE
    }

    /**
     * Run by the Enter key listener in cycle mode. If every formula control already holds a value
     * and focus checking is on, the other formula controls are painted red. Otherwise defaults and
     * then formulae are filled again, and the normal text colour is restored. Each formula name is
     * expected to have a control, since controls.get is used without a null check.
     */
    public void recalc(Component exceptControl) {
        if (recalc(formulae) == RecalcResult.NOTHING_TO_CALCULATE) {
            if (checkFocus) {
                for (String variable : formulae.keySet()) {
                    Component component = controls.get(variable);
                    if (component != exceptControl) {
                        controls.get(variable).setForeground(Colors.RED);
                    }
                }
            }
        } else {
            recalc(defaults);
            recalc(formulae);
            for (String variable : formulae.keySet()) {
                Component component = controls.get(variable);
                component.setForeground(UIManager.getColor("TextField.foreground"));
            }
        }
    }

    /**
     * Fills only controls reading null, in map order, and reports which RecalcResult case applied.
     */
    private RecalcResult recalc(Map<String, Collection<Token>> variablesMap) {
        RecalcResult result = RecalcResult.NOTHING_TO_CALCULATE;
        for (String variable : variablesMap.keySet()) {
            Object value = getControlValue(variable);
            if (value == null) {
                if (result == RecalcResult.NOTHING_TO_CALCULATE) {
                    result = RecalcResult.FOUND_NOT_CALCULATED;
                }
                BigDecimal common = (BigDecimal) calc.process(variablesMap.get(variable));
                setControlValue(variable, common);
                if (common == null) {
                    result = RecalcResult.NOT_ALL_CALCULATED;
                }
            }
        }
        return result;
    }

    /**
     * если контролы-переменные находятся не в фокусе
     * то их значения не проверяются
     */
    public CalcController focusChecking() {
        // Turns focus checking on, which is its initial state, and returns the controller for
        // chaining.
        return setCheckFocus(true);
    }

    public CalcController setCheckFocus(boolean check) {
        this.checkFocus = check;
        return this;
    }

    public void setListener(CalcControllerListener listener) {
        this.listener = listener;
    }

    /**
     * After this no control events reach the controller, but calc and recalc remain callable.
     */
    public void detach() {
        listener = null;
        detachListeners();
    }
}
