/*
 * Evaluates template text against a Datasource: evalText splits the text into plain and "<<…>>"
 * fragments, evaluates each outermost [bracketed] expression and joins the rendered results. Each
 * expression is turned into postfix tokens by the shared Postfixer, cached per text, and run by
 * the stack machine in process. That machine resolves paths and arrays against the datasource,
 * re-evaluates defined variables, sends operators to the calc* methods and sends functions to the
 * registered FunctionCalculators and then to the embedded one. Instance state carries over between
 * calls: the token cache, the vars map and the datasource-variable names. Call setDatasource
 * before the overloads that take no datasource, and call addDatasourceVar before parsing
 * expressions that define those names.
 */
package bl.calc;

import bl.calc.tokens.ArrayToken;
import bl.calc.tokens.BooleanToken;
import bl.calc.tokens.FunctionToken;
import bl.calc.tokens.ObjectToken;
import bl.calc.tokens.OperatorToken;
import bl.calc.tokens.PathToken;
import bl.calc.tokens.StringToken;
import bl.calc.tokens.Token;
import bl.calc.tokens.VarToken;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import common.base.date.DateUtils;
import common.base.date.Datetime;
import common.db.Conn;
import common.db.schema.FieldSchema;
import common.db.schema.util.PathUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import report.model.BasicDatasource;
import report.model.CompositeDatasource;
import report.model.Datasource;
import report.model.TableDatasource;

import util.Curr;
import util.Parser;
import util.RichString;
import util.datetime.DateFormat;
import util.datetime.DateUtil;

/**
 * One instance keeps its expression cache and variable map across calls, so later expressions
 * evaluated on the same instance see variables assigned or defined by earlier ones.
 */
public class Processor {
    public Processor() {
    }

    /**
     * The connection is handed to every FunctionCalculator call made from calcFunction.
     */
    public Processor(Conn db) {
        conn = db;
    }

    /**
     * Extra calculators, tried in array order before the embedded one; null until setCalc or
     * addCalc is called, in which case only the embedded calculator is used.
     */
    private FunctionCalculator[] calc;

    /**
     * A fresh Processor is built on every call, so no cached tokens or variables carry over; plain
     * "=" assignments write into the BasicDatasource that wraps the given map.
     */
    public static String calculate(String text, Map<String, Object> values) {
        return (new Processor()).evalText(text, new BasicDatasource(values));
    }

    public static String calculate(String text, Datasource datasource) {
        return (new Processor()).evalText(text, datasource);
    }

    /**
     * Uses the datasource stored by setDatasource, so that must be set first when the tokens
     * contain paths or arrays.
     */
    public Object process(Collection<Token> tokens) {
        Object obj = process(tokens, datasource, calc);
        return obj;
    }

    public Object process(String text, Datasource datasource) {
        return process(text, datasource, calc);
    }

    /**
     * When true, calcPath returns the sub-datasource at a path even if a plain value exists there.
     */
    private boolean tableContextForced;

    /**
     * The finally block resets the flag, so it applies to this one evaluation and never leaks into
     * later calls.
     */
    public Object process(String text, Datasource datasource, boolean tableContextForced) {
        this.tableContextForced = tableContextForced;
        try {
            return process(text, datasource, calc);
        } finally {
            this.tableContextForced = false;
        }
    }

    public Object process(String text) {
        return process(text, datasource);
    }

    public Object process(Collection<Token> tokens, Datasource datasource) {
        Object obj = process(tokens, datasource, calc);
        return obj;
    }

