package common.util;

/**
 * Обозначение объекта ввиде строки.
 */
public interface LabelSupport {

}
