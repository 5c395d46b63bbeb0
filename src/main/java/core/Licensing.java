/*
 * Decides which License applies to the current database. load reads the company guid and license
 * code through ConfigurationDao and takes the license listed for the guid. A matching trial code
 * may then replace or upgrade it, qualifiesForFreeLicense adjusts the result, and revoked guids
 * are finally forced to NO_LICENSE. All tables are static and immutable, and checkSerials and
 * printStat do nothing unless Configuration.dev() returns true.
 */
package core;

import bl.Configuration;
import bl.ConfigurationDao;

import com.google.common.base.CharMatcher;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import common.db.Conn;
import common.db.SqlSelect;

import core.model.License;
import core.model.LicenseType;
import core.model.LicensedUserCount;
import core.model.TourfxFeature;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import util.Log;

public class Licensing {

  /**
   * Trial licenses keyed by a short code rather than a guid; each one is built by trlic, so each
   * carries the trial flag. Read by getLicenseByCode and by load when the configured license code
   * matches.
   */
  private static final Map<String, License> TRIALS = ImmutableMap.<String, License> builder()
      .put("V2NT9", trlic(LicenseType.Pro, LicensedUserCount.Multi, d(1, 1, 2025), d(15, 2, 2025)))
      .put("A2S1L", trlic(LicenseType.Lite, LicensedUserCount.Multi, d(1, 4, 2024), d(31, 5, 2024)))
      .put("V2T9Q", trlic(LicenseType.Pro, LicensedUserCount.Multi, d(1, 5, 2024), d(15, 6, 2024)))
      .put("D2AJZ", trlic(LicenseType.Pro, LicensedUserCount.Multi, d(1, 5, 2024), d(30, 6, 2024)))
      .put("D2HMK", trlic(LicenseType.Lite, LicensedUserCount.Multi, d(1, 5, 2024), d(30, 6, 2024)))
      .put("D2G77", trlic(LicenseType.Pro, LicensedUserCount.Multi, d(1, 6, 2024), d(31, 7, 2024)))
      .put("D2PZE", trlic(LicenseType.Lite, LicensedUserCount.Multi, d(1, 6, 2024), d(31, 7, 2024)))
      .put("R2T9S", trlic(LicenseType.Pro, LicensedUserCount.Multi, d(1, 7, 2024), d(31, 8, 2024)))
      .put("Z2STV", trlic(LicenseType.Lite, LicensedUserCount.Multi, d(1, 7, 2024), d(31, 8, 2024)))
      .build();

  /**
   * Licenses keyed by company guid. checkSerials requires every key to consist of lowercase hex
   * digits and hyphens, so a key with uppercase letters throws in development mode.
   */
  private static final Map<String, License> LIC = ImmutableMap.<String, License> builder()

      .put("5c7477b7-f751-4fbb-bb2f-17eef07d01da", zendatroLicense())
      .put("ec30932d-1607-4c05-9335-e3a44ecc2769", germanLicense())

      .put("c6c4150a-3c03-466e-ba14-aeaffb56a88c", License.FREE)

      .put("1a9b6a8b-a209-4ede-a272-03a055af9708", lic(LicenseType.Lite, LicensedUserCount.Multi, d(15, 6, 2018), d(28, 6, 2025)))

      .put("7f39bcf8-5ad2-436e-bd79-849917562d6d", lic(LicenseType.Lite, LicensedUserCount.One, d(27, 6, 2024), d(16, 7, 2026)))
      .put("83c61c75-ba23-4044-bb44-4b31c4f3011a", lic(LicenseType.Lite, LicensedUserCount.One, d(21, 9, 2017), d(22, 7, 2026)))

