/*
 * Produces random sample values in Russian formats for names, phones, passports, addresses and
 * company registration numbers. generate hands a FieldValueDomain to a private builder: the date
 * domains return a Date and the rest return a String. The caller's target type decides the cast.
 * Each instance caches the last person, address and company, so several fields filled from one
 * generator describe the same entity, while the static helpers keep no state.
 */
package document.autofill;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import common.date.Date;

import java.util.List;
import java.util.Optional;
import java.util.Random;

public class FieldValueGenerator {
	
	/**
	 * Person and company are set on first use and never refreshed after that; the address is
	 * rebuilt on 20% of address requests.
	 */
	private Optional<Names.Person> lastPerson = Optional.empty();
	private Optional<String> lastAddress = Optional.empty();
    private Optional<Names.Pair> lastCompany = Optional.empty();

	/**
	 * The cast is unchecked, so assigning a date domain's result to a String, or the other way
	 * round, throws ClassCastException at the caller. The final return is reached only by a
	 * constant that has no case.
	 */
	@SuppressWarnings("unchecked")
	public <T> T generate(FieldValueDomain domain) {
		switch (domain) {
        case FullName:
            return (T)fullName();
        case LastFirstName:
            return (T)lastFirstName();
        case IntName:
            return (T)intName();
		// The year offset is drawn below the range, so Dob gives years 1950–1994, ChildDob
		// 2000–2008, IssueDate 2000–2013 and ContractDate 2013–2014.
		case Dob:
            return (T)date(1950, 45);
		case ChildDob:
            return (T)date(2000, 9);
		case Email:
			return (T)email();
		case Website:
			return (T)website();
		case Phone:
			return (T)phone();
		case NationalPassport:
			return (T)nationalPassport();
		case IntPassport:
			return (T)intPassport();
		case TwoDigits:
			return (T)digits(2);
		case SixDigits:
			return (T)digits(6);
		case IssueDate:
            return (T)date(2000, 14);
		case Address:
			return (T)address();
		case LegalAddress:
			return (T)legalAddress();
        case CompanyName:
			return (T)companyName();
        case LegalName:
			return (T)legalName();
		case ActingOnBasis:
			return (T)actingOnBasis();
		case Inn:
			return (T)inn();
		case Kpp:
			return (T)kpp();
		case Ogrn:
			return (T)ogrn();
		case Okpo:
			return (T)okpo();
		case AccountNumber:
			return (T)accountNumber();
		case Bank:
			return (T)bank();
		case CorresponentAccount:
			return (T)correspondentAccount();
		case Bik:
			return (T)bik();
		case Commission:
			return (T)commission();
		case ContractDate:
            return (T) date(2013, 2);
		}
		return (T)"";
	}

	// ------------------- Text fields starts here -----------------------
	
	static final private List<String> mailAccounts = ImmutableList.of("me", "abc", "panda", "stig", "f1", "a1", "a5", "comp", "el", "omd");
	static final private List<String> mailServers = ImmutableList.of("mail.ru", "yandex.ru", "list.ru", "gmail.com", "rambler.ru");
	static final private List<String> websites = ImmutableList.of("tour-site.ru", "travel1.ru", "mytravel.ru", "trvl.ru", "touriste.ru");
	static final private List<String> opCodes = ImmutableList.of("916", "925", "926", "499", "923");
	static final private List<String> cities = ImmutableList.of("Санкт-Петербург", "Ярославль", "Киров", "Курск", "Тверь");
	static final private List<String> streets = ImmutableList.of("ул. Профсоюзная", "ул. Снежная", "ул. Вавилова", "ул. Дубнинская", "ул. Трифоновская",
	                                                             "ул. Б.Якиманка", "Киевское ш.", "ул. Ленина", "ул. Кирова");
    static final private List<String> buildings = ImmutableList.of("корп. 1", "корп. 2");

	
	private String randomStr(List<String> str) {
		return str.get(new Random().nextInt(str.size()));
	}
	
	/**
	 * Returns def when a draw in 0..99 is at most defChance, so 70 yields def on 71 of 100 draws;
	 * otherwise it picks from the list. def may be null.
	 */
	private String randomStr(List<String> str, String def, int defChance) {
		Random random = new Random();
		return random.nextInt(100) <= defChance ? def : str.get(random.nextInt(str.size()));
	}
	
	private String email() {
		return randomStr(mailAccounts) + "@" + randomStr(mailServers); 		
	}
	
	private String website() {
		return randomStr(websites);
	}
	
	/**
	 * The day is 1 to 28, so it exists in every month. yearRange must be positive, or
	 * Random.nextInt throws.
	 */
	public static Date date(int fromYear, int yearRange) {
		
		Random random = new Random();
		return Date.of(
				random.nextInt(28) + 1, 
				random.nextInt(11) + 1,
				fromYear + random.nextInt(yearRange));
	}

    /**
     * Passes the previous person, if any, to Names.person, then caches the result for the name
     * getters.
     */
    private Names.Person person() {
        Names.Person p = Names.person(lastPerson);
        lastPerson = Optional.of(p);
        return p;
    }

