/*
 * Generates random sample data for autofill: people with gender-matched Cyrillic names and
 * Latin-script forms, company name pairs, and bank names. Pair and Triple hold fixed string tuples
 * in constant lists, and the static methods index into those lists at random. person draws a sex
 * first, then uses it to pick the first-name list, the patronymic form and the surname form.
 * person(Optional) reuses an earlier person's surname index so that consecutive people share a
 * family name. Every call creates its own Random, so results cannot be reproduced from a seed.
 */
package document.autofill;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;
import java.util.Random;

public interface Names {

    /**
     * Two-string tuple whose meaning depends on the list. In the first-name lists _1 is Cyrillic
     * and _2 Latin. In middleNames _1 is the male form and _2 the female form, which is the layout
     * get relies on. In companies _1 is a short trade name and _2 a registered name with a legal
     * prefix.
     */
    class Pair {
        public final String _1;
        public final String _2;

        public Pair(String _1, String _2) {
            this._1 = _1;
            this._2 = _2;
        }
    }

    /**
     * Returns _1 only for Male; Female, and also a null sex, fall through to _2.
     */
    static String get(Pair p, Sex sex) {
        return sex == Sex.Male ? p._1 : p._2;
    }

    static Pair pair(String x, String y) {
        return new Pair(x, y);
    }

    /**
     * Used by lastNames as masculine Cyrillic, feminine Cyrillic, then a single Latin form that is
     * always masculine.
     */
    class Triple {
        public final String _1;
        public final String _2;
        public final String _3;

        public Triple(String _1, String _2, String _3) {
            this._1 = _1;
            this._2 = _2;
            this._3 = _3;
        }
    }

    static Triple triple(String x, String y, String z) {
        return new Triple(x,y,z);
    }

    /**
     * person copies _1 into firstName and _2 into intFirstName.
     */
    ImmutableList<Pair> males = ImmutableList.of(
        pair("Александр","Alexander"),
        pair("Алексей"  ,"Alexey"),
        pair("Андрей"   ,"Andrey"),
        pair("Антон"    ,"Anton"),
        pair("Артем"    ,"Artem"),
        pair("Борис"    ,"Boris"),
        pair("Виктор"   ,"Victor"),
        pair("Владимир" ,"Vladimir"),
        pair("Дмитрий"  ,"Dmitry"),
        pair("Евгений"  ,"Eugene"),
        pair("Иван"     ,"Ivan"),
        pair("Илья"     ,"Ilya"),
        pair("Михаил"   ,"Mihail"),
        pair("Никита"   ,"Nikita"),
        pair("Николай"  ,"Nikolay"),
        pair("Олег"     ,"Oleg"),
        pair("Петр"     ,"Petr"),
        pair("Роман"    ,"Roman"),
        pair("Сергей"   ,"Sergey")
    );

    List<Pair> females = ImmutableList.of(
        pair("Анастасия","Anastasia"),
        pair("Анна"     ,"Anna"),
        pair("Вера"     ,"Vera"),
        pair("Вероника" ,"Veronika"),
        pair("Екатерина","Ekaterina"),
        pair("Елена"    ,"Elena"),
        pair("Ирина"    ,"Irina"),
        pair("Ксения"   ,"Xenia"),
        pair("Марина"   ,"Marina"),
        pair("Мария"    ,"Maria"),
        pair("Надежда"  ,"Nadezhda"),
        pair("Наталия"  ,"Natalia"),
        pair("Светлана" ,"Svetlana"),
        pair("Софья"    ,"Sofia"),
        pair("Татьяна"  ,"Tatyana"),
        pair("Ольга"    ,"Olga"),
        pair("Ульяна"   ,"Uliana"),
        pair("Юлия"     ,"Julia")
    );

    /**
     * company returns the whole pair, so callers choose between the trade name and the registered
     * name.
     */
    List<Pair> companies = ImmutableList.of(
        pair("Манго-тур"           ,"ООО \"Манго-тур\""),
        pair("Бон-вояж"            ,"ООО \"Бонвояж\""),
        pair("Оранж-тревел"        ,"ООО \"Оранж Т\""),
        pair("Бэст-тур"            ,"ООО \"Бэст-тур\""),
        pair("Лучший отдых"        ,"ООО \"Лучший отдых\""),
        pair("Best Travel"         ,"ООО \"Бэст Трэвел\""),
        pair("Fantastic World"     ,"ООО \"Фантастикал\""),
        pair("Family Voyage"       ,"ИП Орлова Дарья Сергеевна"),
        pair("Bon Voyage"          ,"ИП Крылов Степан Ильич"),
        pair("Your Next Trip"      ,"ИП Гусев Тимур Львович"),
        pair("Агентство путешествий СтарТур", "ООО \"С-Тур\""),
        pair("Альфавит-тур"        ,"ИП Зуев Артур Павлович")
    );