      .put("16e30099-8fe1-43f7-9057-1cccc4971069", lic(LicenseType.Lite, LicensedUserCount.Multi, d(31, 7, 2018), d(31, 7, 2026)))
      .put("3ca14b6f-c6b3-4f13-ba22-bd82893e7b14", lic(LicenseType.Lite, LicensedUserCount.One, d(7, 7, 2017), d(1, 8, 2026)))
      .put("aa195de0-c031-458e-8bfb-2614935ff3c4", lic(LicenseType.Mac, LicensedUserCount.Multi, d(12, 2, 2018), d(1, 8, 2026)))
      .put("b81c3d46-7297-44d4-862a-68e1f8eb104b", lic(LicenseType.Lite, LicensedUserCount.One, d(2, 4, 2019), d(5, 8, 2026)))
      .put("4d8bcb3d-4cd4-42a8-907a-f2236b60c46d", lic(LicenseType.Pro, LicensedUserCount.One, d(15, 7, 2016), d(3, 8, 2026)))
      .put("04b838c2-c829-4b61-9a6e-7cc0f10e6bee", lic(LicenseType.Lite, LicensedUserCount.One, d(7, 8, 2020), d(6, 8, 2026)))
      .put("e34de05c-fe25-4bbf-bf9f-42b2d97811fe", lic(LicenseType.Lite, LicensedUserCount.One, d(11, 8, 2022), d(15, 8, 2026)))
      .put("d5105aa9-9c9b-4794-9b4e-a133c4657c35", lic(LicenseType.Pro, LicensedUserCount.Multi, d(28, 7, 2016), d(13, 8, 2026)))
      .put("94d9ad97-a06b-4f2b-918e-6374d4196cd9", lic(LicenseType.Lite, LicensedUserCount.Multi, d(17, 8, 2017), d(18, 8, 2026)))
      .put("22c93dea-c456-44dd-812c-c13931741c32", lic(LicenseType.Pro, LicensedUserCount.Multi, d(25, 11, 2019), d(25, 8, 2026)))
      .put("91d02b0f-9c5b-45c8-bf51-b07470f250a0", lic(LicenseType.Lite, LicensedUserCount.One, d(30, 8, 2023), d(30, 8, 2026)))
      .put("b430a9b6-80fa-4b1f-a0d1-abce3d8e2f02", lic(LicenseType.Pro, LicensedUserCount.One, d(6, 4, 2017), d(12, 9, 2026)))
      .put("eafeb451-0967-421e-9971-d2456e43770b", lic(LicenseType.Pro, LicensedUserCount.Multi, d(5, 4, 2021), d(4, 10, 2025)))
      .put("7858fdd6-c1ad-4c39-b5da-689f07d5bdec", lic(LicenseType.Lite, LicensedUserCount.One, d(20, 10, 2018), d(20, 10, 2025)))
      .put("9467e0cc-9cd4-4b31-8e23-d61d4af444ff", lic(LicenseType.Lite, LicensedUserCount.One, d(15, 9, 2017), d(20, 10, 2025)))
      .put("f92301dd-793f-44ca-8a29-e8debfa2ba97", lic(LicenseType.Lite, LicensedUserCount.One, d(26, 10, 2021), d(25, 10, 2025)))
      .put("270632ea-251b-4d61-8d52-8f7be0737d9e", lic(LicenseType.Lite, LicensedUserCount.Multi, d(28, 11, 2017), d(28, 11, 2025)))
      .put("4b095e5f-0280-45a3-bc56-132f383cd94c", lic(LicenseType.Pro, LicensedUserCount.Multi, d(20, 12, 2024), d(19, 12, 2025)))

      .put("7df297b7-1c86-4641-af92-32d17a82ffe2", lic(LicenseType.Pro, LicensedUserCount.Multi, d(3, 7, 2018), d(4, 1, 2026)))
      .put("e13d70bf-0b5a-435c-be52-c2f604879d4e", lic(LicenseType.Pro, LicensedUserCount.One, d(20, 1, 2025), d(19, 1, 2026)))
      .put("0ed2fa19-67b7-4ec7-859c-8576f7f995e7", lic(LicenseType.Lite, LicensedUserCount.One, d(24, 1, 2025), d(23, 1, 2026)))
      .put("64d5682d-5139-4c21-8fa3-1d1788f3123f", lic(LicenseType.Lite, LicensedUserCount.One, d(1, 2, 2022), d(31, 1, 2026)))
      .put("1f2a2d94-b13d-4d69-832b-d7165833ea64", lic(LicenseType.Lite, LicensedUserCount.Multi, d(18, 4, 2018), d(8, 2, 2026)))
      .put("cf04aa04-e7ff-45ad-9683-975752ac522d", lic(LicenseType.Pro, LicensedUserCount.One, d(10, 2, 2025), d(9, 2, 2026)))
      .put("ed3ce6c0-4215-4e83-8169-f5f5f0ffe029", lic(LicenseType.Pro, LicensedUserCount.Multi, d(12, 7, 2016), d(13, 2, 2026)))
      .put("b6a6ee7b-36b8-4252-96c4-371726ac8b88", lic(LicenseType.Lite, LicensedUserCount.One, d(24, 2, 2021), d(23, 2, 2026)))
      .put("8cf4ea95-2ef8-4c3d-b615-082a6fb3b3e4", lic(LicenseType.Pro, LicensedUserCount.One, d(1, 8, 2016), d(15, 3, 2026)))
      .put("89371614-83c1-4667-9d80-c5e935937c3e", lic(LicenseType.Lite, LicensedUserCount.One, d(18, 2, 2021), d(5, 4, 2026)))
      .put("352faaf7-9e6d-42e6-b8e2-5afa96d2f840", lic(LicenseType.Lite, LicensedUserCount.One, d(12, 7, 2016), d(5, 4, 2026)))
      .put("024ed2f3-9e17-4b15-b1ce-0656539e51c2", lic(LicenseType.Pro, LicensedUserCount.Multi, d(13, 3, 2019), d(7, 4, 2026)))
      .put("bc09c1c6-5a0a-46b7-84f0-b8abd46fb43a", lic(LicenseType.Pro, LicensedUserCount.One, d(13, 3, 2019), d(7, 4, 2026)))
      .put("adcc7bfe-1846-43e0-aad5-dc3770dfc99c", lic(LicenseType.Lite, LicensedUserCount.Multi, d(24, 4, 2021), d(23, 4, 2026)))
      .put("558a625e-c91d-4950-bbd8-680915511f36", lic(LicenseType.Lite, LicensedUserCount.One, d(12, 3, 2025), d(12, 3, 2026)))
      .put("6015d225-04e0-483e-9fec-f559008e707f", lic(LicenseType.Lite, LicensedUserCount.One, d(11, 5, 2022), d(11, 5, 2026)))
      .put("e1885a2b-6e58-4aa1-ac72-233bfa40ca0c", lic(LicenseType.Lite, LicensedUserCount.One, d(16, 5, 2025), d(15, 5, 2026)))
      .put("ef4dcf80-16ae-495c-9cd9-b16669d08f06", lic(LicenseType.Lite, LicensedUserCount.One, d(16, 5, 2025), d(15, 5, 2026)))
      .put("b98dcbbf-032e-41f5-a203-6ed7f3f6ac5f", lic(LicenseType.Lite, LicensedUserCount.One, d(19, 5, 2023), d(19, 5, 2026)))
      .put("98470328-c466-40a6-8fa4-d61aacacfd53", lic(LicenseType.Pro, LicensedUserCount.One, d(17, 2, 2022), d(21, 5, 2026)))
      .put("b4a988d1-323c-4308-a41b-ffdbc85ce08c", lic(LicenseType.Pro, LicensedUserCount.One, d(4, 9, 2017), d(6, 6, 2026)))

