/*
 * Customer type choices All, Person and Company; toString gives each constant a fixed display
 * label.
 */
package order;

public enum CustomerType {

  All, Person, Company;

  @Override public String toString() {
    switch (this) {
      case Person:
        return "Физ. лица";
      case Company:
        return "Юрлица";
      case All:
        return "Все типы клиентов";
      default:
        return "---";
    }
  }


}
