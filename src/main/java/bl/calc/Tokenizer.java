/*
 * Splits an expression string into a list of Token objects using a hand-written state machine.
 * Each State reads the character at currentCharIndex, may grow the shared token buffer or append
 * to tokens, may advance the index, and returns the next state; tokenize0 loops until a state
 * yields null. States that stop on a character without consuming it leave it for HandlingState,
 * which dispatches on the first character of each token. Some tokens are rewritten after they are
 * added: a later '%' or ' : ' changes an operator already in the list. parse and extractPaths wrap
 * tokenize and turn any failure into an empty result.
 */
package bl.calc;

import bl.calc.tokens.DelimiterToken;
import bl.calc.tokens.FunctionToken;
import bl.calc.tokens.NumberToken;
import bl.calc.tokens.OperatorToken;
import bl.calc.tokens.PathToken;
import bl.calc.tokens.StringToken;
import bl.calc.tokens.Token;
import bl.calc.tokens.VarToken;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import util.Log;

public class Tokenizer {

  /**
   * Characters of the token being built. States append to it, and clearToken empties it each time
   * a name, number, variable, path or string is emitted, so it is empty whenever HandlingState
   * starts a new token.
   */
  private final StringBuilder token;
  /**
   * This is the output list, but HandlingState, PercentState and searchAndSetTernaryOperation also
   * read it back to decide how to treat the current character.
   */
  private final List<Token> tokens;

  /**
   * A name in this set that ends at a delimiter is emitted by FunctionOrPathState as an
   * OperatorToken rather than a PathToken.
   */
  private final static Set<String> keywords = ImmutableSet.of("if");
  /**
   * These end a name, number, variable or path without being consumed. '^' is included so that a
   * token running to the end of the input is still emitted.
   */
  private final static Set<Character> syntaxDelimiters = ImmutableSet.of(' ', '\n', '\t', '"', '^');
  private final static Set<Character> delimeters = ImmutableSet.of('(', ')', ',', '{', '}');
  /**
   * Through isSyntaxDelimeter these also end a token, so 'a+b' splits without spaces.
   */
  private final static Set<Character> operatorSymbols = ImmutableSet.of('+', '-', '*', '/', '|', '?', '!', '=', '%', '&', '<', '>');
  /**
   * A ':' or '.' inside a name moves FunctionOrPathState on to PathState, e.g. 'a.b' or 'x:y'.
   */
  private final static Set<Character> pathSpecialSymbols = ImmutableSet.of(':', '.');

  /**
   * One shared instance per state, looked up by class. The inner classes have no fields of their
   * own, so all progress lives in token, tokens and currentCharIndex.
   */
  private final Map<Class, State> states = ImmutableMap.<Class, State>builder()
      .put(HandlingState.class, new HandlingState())
      .put(WhitespaceState.class, new WhitespaceState())
      .put(FunctionOrPathState.class, new FunctionOrPathState())
      .put(NumberState.class, new NumberState())
      .put(EqualFoundState.class, new EqualFoundState())
      .put(NotEqualFoundState.class, new NotEqualFoundState())
      .put(LessOrEqualFoundState.class, new LessOrEqualFoundState())
      .put(GreaterOrEqualFoundState.class, new GreaterOrEqualFoundState())
      .put(AmpersandFoundState.class, new AmpersandFoundState())
      .put(VLineFoundState.class, new VLineFoundState())
      .put(StringState.class, new StringState())
      .put(OneSlashState.class, new OneSlashState())
      .put(TwoSlashesState.class, new TwoSlashesState())
      .put(PathState.class, new PathState())
      .put(DoublepointState.class, new DoublepointState())
      .put(PercentState.class, new PercentState())
      .put(VarState.class, new VarState())
      .put(PlusState.class, new PlusState())
      .build();

  private final String src;
  /**
   * Position in src of the character the current state reads. Only nextChar moves it, one step at
   * a time.
   */
  private int currentCharIndex;

  /**
   * A fresh instance is made per call because the buffer, the token list and the index are never
   * reset.
   */
  public static Collection<Token> tokenize(String source) throws Exception {
    return new Tokenizer(source).tokenize0();
  }

