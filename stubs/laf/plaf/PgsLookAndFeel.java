/*
 * Stand-in (stubs/): the look and feel that core.forms.AbstractMainForm loads as
 * laf.plaf.PgsLookAndFeel. No artifact serves this package; it hands on to the served
 * PGS look and feel (com.github.arnabk:pgslookandfeel, package com.pagosoft.plaf).
 */
package laf.plaf;

public class PgsLookAndFeel extends com.pagosoft.plaf.PgsLookAndFeel {
}
