package agent.docsign;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import common.swing.component.MyButton;
import common.swing.component.MyLabel;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import report.model.BasicDatasource;

import util.AppStarter;

/**
 * The documents chosen for signing, their built PDF files, status labels and which of them the
 * user has viewed. Sending is possible once every chosen document has its file.
 */
public class DocSignState {
    private final Runnable onReadyToSend;
    private final Consumer<Boolean> onDocumentViewed;

    private List<SelectedDocument> documents = Collections.emptyList();
    private BasicDatasource datasource;
    private final Map<SelectedDocument, File> files = Maps.newHashMap();
    private final Map<SelectedDocument, MyLabel> statusLabels = Maps.newHashMap();
    private final Map<SelectedDocument, MyButton> docLinks = Maps.newHashMap();
    private final Set<SelectedDocument> viewed = Sets.newHashSet();

    /**
     * onReadyToSend runs when the last file is set; onDocumentViewed gets whether all documents
     * have been viewed.
     */
    public DocSignState(Runnable onReadyToSend, Consumer<Boolean> onDocumentViewed) {
        this.onReadyToSend = onReadyToSend;
        this.onDocumentViewed = onDocumentViewed;
    }

    public void setDocuments(List<SelectedDocument> documents, BasicDatasource datasource) {
        reset();
        this.documents = ImmutableList.copyOf(documents);
        this.datasource = datasource;
    }

    public List<SelectedDocument> getSelectedDocuments() {
        return documents;
    }

    public BasicDatasource getDatasource() {
        return datasource;
    }

    public boolean isSingle() {
        return documents.size() == 1;
    }

    public void setFile(File file, SelectedDocument document) {
        files.put(document, file);
        getDocLink(document).setEnabled(true);
        if (isReadyToSend()) {
            onReadyToSend.run();
        }
    }

    public boolean isReadyToSend() {
        return !documents.isEmpty() && files.keySet().containsAll(documents);
    }

    public boolean isAllDocumentsViewed() {
        return viewed.containsAll(documents);
    }

    public MyLabel getStatusLabel(SelectedDocument document) {
        return statusLabels.computeIfAbsent(document, d -> MyLabel.create());
    }

    public void updateStatus(SelectedDocument document, String text) {
        getStatusLabel(document).setText(text);
    }

    /**
     * The button opens the built file, marking the document as viewed; it is enabled once the file
     * is set.
     */
    public MyButton getDocLink(SelectedDocument document) {
        return docLinks.computeIfAbsent(document, d -> {
            MyButton button = MyButton.button("Показать документ", () -> view(d));
            button.setEnabled(files.containsKey(d));
            return button;
        });
    }

    private void view(SelectedDocument document) {
        File file = files.get(document);
        if (file != null) {
            AppStarter.open(file);
            viewed.add(document);
            onDocumentViewed.accept(isAllDocumentsViewed());
        }
    }

    /**
     * Forgets the documents and deletes their built files. Returns false when some file could not
     * be deleted, e.g. because it is still open for viewing.
     */
    public boolean reset() {
        List<File> undeleted = files.values().stream()
                .filter(f -> f.exists() && !f.delete())
                .collect(Collectors.toList());
        documents = Collections.emptyList();
        datasource = null;
        files.clear();
        statusLabels.clear();
        docLinks.clear();
        viewed.clear();
        return undeleted.isEmpty();
    }

    /**
     * The chosen documents with their files, to be sent for signing by the signer.
     */
    public DocSignBatch getDocumentsToSend(Integer orderId, Signer signer) {
        List<SendingDocument> sending = documents.stream()
                .map(d -> new SendingDocument(d.title, signer, files.get(d)))
                .collect(Collectors.toList());
        return new DocSignBatch(orderId, datasource.getString("PODPISLON_API_KEY"), sending);
    }
}