    List<String> banks = ImmutableList.of(
        "ПАО \"ВТБ 24\"",
        "ПАО \"Сбербанк России\"",
        "ПАО АКБ \"Авангард\"",
        "АО \"АЛЬФА-БАНК\""
    );

    /**
     * person picks a sex with values()[nextInt(2)], so only the first two constants can ever be
     * chosen; index 0 maps to Male.
     */
    enum Sex { Male, Female }

    /**
     * The patronymic is drawn independently of the first name and surname, so any combination can
     * occur.
     */
    List<Pair> middleNames = ImmutableList.of(
        pair("Александрович"   , "Александровна"),
        pair("Алексеевич"      , "Алексеевна"),
        pair("Анатольевич"     , "Анатольевна"),
        pair("Андреевич"       , "Андреевна"),
        pair("Антонович"       , "Антоновна"),
        pair("Артемович"       , "Артемовна"),
        pair("Борисович"       , "Борисовна"),
        pair("Викторович"      , "Викторовна"),
        pair("Владимирович"    , "Владимировна"),
        pair("Иванович"        , "Ивановна"),
        pair("Михайлович"      , "Михайловна"),
        pair("Николаевич"      , "Николаевна"),
        pair("Олегович"        , "Олеговна"),
        pair("Петрович"        , "Петровна"),
        pair("Романович"       , "Романовна"),
        pair("Сергеевич"       , "Сергеевна")
    );

    /**
     * A Person's lastNameIndex points into this list, so reordering or removing entries changes
     * which surname a stored index means.
     */
    List<Triple> lastNames = ImmutableList.of(
        triple("Абросимов", "Абросимова", "Abrosimov"),
        triple("Адонин"   , "Адонина"   , "Adonin"),
        triple("Акимов"   , "Акимова"   , "Akimov"),
        triple("Александров", "Александрова", "Alexandrov"),
        triple("Алексеев" , "Алексеева" , "Alexeev"),
        triple("Антипов"  , "Антипова"  , "Antipov"),
        triple("Белехов"  , "Белехова"  , "Belehov"),
        triple("Бирюков"  , "Бирюкова"  , "Biryukov"),
        triple("Борисов"  , "Борисова"  , "Borisov"),
        triple("Бородин"  , "Бородина"  , "Borodin"),
        triple("Владимиров", "Владимирова", "Vladimirov"),
        triple("Воронин"  , "Воронина"  , "Voronin"),
        triple("Григорьев", "Григорьева", "Grigoryev"),
        triple("Демидов"  , "Демидова"  , "Demidov"),
        triple("Денисов"  , "Денисова"  , "Denisov"),
        triple("Егоров"   , "Егорова"   , "Egorov"),
        triple("Ефимов"   , "Ефимова"   , "Efimov"),
        triple("Ефремов"  , "Ефремова"  , "Efremov"),
        triple("Захаров"  , "Захарова"  , "Zakharov"),
        triple("Зиновьев" , "Зиновьева" , "Zinovyev"),
        triple("Калугин"  , "Калугина"  , "Kalugin"),
        triple("Карелин"  , "Карелина"  , "Karelin"),
        triple("Корнеев"  , "Корнеева"  , "Korneev"),
        triple("Кузнецов" , "Кузнецова" , "Kuznetsov"),
        triple("Кузьмин"  , "Кузьмина"  , "Kuzmin"),
        triple("Кулешов"  , "Кулешова"  , "Kuleshov"),
        triple("Лагутин"  , "Лагутина"  , "Lagutin"),
        triple("Малкин"   , "Малкина"   , "Malkin"),
        triple("Малышев"  , "Малышева"  , "Malyshev"),
        triple("Маслов"   , "Маслова"   , "Maslov"),
        triple("Назаров"  , "Назарова"  , "Nazarov"),
        triple("Некрасов" , "Некрасова" , "Nekrasov"),
        triple("Никодимов", "Никодимова", "Nikodomov"),
        triple("Николаев" , "Николаева" , "Nikolaev"),
        triple("Осипов"   , "Осипова"   , "Osipov"),
        triple("Павлов"   , "Павлова"   , "Pavlov"),
        triple("Панфилов" , "Панфилова" , "Panfilov"),
        triple("Петров"   , "Петрова"   , "Petrov"),
        triple("Поляков"  , "Полякова"  , "Polyakov"),
        triple("Попов"    , "Попова"    , "Popov"),
        triple("Самойлов" , "Самойлова" , "Samoylov"),
        triple("Семенов"  , "Семенова"  , "Semenov"),
        triple("Сергеев"  , "Сергеева"  , "Sergeev"),
        triple("Смирнов"  , "Смирнова"  , "Smirnov"),
        triple("Соловьев" , "Соловьева" , "Solovyev"),
        triple("Сорокин"  , "Сорокина"  , "Sorokin"),
        triple("Федоров"  , "Федорова"  , "Fedorov"),
        triple("Юдин"     , "Юдина"     , "Yudin"),
        triple("Ястребов" , "Ястребова" , "Yastrebov"),
        triple("Яшин"     , "Яшина"     , "Yashin")
    );

