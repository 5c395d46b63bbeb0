/*
 * Bank account description whose toString output depends on its Detail value; with(Detail) changes
 * only that choice and keeps every other field.
 */
package financial.model;

public class AccountInfo {

    public enum Detail { Bank, Name }

    public final String number;
    public final String bank;
    public final String name;
    public final String inn;
    public final int legalEntityId;
    public final Detail detail;

    public AccountInfo(String number, String bank, String name, String inn, int legalEntityId, Detail detail) {
        this.number = number;
        this.bank = bank;
        this.name = name;
        this.inn = inn;
        this.legalEntityId = legalEntityId;
        this.detail = detail;
    }

    /**
     * Account known only by its number: bank, name and inn are empty, legalEntityId is 0 and
     * detail is Bank.
     */
    public AccountInfo(String account) {
        this(account, "", "", "", 0, Detail.Bank);
    }

    public AccountInfo with(Detail detail) {
        return new AccountInfo(number, bank, name, inn, legalEntityId, detail);
    }

    @Override
    public String toString() {
        // Bank gives the bank alone; Name gives, for example, name "Main" and bank "X" as "Main -
        // X".
        switch (detail) {
            case Bank:
                return bank;
            case Name:
                return String.format("%s - %s", name, bank);
        }
        return "";
    }
}
