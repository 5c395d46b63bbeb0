/*
 * Looks up tour operators in a public web registry by their registry number and turns each reply
 * into a FederalRegisterSearch holding an outcome and, on success, the company and financial
 * guarantee data. The worker's background step calls fetchData, which runs one search POST per
 * number on a shared WebClient. For each hit it runs a GET for the detail record, then parses it
 * into FederalRegisterData. The static helpers are used apart from the lookup:
 * insertFinancialGuarantee stores one guarantee as a database row, and consolidate merges
 * guarantee issuer names and amounts into one summary.
 */
package agent.lanbevio;

import changelog.ChangelogSession;

import com.google.common.base.CharMatcher;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import common.base.Either;
import common.base.json.JsonObj;
import common.db.Conn;
import common.swing.util.MySwingWorker;
import common.web.WebClient;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import util.sql.SqlUpdate;

import static agent.lanbevio.FederalRegisterSearch.Result.ActiveNotFound;
import static agent.lanbevio.FederalRegisterSearch.Result.GetFailure;
import static agent.lanbevio.FederalRegisterSearch.Result.JsonParsingFailed;
import static agent.lanbevio.FederalRegisterSearch.Result.OK;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Lists.newArrayListWithCapacity;
import static common.base.date.DateUtils.date;
import static common.base.date.DateUtils.nextDay;
import static common.base.json.JsonObj.parseJson;

public class FederalRegister extends MySwingWorker<Collection<FederalRegisterSearch>> {
  /**
   * Base of the registry service. The search, detail and public page addresses below are all built
   * from it.
   */
  private static final String REGISTRY_SERVER = "https://ev.economy.gov.ru/lk_exp/registry";
  private static final String MINEC_SERVER = REGISTRY_SERVER + "/";
  private static final String SEARCH_URL = REGISTRY_SERVER + "/integ/public/subjects";
  private static final String LANBEVIO_URL = REGISTRY_SERVER + "/integ/public/subjects/";
  private final Collection<String> numbers;
  private static final String DATE = "([0-3][0-9])/([0-1][0-9])/(20\\d{2})";
  private static final String ISO_DATE = "(20\\d{2})-([0-1][0-9])-([0-3][0-9])";
  /**
   * Anchored, so only an exact yyyy-mm-dd string in the 2000s matches; parseIsoDate feeds it just
   * the first ten characters of a timestamp.
   */
  private static final Pattern ISO_DATE_PATTERN = Pattern.compile("^" + ISO_DATE + "$");
  private static final Pattern DATE_PATTERN = Pattern.compile("^" + DATE + "$");
  private static final Pattern PERIOD_PATTERN = Pattern.compile("с " + DATE + " по " + DATE);

  /**
   * A single number is wrapped in an immutable one-element collection, so it takes the same loop
   * as a batch.
   */
  public FederalRegister(String number) {
    numbers = Collections.singleton(number);
  }
  public FederalRegister(Collection<String> numbers) {
    this.numbers = numbers;
  }

  /**
   * Writes one guarantee as a new row under the changelog session. The column names here match the
   * field names bound in FinancialGuaranteeForm.
   */
  public static void insertFinancialGuarantee(String federalRegisterNumber, FederalRegisterData.FinGuarantee guarantee, int contractorId,
                                              ChangelogSession changelogSession, Conn conn)
      throws SQLException {
    SqlUpdate sql = new SqlUpdate("lanbevio_financial_guarantees", conn);
    sql.setChangelogSession(changelogSession);
    sql.set("federal_register_number", federalRegisterNumber);
    sql.set("contract_number", guarantee.contractNumber);
    sql.set("contract_date", guarantee.contractDate);
    sql.set("contract_from_date", guarantee.contractFrom);
    sql.set("contract_until_date", guarantee.contractUntil);
    sql.set("organization_name", guarantee.organizationName);
    sql.set("organization_address", guarantee.organizationAddress);
    sql.set("organization_legal_address", guarantee.organizationLegalAddress);
    sql.set("amount", guarantee.amount);
    sql.set("contractor", contractorId);
    sql.insert();
  }

  @Override
  protected Collection<FederalRegisterSearch> doInBackground() throws Exception {
    return fetchData();
  }

  /**
   * Returns one search per input number, in input order. An IOException on one number marks only
   * that entry GetFailure and the loop goes on. The finally block disconnects the shared client
   * however the loop ends.
   */
  private Collection<FederalRegisterSearch> fetchData() {
    List<FederalRegisterSearch> result = newArrayListWithCapacity(numbers.size());
    WebClient webClient = new WebClient("", "UTF-8");
    try {
      for (String srcNumber : numbers) {
        // The search sends the normalized form, and analyzeSearchResult later compares it exactly
        // with each subject's efrtId.
        String number = normalizeTourRegNumber(srcNumber);
        FederalRegisterSearch search = new FederalRegisterSearch();
        try {
          webClient.setUrl(SEARCH_URL);
          Either<String, String> resp = webClient.postJson(getSearchJsonStr(number));
          if (resp.isRight()) {
            analyzeSearchResult(resp.getRight(), number, search, webClient);
          } else {
            search.setResult(GetFailure);
            // Only this branch records an error text. The IOException path below leaves the error
            // null.
            search.setError(resp.getLeft());
          }
        } catch (IOException e) {
          search.setResult(GetFailure);
        }
        result.add(search);
      }
    } finally {
      webClient.disconnect();
    }
    return result;
  }

