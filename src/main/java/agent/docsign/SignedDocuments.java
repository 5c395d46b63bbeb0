package agent.docsign;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import common.base.util.CharUtils;

import document.model.Document;
import document.model.DocumentList;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public interface SignedDocuments {
    /**
     * Returns an immutable empty list for an empty docList. Otherwise it returns a new mutable
     * list with one value per record, in iteration order.
     */
    static List<SignedDocument> getSignedDocuments(DocumentList docList) {
        if (docList.size() > 0) {
            List<SignedDocument> signedDocuments = Lists.newArrayList();
            for (Document document : docList) {
                signedDocuments.add(new SignedDocument(
                    document.getId(),
                    document.getString("doc_id"),
                    document.getString("package_id"),
                    document.getDatetime("cdate"),
                    document.getString("status_code"),
                    document.getString("status_title"),
                    document.getString("sms_code"),
                    document.getString("title"),
                    document.getString("contact_last_name"),
                    document.getString("contact_first_name"),
                    document.getString("contact_middle_name"),
                    document.getInt("sent_file"),
                    document.getInt("signed_file")
                ));
            }
            return signedDocuments;
        }
        return Collections.emptyList();
    }

    static List<Document> toDocuments(List<SignedDocument> signedDocuments) {
        return signedDocuments
            .stream()
            .map(SignedDocuments::toDocument)
            .collect(Collectors.toList());
    }

    /**
     * Sets neither the record id nor signed_file. update is what fills signed_file on stored
     * records.
     */
    static Document toDocument(SignedDocument doc) {
        Document document = new Document("signed_documents");
        document.setValue("doc_id", doc.docId);
        document.setValue("package_id", doc.packageId);
        document.setValue("cdate", doc.date);
        document.setValue("status_code", doc.statusCode);
        document.setValue("status_title", doc.statusTitle);
        document.setValue("title", doc.title);
        document.setValue("sms_code", doc.sms);
        document.setValue("contact_last_name", doc.signerLastName);
        document.setValue("contact_first_name", doc.signerFirstName);
        document.setValue("contact_middle_name", doc.signerMiddleName);
        document.setValue("sent_file", doc.sentFileId);
        return document;
    }

    /**
     * Matches values by docId against records that have both a docId and a non-zero id, and gives
     * unmatched values id 0. If two records share a docId, the later one in iteration order wins.
     */
    static List<SignedDocument> setIds(DocumentList docList, List<SignedDocument> signedDocuments) {
        Map<String, Integer> ids = Maps.newHashMap();
        for (Document document : docList) {
            String docId = document.getString("doc_id");
            if (!docId.isEmpty() && document.getId() != 0) {
                ids.put(docId, document.getId());
            }
        }
        return signedDocuments
                .stream()
                .map(doc -> doc.withId(ids.getOrDefault(doc.docId, 0)))
                .collect(Collectors.toList());
    }

    /**
     * Keeps only docIds made entirely of digits, so empty or non-numeric ids are skipped instead
     * of failing in parseInt.
     */
    static List<Integer> getDocIds(List<SignedDocument> signedDocuments) {
        return signedDocuments
                .stream()
                .filter(doc -> !doc.docId.isEmpty() && CharUtils.digit().matchesAllOf(doc.docId))
                .map(doc -> Integer.parseInt(doc.docId))
                .collect(Collectors.toList());
    }

    /**
     * Updates matching records in place and reports whether any changed. Each record with a docId
     * takes the first value with an equal docId. A differing status title replaces both title and
     * code. A package id is filled only where the record has none. A non-zero signed file id
     * replaces a different stored one. Records without a match stay untouched.
     */
    static boolean update(DocumentList docList, List<SignedDocument> signedDocuments) {
        boolean updated = false;
        for (Document document : docList) {
            String docId = document.getString("doc_id");
            if (!docId.isEmpty()) {
                Optional<SignedDocument> first = signedDocuments
                    .stream()
                    .filter(doc -> doc.docId.equals(docId))
                    .findFirst();
                if (first.isPresent()) {
                    SignedDocument signedDocument = first.get();
                    if (!signedDocument.statusTitle.equals(document.getString("status_title"))) {
                        document.setValue("status_title", signedDocument.statusTitle);
                        document.setValue("status_code", signedDocument.statusCode);
                        updated = true;
                    }
                    if (document.getString("package_id").isEmpty() && !signedDocument.packageId.isEmpty()) {
                        document.setValue("package_id", signedDocument.packageId);
                        updated = true;
                    }
                    if (signedDocument.signedFileId != 0 && document.getInt("signed_file") != signedDocument.signedFileId) {
                        document.setValue("signed_file", signedDocument.signedFileId);
                        updated = true;
                    }
                }
            }
        }
        return updated;
    }
}
