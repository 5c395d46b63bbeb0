/*
 * Defines a hook that edits a built target document using its source.
 */
package document.transform;

import document.model.Document;

public interface TransformationModifier {
    void modify(Document target, Document source);
}