  public Tokenizer(String source) {
    this.token = new StringBuilder();
    this.tokens = new ArrayList<>();
    // The '^' sentinel marks the end. The token-ending states treat it as a delimiter and hand it
    // back, and HandlingState then ends the scan, so charAt is not read past it. A '^' in the
    // source itself also ends the scan at that point. Empty input yields no tokens, and a null
    // source becomes the text null, which is read as a path.
    this.src = source + "^";
    this.currentCharIndex = 0;
  }

  /**
   * Any failure, including a NumberFormatException from NumberState, is logged and replaced by an
   * empty list, so bad input and empty input give the same result.
   */
  public static Collection<Token> parse(String exp) {
    try {
      return tokenize(exp);
    } catch (Exception e) {
      Log.write(e);
    }

    return Collections.emptyList();
  }

  /**
   * Returns the internal ArrayList itself, not a copy.
   */
  private Collection<Token> tokenize0() throws Exception {
    State currentState = states.get(HandlingState.class);
    while (currentState != null) {
      currentState = currentState.nextState();
    }
    return tokens;
  }

  //############################################################################
  // Inner Classes
  //############################################################################

  private abstract class State {
    /**
     * Every state reads the current character, optionally consumes it with nextChar, and returns
     * the next state, or null to stop.
     */
    public abstract State nextState() throws Exception;
  }

  private class HandlingState extends State {

    /**
     * Starts each token from its first character. Unlike most states it always consumes what it
     * read, through the nextChar at the end, so the state it returns sees the following character.
     * For a name, number or variable, that first character is stored in token here.
     */
    public State nextState() throws Exception {
      State currentState = null;
      char charr = getCharFromBuffer();
      if (isWhitespace(charr)) {
        currentState = nextState(WhitespaceState.class);
      } else if (charr == '$') {
        token.append(charr);
        currentState = nextState(VarState.class);
      } else if (isAlpha(charr)) {
        token.append(charr);
        currentState = nextState(FunctionOrPathState.class);
      } else if (isDigit(charr) || charr == '.') {
        token.append(charr);
        currentState = nextState(NumberState.class);
      } else if (isOperatorSymbol(charr)) {
        // For operators that may take two characters, the first one is consumed here and the
        // returned state decides from the following character.
        if (charr == '=') {
          currentState = nextState(EqualFoundState.class);
        } else if (charr == '!') {
          currentState = nextState(NotEqualFoundState.class);
        } else if (charr == '<') {
          currentState = nextState(LessOrEqualFoundState.class);
        } else if (charr == '>') {
          currentState = nextState(GreaterOrEqualFoundState.class);
        } else if (charr == '&') {
          currentState = nextState(AmpersandFoundState.class);
        } else if (charr == '|') {
          currentState = nextState(VLineFoundState.class);
        } else if (charr == '%') {
          currentState = nextState(PercentState.class);
        } else if (charr == '+') {
          currentState = nextState(PlusState.class);
        } else if (charr == '-' && (tokens.isEmpty()
            || (tokens.get(tokens.size() - 1) instanceof OperatorToken)
            || (tokens.get(tokens.size() - 1) instanceof DelimiterToken && "(".equals(tokens.get(tokens.size() - 1).getValue())))) {
          // A '-' at the start, after any operator or after '(' is unary and emitted as '--'. E.g.
          // '2*-3' gives 2, *, --, 3, while '2-3' keeps '-' because the previous token is a
          // number.
          tokens.add(new OperatorToken("--"));
          currentState = nextState(HandlingState.class);
        } else {
          tokens.add(new OperatorToken(Character.toString(charr)));
          currentState = nextState(HandlingState.class);
        }
      } else if (isStringQuoteSymbol(charr)) {
        currentState = nextState(StringState.class);
      } else if (isDelimeter(charr)) {
        tokens.add(new DelimiterToken(Character.toString(charr)));
        currentState = nextState(HandlingState.class);
      } else if (isEndingChar(charr)) {
        currentState = nextState(EndState.class);
      } else {
        // Reached for characters none of the tests accept, such as '\r' or ';'.
        throw new Exception("Wrong symbol >> '" + charr + "' in expression");
      }
      nextChar();
      return currentState;
    }

