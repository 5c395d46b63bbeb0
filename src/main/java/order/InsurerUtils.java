/*
 * Derives a display brand from an insurer's full name. It takes the text inside the first pair of
 * straight double quotes, then tries guillemets, and falls back to the whole name. The same brand
 * is used to sort insurers case-insensitively.
 */
package order;

import com.google.common.collect.Ordering;

import java.util.List;

import order.model.Insurer;

public class InsurerUtils {

  /**
   * If straight quotes give back the whole name unchanged, it retries with guillemets. Example:
   * for Company «Alfa» the first pass returns the name, so the second pass yields Alfa.
   */
  public static String render(Insurer insurer) {
    String brandName = getBrandName(insurer, "\"", "\"");
    if (brandName.equals(insurer.name)) {
      brandName = getBrandName(insurer, "«", "»");
    }
    return brandName;
  }

  /**
   * insurer.name must be non-null. The closing delimiter is searched from start+1, so a straight
   * quote can be both delim1 and delim2. Example: in Ins "Best" Co, start is 4 and end is 9, which
   * gives Best. A missing closing delimiter or an empty pair returns the full name.
   */
  private static String getBrandName(Insurer insurer, String delim1, String delim2) {
    String brandName = insurer.name;
    int brandNameStartIdx = insurer.name.indexOf(delim1);
    if (brandNameStartIdx >= 0) {
      int brandNameEndIdx = insurer.name.indexOf(delim2, brandNameStartIdx + 1);
      if (brandNameEndIdx > brandNameStartIdx) {
        String extracted = insurer.name.substring(brandNameStartIdx + 1, brandNameEndIdx);
        if (!extracted.isEmpty()) {
          brandName = extracted;
        }
      }
    }
    return brandName;
  }

  public static List<Insurer> sortByBrandName(List<Insurer> insurers) {
    // Guava's sortedCopy leaves the input list untouched. Render runs once for each side of every
    // comparison.
    return Ordering.<Insurer>from(
        (o1, o2) -> render(o1).compareToIgnoreCase(render(o2))
    ).sortedCopy(insurers);
  }

}
