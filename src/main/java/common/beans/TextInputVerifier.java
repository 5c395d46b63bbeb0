package common.beans;

import common.swing.component.field.MyPlainDocument;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.JTextComponent;

import common.base.util.StringUtils;

public class TextInputVerifier extends InputVerifier {
    private final Pattern pattern;

    private JTextComponent field;
    
    /**
     * Shared instances. install stores a single field, so each of these keeps only the field
     * installed last.
     */
    public static final TextInputVerifier latin = new TextInputVerifier("a-zA-Z_", getText("error.latin")),
            number = new TextInputVerifier("0-9", getText("error.number")),
            mail = new TextInputVerifier("a-zA-Z0-9_@.-", getText("error.mail"));
    
    /**
     * Creates a new verifier using the specified pattern. That means only the
     * characters that match the specified pattern will be actually inserted
     * into the text component.
     * @param charClass the character class (^ must not be the first
     *                  character because that would negate the class)
     * @param errorMessage the error message to display
     */
    public TextInputVerifier(String charClass, String errorMessage) {
        super(errorMessage);
        
        if (StringUtils.isEmpty(charClass))
            throw new IllegalArgumentException("Pattern must be not empty.");
        
        // charClass is placed between brackets unescaped, so a leading ^ negates it and a ] or \
        // changes the pattern.
        pattern = Pattern.compile("(["+charClass+"]+)");
    }
    
    public TextInputVerifier install(JTextComponent field) {
        this.field = field;
        field.setDocument(new MyPlainDocument(this, field));
        return this;
    }
    
    @Override
    public String handleString(String str, JTextComponent field) {
        if (matches(str)) {
            hideError(field);
            return super.handleString(str, field);
        }
        else {
            showError(field);
            // Rejected input is dropped, not inserted in part, and the error stays visible.
            return "";
        }
    }
    
    /**
     * Determines if the specified string matches the pattern of the verifier.
     * @param str the string to test
     * @return <code>true</code> if it matches, else <code>false</code>
     */
    public boolean matches(String str) {
        Matcher matcher = pattern.matcher(str);
        // Valid only when the first run of allowed characters covers the whole string, so "ab1"
        // fails for latin. An empty string never matches.
        return matcher.find() && matcher.group(1).length() == str.length();
    }
    
    @Override
    public Optional<VerifiedField> verify() {
        String text = field.getText().trim();
        // Surrounding whitespace and empty text are accepted. Otherwise every character must be
        // allowed.
        if (!text.isEmpty() && !matches(text))
            return Optional.of(new VerifiedField(field, errorMessage));
        return Optional.empty();
    }
}
