/*
 * Converts a tokenized infix expression to postfix order with an operator stack, shunting-yard
 * style. Operands go straight to the output, while operators and functions are pushed after
 * higher-or-equal priority entries are flushed. Parentheses and commas manage ARG markers that
 * count call arguments, and each finished call is emitted as its argument count followed by the
 * function token. Every token emitted inside a call is also recorded in the current argument of
 * each enclosing function. The stack and the function counter are instance fields that persist
 * between calls of postfix.
 */
package bl.calc;

import bl.calc.tokens.ARG;
import bl.calc.tokens.ArrayToken;
import bl.calc.tokens.DelimiterToken;
import bl.calc.tokens.FunctionToken;
import bl.calc.tokens.NumberToken;
import bl.calc.tokens.OperatorToken;
import bl.calc.tokens.PathToken;
import bl.calc.tokens.StringToken;
import bl.calc.tokens.Token;
import bl.calc.tokens.VarToken;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Stack;

public class Postfixer {
    private static final boolean DEBUG = false;
    /**
     * Holds pending operators, functions, open parentheses and the ARG markers that separate call
     * arguments.
     */
    Stack<Token> stack = new Stack<Token>();
    /**
     * Count of FunctionTokens now on the stack, letting add skip the stack scan when no call is
     * open.
     */
    private int nFunctionsInStack;

    public Collection<Token> postfix(String s) throws Exception {
        // Tokenizes the text first; exceptions from Tokenizer propagate to the caller.
        return postfix(Tokenizer.tokenize(s));
    }

    public Collection<Token> postfix(Collection<Token> tokens) {
        ArrayList<Token> result = Lists.newArrayList();

        // Discards whatever a previous run left on the stack.
        cleanUp();

        Token prevToken = null;
        ArrayToken currentArray = null;
        for (Token token : tokens) {
            
            // Inside {...} tokens go into the array instead of the output: commas are dropped, and
            // "}" emits the whole array as one operand.
            if (currentArray != null){
                if("}".equals(token.getValue())){
                    add(result, currentArray);                    
                    currentArray = null;
                }else if (!",".equals(token.getValue())){
                    currentArray.add(token);
                }
                // array elements do not change the previous token
                continue;
            }else if (token instanceof PathToken || token instanceof StringToken || token instanceof NumberToken || token instanceof VarToken) {
                add(result, token);
            } else if (token instanceof OperatorToken || token instanceof FunctionToken) {
                // Flushed tokens go to the output, while the new token waits on the stack.
                add(result, pushToStackCheckingPriority(token));
            } else if (token instanceof DelimiterToken) {
                if ("(".equals(token.getValue())) {
                    stack.push(token);
                    // A parenthesis right after a function opens its argument list, so an ARG
                    // marker is pushed above it and the function starts its first argument.
                    if (prevToken instanceof FunctionToken) {
                        stack.push(new ARG());
                        ((FunctionToken) prevToken).newArg();
                    }
                } else if (")".equals(token.getValue())) {
                    // For an empty call such as f(), the marker pushed at "(" is removed and the
                    // nearest function drops its arguments, so the count becomes 0 and the output
                    // is 0 f.
                    if (prevToken instanceof DelimiterToken && "(".equals(prevToken.getValue())) {
                        stack.pop();
                        FunctionToken function = getFunctionTokenFromStack();
                        if (function != null) {
                            function.dropArgs();
                        }
                    }
                    popTillOpenParenthesisOrFunction(result);
                } else if (",".equals(token.getValue())) {
                    // A comma flushes stacked tokens of at least the marker's priority, stopping
                    // at the previous ARG marker, then pushes a new marker that ")" will count.
                    add(result, pushToStackCheckingPriority(new ARG()));

                    if (isStackContainsFunctions()) {
                        FunctionToken function = getFunctionTokenFromStack();
                        if (function != null) {
                            function.newArg();
                        }
                    }
                }else if("{".equals(token.getValue())){
                    currentArray = new ArrayToken();
                }
            }
            prevToken = token;
        }

        // Whatever is still pending at the end is emitted from top to bottom.
        while (!stack.isEmpty()) {
            add(result, stack.pop());
        }

        return result;
    }

    /**
     * Returns the function nearest the top, which is the innermost open call.
     */
    private FunctionToken getFunctionTokenFromStack() {

        Collection<FunctionToken> functions = getFunctionTokensFromStack();
        if (functions.size() > 0) {
            return functions.iterator().next();
        } else {
            return null;
        }
    }

