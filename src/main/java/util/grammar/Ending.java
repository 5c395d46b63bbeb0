/*
 * Holds one adjective ending pattern, singular forms per gender plus one plural form, and picks
 * among them by count. SOFT and HARD are the two patterns Adjective uses. getEnding is a separate
 * static helper giving the suffix a masculine noun takes after a number.
 */
package util.grammar;

import com.google.common.collect.Maps;

import java.util.Map;

public class Ending {
    private Map<Gender, String> singularForms = Maps.newHashMap();
    private String pluralForm;

    private Ending(String masculineForm, String muterForm, String feminineForm, String pluralForm) {
        singularForms.put(Gender.FEMININE, feminineForm);
        singularForms.put(Gender.MASCULINE, masculineForm);
        singularForms.put(Gender.MUTER, muterForm);
        this.pluralForm = pluralForm;
    }

    /**
     * Singular only when the last digit is 1 and the last two digits are not 11: 21 gives the
     * gender form, while 11, 2 and 0 give the plural form.
     */
    public String getForm(Gender g, int number){
        int mod10 = number % 10;
        int mod100 = number % 100;
        String result;
        if(mod10 == 1 && mod100 != 11){
            result = singularForms.get(g);
        } else {
            result = pluralForm;
        }
        return result;
    }

    public static final Ending SOFT = new Ending("ий", "ее", "яя", "ие");
    public static final Ending HARD = new Ending("ый", "ое", "ая", "ые");

    /**
     * Masculine only; other genders throw. Examples: 3 gives "а", 15 gives "ов", 21 gives "", 25
     * gives "ов"; 0 matches no branch and gives "".
     */
    public static String getEnding(Gender gender, int i){
        String s = "";
        if(gender == Gender.MASCULINE) {
            if (i >= 10 && i <= 20) {
                s = "ов";
            } else if (i % 10 == 1) {
                s = "";
            } else if (i % 10 >= 2 && i % 10 <= 4) {
                s = "а";
            } else if (i >= 5) {
                s = "ов";
            }
            return s;
        } else {
            //FIXME: implement for feminine and muter
            throw new RuntimeException("Not implemented yet!");
        }
    }
}
