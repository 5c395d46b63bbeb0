package agent.lanbevio;

import com.google.common.base.Strings;

/**
 * A lanbevio entry read from the bundled info files. Optional fields become "" so that the
 * hint search can lowercase them. Name and registry number are stored as given.
 */
public class LanbevioInfo {
	public final String name;
	public final String altName;
	public final String registryNumber;
	public final String code;
	public final String phone;
	public final String fax;
	public final String address;
	public final String city;
	public final String site;
	public final String email;
	public final String kpp;
	
	public LanbevioInfo(String name, 
			String altName, 
			String registryNumber, 
			String code, 
			String phone, 
			String fax, 
			String address, 
			String city, 
			String site, 
			String email, 
			String kpp) {
		this.name = name;
		this.altName = Strings.nullToEmpty(altName);
		// Not defaulted. Touroperators.extractDigits needs a non-null value here.
		this.registryNumber = registryNumber;
		this.code = Strings.nullToEmpty(code);
		this.phone = Strings.nullToEmpty(phone);
		this.fax = Strings.nullToEmpty(fax);
		this.address = Strings.nullToEmpty(address);
		this.city = Strings.nullToEmpty(city);
		this.site = Strings.nullToEmpty(site);
		this.email = Strings.nullToEmpty(email);
		this.kpp = Strings.nullToEmpty(kpp);
	}
	
	@Override
	public String toString() {
		return name;
	}
}