    /**
     * A cache hit skips postfix, so variable-definition registration in postfix happens only the
     * first time a text is seen. Any exception, from parsing or evaluation, is printed and turned
     * into a null result. The cached collection is copied before evaluation so it is never
     * consumed.
     */
    public Object process(String text, Datasource datasource, FunctionCalculator... calculators) {
        try {
            Collection<Token> tokens;
            if (expressionCache.containsKey(text)) {
                tokens = expressionCache.get(text);
            } else {
                tokens = postfix(text);
                expressionCache.put(text, tokens);
            }
            Object res = process(new ArrayList<Token>(tokens), datasource, calculators);
            return res;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * After tag removal and conversion, an expression of the form "$x = a + b" registers $x with
     * the tokens of "a + b" as its definition, unless the name was declared with addDatasourceVar.
     * Later references to $x then re-run that definition.
     */
    public Collection<Token> postfix(String text) throws Exception {
        text = Parser.removeTagSymbols(text);
        Collection<Token> tokens = postfixer.postfix(text);
        Variable var = searchVar(tokens);
        if (var != null && (datasourceVars == null || !datasourceVars.contains(var.getName()))) {
            vars.put(var.getName(), var);
        }
        return tokens;
    }


    /**
     * Runs postfix tokens on a stack: operands are pushed, and operators and functions pop their
     * arguments and push the result. For "a + 1" the tokens a, 1, + push the value of a, push 1,
     * then + pops both and pushes the sum. The result is the value at the bottom of the stack, or
     * null when there are no tokens.
     */
    public Object process(Collection<Token> tokens, Datasource datasource, FunctionCalculator... calculators) {
        Object result = null;
        if (tokens.size() > 0) {
            LinkedList<Token> infix = new LinkedList(tokens);
            LinkedList<Token> stack = new LinkedList();
            // In postfix order an assignment operator is the last token, so this token tells the
            // loop whether the whole expression is an assignment.
            Token lastToken = infix.get(infix.size() - 1);
            do {
                Token token = infix.removeFirst();
                if (token instanceof FunctionToken) {//is function
                    // Pops the argument-count token and then that many argument values.
                    List<Object> args = getArgs(token, stack);

                    // If the next token is "?" or "&&" and the left operand below the arguments is
                    // a BooleanToken that is not true, the function is not called and null is
                    // pushed instead; "&&" and "?" then give false or null without the function's
                    // work. Only BooleanToken triggers this, so a left operand of 0 or "" still
                    // calls the function.
                    if (infix.size() > 0 && stack.size() > 0) {
                        if (isShortCircuit(infix.getFirst())) {
                            if (stack.getLast() instanceof BooleanToken && !Boolean.TRUE.equals(stack.getLast().getValue())) {
                                stack.addLast(createToken(null));
                                continue;
                            }
                        }
                    }

                    Object value = calcFunction((FunctionToken) token, args, datasource, calculators);
                    stack.addLast(createToken(value));
                } else if (token instanceof OperatorToken) {//is operator
                    List<Object> args = getArgs(token, stack);
                    Object value = calcOperation(token, args, datasource);
                    stack.addLast(createToken(value));
                } else if (token instanceof PathToken) { //is path
                    // A path that opens an assignment such as "x = 5" is pushed as its own text,
                    // so calcAssign receives the name "x" instead of its value.
                    if (stack.isEmpty() && isAssignmentExpr(lastToken)) {
                        stack.addLast(createToken(token.getValue()));
                    } else {
                        Object path = calcPath(datasource, (String) token.getValue());
                        stack.addLast(createToken(path));
                    }
                } else if (token instanceof ArrayToken) { //is array
                    // Yields the value of the first path in the array that resolves to non-null,
                    // or null when none does.
                    Object path = calcArray(datasource, (ArrayToken) token);
                    stack.addLast(createToken(path));
                } else if (token instanceof VarToken) { //is variable
                    // A variable that is the first token of an "=" or ":=" expression is pushed
                    // raw so calcAssign gets its name; any other reference is replaced by the
                    // Variable after its definition is re-evaluated. When the variable is the
                    // final token, it is always evaluated.
                    if (infix.isEmpty() ||
                            !(("=".equals(infix.getLast().getValue()) ||
                                    ":=".equals(infix.getLast().getValue())) &&
                                    stack.size() == 0)) {

                        Variable calculatedVar = calculateVar(token, datasource);
                        stack.addLast(createToken(calculatedVar));
                    } else {
                        stack.addLast(token);
                    }
                } else { //is not succ. parsed function
                    // Literals and the argument-count tokens that getArgs reads before each
                    // function are pushed unchanged.
                    stack.addLast(token);
                }
            } while (infix.size() > 0);
            if (stack.size() > 0) {
                // Taking index 0 reads the bottom of the stack; a well-formed expression leaves
                // exactly one entry there.
                result = stack.get(0) != null ? stack.get(0).getValue() : null;
            }
        }
        return result;
    }

    public void useBankCurrencyNames() {
        embeddedFunctionCalculator.useBankFullCurrencyNames();
    }

    /**
     * Assignment is detected only by the operator text "=" or ":=".
     */
    private boolean isAssignmentExpr(Token lastToken) {
        Object s = lastToken.getValue();
        return "=".equals(s) || ":=".equals(s);
    }

    private boolean isShortCircuit(Token firstToken) {
        return "?".equals(firstToken.getValue()) || "&&".equals(firstToken.getValue());
    }

    /**
     * Finds the first VarToken and collects every token after it up to the first "=" or ":="
     * operator as its definition. For the postfix tokens $x, a, b, +, = it returns a Variable
     * named "$x" with definition a, b, +. Fewer than three tokens, or no assignment operator after
     * a VarToken, gives null.
     */
    public static Variable searchVar(Collection<Token> tokens) {

        if (tokens.size() >= 3) {
            List<Token> definition = Lists.newArrayList();
            Token varToken = null;
            for (Token token : tokens) {
                if (token instanceof VarToken && varToken == null) {
                    varToken = token;
                } else if (token instanceof OperatorToken &&
                        ("=".equals(token.getValue()) || ":=".equals(token.getValue()))) {
                    if (varToken != null) {
                        Variable variable = new Variable();
                        variable.setName(varToken.getValue().toString());
                        variable.setDefinition(definition);
                        return variable;
                    }
                } else if (varToken != null) {
                    definition.add(token);
                }
            }
        }
        return null;
    }

    /**
     * A null value, or a forced table context, makes a sub-datasource at the same path take
     * precedence; the result is then checked by checkOffset.
     */
    protected Object calcPath(Datasource datasource, String path) {
        Object res = null;
        res = datasource.getValue(path);
        if (res == null || tableContextForced) {
            if (datasource.hasSub(path)) {
                res = datasource.getDatasource(path);
            }
        }
        return checkOffset(path, datasource, res);
    }

    private Object calcArray(Datasource datasource, ArrayToken array) {
        Object res = null;
        for (Token token : array) {
            res = calcPath(datasource, (String) token.getValue());
            if (res != null) {
                break;
            }
        }
        return res;
    }

    /**
     * Applies only when a ':' appears in the path before the first '.'; a path with no '.' is
     * never checked, because indexOf returns -1. It reads the selector field named by the first
     * node's schema, using code 0 unless that value is an Integer. It drops the result to null
     * when the referenced object name for that code differs from the selector written in the path.
     */
    private Object checkOffset(String path, Datasource datasource, Object res) {
        int colon = path.indexOf(":");
        if (colon != -1 && colon < path.indexOf(".")) {
            String firstNode = PathUtils.firstNode(path);
            if (datasource.getObjectSchema() != null) {
                FieldSchema fieldSchema = datasource.getObjectSchema().getFieldByPath(PathUtils.pointer(firstNode));
                if (fieldSchema != null) {
                    Object selectorValue = datasource.getValue(fieldSchema.getSelector());
                    int code = 0;
                    if (selectorValue instanceof Integer) {
                        code = (Integer) selectorValue;
                    }
                    String refObjectName = fieldSchema.getRefObjectName(code);
                    if (!refObjectName.equals(PathUtils.selector(firstNode))) {
                        res = null;
                    }
                }
            }
        }
        return res;
    }


    /**
     * BooleanToken matters beyond typing: the short-circuit check in process recognises a false
     * condition only in that token class. Null becomes an ObjectToken holding null.
     */
    private Token createToken(Object obj) {
        Token token;
        if (obj instanceof String) {//string
            token = new StringToken((String) obj);
        } else if (obj instanceof Boolean) {//boolean
            token = new BooleanToken((Boolean) obj);
        } else {//any other object
            token = new ObjectToken(obj);
        }
        return token;
    }

    /**
     * Variable arguments are unwrapped to their values first. An unknown operator gives null. ":="
     * performs the assignment but returns null, so the expression renders nothing, while "="
     * returns the assigned value.
     */
    private Object calcOperation(Token operation, List<Object> args, Datasource datasource) {
        Object result = null;
        extractVarValues(args);
        String operator = (String) operation.getValue();
        if ("+".equals(operator)) {
            result = calcPlus(args);
        } else if ("+?".equals(operator)) {
            result = calcConditionalAppend(args);
        } else if ("-".equals(operator)) {
            result = calcSubtract(args);
        } else if ("*".equals(operator)) {
            result = calcMultiply(args);
        } else if ("/".equals(operator)) {
            result = calcDivide(args);
        } else if ("%".equals(operator)) {
            result = calcMod(args);
        } else if ("==".equals(operator)) {
            result = calcEqual(args);
        } else if ("!=".equals(operator)) {
            result = calcNotEqual(args);
        } else if ("<".equals(operator)) {
            result = calcLess(args);
        } else if ("<=".equals(operator)) {
            result = calcLessOrEqual(args);
        } else if (">".equals(operator)) {
            result = calcGreater(args);
        } else if (">=".equals(operator)) {
            result = calcGreaterOrEqual(args);
        } else if ("!".equals(operator)) {
            result = calcNot(args);
        } else if ("--".equals(operator)) {
            result = calcUnaryMinus(args);
        } else if ("&&".equals(operator)) {
            result = calcAnd(args);
        } else if ("||".equals(operator)) {
            result = calcOr(args);
        } else if ("|".equals(operator)) {
            result = calcShortCircuit(args);
        } else if ("?:".equals(operator)) {
            result = calcChoice(args);
        } else if ("?".equals(operator)) {
            result = calcObey(args);
        } else if ("+%".equals(operator)) {
            result = calcPlusPercent(args);
        } else if ("-%".equals(operator)) {
            result = calcMinusPercent(args);
        } else if ("*%".equals(operator)) {
            result = calcPercent(args);
        } else if ("=".equals(operator)) {
            result = calcAssign(args, datasource);
        } else if (":=".equals(operator)) {
            calcAssign(args, datasource);
        }
        return result;
    }

    /**
     * Concatenates only when both sides are non-null and render to neither "" nor "0"; otherwise
     * the result is null. For example "Tel: " +? "123" gives "Tel: 123", while "Tel: " +? "" gives
     * null. RichString sides keep their rich form through append or prepend.
     */
    private Object calcConditionalAppend(List<Object> args) {
        Object result = null;
        Object o1 = args.get(0);
        Object o2 = args.get(1);
        if (o1 instanceof RichString || o2 instanceof RichString) {
            if (o1 instanceof RichString && !(o2 instanceof RichString)) {
                String s0 = o1.toString();
                String s1 = toString(o2, decimalPrecision, decimalCompact);
                if (!Strings.isNullOrEmpty(s0) && !"0".equals(s0) &&
                        !Strings.isNullOrEmpty(s1) && !"0".equals(s1)) {
                    result = ((RichString) o1).append(s1);
                }

            } else if (!(o1 instanceof RichString) && o2 instanceof RichString) {
                String s0 = toString(o1, decimalPrecision, decimalCompact);
                String s1 = o2.toString();
                if (!Strings.isNullOrEmpty(s0) && !"0".equals(s0) &&
                        !Strings.isNullOrEmpty(s1) && !"0".equals(s1)) {
                    result = ((RichString) o2).prepend(s0);
                }
            } else {
                String s0 = o1.toString();
                String s1 = o2.toString();
                if (!Strings.isNullOrEmpty(s0) && !"0".equals(s0) &&
                        !Strings.isNullOrEmpty(s1) && !"0".equals(s1)) {

                    result = ((RichString) o1).append((RichString) o2);
                }
            }
        } else if (o1 != null && o2 != null) {
            String s0 = toString(o1, decimalPrecision, decimalCompact);
            String s1 = toString(o2, decimalPrecision, decimalCompact);
            if (!Strings.isNullOrEmpty(s0) && !"0".equals(s0) &&
                    !Strings.isNullOrEmpty(s1) && !"0".equals(s1)) {

                result = s0 + s1;
            }
        }
        return result;
    }

    /**
     * Inverts the truthiness from castBoolean; any argument count other than one gives null.
     */
    private Object calcNot(List<Object> args) {
        if (args.size() == 1) {
            return !castBoolean(args.get(0));
        } else {
            return null;
        }
    }

    /**
     * Only Integer and BigDecimal are negated; any other type, including null, gives null.
     */
    private Object calcUnaryMinus(List<Object> args) {
        Number result = null;
        if (args.size() == 1) {
            if (args.get(0) instanceof Integer) {
                result = -(int) args.get(0);
            } else if (args.get(0) instanceof BigDecimal) {
                result = ((BigDecimal) args.get(0)).negate();
            }
        }
        return result;
    }

    /**
     * The first argument is the target name and the second is the value. Names starting with "$"
     * are stored in vars and mirrored into a BasicDatasource. A name declared with
     * addDatasourceVar is left unchanged, and its current value (or null) is returned instead.
     * Other names are written only into a BasicDatasource, and assigning to any other datasource
     * type still returns the value.
     */
    private Object calcAssign(List<Object> args, Datasource datasource) {
        Object result = null;
        if (args.size() == 2) {
            result = args.get(1);
            if (args.get(0) instanceof String) {
                String varName = (String) args.get(0);
                if (varName.startsWith("$")) {
                    Variable variable = vars.get(varName);
                    if (datasourceVars != null && datasourceVars.contains(varName)) {
                        result = variable != null ? variable.getValue() : null;
                    } else {
                        if (variable == null) {
                            variable = new Variable();
                            variable.setName(varName);
                            vars.put(varName, variable);
                        }
                        variable.updateValue(result);
                        if (datasource instanceof BasicDatasource) {
                            ((BasicDatasource) datasource).setValue(variable.getName(), variable.getValue());
                        }
                    }
                } else if (datasource instanceof BasicDatasource) {
                    ((BasicDatasource) datasource).setValue(varName, result);
                }
            }
        }
        return result;
    }

    /**
     * Truthiness rules: null is false; a Boolean is itself; the strings "", "0" and "N" are false;
     * Integer 0, a BigDecimal equal to BigDecimal.ZERO and Double 0.0 are false; a Datasource is
     * true only when it has rows. Anything else, such as "no" or a Date, is true.
     */
    public static boolean castBoolean(Object o) {
        boolean result = true;
        if (o == null) {
            result = false;
        } else if (o instanceof Boolean) {
            result = (Boolean) o;
        } else if (o instanceof String) {
            if ("".equals(o) || "0".equals(o) || "N".equals(o)) {
                result = false;
            }
        } else if (o instanceof Number) {
            if (o instanceof Integer && (Integer) o == 0) {
                result = false;
            } else if (o instanceof BigDecimal && BigDecimal.ZERO.equals(o)) {
                result = false;
            } else if (o instanceof Double && (Double) o == 0.0) {
                result = false;
            }
        } else if (o instanceof Datasource) {
            result = ((Datasource) o).getCount() > 0;
        }
        return result;
    }

    /**
     * Both operands are already evaluated here; skipping work for "&&" happens only in process,
     * before a function call.
     */
    private Object calcAnd(List<Object> args) {
        Boolean result = null;
        if (args.size() == 2) {
            boolean b0 = castBoolean(args.get(0));
            boolean b1 = castBoolean(args.get(1));
            result = b0 && b1;
        }
        return result;
    }

    private Object calcOr(List<Object> args) {
        Boolean result = null;
        if (args.size() == 2) {
            boolean b0 = castBoolean(args.get(0));
            boolean b1 = castBoolean(args.get(1));
            result = b0 || b1;
        }
        return result;
    }

    /**
     * Yields the second argument when the first is truthy, otherwise null; used by "?".
     */
    private Object calcObey(List<Object> args) {
        Object result = null;
        boolean b0 = castBoolean(args.get(0));
        if (b0) {
            result = args.get(1);
        }
        return result;
    }

    /**
     * Integer minus Integer stays int and wraps on overflow. If either side is a BigDecimal, the
     * other side is converted, with non-numbers becoming zero, so 10.5 - "abc" gives 10.5. Date
     * minus Integer shifts the date by the negated count. Date minus Date passes the second date
     * first to DateUtil.delta. Other type pairs and nulls give null.
     */
    private Object calcSubtract(List<Object> args) {
        Object result = null;
        Object o1 = args.get(0);
        Object o2 = args.get(1);
        if (o1 != null && o2 != null) {
            if (o1 instanceof Integer && o2 instanceof Integer) {
                result = (int) o1 - (int) o2;
            } else if (o1 instanceof BigDecimal || o2 instanceof BigDecimal) {
                o1 = ensureNotNullBigDecimal(o1);
                o2 = ensureNotNullBigDecimal(o2);
                result = ((BigDecimal) o1).subtract((BigDecimal) o2);
            } else if (o1 instanceof Date && o2 instanceof Integer) {
                result = DateUtils.shift((Date) o1, -(int) o2);
            } else if (o1 instanceof Date && o2 instanceof Date) {
                result = DateUtil.delta((Date) o2, (Date) o1);
            }
        }
        return result;
    }

    /**
     * Precedence: any RichString side keeps the result rich, then any String side makes the result
     * plain concatenation with null rendered as "", so 2 + "x" gives "2x". After that come Integer
     * and BigDecimal arithmetic, then Date plus Integer in either order. Null in a numeric sum
     * gives null.
     */
    private Object calcPlus(List<Object> args) {
        Object result = null;
        Object o1 = args.get(0);
        Object o2 = args.get(1);

        if (o1 instanceof RichString || o2 instanceof RichString) {
            if (o1 instanceof RichString && !(o2 instanceof RichString)) {
                String s1 = toString(o2, decimalPrecision, decimalCompact);
                result = ((RichString) o1).append(s1);
            } else if (!(o1 instanceof RichString) && o2 instanceof RichString) {
                String s0 = toString(o1, decimalPrecision, decimalCompact);
                result = ((RichString) o2).prepend(s0);
            } else {
                result = ((RichString) o1).append((RichString) o2);
            }
        } else if (o1 instanceof String || o2 instanceof String) {
            String s0 = toString(o1, decimalPrecision, decimalCompact);
            String s1 = toString(o2, decimalPrecision, decimalCompact);
            result = s0 + s1;
        } else if (o1 != null && o2 != null) {
            if (o1 instanceof Integer && o2 instanceof Integer) {
                result = (int) o1 + (int) o2;
            } else if (o1 instanceof BigDecimal || o2 instanceof BigDecimal) {
                o1 = ensureNotNullBigDecimal(o1);
                o2 = ensureNotNullBigDecimal(o2);
                result = ((BigDecimal) o1).add((BigDecimal) o2);
            } else if (o1 instanceof Integer && o2 instanceof Date) {
                result = DateUtils.shift((Date) o2, (Integer) o1);
            } else if (o1 instanceof Date && o2 instanceof Integer) {
                result = DateUtils.shift((Date) o1, (Integer) o2);
            }
        }
        return result;
    }

    /**
     * Integer division stays an Integer only when exact. For example 6 / 3 gives 2, but 7 / 2
     * gives the BigDecimal 3.5, rounded to 16 significant digits. A zero divisor, a null or a
     * non-numeric pair gives null.
     */
    private Object calcDivide(List<Object> args) {
        Number result = null;
        Object o1 = args.get(0);
        Object o2 = args.get(1);
        if (o1 != null && o2 != null) {
            if (o1 instanceof Integer && o2 instanceof Integer) {
                if ((int) o2 != 0) {
                    result = (int) o1 / (int) o2;
                    if ((int) o1 % (int) o2 != 0) {
                        result = new BigDecimal((int) o1).divide(new BigDecimal((int) o2), MC);
                    }
                }
            } else if (o1 instanceof BigDecimal || o2 instanceof BigDecimal) {
                o1 = ensureNotNullBigDecimal(o1);
                o2 = ensureNotNullBigDecimal(o2);
                if (((BigDecimal) o2).compareTo(BigDecimal.ZERO) != 0) {
                    result = ((BigDecimal) o1).divide((BigDecimal) o2, MC);
                }
            }
        }
        return result;
    }

    private Object calcMod(List<Object> args) {
        Number result = null;
        Object o1 = args.get(0);
        Object o2 = args.get(1);
        if (o1 != null && o2 != null) {
            if (o1 instanceof Integer && o2 instanceof Integer) {
                if ((int) o2 != 0) {
                    result = (int) o1 % (int) o2;
                }
            } else if (o1 instanceof BigDecimal || o2 instanceof BigDecimal) {
                o1 = ensureNotNullBigDecimal(o1);
                o2 = ensureNotNullBigDecimal(o2);
                if (((BigDecimal) o2).compareTo(BigDecimal.ZERO) != 0) {
                    // The remainder uses the same 16-digit MathContext as division.
                    result = ((BigDecimal) o1).remainder((BigDecimal) o2, MC);
                }
            }
        }
        return result;
    }

    private Object calcMultiply(List<Object> args) {
        Number result = null;
        Object o1 = args.get(0);
        Object o2 = args.get(1);
        if (o1 != null && o2 != null) {
            if (o1 instanceof Integer && o2 instanceof Integer) {
                result = (int) o1 * (int) o2;
            } else if (o1 instanceof BigDecimal || o2 instanceof BigDecimal) {
                o1 = ensureNotNullBigDecimal(o1);
                o2 = ensureNotNullBigDecimal(o2);
                // Multiplication is exact, with no MathContext, so the scale grows with the
                // operands' scales.
                result = ((BigDecimal) o1).multiply((BigDecimal) o2);
            }
        }
        return result;
    }

    /**
     * Maps Integer to BigDecimal and anything else, including null, Double and String, to zero.
     */
    private BigDecimal ensureNotNullBigDecimal(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        } else if (o instanceof Integer) {
            return new BigDecimal((int) o);
        }
        return BigDecimal.ZERO;
    }

    /**
     * Returns the first argument unless it counts as empty: null, "", a BigDecimal numerically
     * zero (compareTo, so 0.00 counts), Integer 0 or a Datasource with no rows. In that case it
     * returns the second argument, so 0 | "n/a" gives "n/a". Boolean false is not treated as empty
     * and is returned.
     */
    private Object calcShortCircuit(List<Object> args) {
        Object result;
        if (args.get(0) == null || (args.get(0) instanceof String && "".equals(args.get(0))) ||
                (args.get(0) instanceof BigDecimal && BigDecimal.ZERO.compareTo((BigDecimal) args.get(0)) == 0) ||
                (args.get(0) instanceof Integer && ((Integer) args.get(0)).intValue() == 0)
                || (args.get(0) instanceof Datasource && ((Datasource) args.get(0)).getCount() == 0)
                ) {
            result = args.get(1);
        } else {
            result = args.get(0);
        }
        return result;
    }

    /**
     * The ternary needs three arguments and selects by castBoolean.
     */
    private Object calcChoice(List<Object> args) {
        Object result;
        boolean condition = castBoolean(args.get(0));
        if (condition) {
            result = args.get(1);
        } else {
            result = args.get(2);
        }
        return result;
    }

    /**
     * Datasources compare by row count. Mixed Integer and BigDecimal pairs compare as doubles.
     * Strings, dates and nulls give null.
     */
    private Object calcLess(List<Object> args) {
        Boolean result = null;
        Object o1 = args.get(0);
        Object o2 = args.get(1);

        o1 = dsToInt(o1);
        o2 = dsToInt(o2);

        if (o1 instanceof BigDecimal && o2 instanceof BigDecimal) {
            result = ((BigDecimal) o1).compareTo((BigDecimal) o2) < 0;
        } else if (o1 instanceof Integer && o2 instanceof Integer) {
            result = (Integer) o1 < (Integer) o2;
        } else if (o1 instanceof BigDecimal && o2 instanceof Integer) {
            result = ((BigDecimal) o1).doubleValue() < (Integer) o2;
        } else if (o1 instanceof Integer && o2 instanceof BigDecimal) {
            result = (Integer) o1 < ((BigDecimal) o2).doubleValue();
        }
        return result;
    }

    private Object calcGreater(List<Object> args) {
        Boolean result = null;
        Object o1 = args.get(0);
        Object o2 = args.get(1);

        o1 = dsToInt(o1);
        o2 = dsToInt(o2);

        if (o1 instanceof BigDecimal && o2 instanceof BigDecimal) {
            result = ((BigDecimal) o1).compareTo((BigDecimal) o2) > 0;
        } else if (o1 instanceof Integer && o2 instanceof Integer) {
            result = (Integer) o1 > (Integer) o2;
        } else if (o1 instanceof BigDecimal && o2 instanceof Integer) {
            result = ((BigDecimal) o1).doubleValue() > (Integer) o2;
        } else if (o1 instanceof Integer && o2 instanceof BigDecimal) {
            result = (Integer) o1 > ((BigDecimal) o2).doubleValue();
        }
        return result;
    }

    /**
     * Replaces a Datasource with its row count so comparisons can check how many rows it has.
     */
    private Object dsToInt(Object o) {
        if (o instanceof Datasource) {
            return ((Datasource) o).getCount();
        }
        return o;
    }

    /**
     * Falls back to equality when greater is false or not comparable, so null >= null is true,
     * through calcEqual's null rule.
     */
    private Object calcGreaterOrEqual(List<Object> args) {
        Object result;
        result = calcGreater(args);
        if (result == null || result instanceof Boolean && !(Boolean) result) {
            result = calcEqual(args);
        }
        return result;
    }

    private Object calcLessOrEqual(List<Object> args) {
        Object result;
        result = calcLess(args);
        if (result == null || result instanceof Boolean && !(Boolean) result) {
            result = calcEqual(args);
        }
        return result;
    }

    /**
     * Null equals null, "" and Integer 0, so null == 0 is true, but null == a BigDecimal zero is
     * false. BigDecimals compare by value, so 1.0 == 1.00 is true. Other pairs use equals, so "1"
     * == 1 is false. The result is never null.
     */
    private Object calcEqual(List<Object> args) {
        Boolean result = false;
        Object o1 = args.get(0);
        Object o2 = args.get(1);

        o1 = dsToInt(o1);
        o2 = dsToInt(o2);

        if ((o1 == null && o2 == null) ||
                (o1 == null && "".equals(o2)) ||
                o2 == null && "".equals(o1) ||
                o2 == null && o1 instanceof Integer && (int) o1 == 0 ||
                o1 == null && o2 instanceof Integer && (int) o2 == 0) {

            result = true;
        } else if (o1 instanceof BigDecimal && o2 instanceof BigDecimal) {
            result = ((BigDecimal) o1).compareTo((BigDecimal) o2) == 0;
        } else if (o1 instanceof BigDecimal && o2 instanceof Integer) {
            result = ((BigDecimal) o1).doubleValue() == ((Integer) o2).doubleValue();
        } else if (o2 instanceof BigDecimal && o1 instanceof Integer) {
            result = ((BigDecimal) o2).doubleValue() == ((Integer) o1).doubleValue();
        } else if (o1 != null && o2 != null) {
            result = o1.equals(o2);
        }
        return result;
    }

    private Object calcNotEqual(List<Object> args) {
        // The unboxing relies on calcEqual always returning a non-null Boolean.
        boolean equal = (boolean) calcEqual(args);
        return !equal;
    }

    public static Collection<Token> tokenize(String text) {
        return Tokenizer.parse(text);
    }

    /**
     * Uses the static Postfixer shared by every instance.
     */
    public static Collection<Token> invert(Collection<Token> tokens) {
        return postfixer.postfix(tokens);
    }

    public static Collection<Token> invert(String text) {
        return invert(tokenize(text));
    }

    /**
     * Precision and compact flag apply when a BigDecimal is concatenated inside an expression;
     * evalText itself always renders with precision 2 and compact true.
     */
    private int decimalPrecision = 2;
    private boolean decimalCompact;
    private Conn conn;
    /**
     * 16 significant digits with HALF_UP rounding, used by division, remainder and the percent
     * operators.
     */
    public static final MathContext MC = new MathContext(16, RoundingMode.HALF_UP);
    /**
     * Keyed by the raw expression text before tag removal; entries are only added.
     */
    private Map<String, Collection<Token>> expressionCache = new HashMap<>();
    private EmbeddedFunctionCalculator embeddedFunctionCalculator = new EmbeddedFunctionCalculator();
    /**
     * Variables by name, filled by postfix definitions, calcAssign, setVar and copyVars.
     */
    private Map<String, Variable> vars = new HashMap<>();
    /**
     * Names whose values come from the datasource: postfix does not register definitions for them,
     * and calcAssign does not overwrite them.
     */
    private Set<String> datasourceVars;
    /**
     * Default datasource for the overloads that take none.
     */
    private Datasource datasource;
    private static Postfixer postfixer = new Postfixer();

    public int getDecimalPrecision() {
        return decimalPrecision;
    }

    public boolean getDecimalCompact() {
        return decimalCompact;
    }

    enum Percent {PLUS, MINUS, PART}

    /**
     * Computes o1 * (o2 / 100) and then, for PLUS, adds it to o1 or, for MINUS, subtracts it. For
     * 200 and 15, "+%" gives 230, "-%" gives 170 and "*%" gives 30. A null operand gives null, and
     * a non-numeric one counts as zero.
     */
    private Object calcPercent(List<Object> args, Percent percentOper) {
        BigDecimal res = null;
        if (args.get(0) != null && args.get(1) != null) {
            BigDecimal o1 = ensureNotNullBigDecimal(args.get(0));
            BigDecimal o2 = ensureNotNullBigDecimal(args.get(1));
            res = o1.multiply(o2.divide(new BigDecimal(100), MC));
            if (percentOper == Percent.PLUS) {
                res = o1.add(res);
            } else if (percentOper == Percent.MINUS) {
                res = o1.subtract(res);
            }
        }
        return res;
    }

    private Object calcPlusPercent(List<Object> args) {
        return calcPercent(args, Percent.PLUS);
    }

    private Object calcMinusPercent(List<Object> args) {
        return calcPercent(args, Percent.MINUS);
    }

    private Object calcPercent(List<Object> args) {
        return calcPercent(args, Percent.PART);
    }

    /**
     * Renders with two decimals in compact form, as evalText does.
     */
    public static String toString(Object obj) {
        return toString(obj, 2, true);
    }

    /**
     * Null and "" render as "". A literal backslash-n pair becomes a newline. Datetime and plain
     * Date use different formats. Collections join their non-null, non-empty element toString
     * values with ", ", without applying these rules to elements. A Variable renders its value's
     * toString, or "" if null.
     */
    public static String toString(Object obj, int decimalPrecision, boolean decimalCompact) {
        if (obj == null) return "";
        if (obj instanceof String && ((String) obj).isEmpty()) return "";

        String txt = "";
        if (obj instanceof String) {
            txt = (String) obj;
            if (txt.contains("\\n")) {
                txt = txt.replace("\\n", "\n");
            }
        } else if (obj instanceof Date) {
            if (obj instanceof Datetime) {
                txt = DateFormat.formatDatetime((Date) obj);
            } else {
                txt = DateFormat.formatDateDDMMYYYY((Date) obj);
            }
        } else if (obj instanceof common.date.Date) {
            txt = ((common.date.Date) obj).formatYYYY();
        } else if (obj instanceof LocalDate) {
            txt = DateUtils.formatYYYY((LocalDate) obj);
        } else if (obj instanceof Variable) {
            if (((Variable) obj).getValue() != null) {
                txt = ((Variable) obj).getValue().toString();
            }
        } else if (obj instanceof java.math.BigDecimal) {
            txt = Curr.format((java.math.BigDecimal) obj, decimalPrecision, decimalCompact);
        } else if (obj instanceof Collection) {
            Collection<?> list = (Collection<?>) obj;
            Collection<String> texts = Lists.newArrayListWithCapacity(list.size());
            for (Object o : list) {
                if (o == null) continue;
                String e = o.toString();
                if (!e.isEmpty()) {
                    texts.add(e);
                }
            }
            return Joiner.on(", ").join(texts);
        } else {
            txt = obj.toString();
        }
        return txt;
    }

    /**
     * The first registered calculator that claims the name wins; otherwise the embedded one is
     * tried, and an unclaimed name gives null. For "counter", the first token of each argument's
     * expression is put in front of the evaluated values in order, so values v0, v1 become raw0,
     * raw1, v0, v1.
     */
    private Object calcFunction(FunctionToken token, List<Object> args, Datasource datasource, FunctionCalculator... calculators) {
        Object result = null;
        boolean isProcessed = false;
        String functionName = (String) token.getValue();
        if (calculators != null && calculators.length > 0) {
            for (int i = 0; !isProcessed && i < calculators.length; i++) {
                if (calculators[i].calculates(functionName)) {
                    result = calculators[i].calculate(token, args, datasource, conn);
                    isProcessed = true;
                }
            }
        }
        if (!isProcessed && embeddedFunctionCalculator.calculates(functionName)) {
            if ("counter".equals(functionName)) {
                if (args != null && args.size() > 0) {
                    for (int i = args.size() - 1; i >= 0; i--) {
                        args.add(0, token.getArg(i).get(0).getValue());
                    }
                }
            }
            result = embeddedFunctionCalculator.calculate(token, args, datasource, conn);
        }
        return result;
    }

    /**
     * For a function, the top token holds the argument count; an operator has a fixed count.
     * Values are popped last-first and inserted at index 0, so, for example, stack 3, 4, 2 gives
     * arguments 3, 4 in source order. Too few entries make removeLast throw
     * NoSuchElementException, which process(String, ...) turns into null.
     */
    private List<Object> getArgs(Token functionToken, LinkedList<Token> stack) {
        List<Object> args = Lists.newArrayList();
        int argsNum = 0;
        if (functionToken instanceof FunctionToken) {
            argsNum = (Integer) stack.removeLast().getValue();
        } else if (functionToken instanceof OperatorToken) {
            argsNum = ((OperatorToken) functionToken).getArgumentCount();
        }

        for (int i = 0; i < argsNum; ++i) {
            args.add(0, stack.removeLast().getValue());
        }
        return args;
    }


    public void setDB(Conn conn) {
        this.conn = conn;
    }

    public void setDatasource(Datasource datasource) {
        this.datasource = datasource;
    }

    /**
     * Replaces all registered calculators with this single one.
     */
    public void setCalc(FunctionCalculator c) {
        calc = new FunctionCalculator[1];
        calc[0] = c;
    }

    /**
     * Appends, so earlier calculators keep priority for names they share.
     */
    public void addCalc(FunctionCalculator c) {
        if (calc == null) {
            calc = new FunctionCalculator[1];
            calc[0] = c;
        } else {
            FunctionCalculator[] old = calc;
            calc = new FunctionCalculator[old.length + 1];
            System.arraycopy(old, 0, calc, 0, old.length);
            calc[calc.length - 1] = c;
        }
    }

    /**
     * Every reference re-runs the stored definition against the current datasource, unwrapping a
     * Variable result, and updates the variable's value. process copies the definition tokens, so
     * they survive repeated use. An unknown name returns null.
     */
    private Variable calculateVar(Token token, Datasource ds) {
        Variable var = vars.get(token.getValue().toString());
        if (var != null && var.getDefinition() != null) {
            Object val = process(var.getDefinition(), ds);
            if (val instanceof Variable) {
                val = ((Variable) val).getValue();
            }
            var.updateValue(val);
        }
        return var;
    }

    public static void extractVarValues(List<Object> args) {
        for (int i = 0; i < args.size(); i++) {
            if (args.get(i) instanceof Variable) {
                args.set(i, ((Variable) args.get(i)).getValue());
            }
        }
    }

    /**
     * Replaces any existing variable of that name, including a definition registered by postfix.
     */
    public void setVar(String name, Object value) {
        Variable var = new Variable();
        var.setName(name);
        var.updateValue(value);
        vars.put(name, var);
    }

    public EmbeddedFunctionCalculator getEmbeddedFunctionCalculator() {
        return embeddedFunctionCalculator;
    }

    /**
     * Copies references, so both processors then share and update the same Variable objects.
     */
    public void copyVars(Processor calculation) {
        vars.putAll(calculation.vars);
    }

    /**
     * Must be called before the defining expression is first parsed, because postfix registers
     * definitions only on a cache miss.
     */
    public void addDatasourceVar(String name) {
        if (datasourceVars == null) {
            datasourceVars = new HashSet<>();
        }
        datasourceVars.add(name);
    }

    public Conn getDB() {
        return conn;
    }

    /**
     * Returns only the first registered calculator.
     */
    public FunctionCalculator getCalc() {
        return calc != null && calc.length > 0 ? calc[0] : null;
    }

    /**
     * The second flag is stored as the compact setting used by Curr.format.
     */
    public void setDecimalFormat(int precision, boolean group) {
        decimalPrecision = precision;
        decimalCompact = group;
    }

    ///Fragments
    public static final String FRAGMENT_START_TAG = "<<";
    /**
     * Fragments start with "<<" and end with ">>"; FragmentDef parses the header that follows the
     * start tag.
     */
    public static final String FRAGMENT_END_TAG = ">>";

    /**
     * A plain fragment has an empty fragmentDef and is evaluated as ordinary text; a defined
     * fragment carries its parsed header and body.
     */
    public static class Fragment {
        public final Optional<FragmentDef> fragmentDef;
        public final String content;

        public Fragment(String content) {
            this.fragmentDef = Optional.empty();
            this.content = content;
        }

        public Fragment(FragmentDef fragmentDef, String content) {
            this.fragmentDef = Optional.of(fragmentDef);
            this.content = content;
        }
    }

    /**
     * A plain fragment renders as evalText of its content. A defined fragment evaluates its
     * expression. A Datasource result with a type other than Empty repeats the body once per row,
     * with the separator between rows; a Head fragment stops after the first row. Any other result
     * decides through isOutputOnce whether the body is rendered once.
     */
    private List<String> calcFragments(String text, Datasource datasource) {
        List<Fragment> fragments = extractFragments(text);
        List<String> result = Lists.newArrayList();
        for (Fragment fragment : fragments) {
            if (fragment.fragmentDef.isPresent()) {
                StringBuilder calcText = new StringBuilder();
                FragmentDef fragmentDef = fragment.fragmentDef.get();
                Object o = process(fragmentDef.expr, datasource);
                if (o instanceof Datasource && fragmentDef.type != FragmentType.Empty) {
                    Datasource iDatasource = (Datasource) o;
                    int i = 1;
                    for (Datasource ds : iDatasource) {
                        // Each row is combined with the outer datasource, so the body can use both
                        // row values and outer values.
                        CompositeDatasource compositeDatasource = new CompositeDatasource(ds, datasource);
                        if (ds instanceof BasicDatasource) {
                            ((BasicDatasource) ds).setValue("ПорядковыйНомер", i);//numeral
                            ((BasicDatasource) ds).setValue("ПН", i);//numeral
                        }
                        if (i > 1) {
                            calcText.append(fragmentDef.separator);
                        }
                        calcText.append(evalText(fragment.content, compositeDatasource));
                        i++;
                        if (fragmentDef.type == FragmentType.Head) {
                            break;
                        }
                    }
                } else {
                    boolean accept = false;
                    if (o instanceof Boolean || o == null) {
                        accept = fragmentDef.isOutputOnce(o == null ? false : (Boolean) o);
                    } else if (o instanceof Booleanable) {
                        accept = fragmentDef.isOutputOnce(((Booleanable) o).isTrue());
                    } else if (o instanceof Datasource) {
                        // Reached only for Empty fragments: the body is shown when the datasource
                        // has no rows.
                        accept = ((Datasource) o).getCount() == 0;
                    } else if (o instanceof String) {
                        accept = fragmentDef.isOutputOnce(!((String) o).trim().isEmpty());
                    } else if (o instanceof Integer) {
                        accept = fragmentDef.isOutputOnce((Integer) o != 0);
                    }
                    if (accept) {
                        calcText.append(evalText(fragment.content, datasource));
                    }
                }
                result.add(calcText.toString());
            } else {
                result.add(evalText(fragment.content, datasource));
            }
        }
        return result;
    }

    /**
     * Splits text into the plain text before the first "<<", each defined fragment and the plain
     * text between fragments, so "A<<…>>C" gives "A", one defined fragment and "C". A missing ">>"
     * runs the body to the end of the text. A header that FragmentDef cannot parse drops that
     * fragment and its body.
     */
    private List<Fragment> extractFragments(String text) {
        List<Fragment> result = Lists.newArrayList();
        int startFragmentPos = text.indexOf(FRAGMENT_START_TAG);
        if (startFragmentPos >= 0) {
            result.add(new Fragment(text.substring(0, startFragmentPos)));
            while (startFragmentPos != -1 && startFragmentPos < text.length()) {
                int endFragmentPos = text.indexOf(FRAGMENT_END_TAG, startFragmentPos);
                if (endFragmentPos == -1) {
                    endFragmentPos = text.length();
                }
                //Extract fragment def
                int fragmentDefEndPos = FragmentDef.getFragmentDefEndIndex(text, startFragmentPos);
                // The header text includes the character at the index returned by
                // getFragmentDefEndIndex, so the body starts just after it.
                String fragmentDefTxt = text.substring(startFragmentPos, fragmentDefEndPos + 1);
                Optional<FragmentDef> fragmentDefOpt = FragmentDef.parse(fragmentDefTxt);
                if (fragmentDefOpt.isPresent()) {
                    FragmentDef fragmentDef = fragmentDefOpt.get();
                    String fragmentBody = text.substring(fragmentDefEndPos + 1, endFragmentPos);
                    result.add(new Fragment(fragmentDef, fragmentBody));
                }

                int nextPos = endFragmentPos + FRAGMENT_END_TAG.length();
                // The search resumes at the end tag, and text between fragments is added only when
                // non-empty.
                startFragmentPos = text.indexOf(FRAGMENT_START_TAG, endFragmentPos);
                if (startFragmentPos != -1) {
                    if (nextPos < startFragmentPos && nextPos < text.length()) {
                        result.add(new Fragment(text.substring(nextPos, startFragmentPos)));
                    }
                } else {
                    if (nextPos < text.length()) {
                        result.add(new Fragment(text.substring(nextPos)));
                    }
                }
            }
        } else {
            result.add(new Fragment(text));
        }
        return result;
    }

    /**
     * Text with "<<" goes through fragment processing. Text without '[' is returned unchanged.
     * Otherwise each outermost [expression] is evaluated and rendered in place, so "Sum: [a+b]"
     * with a=1 and b=2 gives "Sum: 3". Text after an unmatched '[' is collected but never emitted.
     */
    public String evalText(String text, Datasource datasource) {
        if (text.contains(FRAGMENT_START_TAG)) {
            return Joiner.on("").join(calcFragments(text, datasource));
        } else {
            if (!text.contains("[")) return text;
            boolean onlyExpressions = true;
            Object singleExpressionValue = null;
            StringBuilder result = new StringBuilder();
            int nestedExpressionCount = 0;
            StringBuilder expression = new StringBuilder();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                // The opening bracket at depth zero is not part of the expression; inner brackets
                // are kept in the expression text and counted, so only the matching ']' closes it.
                if (c == '[' && nestedExpressionCount == 0) {
                    nestedExpressionCount++;
                } else if (c == ']' && nestedExpressionCount == 1) {
                    Object value = process(expression.toString(), datasource);
                    if (value == null) {
                        value = "";
                    } else if (value instanceof Variable) {
                        value = ((Variable) value).getValue();
                    }

                    // Tracks whether exactly one expression produced a non-empty value; a second
                    // one, or any plain character, clears that.
                    if (!"".equals(value)) {
                        if (singleExpressionValue == null) {
                            singleExpressionValue = value;
                        } else {
                            singleExpressionValue = null;
                            onlyExpressions = false;
                        }
                    }
                    result.append(toString(value));
                    expression = new StringBuilder();
                    nestedExpressionCount = 0;
                } else if (nestedExpressionCount > 0) {
                    expression.append(c);
                    if (c == '[') {
                        nestedExpressionCount++;
                    } else if (c == ']') {
                        nestedExpressionCount--;
                    }
                } else {
                    result.append(c);
                    onlyExpressions = false;
                }
            }
            // When the text is nothing but bracketed expressions and exactly one gives a non-empty
            // value, that value alone is rendered.
            if (onlyExpressions && singleExpressionValue != null) {
                return toString(singleExpressionValue, 2, true);
            }
            return result.toString();
        }
    }


    /**
     * Builds a root datasource with one value and a two-row table under "саб", then prints one
     * template that uses fragments and one that uses only a bracketed path.
     */
    public static void main(String[] args) {
        TableDatasource tableDatasource = new TableDatasource();

        BasicDatasource bd = new BasicDatasource();
        bd.setValue("ключ", "значение-в-сабе");
        bd.setValue("ключ2", "значение-в-сабе2");

        BasicDatasource bd2 = new BasicDatasource();
        bd2.setValue("ключ", "значени2-в-сабе");
        bd2.setValue("ключ2", "значени2-в-сабе2");

        tableDatasource.addRow(bd);
        tableDatasource.addRow(bd2);


        BasicDatasource root = new BasicDatasource();
        root.setValue("тег", "значение-тега");
        root.setSub("саб", tableDatasource);

        String text3 = "^<<#{саб}|, |[ключ]>>#-#-#<<?{саб} Второй саб [тег]=[ключ2]>>$";
        String text4 = "Значения: [тег]";
        System.out.println(Processor.calculate(text3, root));
        System.out.println(Processor.calculate(text4, root));

    }


}