      .put("32fb1757-3d84-4d6e-afc6-8e28def42e1b", lic(LicenseType.Pro, LicensedUserCount.One, d(11, 6, 2024), d(15, 6, 2026)))
      .put("056c1b6a-87e3-4765-a502-2aab8d986768", lic(LicenseType.Pro, LicensedUserCount.One, d(19, 6, 2022), d(18, 6, 2026)))
      .put("11943272-349e-40f9-a274-88a69c751525", lic(LicenseType.Pro, LicensedUserCount.One, d(7, 7, 2025), d(6, 7, 2026)))

      .build();

  /**
   * Guids listed here end up with NO_LICENSE in load even if LIC or a trial would grant a license,
   * because that check runs last.
   */
  private static final Set<String> REVOKED_LICENSES = ImmutableSet.of(
      "ce37edb7-99de-42ca-9c8a-1ba32f2f8828",
      "4af2d35f-fd8d-44ec-91e9-03ea9f4e7853"
  );

  private static License germanLicense() {
    // Free type for multiple users over the span from License.MILLENIUM to License.INFINITY_DATE,
    // not a trial, with its own fixed feature list; the next factory method does the same with
    // other features.
    return new License(LicenseType.Free, LicensedUserCount.Multi, License.MILLENIUM, License.INFINITY_DATE, false, ImmutableList.of(
        TourfxFeature.LanbevioRates,
        TourfxFeature.NewOrderCatalog));
  }

  private static License zendatroLicense() {
    return new License(LicenseType.Free, LicensedUserCount.Multi, License.MILLENIUM, License.INFINITY_DATE, false, ImmutableList.of(
        TourfxFeature.Camp,
        TourfxFeature.CorporateCustomers,
        TourfxFeature.Invoice));
  }

  private static LocalDate d(int day, int month, int year) {
    // Arguments come as day, month, year and are reversed for LocalDate.of, so the first argument
    // is the day of the month and the last is the year.
    return LocalDate.of(year, month, day);
  }

  private static License trlic(LicenseType type, LicensedUserCount userCount, LocalDate dateFrom, LocalDate dateTo) {
    // The last constructor argument is true here and false in lic, which is the only difference
    // between trial and regular entries.
    return new License(type, userCount, dateFrom, dateTo, true);
  }

  private static License lic(LicenseType type, LicensedUserCount userCount, LocalDate dateFrom, LocalDate dateTo) {
    return new License(type, userCount, dateFrom, dateTo, false);
  }

  public static Optional<License> getLicenseByCode(String licenseCode) {
    // Only trial codes are looked up; guids in LIC cannot be reached through this method.
    if (TRIALS.containsKey(licenseCode)) {
      return Optional.of(TRIALS.get(licenseCode));
    }
    return Optional.empty();
  }

