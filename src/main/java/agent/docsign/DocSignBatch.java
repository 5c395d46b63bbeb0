package agent.docsign;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The documents of one order sent together for signing with the legal entity's API key.
 */
public class DocSignBatch {
    public final int orderId;
    public final String apiKey;
    public final List<SendingDocument> documents;

    public DocSignBatch(int orderId, String apiKey, List<SendingDocument> documents) {
        this.orderId = orderId;
        this.apiKey = apiKey;
        this.documents = documents;
    }

    /**
     * A copy whose documents carry the ids of their stored files; a document missing from the map
     * keeps its id.
     */
    public DocSignBatch setFileIds(Map<SendingDocument, Integer> fileIds) {
        return new DocSignBatch(orderId, apiKey, documents.stream()
                .map(d -> fileIds.containsKey(d) ? d.withFileId(fileIds.get(d)) : d)
                .collect(Collectors.toList()));
    }
}
