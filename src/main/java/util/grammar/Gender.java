/*
 * Grammatical genders used to choose singular forms in Ending and Noun.
 */
package util.grammar;

public enum Gender {
    MASCULINE, FEMININE, MUTER;
}