  public static boolean isRevoked(String companyGuid) {
    return REVOKED_LICENSES.contains(companyGuid);
  }

  public static License load(Conn c) {
    checkSerials();
    printStat();

    // Starting value, used when neither the guid nor the trial code matches.
    License res = License.NO_LICENSE;
    try {
      ConfigurationDao.GuidAndLicenseCode guidAndLicense = ConfigurationDao.getGuidAndLicenseCode(c);
      if (LIC.containsKey(guidAndLicense.guid)) {
        res = LIC.get(guidAndLicense.guid);
      }
      // An empty code, or one not in TRIALS, leaves res as found. Against a valid paid license, a
      // trial wins only if it is a valid Pro trial and the paid license is Lite: a paid Lite guid
      // plus an active Pro trial code yields the trial. Otherwise any unexpired trial replaces
      // res.
      if (!guidAndLicense.licenseCode.isEmpty() && TRIALS.containsKey(guidAndLicense.licenseCode)) {
        License trial = TRIALS.get(guidAndLicense.licenseCode);
        if (res.isValidPaid()) {
          if (trial.isValidPro()) {
            if (res.type == LicenseType.Lite) {
              res = trial;
            }
          }
        } else {
          if (!trial.isExpired()) {
            res = trial;
          }
        }
      }

      // A result that is neither a valid paid license nor of type Free becomes License.FREE when
      // the database qualifies. Under the same condition, a valid paid Lite license instead gains
      // the CRM feature.
      if (!res.isValidPaid()) {
        if (res.type != LicenseType.Free && qualifiesForFreeLicense(c)) {
          res = License.FREE;
        }
      } else {
        if (res.type == LicenseType.Lite && qualifiesForFreeLicense(c)) {
          res = res.addFeature(TourfxFeature.CRM);
        }
      }

      // Applied last, so revocation overrides every earlier choice.
      if (isRevoked(guidAndLicense.guid)) {
        res = License.NO_LICENSE;
      }
    } catch (SQLException ex) {
      Log.write(ex);
    }

    return res;
  }

  private static void printStat() {
    if (!Configuration.dev()) {
      return;
    }

    // Only licenses that are currently valid and paid are counted. Valid ones of a type other than
    // Lite or Pro add to valid but to no bucket, so they are missing from the weighted total.
    int all = LIC.size();
    int valid = 0;

    int lite1 = 0;
    int liteMulti = 0;

    int pro1 = 0;
    int proMulti = 0;

    for (License lic : LIC.values()) {
      if (lic.isValidPaid()) {
        valid++;
        if (lic.type == LicenseType.Lite) {
          if (lic.userCount == LicensedUserCount.One) {
            lite1++;
          } else {
            liteMulti++;
          }
        } else if (lic.type == LicenseType.Pro) {
          if (lic.userCount == LicensedUserCount.One) {
            pro1++;
          } else {
            proMulti++;
          }
        }
      }
    }

    System.out.println("Total: " + all);
    // Each bucket count is multiplied by a fixed figure for that bucket; for example, two Lite One
    // and one Pro Multi give 2 * 3990 + 1 * 15990 = 23970.
    System.out.println("Active: " + valid + "  = " + (lite1 * 3990 + liteMulti * 7990 + pro1 * 7990 + proMulti * 15990));
    System.out.println("Lite One: " + lite1 + "  = " + (lite1 * 3990));
    System.out.println("Lite Multi: " + liteMulti + "  = " + (liteMulti * 7990));

    System.out.println("Pro One: " + pro1 + "  = " + (pro1 * 7990));
    System.out.println("Pro Multi: " + proMulti + "  = " + (proMulti * 15990));
  }

  private static void checkSerials() {
    if (!Configuration.dev()) {
      return;
    }

    // Only the lowercase letters a to f, digits and hyphens pass.
    CharMatcher hex = CharMatcher.anyOf("abcdef01234567890-");

    for (String key : LIC.keySet()) {
      if (!hex.matchesAllOf(key)) {
        // Throws on the first key that fails, before load looks anything up.
        throw new RuntimeException("Wrong serial number: " + key);
      }
    }
  }

  public static boolean qualifiesForFreeLicense(Conn c) throws SQLException {
    // True when traveler_order has at least one id whose input_datetime meets the condition built
    // from the fixed pair of dates; notEmpty reports whether the query returns any row.
    SqlSelect qs = new SqlSelect("traveler_order", c);
    qs.select("id");
    qs.condition("input_datetime", LocalDate.of(2016, 2, 1), LocalDate.of(2016, 7, 8));
    return qs.notEmpty();
  }
}
