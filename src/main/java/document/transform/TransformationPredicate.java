/*
 * Defines a test of whether a source document is transformed under a given schema.
 */
package document.transform;

import document.model.Document;
import document.transform.schema.TransformationSchema;

public interface TransformationPredicate {
    boolean accepts(TransformationSchema schema, Document source);
}