    private State nextState(Class stateKey) {
      return states.get(stateKey);
    }

    private boolean isWhitespace(char charr) {
      return charr == ' ' || charr == '\n' || charr == '\t';
    }

  }

  /**
   * Any of these opens a string and any of them closes it, and the closing quote need not match
   * the opening one: «abc" yields the string abc.
   */
  private boolean isStringQuoteSymbol(char charr) {
    return charr == '\"'
        || charr == '\''
        || charr == '\u00ab'
        || charr == '\u00bb'
        || charr == '\u201c'
        || charr == '\u201d';
  }

  private class WhitespaceState extends State {

    /**
     * Runs after one whitespace character has been consumed and only looks for ':', so ':=' and
     * the ternary ':' are recognised only when whitespace comes before them. Any other character
     * is left for HandlingState, so a run of spaces alternates between the two states one
     * character at a time.
     */
    public State nextState() throws Exception {
      State currentState = null;
      if (getCharFromBuffer() == ':') {
        nextChar();
        if (getCharFromBuffer() == '=') {
          tokens.add(new OperatorToken(":="));
          currentState = states.get(HandlingState.class);
          nextChar();
        } else {
          // A ':' not followed by '=' must be followed by a space, which DoublepointState checks.
          currentState = states.get(DoublepointState.class);
        }
      } else {
        currentState = states.get(HandlingState.class);
      }
      return currentState;
    }

  }

  private class VarState extends State {

    /**
     * The '$' was already stored by HandlingState, so the emitted name keeps it: '$net_cost' gives
     * VarToken "$net_cost". Unlike a plain name, a '.' or ':' after a variable throws.
     */
    public State nextState() throws Exception {
      State currentState = null;
      char charr = getCharFromBuffer();
      if (isAlpha(charr) || isDigit(charr)) {
        currentState = states.get(VarState.class);
        token.append(charr);
        nextChar();
      } else if (isSyntaxDelimeter(charr)) {
        // The delimiter is not consumed; HandlingState reads it next.
        tokens.add(new VarToken(token.toString()));
        currentState = states.get(HandlingState.class);
        clearToken();
      } else {
        throw new Exception("Wrong symbol >>" + charr + " in syntax ");
      }
      return currentState;
    }
  }

  private class FunctionOrPathState extends State {

    /**
     * Collects a bare name and classifies it by the character that ends it. '(' makes a
     * FunctionToken, another delimiter makes a PathToken (or an OperatorToken for a keyword), and
     * ':' or '.' continues it as a longer path. In the first two cases the ending character is
     * left unconsumed, so a '(' also becomes a DelimiterToken.
     */
    public State nextState() throws Exception {
      State currentState = null;
      char charr = getCharFromBuffer();
      if (isAlpha(charr) || isDigit(charr)) {
        currentState = states.get(FunctionOrPathState.class);
        token.append(charr);
        nextChar();
      } else if (isCharFuncArgListBegining(charr)) {
        currentState = states.get(HandlingState.class);
        tokens.add(new FunctionToken(token.toString()));
        clearToken();
      } else if (isSyntaxDelimeter(charr)) {
        if (isOperatorKeyWord(token.toString())) {
          tokens.add(new OperatorToken(token.toString()));
        } else {
          tokens.add(new PathToken(token.toString()));
        }
        currentState = states.get(HandlingState.class);
        clearToken();
      } else if (isPathSpecSymbol(charr)) {
        // The ':' or '.' is kept in the token, so 'a.b' reaches PathState with token "a.".
        token.append(charr);
        nextChar();
        currentState = states.get(PathState.class);
      } else {
        throw new Exception("Wrong symbol >>" + charr + " in syntax ");
      }
      return currentState;
    }

  }

  private class NumberState extends State {

