/*
 * Joins the predicate, modifier and receiver roles in one type, and adds the choice of whether a
 * stored destination document with the same key replaces a newly built one.
 */
package document.transform;

import document.model.Document;
import document.transform.schema.TransformationSchema;

public interface TransformationHandler extends TransformationPredicate, TransformationModifier, TransformationReceiver {
    boolean preferExistent(TransformationSchema schema, Document source);
}
