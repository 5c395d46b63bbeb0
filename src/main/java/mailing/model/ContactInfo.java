/*
 * Pairs a company with a manager and flattens both into a map of named fields. A shared instance
 * with every value blank stands in when no contact data is available.
 */
package mailing.model;

import com.google.common.collect.Maps;

import java.util.Map;

public class ContactInfo {
  /**
   * Built once and returned by every empty() call, so callers share the same object.
   */
  private static final ContactInfo EMPTY = new ContactInfo(new Company("", "", "", "", ""), new Manager("", "", ""));

  public final Company company;
  public final Manager manager;

  public ContactInfo(Company _company, Manager _manager) {
    company = _company;
    manager = _manager;
  }

  public static ContactInfo empty() {
    return EMPTY;
  }

  /**
   * Each call returns a new HashMap with eight keys, five taken from the company and three from
   * the manager. A null company or manager makes this throw NullPointerException.
   */
  public Map<String,Object> datasource() {
    Map map = Maps.newHashMap();
    map.put("НазваниеФирмы", company.name);
    map.put("АдресОфиса", company.address);
    map.put("Телефон", company.phone);
    map.put("Факс", company.fax);
    map.put("Сайт", company.website);
    map.put("Менеджер", manager.name);
    map.put("Менеджер.Телефон", manager.phone);
    map.put("Менеджер.Email", manager.email);
    return map;
  }
}