    class Person {
        /**
         * Position in lastNames, kept so that person(Optional) can build a relative with the same
         * surname.
         */
        public final int lastNameIndex;
        public final Sex sex;
        public final String firstName;
        public final String middleName;
        public final String lastName;
        public final String intFirstName;
        public final String intLastName;

        public Person(int lastNameIndex, Sex sex, String firstName, String middleName, String lastName, String intFirstName, String intLastName) {
            this.lastNameIndex = lastNameIndex;
            this.sex = sex;
            this.firstName = firstName;
            this.middleName = middleName;
            this.lastName = lastName;
            this.intFirstName = intFirstName;
            this.intLastName = intLastName;
        }

        /**
         * Order is surname, first name, patronymic, e.g. "Петров Иван Сергеевич".
         */
        public String fullName() {
            return lastName + " " + firstName + " " + middleName;
        }

        public String lastFirstName() {
            return lastName + " " + firstName;
        }

        /**
         * The Latin surname is stored in its masculine form, so "a" is appended for women:
         * intLastName "Petrov" with intFirstName "Anna" gives "Petrova Anna".
         */
        public String intFullName() {
            return intLastName + (sex == Sex.Female ? "a" : "") + " " + intFirstName;
        }
    }

    /**
     * Uniform index from 0 to lastNames.size() - 1, suitable for person(int).
     */
    static int lastNameIndex() {
        return new Random().nextInt(lastNames.size());
    }

    /**
     * The index must lie within lastNames, or lastNames.get throws IndexOutOfBoundsException. Sex
     * is drawn first because it selects the first-name list, the patronymic form and the Cyrillic
     * surname form. The Latin surname is passed unchanged, and intFullName adds the feminine
     * ending.
     */
    static Person person(int lastNameIndex) {
        final Random r = new Random();
        final int sexIdx = r.nextInt(2);
        final Sex sex = Sex.values()[sexIdx];
        final List<Pair> c = sex == Sex.Male ? males : females;
        final Pair nm = c.get(r.nextInt(c.size()));
        final String mn = get(middleNames.get(r.nextInt(middleNames.size())), sex);
        final Triple ln = lastNames.get(lastNameIndex);
        return new Person(lastNameIndex, sex, nm._1, mn, sex == Sex.Male ? ln._1 : ln._2, nm._2, ln._3);
    }

    static Person person(Optional<Person> lastPerson) {
        // When a previous person is present, the result keeps that person's surname index but gets
        // a fresh sex, first name and patronymic. The surname therefore matches in the new
        // person's gender form, e.g. Петров then Петрова. orElse evaluates genPerson() before the
        // Optional is checked, but its result is returned only when the Optional is empty.
        return lastPerson.map(p -> person(p.lastNameIndex)).orElse(genPerson());
    }

    /**
     * Builds an unrelated person with a newly drawn surname index.
     */
    static Person genPerson() { return person(lastNameIndex()); }

    /**
     * Picks one entry uniformly from companies.
     */
    static Pair company() {
        return companies.get(new Random().nextInt(companies.size()));
    }

    /**
     * Picks one entry uniformly from banks.
     */
    static String bank() {
        return banks.get(new Random().nextInt(banks.size()));
    }

}
