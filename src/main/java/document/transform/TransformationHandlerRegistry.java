/*
 * Holds one shared map from a source/dest schema vector to a handler class, filled through add and
 * read by Transformation to find a handler. Adding the same vector again replaces the earlier
 * class.
 */
package document.transform;

import document.transform.schema.TransformationVector;

import java.util.HashMap;
import java.util.Map;

public class TransformationHandlerRegistry {
    public static TransformationHandlerRegistry self = new TransformationHandlerRegistry();

    private Map<TransformationVector,Class> handlers = new HashMap<TransformationVector,Class>();

    public void add(TransformationVector transformationVector, Class handlerClass){
        handlers.put(transformationVector, handlerClass);
    }

    public Class get(TransformationVector transformationVector){
        // Returns null for a vector that was never added.
        return handlers.get(transformationVector);
    }
}
