/*
 * Immutable snapshot of one document sent for signing: the service's document and package ids,
 * status, SMS code, title, signer name and two stored file ids. Changes go through withId and
 * withSignedFileId, which return copies. A zero id or file id means the value is not assigned yet.
 */
package agent.docsign;

import com.google.common.collect.ImmutableList;

import common.base.date.Datetime;

import java.util.Calendar;

public class SignedDocument {
    public final int id;
    public final String docId; // id подписанного документа в подпислоне
    public final String packageId; // id пакета в подпислоне (опционально, может быть отключено)
    public final Datetime date;
    public final String statusCode;
    public final String statusTitle;
    public final String sms;
    public final String title;
    public final String signerLastName;
    public final String signerFirstName;
    public final String signerMiddleName;
    public final int sentFileId;
    public final int signedFileId;

    public SignedDocument(
        int id,
        String docId,
        String packageId,
        Datetime date,
        String statusCode,
        String statusTitle,
        String sms,
        String title,
        String signerLastName,
        String signerFirstName,
        String signerMiddleName,
        int sentFileId,
        int signedFileId
    ) {
        this.id = id;
        this.docId = docId;
        this.packageId = packageId;
        this.date = date;
        this.statusCode = statusCode;
        this.statusTitle = statusTitle;
        this.sms = sms;
        this.title = title;
        this.signerLastName = signerLastName;
        this.signerFirstName = signerFirstName;
        this.signerMiddleName = signerMiddleName;
        this.sentFileId = sentFileId;
        this.signedFileId = signedFileId;
    }

    /**
     * Two sample records for the same signer and document id. One is signed five days ago and
     * already has signed file 456. The other is viewed now and has no signed file. Neither passes
     * shouldGetSignedFile.
     */
    public static ImmutableList<SignedDocument> getTestSignedDocuments() {
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_MONTH, -5);
        return ImmutableList.of(
            new SignedDocument(1,
                "101", "ecd18", new Datetime(from.getTimeInMillis()),
                "30", "Подписан", "123456",
                "Договор на туристическое обслуживание № 2410-1 от 30.03.2024 г.",
                "Иванов", "Иван", "Иванович", 1231, 456),
            new SignedDocument(1,
                "101", "bdfd18", Datetime.now(),
                "15", "Просмотрен", "654321",
                "Доп. соглашение к договору № 2410-1 от 30.03.2024 г.",
                "Иванов", "Иван", "Иванович", 1231, 0)
        );
    }

    public SignedDocument withId(int newId)
    {
        return new SignedDocument(
            newId, docId, packageId, date, statusCode, statusTitle, sms,
            title, signerLastName, signerFirstName, signerMiddleName, sentFileId, signedFileId
        );
    }

    /**
     * Tests the status title text, not the status code. A signed document qualifies only while
     * signedFileId is still 0.
     */
    public boolean shouldGetSignedFile()
    {
        return "Подписан".equals(this.statusTitle) && signedFileId == 0;
    }

    /**
     * Returns 0 for an empty docId. A non-numeric docId makes parseInt throw.
     */
    public int getDocId() { return !docId.isEmpty() ? Integer.parseInt(docId) : 0; }

    public SignedDocument withSignedFileId(int newFileId)
    {
        return new SignedDocument(
            this.id, this.docId, this.packageId, this.date, this.statusCode, this.statusTitle, this.sms,
            this.title, this.signerLastName, this.signerFirstName, this.signerMiddleName, this.sentFileId, newFileId
        );
    }
}
