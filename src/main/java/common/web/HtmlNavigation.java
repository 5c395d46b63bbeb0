/*
 * Walks parsed HTML as a chain of navigators. Each step returns a new navigator on one element,
 * and each check returns this or throws HtmlParseException, so a whole path fails at its first
 * mismatch. The public constructor sets only a character offset and leaves current null, so from
 * there only enclosing() and next() can be used. Value getters at the end of a chain read the
 * current element's text or attributes.
 */
package common.web;

import common.base.util.Option;

import java.math.BigDecimal;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

import util.CurrencyUtils;

/**
 * Навигатор по тегам html
 */
public class HtmlNavigation {

  private Source source;
  /**
   * Character offset in the source. For an element navigator this is the element's start; it is
   * used by enclosing() and next().
   */
  private int position;
  private Element current;

  public HtmlNavigation(String html, int position) {
    this.position = position;
    source = new Source(html);
  }

  private HtmlNavigation(Source source, Element current) {
    this.current = current;
    position = current.getBegin();
    this.source = source;
  }

  /**
   * Переход на объемлющий тег
   */
  public HtmlNavigation enclosing() throws HtmlParseException {
    // Works from the raw offset, so it can be called right after the public constructor.
    Element enclosingElement = source.getEnclosingElement(position);
    if (enclosingElement == null)
      throw new HtmlParseException();
    return new HtmlNavigation(source, enclosingElement);
  }

  /**
   * Перейти к следующему тегу указанного типа
   */
  public HtmlNavigation next(String tagName) throws HtmlParseException {
    // The search starts at the current element's end, so elements nested inside it are skipped.
    Element element = source.getNextElement(current.getEnd(), tagName);
    if (element == null)
      throw new HtmlParseException();
    return new HtmlNavigation(source, element);
  }

  /**
   * Найти следующий тег, имеющий класс
   *
   * @param clazz имя класса
   * @return если Element не найден, то ошибки не будет, а вернётся null
   */
  public HtmlNavigation findByClass(String clazz) throws HtmlParseException {

    Element element = source.getNextElementByClass(current.getEnd(), clazz);
    if (element == null)
      return null;
    else
      return new HtmlNavigation(source, element);
  }

  /**
   * Проверка совпадения содержимого этого тега с регулярным выражением
   */
  public HtmlNavigation matches(String regex) throws HtmlParseException {
    // String.matches requires the whole trimmed text to match; extract() searches for a partial
    // match instead.
    if (!getString().matches(regex))
      throw new HtmlParseException();
    return this;
  }

  /**
   * Проверка наличия в содержимом тега заданной строки
   */
  public HtmlNavigation contains(String s) throws HtmlParseException {
    if (!getString().contains(s))
      throw new HtmlParseException();
    return this;
  }

  public HtmlNavigation numberOfChildren(int value) throws HtmlParseException {
    if (current.getChildElements().size() != value)
      throw new HtmlParseException();

    return this;
  }

  public HtmlNavigation testChildContent(int index, String expected) throws HtmlParseException {
    // Unlike the overload that takes a tag name, this accepts any tag and compares the untrimmed
    // text.
    if (current.getChildElements().size() > index) {
      if (!expected.equals(current.getChildElements().get(index).getTextExtractor().toString()))
        throw new HtmlParseException();
    } else
      throw new HtmlParseException();
    return this;
  }

  public HtmlNavigation testChildContent(int index, String tagName, String expected) throws HtmlParseException {
    if (!child(index).is(tagName).getString().equals(expected))
      throw new HtmlParseException();
    return this;
  }

  public HtmlNavigation testChildMatches(int index, String tagName, String expected) throws HtmlParseException {
    // A failure throws from matches() itself. On success this navigator is returned, not the
    // child.
    child(index).is(tagName).matches(expected);
    return this;
  }

  public HtmlNavigation child(int index) throws HtmlParseException {
    // The index counts only direct child elements. An index past the end throws
    // HtmlParseException, while a negative index gets past this check and fails inside get().
    if (current.getChildElements().size() > index)
      return new HtmlNavigation(source, current.getChildElements().get(index));
    else throw new HtmlParseException();
  }