    /**
     * Digits and dots are gathered without counting the dots, and the conversion at the delimiter
     * decides the type. A value with a dot becomes a BigDecimal, and '.5' is first prefixed to
     * '0.5'. One without a dot becomes an Integer, so '3000000000' or '1.2.3' throws
     * NumberFormatException out of tokenize. A letter right after digits, as in '2x', throws here.
     */
    public State nextState() throws Exception {
      State currentState;
      char charr = getCharFromBuffer();
      if (isDigit(charr) || charr == '.') {
        token.append(charr);
        nextChar();
        currentState = states.get(NumberState.class);
      } else if (isSyntaxDelimeter(charr)) {
        String numb = token.toString();
        Number number;
        if (numb.contains(".")) {
          if (numb.startsWith(".")) {
            numb = "0" + numb;
          }
          number = new BigDecimal(numb);
        } else {
          number = Integer.valueOf(numb);
        }
        tokens.add(new NumberToken(number));
        currentState = states.get(HandlingState.class);
        clearToken();
      } else {
        throw new Exception("Wrong symbol >> " + charr + " in number");
      }
      return currentState;
    }

  }

  /**
   * A second '=' is consumed here; otherwise the current character is left for HandlingState.
   */
  private class EqualFoundState extends State {

    public State nextState() throws Exception {
      State currentState = null;
      if (getCharFromBuffer() == '=') {
        tokens.add(new OperatorToken("=="));
        currentState = states.get(HandlingState.class);
        nextChar();
      } else {
        tokens.add(new OperatorToken("="));
        currentState = states.get(HandlingState.class);
      }
      return currentState;
    }
  }

  /**
   * Gives '!=' when '=' follows. Otherwise it gives '!' alone and leaves the following character
   * unconsumed.
   */
  private class NotEqualFoundState extends State {

    public State nextState() throws Exception {
      State currentState = null;
      if (getCharFromBuffer() == '=') {
        tokens.add(new OperatorToken("!="));
        currentState = states.get(HandlingState.class);
        nextChar();
      } else {
        tokens.add(new OperatorToken("!"));
        currentState = states.get(HandlingState.class);
      }
      return currentState;
    }
  }

  /**
   * Gives '+?' when '?' follows, else '+'. PercentState only rewrites the plain '+'.
   */
  private class PlusState extends State {

    public State nextState() throws Exception {
      State currentState = null;
      if (getCharFromBuffer() == '?') {
        tokens.add(new OperatorToken("+?"));
        currentState = states.get(HandlingState.class);
        nextChar();
      } else {//plus operation
        tokens.add(new OperatorToken("+"));
        currentState = states.get(HandlingState.class);
      }
      return currentState;
    }
  }

  private class LessOrEqualFoundState extends State {

    public State nextState() throws Exception {
      State currentState = null;
      if (getCharFromBuffer() == '=') {
        tokens.add(new OperatorToken("<="));
        currentState = states.get(HandlingState.class);
        nextChar();
      } else {
        tokens.add(new OperatorToken("<"));
        currentState = states.get(HandlingState.class);
      }
      return currentState;
    }
  }

  private class GreaterOrEqualFoundState extends State {

    public State nextState() throws Exception {
      State currentState = null;
      if (getCharFromBuffer() == '=') {
        tokens.add(new OperatorToken(">="));
        currentState = states.get(HandlingState.class);
        nextChar();
      } else {
        tokens.add(new OperatorToken(">"));
        currentState = states.get(HandlingState.class);
      }
      return currentState;
    }
  }

  /**
   * Consumes the second '&' of '&&'.
   */
  private class AmpersandFoundState extends State {

    public State nextState() throws Exception {
      State currentState = null;
      if (getCharFromBuffer() == '&') {
        tokens.add(new OperatorToken("&&"));
        currentState = states.get(HandlingState.class);
        nextChar();
      }
      return currentState;
    }
  }

  /**
   * Gives '||' when a second bar follows, otherwise a single '|' with the next character left
   * unconsumed.
   */
  private class VLineFoundState extends State {

    public State nextState() throws Exception {
      State currentState = null;
      if (getCharFromBuffer() == '|') {
        tokens.add(new OperatorToken("||"));
        currentState = states.get(HandlingState.class);
        nextChar();
      } else {
        tokens.add(new OperatorToken("|"));
        currentState = states.get(HandlingState.class);
      }
      return currentState;
    }
  }

  private class StringState extends State {

