/*
 * Writes a contractor's legal entity to the contractor_legal_entities table and returns the id of
 * the row the contractor should point to. syncLegalEntity chooses between unlinking, inserting a
 * full row, or updating only the columns that differ from the previously loaded entity. Both write
 * paths use the connection and changelog session given to the constructor, and each attaches that
 * session to the SqlUpdate it runs.
 */
package tourism.contractor;

import changelog.ChangelogSession;

import common.db.Conn;

import java.sql.SQLException;

import util.sql.SqlUpdate;

public class LegalEntitySync {
    private final Conn conn;
    private final ChangelogSession changelogSession;

    /**
     * Chooses what syncLegalEntity does when a record id is already known: UPDATE edits that row
     * in place, FORCE_CREATE_NEW inserts a new row and returns its id instead.
     */
    public enum UpdateStrategy {
        UPDATE, FORCE_CREATE_NEW
    }

    public LegalEntitySync(Conn conn, ChangelogSession changelogSession) {
        this.conn = conn;
        this.changelogSession = changelogSession;
    }

    /**
     * Returns 0 for an empty entity, the new row id when inserting, or recordId unchanged after an
     * in-place update. oldLegalEntity is read only on the update path, where it must be the entity
     * currently stored under recordId.
     */
    public int syncLegalEntity(ContractorLegalEntity legalEntity, ContractorLegalEntity oldLegalEntity,
                               int recordId, UpdateStrategy updateStrategy) throws SQLException {
        if (legalEntity.isEmpty()) {
            unlinkLegalEntity(recordId, conn);
            return 0;
        } else {
            // Rebuilds the entity from only the name, addresses, inn, kpp and bank account. The
            // simplified-taxation notice number and date given by the caller are therefore not
            // passed into the object that gets written.
            if (!legalEntity.simplifiedTaxation) {
                legalEntity = ContractorLegalEntity.createFromUncleanData(legalEntity.name,
                        legalEntity.address, legalEntity.postalAddress, legalEntity.inn, legalEntity.kpp,
                        legalEntity.bankAccount);
            }
            // recordId 0 means no row exists yet. Example: recordId 42 with FORCE_CREATE_NEW
            // inserts a fresh row and returns its id, not 42.
            if (recordId == 0 || updateStrategy == UpdateStrategy.FORCE_CREATE_NEW) {
                return createNewLegalEntity(legalEntity);
            } else {
                updateLegalEntity(legalEntity, oldLegalEntity, recordId);
                return recordId;
            }
        }
    }

    private void updateLegalEntity(ContractorLegalEntity legalEntity, ContractorLegalEntity oldLegalEntity, int id) throws SQLException {
        // Both checks must hold to skip the write, so a change in the simplified-taxation data
        // alone still reaches the column comparisons below.
        if (legalEntity.equals(oldLegalEntity)
            && legalEntity.simplifiedTaxationDataIsEqualTo(oldLegalEntity)) {
            return;
        }
        // Each column is set only when its value differs, so the UPDATE lists just the changed
        // columns. The string fields and bankAccount of the new entity, and
        // oldLegalEntity.bankAccount, must be non-null because methods are called on them.
        SqlUpdate sql = new SqlUpdate("contractor_legal_entities", conn);
        if (!legalEntity.name.equals(oldLegalEntity.name)) {
            sql.set("name", legalEntity.name);
        }
        if (!legalEntity.address.equals(oldLegalEntity.address)) {
            sql.set("address", legalEntity.address);
        }
        if (!legalEntity.postalAddress.equals(oldLegalEntity.postalAddress)) {
            sql.set("postal_address", legalEntity.postalAddress);
        }
        if (!legalEntity.inn.equals(oldLegalEntity.inn)) {
            sql.set("inn", legalEntity.inn);
        }
        if (!legalEntity.kpp.equals(oldLegalEntity.kpp)) {
            sql.set("kpp", legalEntity.kpp);
        }
        if (!legalEntity.bankAccount.accountNumber.equals(oldLegalEntity.bankAccount.accountNumber)) {
            sql.set("bank_account_number", legalEntity.bankAccount.accountNumber);
        }
        if (!legalEntity.bankAccount.bankName.equals(oldLegalEntity.bankAccount.bankName)) {
            sql.set("bank_name", legalEntity.bankAccount.bankName);
        }
        if (!legalEntity.bankAccount.bik.equals(oldLegalEntity.bankAccount.bik)) {
            sql.set("bank_bik", legalEntity.bankAccount.bik);
        }
        if (!legalEntity.bankAccount.correspondentAccount.equals(oldLegalEntity.bankAccount.correspondentAccount)) {
            sql.set("bank_correspondent_account", legalEntity.bankAccount.correspondentAccount);
        }
        // True exactly when the two flags differ; for example, new true against old false writes
        // true.
        if (!legalEntity.simplifiedTaxation && oldLegalEntity.simplifiedTaxation ||
            legalEntity.simplifiedTaxation && !oldLegalEntity.simplifiedTaxation) {
            sql.set("simplified_taxation", legalEntity.simplifiedTaxation);
        }
        if (!legalEntity.simplifiedTaxationNoticeNumber.equals(oldLegalEntity.simplifiedTaxationNoticeNumber)) {
            sql.set("simplified_taxation_notice_number",
                    legalEntity.simplifiedTaxationNoticeNumber);
        }
        // A date counts as changed when only one side is null, or both are set and compareTo is
        // non-zero. Example: new null against a stored date writes null and clears the column.
        if (legalEntity.simplifiedTaxationNoticeDate == null && oldLegalEntity.simplifiedTaxationNoticeDate != null ||
            legalEntity.simplifiedTaxationNoticeDate != null && oldLegalEntity.simplifiedTaxationNoticeDate == null ||
            legalEntity.simplifiedTaxationNoticeDate != null && legalEntity.simplifiedTaxationNoticeDate.compareTo(oldLegalEntity.simplifiedTaxationNoticeDate) != 0) {
            sql.set("simplified_taxation_notice_date", legalEntity.simplifiedTaxationNoticeDate);
        }

        // Matches only the row with the given id, and attaches the changelog session before the
        // update runs.
        sql.condition("id", id);
        sql.setChangelogSession(changelogSession);
        sql.update();
    }

    /**
     * Inserts every column, including the simplified-taxation fields, and returns the id from
     * inserted(). syncLegalEntity hands that id back to its caller as the record id.
     */
    private int createNewLegalEntity(ContractorLegalEntity legalEntity) throws SQLException {
        SqlUpdate sql = new SqlUpdate("contractor_legal_entities", conn);
        sql.set("name", legalEntity.name);
        sql.set("address", legalEntity.address);
        sql.set("postal_address", legalEntity.postalAddress);
        sql.set("inn", legalEntity.inn);
        sql.set("kpp", legalEntity.kpp);
        sql.set("bank_account_number", legalEntity.bankAccount.accountNumber);
        sql.set("bank_name", legalEntity.bankAccount.bankName);
        sql.set("bank_bik", legalEntity.bankAccount.bik);
        sql.set("bank_correspondent_account", legalEntity.bankAccount.correspondentAccount);
        sql.set("simplified_taxation", legalEntity.simplifiedTaxation);
        sql.set("simplified_taxation_notice_number", legalEntity.simplifiedTaxationNoticeNumber);
        sql.set("simplified_taxation_notice_date", legalEntity.simplifiedTaxationNoticeDate);
        sql.setChangelogSession(changelogSession);
        return sql.inserted();
    }

    public static void unlinkLegalEntity(int legalEntityId, Conn conn) throws SQLException {

    }
}