  /**
   * Trims, then prefixes a number made only of digits: " 012345 " becomes "РТО 012345". A value
   * with other characters keeps its trimmed form. Guava's matchesAllOf is true for an empty
   * string, so a blank input becomes "РТО ".
   */
  private String normalizeTourRegNumber(String number) {
    number = number.trim();
    if (CharMatcher.digit().matchesAllOf(number)) {
      number = "РТО " + number;
    }
    return number;
  }

  /**
   * JsonPrimitive prints the value as a quoted, escaped JSON string, so quotes in a number cannot
   * break the body. The body asks for page 0 with 30 tour operator entries. A subject past the
   * first 30 is never compared and ends as ActiveNotFound.
   */
  private String getSearchJsonStr(String searchValue) {
    return "{\"page\":{\"number\":0,\"size\":30},\"tourOperator\":true,\"tourAgent\":false,\"tourismTypes\":[]," +
        "\"search\":{\"value\":" + new JsonPrimitive(searchValue) + "}}";
  }

  public static String getSearchUrl() {
    return MINEC_SERVER;
  }

  @SuppressWarnings("ConstantConditions")
  private void analyzeSearchResult(String resp, String number, FederalRegisterSearch search, WebClient webClient) throws IOException {
    try {
      JsonObj j = JsonObj.parseJson(resp);
      if (j.has("subjects") && !j.getObjectList("subjects").isEmpty()) {
        String id = "";
        for (JsonObj subject : j.getObjectList("subjects")) {
          if (subject.getString("efrtId").equals(number)) {
            id = subject.getString("id");
            break;
          }
        }
        if (id.isEmpty()) {
          search.setResult(ActiveNotFound);
        } else {
          fetchLanbevioInfo(id, search, webClient);
        }
      } else {
        search.setResult(ActiveNotFound);
      }
    } catch (JsonParseException e) {
      search.setResult(JsonParsingFailed);
    }
  }

  /**
   * An empty detail body counts as GetFailure. IOException from the GET goes up to fetchData,
   * which also marks it GetFailure.
   */
  private void fetchLanbevioInfo(String id, FederalRegisterSearch search, WebClient webClient) throws IOException {
    webClient.setUrl(LANBEVIO_URL + id + "?subjectType=LANBEVIO");
    String resp = webClient.getString();
    if (resp.isEmpty()) {
      search.setResult(GetFailure);
    } else {
      parseLanbevioData(resp, search);
    }
  }

  private void parseLanbevioData(String resp, FederalRegisterSearch search) {
    extractLanbevioData(parseJson(resp), search);
  }

  private void extractLanbevioData(JsonObj j, FederalRegisterSearch search) {
    // Without a lanbeVio object holding financialSecurity the result is GetFailure, not
    // ActiveNotFound.
    if (j.has("lanbeVio") && j.getObject("lanbeVio").has("financialSecurity")) {
      JsonObj jLanbeVio = j.getObject("lanbeVio");
      List<JsonObj> jFinancialGuarantees = jLanbeVio.getObjectList("financialSecurity");
      String number = j.getString("efrtId");
      String INN = j.getString("inn");
      String KPP = j.getString("kpp");
      @SuppressWarnings("unused") String OGRN = j.getString("ogrn");
      String address = "";
      String longName = j.getString("fullName"); // TODO: trim
      String legalName = shortLtd(j.getString("shortName"));
      String legalAddress = j.getString("address");
      String website = jLanbeVio.getString("webResource");

      List<FederalRegisterData.FinGuarantee> guarantees = newArrayList();
      for (JsonObj jFinancialGuarantee : jFinancialGuarantees) {
        // The amount is read as a long, so the BigDecimal holds a whole number.
        BigDecimal amount = new BigDecimal(jFinancialGuarantee.getLong("amount"));
        String means = jFinancialGuarantee.getString("documentType");
        String contractNumber = jFinancialGuarantee.getString("documentNumber");
        Date contractDate = parseIsoDate(jFinancialGuarantee.getString("documentDate"));
        Date contractFrom = parseIsoDate(jFinancialGuarantee.getString("validFrom"));
        Date contractUntil = parseIsoDate(jFinancialGuarantee.getString("validTo"));
        String organizationName = handleOrgName(jFinancialGuarantee.getString("issuerName"));
        String organizationAddress = "";
        String organizationLegalAddress = jFinancialGuarantee.getString("issuerAddress");
        // Guarantees with an empty contract number are dropped and never reach the data.
        if (!contractNumber.isEmpty()) {
          guarantees.add(new FederalRegisterData.FinGuarantee(
              means, contractNumber, contractDate, contractFrom, contractUntil, amount, organizationName, organizationAddress, organizationLegalAddress
          ));
        }
      }
      // The result is set to OK even when fullName is empty. In that case getData stays null, so
      // callers must check both.
      if (!longName.isEmpty()) {
        search.setData(
            new FederalRegisterData(number, legalName, longName, address, legalAddress, INN, KPP, website, guarantees)
        );
      }
      search.setResult(OK);
    } else {
      // Зарегистрированы ли они вообще как туроператоры?
      search.setResult(GetFailure);
    }
  }

