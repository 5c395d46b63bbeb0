/*
 * Grammatical number; inside this package it takes precedence over java.lang.Number.
 */
package util.grammar;

public enum Number {
    SINGULAR, PLURAL;
}
