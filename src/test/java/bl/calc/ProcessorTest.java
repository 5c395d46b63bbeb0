/*
 * Each test passes a bracketed template through calc, which evaluates it against one fixed set of
 * named values and compares the resulting text. The expected strings pin down operator precedence,
 * number and currency wording, and the Russian case forms of names and cities.
 */
package bl.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Template expressions as printed documents evaluate them: operator order, amounts and numbers in
 * words, and the declension functions.
 */
class ProcessorTest {

	private static String calc(String template) {
		// The amount is a two-decimal BigDecimal: 121.89 * 2 + 1 gives 244.78, with multiplication
		// first.
		Map<String, Object> values = ImmutableMap.of(
				"сумма", new BigDecimal("121.89"), "фио", "Иванов Пётр Сергеевич", "город", "Москва");
		return Processor.calculate(template, values);
	}

	@Test
	void operatorsFollowPrecedenceAndParentheses() {
		assertEquals("14", calc("[2 + 3 * 4]"));
		assertEquals("9", calc("[(1 + 2) * 3]"));
		assertEquals("244.78", calc("[сумма * 2 + 1]"));
	}

	@Test
	void amountsAndNumbersInWordsAgreeWithTheNumber() {
		// The noun agrees with the number: 121 takes "рубль", 2 takes "рубля", 11 takes "рублей",
		// and kopecks always show two digits.
		assertEquals("Сто двадцать один рубль 89 коп.", calc("[СуммаПрописьюСВалютой(сумма, \"RUB\")]"));
		assertEquals("Два рубля 00 коп.", calc("[СуммаПрописьюСВалютой(2, \"RUB\")]"));
		assertEquals("Одиннадцать рублей 00 коп.", calc("[СуммаПрописьюСВалютой(11, \"RUB\")]"));
		assertEquals("две тысячи двадцать один", calc("[ЧислоПрописью(2021)]"));
		// The "жен" argument selects the feminine "одна" instead of the default form.
		assertEquals("одна", calc("[ЧислоПрописью(1, \"жен\")]"));
	}

	@Test
	void namesAndCitiesAreDeclined() {
		assertEquals("Иванова Петра Сергеевича", calc("[ФиоРП(фио)]"));
		assertEquals("Иванову Петру Сергеевичу", calc("[ФиоДП(фио)]"));
		// A feminine full name passed as a literal must decline with feminine endings.
		assertEquals("Ивановой Анны Петровны", calc("[ФиоРП(\"Иванова Анна Петровна\")]"));
		assertEquals("в Москве", calc("[ВГороде(город)]"));
		assertEquals("из Москвы", calc("[ИзГорода(город)]"));
		assertEquals("в Москву", calc("[ВГород(город)]"));
	}
}