    /**
     * The opening quote was consumed by HandlingState. Every character up to the next quote symbol
     * is kept as is, including spaces and operators. Reaching the '^' sentinel before a closing
     * quote throws, with the whole source in the message.
     */
    public State nextState() throws Exception {
      State currentState = null;
      char charr = getCharFromBuffer();
      // The '/' is consumed and OneSlashState looks at the character after it.
      if (charr == '/') {
        currentState = states.get(OneSlashState.class);
      } else if (isStringQuoteSymbol(charr)) {
        tokens.add(new StringToken(token.toString()));
        clearToken();
        currentState = states.get(HandlingState.class);
      } else if (isEndingChar(charr)) {
        throw new Exception("Wrong expression -> end found, but string is not over: '" + src + "', current token '" + token.toString() + "'");
      } else {
        //as is
        token.append(charr);
        currentState = states.get(StringState.class);
      }
      nextChar();
      return currentState;
    }

  }

  private class OneSlashState extends State {

    /**
     * Reads without consuming. A single '/' is put back into the text, and StringState then reads
     * the current character again, so 'a/b' stays 'a/b'.
     */
    public State nextState() throws Exception {
      State currentState = null;
      char charr = getCharFromBuffer();
      if (charr == '/') {
        currentState = states.get(TwoSlashesState.class);
      } else {
        token.append('/');
        currentState = states.get(StringState.class);
      }
      return currentState;
    }

  }

  private class TwoSlashesState extends State {

    public State nextState() throws Exception {
      State currentState = null;
      char charr = getCharFromBuffer();
      if (charr == '\"') {
        token.append('\"');
        currentState = states.get(StringState.class);
      } else {
        token.append(charr);
        currentState = states.get(StringState.class);
      }
      return currentState;
    }
  }

  private class PathState extends State {

    /**
     * Extends a path begun by a name with ':' or '.', accepting letters, digits, '_', ':' and '.',
     * e.g. 'orders.total:sum'. It ends at any syntax delimiter, which is left for HandlingState.
     */
    public State nextState() throws Exception {
      State currentState = null;
      char charr = getCharFromBuffer();
      if (isPathSymbol(charr)) {
        token.append(charr);
        nextChar();
        currentState = states.get(PathState.class);
      } else if (isSyntaxDelimeter(charr)) {
        tokens.add(new PathToken(token.toString()));
        clearToken();
        currentState = states.get(HandlingState.class);
      } else {
        throw new Exception("Wrong symbol >> " + charr + " in expression");
      }
      return currentState;
    }

    private boolean isPathSymbol(char charr) {
      return isPathSpecSymbol(charr)
          || isAlpha(charr)
          || isDigit(charr);
    }
  }

  private class DoublepointState extends State {

    /**
     * Reached after a ' :' that is not ':='. A space must follow, so only ' : ' is the ternary
     * separator. The matching '?' is renamed to '?:' before ':' is added.
     */
    public State nextState() throws Exception {
      State currentState = null;
      char charr = getCharFromBuffer();
      if (charr == ' ') {
        searchAndSetTernaryOperation("?", "?:");
        tokens.add(new OperatorToken(":"));
        currentState = states.get(HandlingState.class);
        nextChar();
      } else {
        throw new Exception("After \" :\" can't be symbol >>" + charr);
      }
      return currentState;
    }

  }

  private class PercentState extends State {

    /**
     * '%' was consumed by HandlingState. When at least three tokens exist and the one before the
     * last is '+', '-' or '*', that operator becomes '+%', '-%' or '*%' and no '%' token is added.
     * E.g. '100 + 5%' turns [100, +, 5] into [100, +%, 5]. Otherwise, as in '7 % 2' or a lone
     * '5%', '%' is added as an operator.
     */
    public State nextState() throws Exception {
      State currentState = null;
      Token tok = null;
      if (tokens.size() >= 3) {
        tok = tokens.get(tokens.size() - 2);
      }
      if (tokens.size() < 3 || !(tok instanceof OperatorToken) || !("+".equals(tok.getValue()) || "-".equals(tok.getValue()) || "*".equals(tok.getValue()))) {
        tokens.add(new OperatorToken("%"));
        currentState = states.get(HandlingState.class);
      } else {
        if ("+".equals(tok.getValue())) {
          tok.setValue("+%");
        } else if ("-".equals(tok.getValue())) {
          tok.setValue("-%");
        } else if ("*".equals(tok.getValue())) {
          tok.setValue("*%");
        }
        currentState = states.get(HandlingState.class);
      }
      return currentState;

    }
  }

