package customer.corporate;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import customer.corporate.model.BankAccount;
import customer.corporate.model.CompanyDetails;
import customer.corporate.model.LegalEntity;

import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tourism.model.Management;

/**
 * Reads company details from a pasted company card: lines of "label: value" (or label and value
 * separated by a tab), e.g. "ИНН/КПП: 7701234567/770101001" or "Р/с 40702810...". Empty when
 * neither the legal name nor the INN is found.
 */
public class CompanyDetailsParser {

  private static final Map<String, Pattern> LABELS = ImmutableMap.<String, Pattern>builder()
      .put("innKpp", label("инн\\s*/\\s*кпп"))
      .put("inn", label("инн"))
      .put("kpp", label("кпп"))
      .put("ogrn", label("огрн(ип)?"))
      .put("okpo", label("окпо"))
      .put("legalName", label("(полное\\s+)?(фирменное\\s+)?наименование(\\s+организации)?|организация"))
      .put("name", label("(краткое|сокращенное)\\s+(фирменное\\s+)?наименование"))
      .put("legalAddress", label("юр(идический|\\.)\\s*адрес|адрес\\s+местонахождения"))
      .put("address", label("(фактический|почтовый)\\s+адрес|адрес"))
      .put("account", label("р\\s*/\\s*сч?|расч[её]тный\\s+сч[её]т"))
      .put("corrAccount", label("к\\s*/\\s*сч?|корр?(\\.|еспондентский)?\\s*сч[её]т"))
      .put("bik", label("бик"))
      .put("bank", label("банк|наименование\\s+банка"))
      .put("director", label("(генеральный\\s+)?директор|руководитель"))
      .put("phone", label("тел(\\.|ефон)?"))
      .put("fax", label("факс"))
      .put("email", label("e-?mail|эл(\\.|ектронная)\\s*почта"))
      .build();

  private static Pattern label(String regex) {
    return Pattern.compile("^\\s*(" + regex + ")\\s*[:\\t]?\\s*(.+)$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
  }

  public Optional<CompanyDetails> parse(String text) {
    Map<String, String> values = Maps.newHashMap();
    for (String line : Splitter.onPattern("\r?\n").omitEmptyStrings().trimResults().split(text)) {
      for (Map.Entry<String, Pattern> label : LABELS.entrySet()) {
        Matcher m = label.getValue().matcher(line);
        if (m.matches()) {
          values.putIfAbsent(label.getKey(), m.group(m.groupCount()).trim());
          break;
        }
      }
    }
    if (values.containsKey("innKpp")) {
      Matcher m = Pattern.compile("(\\d{10,12})\\D+(\\d{9})").matcher(values.get("innKpp"));
      if (m.find()) {
        values.putIfAbsent("inn", m.group(1));
        values.putIfAbsent("kpp", m.group(2));
      }
    }
    String legalName = get(values, "legalName");
    String inn = digits(get(values, "inn"));
    if (legalName.isEmpty() && inn.isEmpty()) {
      return Optional.empty();
    }
    String name = get(values, "name");
    LegalEntity legalEntity = new LegalEntity(legalName, inn, digits(get(values, "kpp")),
        digits(get(values, "ogrn")), digits(get(values, "okpo")), get(values, "legalAddress"), false,
        new BankAccount(digits(get(values, "account")), get(values, "bank"),
            digits(get(values, "corrAccount")), digits(get(values, "bik"))),
        new Management(get(values, "director"), "", ""));
    return Optional.of(new CompanyDetails(name.isEmpty() ? legalName : name, get(values, "phone"),
        get(values, "fax"), get(values, "email"), get(values, "address"), legalEntity));
  }

  private static String get(Map<String, String> values, String key) {
    return values.getOrDefault(key, "");
  }

  /** The leading run of digits, e.g. "7701234567 (от 01.02.2003)" gives "7701234567". */
  private static String digits(String value) {
    Matcher m = Pattern.compile("\\d+").matcher(value.replaceAll("(?<=\\d)\\s+(?=\\d)", ""));
    return m.find() ? m.group() : "";
  }
}