  /**
   * Replaces both the upper-case and the capitalized spelling of each legal form with its short
   * form. Any other casing stays as it is.
   */
  private String shortLtd(String name) {
    return name
        .replace("АКЦИОНЕРНОЕ ОБЩЕСТВО", "АО")
        .replace("Акционерное общество", "АО")
        .replace("ОБЩЕСТВО С ОГРАНИЧЕННОЙ ОТВЕТСТВЕННОСТЬЮ", "ООО")
        .replace("Общество с ограниченной ответственностью", "ООО");
  }

  /**
   * HTML entities become plain characters before spaces are collapsed, so a phrase joined by
   * &nbsp; can still match the legal-form strings below. The two passes over double spaces shrink
   * any run of up to four spaces to one: three spaces become two, then one. A run of five still
   * leaves two.
   */
  private String handleOrgName(String name) {
    return name
        .replace("&nbsp;", " ")
        .replace("&laquo;", "\"").replace("&raquo;", "\"")
        .replace("  ", " ")
        .replace("  ", " ")
        .replace("ОБЩЕСТВО С ОГРАНИЧЕННОЙ ОТВЕТСТВЕННОСТЬЮ", "ООО")
        .replace("Общество с ограниченной ответственностью", "ООО")
        .replace("АКЦИОНЕРНОЕ ОБЩЕСТВО", "АО")
        .replace("Акционерное общество", "АО")
        .replace("Страховое публичное акционерное общество", "СПАО")
        .trim();
  }

  /**
   * Returns null for null, anything under ten characters, or a non-matching prefix. The groups go
   * to date in day, month, year order. A time part whose hour is not 00 moves the date one day
   * forward: a T14 timestamp yields the next day, while T00 or no time part keeps the day. The
   * length > 12 check keeps substring(11, 13) in range.
   */
  private Date parseIsoDate(String str) {
    if (str != null && str.length() >= 10) {
      Matcher m = ISO_DATE_PATTERN.matcher(str.substring(0, 10));
      if (m.find()) {
        Date date = date(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1)));
        if (str.length() > 12 && str.charAt(10) == 'T' && !"00".equals(str.substring(11, 13))) {
          date = nextDay(date); // Если время плавающее (т.е. не полночь), то корректируем дату на следующий день, чтобы сделать период длиннее
        }
        return date;
      } else {
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * One input row for consolidate: an issuer name that may contain quotes, and its amount.
   */
  public static class ConsolidationValues {
    public final String organizationName;
    public final long amount;

    public ConsolidationValues(String organizationName, long amount) {
      this.organizationName = organizationName;
      this.amount = amount;
    }
  }

  /**
   * The output of consolidate: the extracted names joined by ", ", and the sum of all amounts.
   */
  public static class Consolidated {
    public final String organizationNames;
    public final long totalAmount;

    public Consolidated(String organizationNames, long totalAmount) {
      this.organizationNames = organizationNames;
      this.totalAmount = totalAmount;
    }
  }

  // Берёт текст в первых кавычках; если после них в конце строки есть ещё одна пара кавычек, то текст между второй и третьей кавычкой
  private static String extractOrganizationName(String organizationName) {
    int f = organizationName.indexOf("\"");
    // A quote as the last character, or no quote at all, returns the name unchanged. For x "A" "B"
    // the third quote has no fourth after it, so B is returned. For x "A" tail, A is returned. For
    // x "A, the rest after the quote is returned.
    if (f != -1 && f < organizationName.length() - 1) {
      int t = organizationName.indexOf("\"", f + 1);
      if (t != -1) {
        if (t < organizationName.length() - 1) {
          int i = organizationName.indexOf("\"", t + 1);
          if (i != -1 && (i >= organizationName.length() - 1 || organizationName.indexOf("\"", i + 1) == -1)) {
            return organizationName.substring(t + 1, i);
          }
        }
        return organizationName.substring(f + 1, t);
      } else { // закрывающей кавычки нет
        return organizationName.substring(f + 1);
      }
    }
    return organizationName;
  }

  /**
   * An empty list gives an empty name string and a total of 0. Names keep list order and are not
   * de-duplicated.
   */
  public static Consolidated consolidate(List<ConsolidationValues> coll) {
    StringBuilder organizationNames = new StringBuilder();
    long amount = 0;
    for (ConsolidationValues value : coll) {
      if (organizationNames.length() > 0) {
        organizationNames.append(", ");
      }
      organizationNames.append(extractOrganizationName(value.organizationName));
      amount += value.amount;
    }
    return new Consolidated(organizationNames.toString(), amount);
  }
}
