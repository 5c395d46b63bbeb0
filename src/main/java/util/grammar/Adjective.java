/*
 * Builds an adjective ending that agrees with a gender and a number: the constructor splits a word
 * into stem and ending pattern, setForm chooses gender and count, and toString joins the stem with
 * the matching Ending form.
 */
package util.grammar;

public class Adjective {
    private int number;
    private Gender gender;
    private Ending ending;
    private String base;

    /**
     * Only words ending in "ий" or "ый" are recognized; any other word leaves base and ending
     * null, and toString then returns an empty string.
     */
    public Adjective(String form){
        if(form.endsWith("ий")) {
            base = form.substring(0, form.length() - 2);
            ending = Ending.SOFT;
        } else if(form.endsWith("ый")) {
            base = form.substring(0, form.length() - 2);
            ending = Ending.HARD;
        }
    }
    public void setForm(Gender gender, int number){
        this.gender = gender;
        this.number = number;
    }
    public String toString() {
        if(ending != null && base != null) {
            // With setForm never called, number is 0, so getForm picks the plural ending, e.g.
            // "синий" becomes "синие".
            return base + ending.getForm(gender, number);
        } else {
            return "";
        }
    }
}