    /**
     * Scans from top to bottom, so the innermost function comes first.
     */
    private Collection<FunctionToken> getFunctionTokensFromStack() {
        List<FunctionToken> functions = Lists.newArrayList();
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i) instanceof FunctionToken) {
                functions.add((FunctionToken) stack.get(i));
            }
        }
        return functions;
    }

    /**
     * Besides the output, the token is appended to the current argument of every function on the
     * stack except the top one. A function on top was either just pushed after the flushed tokens
     * or is about to be emitted after its own count, so neither belongs to its own arguments.
     */
    private void add(List<Token> tokens, Token token) {
        tokens.add(token);
        if (isStackContainsFunctions()) {
            for (FunctionToken functionToken : getFunctionTokensFromStack()) {
                if (functionToken != stack.peek()) {
                    functionToken.addToArg(token);
                }
            }
        }
    }

    private void add(List<Token> tokens, Collection<Token> tokensCollection) {
        for (Token token : tokensCollection) {
            add(tokens, token);
        }
    }

    /**
     * Pops down to the matching "(", counting ARG markers and emitting everything else. If a
     * function lies beneath, a NumberToken with the count and then the function are emitted, so
     * f(a,b) yields a b 2 f.
     */
    private void popTillOpenParenthesisOrFunction(List<Token> tokens) {
        boolean parenthesisFound = false;
        int argc = 0;
        while (!parenthesisFound && !stack.isEmpty()) {
            if (isOpenParenthesisOnTop()) {
                stack.pop();
                if (!stack.isEmpty() && stack.peek() instanceof FunctionToken) {
                    NumberToken count = new NumberToken(argc);
                    add(tokens, count);
                    add(tokens, stack.pop());
                    nFunctionsInStack--;
                }
                parenthesisFound = true;
            } else {
                Token token = stack.pop();
                if (token instanceof ARG) {
                    argc++;
                } else {
                    add(tokens, token);
                }
            }
        }
    }

    private boolean isOpenParenthesisOnTop() {
        return stack.peek() instanceof DelimiterToken && ("(".equals(stack.peek().getValue()));
    }

    private Collection<Token> pushToStackCheckingPriority(Token token) {
        List<Token> toAddToResult = Lists.newArrayList();
        if (!stack.isEmpty()) {
            boolean repeat;
            do {
                Token next = stack.peek();
                // Equal priority also pops, so a chain of same-priority operators is emitted left
                // to right; an ARG marker stops the flush so that it never crosses into an
                // enclosing call.
                repeat = next.getPriority() >= token.getPriority() && !(next instanceof ARG);
                if (repeat) {
                    if (next instanceof FunctionToken) {
                        nFunctionsInStack--;
                    }
                    toAddToResult.add(stack.pop());
                }
            }
            while (repeat && !stack.isEmpty());
        }

        // The ternary colon only flushes pending tokens and is never pushed, so it does not appear
        // in the output.
        if (!(token instanceof OperatorToken) || !":".equals(token.getValue())) {
            stack.push(token);

            if (token instanceof FunctionToken) {
                nFunctionsInStack++;
            }
        }

        return toAddToResult;
    }

    private void cleanUp() {
        stack.clear();
    }

    private boolean isStackContainsFunctions() {
        return nFunctionsInStack > 0;
    }

    public static void main(String[] args) throws Exception {
        String s = "customer_type == 0 ? customer:customers.name + block( \", паспорт\", customer:customers.passport_number ) : (customer:contractors.legal_entity.name | customer:contractors.name)";
        Collection<Token> tokens = new Postfixer().postfix(Tokenizer.tokenize(s));
        print(Tokenizer.tokenize(s));
        System.out.println("============================");
        System.out.println(s);
        System.out.println("============================");
        print(tokens);
    }

    /**
     * Prints each token's value and its class name without "Token", and below each function one
     * line per recorded argument.
     */
    public static void print(Collection<Token> tokens) {
        for (Token token : tokens) {
            System.out.printf(" %-20s %s\n", token.getValue(), token.getClass().getSimpleName().replace("Token", ""));
            if (token instanceof FunctionToken) {
                for (int i = 0; i < ((FunctionToken) token).argc(); i++) {
                    printline(((FunctionToken) token).getArg(i));
                }
            }
        }
    }

    public static void printline(Collection<Token> tokens) {
        String res = "";
        for (Token token : tokens) {
            if (!"".equals(res)) res += " | ";
            res += token.getValue();
        }
        System.out.println(" => " + res);
    }
}