  /**
   * Scans backwards, counting ')' as +1 and '(' as -1, and renames the first srcOp met at balance
   * zero, which is the same nesting level as the ':' being added. For 'a ? (b ? c : d) : e', the
   * inner ':' renames the inner '?'. At the outer ':' the scan passes through the parentheses at
   * balance 1 and renames the outer '?'. If no srcOp is found, nothing changes.
   */
  private void searchAndSetTernaryOperation(String srcOp, String destOp) {
    int balance = 0;
    for (int i = tokens.size() - 1; i >= 0; i--) {
      Token tok = tokens.get(i);
      if (tok instanceof DelimiterToken && ")".equals(tok.getValue())) {
        ++balance;
      } else if (tok instanceof DelimiterToken && "(".equals(tok.getValue())) {
        --balance;
      }
      if ((tok instanceof OperatorToken) && srcOp.equals(tok.getValue()) && balance == 0) {
        tok.setValue(destOp);
        break;
      }
    }
  }

  /**
   * Has no entry in states, so HandlingState's lookup on '^' returns null instead of this object,
   * and that null ends the loop in tokenize0.
   */
  private class EndState extends State {

    public State nextState() throws Exception {
      return null;
    }

  }

  private boolean isEndingChar(char charr) {
    return charr == '^';
  }

  private void clearToken() {
    token.setLength(0);
  }

  /**
   * Reads without consuming. States that leave the index unchanged let the next state see the same
   * character.
   */
  private char getCharFromBuffer() {
    return src.charAt(currentCharIndex);
  }

  private void nextChar() {
    currentCharIndex++;
  }

  private boolean isOperatorKeyWord(String name) {
    return keywords.contains(name);
  }

  /**
   * True for whitespace, '"', '^', every operator symbol and every delimiter. The other quote
   * symbols are not included, so a name followed directly by one of them throws.
   */
  private boolean isSyntaxDelimeter(char charr) {
    return syntaxDelimiters.contains(charr) || isOperatorSymbol(charr) || isDelimeter(charr);
  }

  private boolean isOperatorSymbol(char charr) {
    return operatorSymbols.contains(charr);
  }

  private boolean isCharFuncArgListBegining(char charr) {
    return charr == '(';
  }

  private boolean isPathSpecSymbol(char charr) {
    return pathSpecialSymbols.contains(charr);
  }

  private boolean isDelimeter(char charr) {
    return delimeters.contains(charr);
  }

  /**
   * Character.isLetter accepts any Unicode letter, and '_' is added for names like total_cost_cu.
   */
  private boolean isAlpha(char charr) {
    return Character.isLetter(charr) || charr == '_';
  }

  /**
   * Character.isDigit also accepts decimal digits outside ASCII.
   */
  private boolean isDigit(char charr) {
    return Character.isDigit(charr);
  }

  /**
   * Collects the text of every PathToken in source order, keeping duplicates. Function names and $
   * variables are not included, and because this goes through parse, an invalid expression gives
   * an empty list.
   */
  public static Collection<String> extractPaths(String expr) {
    List<String> paths = new ArrayList<>();
    for (Token token : parse(expr)) {
      if (token instanceof PathToken) {
        paths.add((String) token.getValue());
      }
    }
    return paths;
  }

  /**
   * Prints each token of a sample expression. 'sum' becomes a FunctionToken, total_cost_cu a
   * PathToken and $net_cost a VarToken, and the '-' stays binary because it follows ')'. The cast
   * to ArrayList holds because tokenize returns the list built in tokenize0.
   */
  public static void main(String[] args) {
    String S1 = "sum(total_cost_cu) - sum($net_cost)";
    try {
      ArrayList<Token> result = (ArrayList<Token>) Tokenizer.tokenize(S1);
      for (int i = 0; i < result.size(); i++) {
        Token t = result.get(i);
        System.out.println(t + " -> " + t.getValue());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
