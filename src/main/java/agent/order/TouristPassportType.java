/*
 * Lists the kinds of tourist identity document, each with a fixed numeric id and a label taken
 * from EnumUtils. It also tells whether a country name is in a fixed set treated as domestic.
 */
package agent.order;

import com.google.common.collect.ImmutableSet;

import common.base.HasId;
import common.base.util.EnumUtils;

import java.util.Set;

public enum TouristPassportType implements HasId {
	International(0), Domestic(1), BirthCertificate(2);
	
	public final int id;
	private final String label;
	
	private static final Set<String> DOMESTIC_COUNTRIES = ImmutableSet.of(
			"Россия", 
			"Абхазия", 
			"Украина",
			"Беларусь"
	);
	
	TouristPassportType(int id) {
		this.id = id;
		this.label = EnumUtils.getLabel(this); 
	}
	
	@Override
	public int getId() {
		return this.id;
	}
	
	public static TouristPassportType get(int id) {
		// An id that matches no constant falls back to International.
		return EnumUtils.getById(id, values(), International);
	}
	
	@Override
	public String toString() {
		return label;
	}
	
	public static boolean isDomestic(String country) {
		// Matching is exact and case-sensitive, so a name spelled differently from the four
		// entries gives false.
		return DOMESTIC_COUNTRIES.contains(country);
	}
}
