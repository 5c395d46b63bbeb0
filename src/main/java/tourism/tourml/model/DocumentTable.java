/*
 * An ordered list of Document rows, kept by name in Document's tables map.
 */
package tourism.tourml.model;

import java.util.ArrayList;

public class DocumentTable extends ArrayList<Document> {
}