	public static Names.Person person(Optional<Names.Person> exceptPerson) {
        return Names.person(exceptPerson);
	}
	
	/**
	 * The name getters create a person only when none is cached, so FullName, LastFirstName and
	 * IntName describe one person.
	 */
	private String fullName() {
        return lastPerson.map(Names.Person::fullName).orElseGet(() -> person().fullName());
	}
	
	private String lastFirstName() {
        return lastPerson.map(Names.Person::lastFirstName).orElseGet(() -> person().lastFirstName());
	}
	
	private String intName() {
        return lastPerson.map(Names.Person::intFullName).orElseGet(() -> person().intFullName());
	}
	
	/**
	 * Lengths over ten are built from concatenated chunks, e.g. 15 is digits(10) + digits(5). For
	 * two or more digits the draw lies in [10^(n-1), 10^n), so there is no leading zero: n=6 gives
	 * 100000–999999, while n=1 gives 0–9.
	 */
	public static String digits(int nDigits) {
		if (nDigits > 10)
			return digits(10) + digits(nDigits - 10);

        int scale = tenPow(nDigits);
        int last = 0;
        if (nDigits > 1) {
            last = tenPow(nDigits - 1);
        }
        int rint = new Random().nextInt(scale - last) + last;
		return String.format("%0" + nDigits + "d", rint);
	}

    private static int tenPow(int nDigits) {
        int scale = 1;
        for (int i = 0; i < nDigits; i++) {
            scale *= 10;
        }
        return scale;
    }

    /**
     * Yields a form like +7 (916) 123-45-67, with groups that never start with zero.
     */
    private String phone() {
		return "+7 (" + randomStr(opCodes) + ") " + digits(3) + "-" + digits(2) + "-" + digits(2);
	}
	
	private String nationalPassport() {
		return digits(2) + " " + digits(2) + " " + digits(6);
	}
	
	private String intPassport() {
        return digits(2) + " " + digits(7);
	}
	
	
	/**
	 * Reuses the cached address 80% of the time; otherwise makeAddress builds a new one and caches
	 * it.
	 */
	private String address() {
		return lastAddress
			   .flatMap(adr -> chance(80) ? Optional.of(adr) : Optional.empty())
			   .orElseGet(this::makeAddress);
	}

	private String legalAddress() {
		return lastAddress
			   .flatMap(adr -> chance(80) ? Optional.of(adr) : Optional.empty())
			   .orElseGet(this::makeLegalAddress);
	}
	
	private boolean chance(int percent) {
		return new Random().nextInt(100) < percent;
	}
	
	private String makeAddress() {
		return makeAddress(false);
	}

	private String makeLegalAddress() {
		return makeAddress(true);
	}
	
	/**
	 * The default city is chosen on 71 of 100 draws. The building part is null on 81 of 100 and is
	 * dropped by skipNulls. Legal addresses end with an office number instead of an apartment.
	 */
	private String makeAddress(boolean legal) {
		String index = digits(6); 
		String city = randomStr(cities, "Москва", 70);
		String street = randomStr(streets);
		String house = "д. " + new Random().nextInt(100);
		String build = randomStr(buildings, null, 80);
		String apartment = (legal ? "оф." : "кв.") + " " + new Random().nextInt(1000);
		String res = Joiner.on(", ")
				.skipNulls()
				.join(index, city, street, house, build, apartment);
		lastAddress = Optional.of(res);
		return res;
	}

    private Names.Pair company() {
        Names.Pair co = Names.company();
        lastCompany = Optional.of(co);
        return co;
    }

    private String companyName() {
        return lastCompany.map(p -> p._1).orElseGet(() -> company()._1);
    }

    private String legalName() {
        return lastCompany.map(p -> p._2).orElseGet(() -> company()._2);
    }

    private String inn() {
        return digits(isOrganization() ? 10 : 12);
	}

    /**
     * Goes through legalName, which creates and caches a company if none exists, so inn, ogrn,
     * okpo and actingOnBasis match the generated legal name.
     */
    private boolean isOrganization() {
        return legalName().startsWith("ООО");
    }

    private String kpp() {
        return digits(9);
	}
	
	private String ogrn() {
        return digits(isOrganization() ? 13 : 15);
	}

	
	private String okpo() {
        return isOrganization() ? digits(10) : "";
	}
	
	private String accountNumber() {
		return digits(20); 
	}
	
	private String bank() {
		return Names.bank();
	}

	/**
	 * Prefix plus 17 digits gives 20 characters.
	 */
	private String correspondentAccount() {
		return "301" + digits(17); 
	}
	
	
	/**
	 * Prefix plus 7 digits gives 9 characters.
	 */
	private String bik() {
		return "04" + digits(7);
	}

	private String actingOnBasis() {
        return isOrganization() ? "Устава" : "Свидетельства о регистрации № " + digits(15);
	}

	/**
	 * Gives 10 on 91 of 100 draws, otherwise 11 or 12.
	 */
	private String commission() {
		return randomStr(ImmutableList.of("11", "12"), "10", 90);
	}

}
