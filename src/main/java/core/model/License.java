/*
 * Describes a license: its type, user count, validity window, trial flag and enabled feature set.
 * The five-argument constructor takes its features from the static lists through features(type,
 * userCount). The validity checks compare today's date with validTill, so the results of
 * isExpired, hasFeature, isPresent and the isValid methods can change from one day to the next.
 * addFeature returns a new License with the extra feature instead of changing this one.
 */
package core.model;

import com.google.common.collect.ImmutableList;

import common.base.date.DateUtils;
import common.base.util.CollectionUtils;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

public class License {

    public final LicenseType type;
    public final LicensedUserCount userCount;
    public final LocalDate validFrom, validTill;
    public final boolean trial;
    public final EnumSet<TourfxFeature> features;

    public static final LocalDate MILLENIUM = LocalDate.of(2000, 1, 1);
    public static final LocalDate INFINITY_DATE = LocalDate.of(2100, 1, 1);
    /**
     * NO_LICENSE and FREE run from MILLENIUM to INFINITY_DATE with no features, so isInfinite is
     * true for both and they never expire before that date.
     */
    public static License NO_LICENSE = new License(LicenseType.NoLicense, LicensedUserCount.Multi, MILLENIUM, INFINITY_DATE, false, Collections.emptyList());
    public static License FREE = new License(LicenseType.Free, LicensedUserCount.Multi, MILLENIUM, INFINITY_DATE, false, Collections.emptyList());

    /**
     * Every feature except Camp and UseOnMac; MAC_FEATURES is this list with UseOnMac added.
     */
    public static final ImmutableList<TourfxFeature> PRO_FEATURES = ImmutableList.copyOf(TourfxFeature.stream()
            .filter(f -> f != TourfxFeature.Camp && f != TourfxFeature.UseOnMac)
            .collect(Collectors.toList()));

    public static final List<TourfxFeature> MAC_FEATURES = CollectionUtils.append(PRO_FEATURES, TourfxFeature.UseOnMac);
    public static final ImmutableList<TourfxFeature> LITE_SINGLE_FEATURES = ImmutableList.of(TourfxFeature.LanbevioRates);

    public static final ImmutableList<TourfxFeature> LITE_MULTI_FEATURES = ImmutableList.of(TourfxFeature.LanbevioRates, TourfxFeature.LocalMultiUser);

    public License(LicenseType type, LicensedUserCount userCount, LocalDate validFrom, LocalDate validTill, boolean trial) {
        this(type, userCount, validFrom, validTill, trial, features(type, userCount));
    }

    public License(LicenseType type, LicensedUserCount userCount, LocalDate validFrom, LocalDate validTill, boolean trial, Collection<TourfxFeature> features) {
        this.type = type;
        this.userCount = userCount;
        this.validFrom = validFrom;
        this.validTill = validTill;
        this.trial = trial;
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so empty input goes
        // through noneOf.
        this.features = features.isEmpty() ? EnumSet.noneOf(TourfxFeature.class) : EnumSet.copyOf(features);
    }

    public boolean isInfinite() {
        // Exact equality: a validTill after INFINITY_DATE does not count as infinite.
        return validTill.isEqual(INFINITY_DATE);
    }


    public boolean isValidPro() {
        return (type == LicenseType.Pro || type == LicenseType.Mac) && !isExpired();
    }

    public boolean isValidMac() {
        return type == LicenseType.Mac && !isExpired();
    }

    public boolean isExpired() {
        // Expiry starts the day after validTill; on validTill itself the license still counts as
        // valid.
        return DateUtils.today().isAfter(validTill);
    }

    public boolean isPresent() {
        // A paid non-trial license stays present after it expires, while a trial stops being
        // present once it expires. For example, an expired Pro trial gives false, and an expired
        // Pro non-trial gives true.
        return type != LicenseType.NoLicense && (!trial || !isExpired());
    }

    public boolean hasFeature(TourfxFeature feature) {
        return !isExpired() && features.contains(feature);
    }

    public boolean isValidPaid() {
        return type.isPaid() && !isExpired();
    }

    /**
     * Unlike isValidPaid, this ignores expiry and checks only the type.
     */
    public boolean gotLicense() {
        return type.isPaid();
    }

    public static List<TourfxFeature> features(LicenseType licenseType, LicensedUserCount userCount) {
        switch (licenseType) {
            case Pro:
                return PRO_FEATURES;
            case Mac:
                return MAC_FEATURES;
            case Lite:
                // Lite with One user gets LanbevioRates only; Multi also gets LocalMultiUser.
                return userCount == LicensedUserCount.One ? LITE_SINGLE_FEATURES : LITE_MULTI_FEATURES;
            default:
                // NoLicense and Free get no features.
                return Collections.emptyList();
        }
    }

    public License addFeature(TourfxFeature feature) {
        // Copying works even when features is empty, because the field is always an EnumSet.
        EnumSet<TourfxFeature> newFeatures = EnumSet.copyOf(features);
        newFeatures.add(feature);
        return new License(type, userCount, validFrom, validTill, trial, newFeatures);
    }

    public boolean isAbsent() {
        return type == LicenseType.NoLicense;
    }
}
