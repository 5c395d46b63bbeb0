/*
 * Token for a named function call that collects its arguments as separate lists of tokens. A
 * parser calls newArg to open each argument and then addToArg to append tokens to the argument
 * opened last. dropArgs discards all arguments. equals matches two calls by name, by argument
 * count and by each argument's token values, position by position.
 */
package bl.calc.tokens;

import java.util.ArrayList;
import java.util.List;

import util.Util;

public class FunctionToken extends Token {

    /**
     * Stays null until the first newArg, and is null again after dropArgs.
     */
    private List<List<Token>> args;
    /**
     * The argument that addToArg appends to, which is always the list opened by the latest newArg.
     */
    private List<Token> currentArg;

    public FunctionToken(String value) {
        super(value);
    }

    @Override
    public int getPriority() {
        return 10;
    }

    public List<Token> getArg(int n) {
        // Returns null both when no argument was ever opened and when n is past the last argument.
        return args != null ? n < args.size() ? args.get(n) : null : null;
    }

    public int argc() {
        return args != null ? args.size() : 0;
    }

    public void newArg() {
        if (args == null) {
            args = new ArrayList<>();
        }
        currentArg = new ArrayList<>();
        args.add(currentArg);
    }

    /**
     * newArg must come first, because currentArg starts as null.
     */
    public void addToArg(Token token) {
        currentArg.add(token);
    }

    /**
     * After this call argc returns 0, and getArg returns null for every index.
     */
    public void dropArgs() {
        args = null;
    }

    public String getName() {
        return (String)value;
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (other instanceof FunctionToken) {
            FunctionToken otherFunctionToken = (FunctionToken)other;
            if (Util.equal(getName(), otherFunctionToken.getName()) && argc() == otherFunctionToken.argc()) {
                result = true;
                for (int i=0; i<argc(); i++) {
                    List arg = getArg(i);
                    List otherArg = otherFunctionToken.getArg(i);
                    // A length mismatch in any single argument ends the comparison at once with
                    // false.
                    if (arg.size() != otherArg.size()) {
                        return false;
                    } else {
                        for (int j=0; j<arg.size(); j++) {
                            // Only getValue results are compared, so tokens of different classes
                            // with equal values match at a position.
                            result &= Util.equal(((Token)arg.get(j)).getValue(), ((Token)otherArg.get(j)).getValue());
                        }
                    }
                }
            }
        }
        return result;
    }

    public String getFirstArgAsString() {
        if (argc() == 0) {
            return "";
        } else {
            // Takes the first token of the first argument. getString turns a non-string value into
            // an empty string.
            return getArg(0).get(0).getString();
        }
    }

}
