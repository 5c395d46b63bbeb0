/*
 * Grammatical cases Noun uses as keys for its stored word forms.
 */
package util.grammar;

public enum Case {
    NOMINATIVE, ACCUSATIVE, GENITIVE;
}
