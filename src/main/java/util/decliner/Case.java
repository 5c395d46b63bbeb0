package util.decliner;

/**
 * The cases a name is declined into (the nominative is the name as written).
 */
public enum Case {
    Genitive, Dative, Accusative, Instrumental, Prepositional
}
