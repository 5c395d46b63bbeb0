/*
 * Gives the form of a known noun that follows a number. GLOSSARY holds one template per word, with
 * nominative singular and genitive singular and plural forms. getNumberForm copies the template
 * through getNoun, sets case and number from the count with setNumberForm, and toString reads the
 * stored form for that case and number. Unknown words and counts of 1 or less are returned
 * unchanged.
 */
package util.grammar;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

public class Noun {
    private Gender gender;
    private Case gCase = Case.NOMINATIVE;
    private Number number = Number.SINGULAR;
    private String mainForm;
    private Map<Case, String> singularForms = Maps.newHashMap();
    private Map<Case, String> pluralForms = Maps.newHashMap();

    /**
     * Copies gender and forms but not case or number, so the copy starts as nominative singular
     * and setting its count leaves the glossary entry untouched; the form maps are the same
     * instances as the template's.
     */
    Noun(Noun other){
        gender = other.gender;
        mainForm = other.mainForm;
        singularForms = other.singularForms;
        pluralForms = other.pluralForms;
    }

    Noun(Gender g, String mainForm, String singularGenitive, String pluralGenitive){
        this.gender = g;
        this.mainForm = mainForm;
        singularForms.put(Case.NOMINATIVE, mainForm);
        singularForms.put(Case.GENITIVE, singularGenitive);
        pluralForms.put(Case.GENITIVE, pluralGenitive);
    }

    public String getMainForm(){
        return mainForm;
    }

    public String toString(){
        String result;
        if (number == Number.SINGULAR) {
            result = singularForms.get(gCase);
        } else {
            result = pluralForms.get(gCase);
        }
        return result;
    }

    /**
     * Returns a fresh copy for a glossary word and null for any other word.
     */
    public static Noun getNoun(String word){
        Noun n = null;
        if(GLOSSARY.containsKey(word)){
            n = new Noun(GLOSSARY.get(word));
        }
        return n;
    }

    public Gender getGender() {
        return gender;
    }

    public static final Map<String, Noun> GLOSSARY = new HashMap<>();

    static{
        GLOSSARY.put("день", new Noun(Gender.MASCULINE, "день", "дня", "дней"));
        GLOSSARY.put("месяц", new Noun(Gender.MASCULINE, "месяц", "месяца", "месяцев"));
        GLOSSARY.put("квартал", new Noun(Gender.MASCULINE, "квартал", "квартала", "кварталов"));
        GLOSSARY.put("полугодие", new Noun(Gender.MUTER, "полугодие", "полугодия", "полугодий"));
        GLOSSARY.put("год", new Noun(Gender.MASCULINE, "год", "года", "лет"));
    }

    /**
     * Last digit 0 or 5 to 9, or last two digits 11 to 19, give genitive plural (5 gives "дней");
     * last digit 1 gives nominative singular (21 gives "день"); last digit 2 to 4 gives genitive
     * singular (22 gives "дня").
     */
    public void setNumberForm(int i){
        int mod10 = i % 10;
        int mod100 = i % 100;
        if(mod10 == 0 || mod10 > 4 || mod100 > 10 && mod100 < 20){
            gCase = Case.GENITIVE;
            number = Number.PLURAL;
        } else if(mod10 == 1){
            gCase = Case.NOMINATIVE;
            number = Number.SINGULAR;
        } else {
            gCase = Case.GENITIVE;
            number = Number.SINGULAR;
        }
    }

    /**
     * Prefixes the count, e.g. ("год", 5) gives "5 лет" and ("год", 22) gives "22 года"; a count
     * of 1 or less returns the bare word without a number.
     */
    public static String getNumberForm(String word, int number){
        String result = word;
        if(number > 1) {
            Noun n = Noun.getNoun(word);
            if (n != null) {
                n.setNumberForm(number);
                result = number + " " + n.toString();
            }
        }
        return result;
    }
}