  public HtmlNavigation child(int index, String tagName) throws HtmlParseException {
    return child(index).is(tagName);
  }

  public HtmlNavigation is(String tagName) throws HtmlParseException {
    check(tagName.equals(current.getName()));
    return this;
  }

  public HtmlNavigation havingAttr(String attr, String value) throws HtmlParseException {
    // Because equals is called on value, a null attribute value simply fails the check.
    check(value.equals(current.getAttributeValue(attr)));
    return this;
  }

  private void check(boolean ok) throws HtmlParseException {
    if (!ok)
      throw new HtmlParseException();
  }

  public BigDecimal getBigDecimal() {
    // Parses the untrimmed text, unlike getString().
    return CurrencyUtils.parseBigDecimal(current.getTextExtractor().toString());
  }

  public String getString() {
    return current.getTextExtractor().toString().trim();
  }

  public String extract(String regex, int group) throws HtmlParseException {
    // find() takes the first match anywhere in the trimmed text, and group 0 is the whole match.
    // For example, "\\d+" on "Total 42 items" gives "42".
    Matcher m = Pattern.compile(regex).matcher(getString());
    if (m.find())
      return m.group(group);
    throw new HtmlParseException();
  }

  /**
   * @param regex извлекает из текущего тега часть по регулярному выражению
   * @return найденное
   */
  public BigDecimal extractBigDecimal(String regex) throws HtmlParseException {
    return extractBigDecimal(regex, 0);
  }

  /**
   * @return найденное
   */
  public BigDecimal extractBigDecimal(String regex, int group) throws HtmlParseException {
    return CurrencyUtils.parseBigDecimal(extract(regex, group));
  }

  public Option<String> attr(String name) {
    return Option.of(current.getAttributeValue(name));
  }

  public HtmlNavigation findWithContent(String tag, String text) throws HtmlParseException {
    // Checks each following element with this tag in document order, comparing its trimmed text
    // for equality, until no more are found.
    Element element = source.getNextElement(current.getEnd(), tag);
    while (element != null) {
      if (text.equals(element.getTextExtractor().toString().trim()))
        return new HtmlNavigation(source, element);
      element = source.getNextElement(element.getEnd(), tag);
    }
    throw new HtmlParseException();
  }

  public HtmlNavigation prev(String tagName) {
    // The search starts one character before the current element, so the element's own start tag
    // is not found.
    return new HtmlNavigation(source, source.getPreviousStartTag(current.getBegin() - 1, tagName).getElement());
  }

  public HtmlNavigation testContent(String content) throws HtmlParseException {
    // Compares the untrimmed text exactly, unlike contains() and matches(), which use the trimmed
    // text.
    if (!content.equals(current.getTextExtractor().toString()))
      throw new HtmlParseException();
    return this;
  }

  public HtmlNavigation testChildContains(int index, String tagName, String substring) throws HtmlParseException {
    if (!child(index).is(tagName).getString().contains(substring))
      throw new HtmlParseException();
    return this;
  }

  public HtmlNavigation next() throws HtmlParseException {
    // Searches from position rather than from the current element's end.
    Element element = source.getNextElement(position);
    if (element == null)
      throw new HtmlParseException();
    return new HtmlNavigation(source, element);
  }

  public HtmlNavigation testAttr(String name, String value) throws HtmlParseException {
    Option<String> attr = attr(name);
    // A missing attribute and a different value both throw. This is the one check in this class
    // that gives its exception a message.
    if (attr.undefined() || !attr.value().equals(value))
      throw new HtmlParseException("No attr '" + name + "' with value '" + value + "'");
    return this;
  }

  public int getChildCount() {
    return current.getChildElements().size();
  }

  public int getChildCount(String tagName) {
    int count = 0;
    // Counts only direct children whose name is exactly equal to tagName.
    for (Element e : current.getChildElements())
      if (tagName.equals(e.getName()))
        count++;
    return count;
  }

  public String getName() {
    return current.getName();
  }
}
