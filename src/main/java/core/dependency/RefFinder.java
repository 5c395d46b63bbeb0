package core.dependency;

import com.google.common.collect.Maps;

import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;
import common.db.schema.ObjectSchema;

import java.util.Map;

  /*
     for each top object (catalog or document),
     find all direct references to the target object or any of its subobjects

     key: top object
     value: map of reference array path -> reference array index
     reference fields are presented by array path,
      array index is meaningful if the field contains array of references
      (for all other cases, array index is -1 expressing a lack of semantics)
*/
public class RefFinder {

   private final ObjectSchema mainObject;

   public RefFinder (ObjectSchema mainObject) {
      this.mainObject = mainObject;
   }

   /**
    * Maps the main object and each subobject to the top objects referring to it.
    */
   public Map<ObjectSchema, Map<ObjectSchema, Map<String, Integer>>> findRefs() {
      Map<ObjectSchema, Map<ObjectSchema, Map<String, Integer>>> result = Maps.newHashMap();
      result.put (mainObject, getTopReferredObjects (mainObject));
      for (ObjectSchema subobject : mainObject.getSubObjects()) {
         result.put (subobject, getTopReferredObjects (subobject));
      }
      return result;
   }

   private Map<ObjectSchema, Map<String, Integer>> getTopReferredObjects (ObjectSchema refObject) {
      Map<ObjectSchema, Map<String, Integer>> result = Maps.newHashMap();
      for (ObjectSchema topObject : DataSchema.self()) {
         // Only root, persistent objects are top objects; subtables are reached through paths
         // below.
         if (topObject.isRoot() && topObject.isPersistent()) {
            Map<String, Integer> paths = getRefPaths ("", topObject, refObject);
            if (paths.size() > 0) {
               result.put (topObject, paths);
            }
         }
      }
      return result;
   }

   private Map<String, Integer> getRefPaths (String path, ObjectSchema schema, ObjectSchema refObject) {
      Map<String, Integer> result = Maps.newHashMap();
      // References to the parent are skipped, so the link from a subtable to its owner is not
      // counted.
      for (FieldSchema fieldSchema : schema.getRefFieldsExcludingToParent()) {
         for (int i = 0; i < fieldSchema.getRefCount(); ++i) {
            if (refObject.equals (fieldSchema.getRefObject (i))) {
               // A single-target field gets -1; a multi-target field records which slot points to
               // the object.
               int offset = fieldSchema.getRefCount() == 1 ? -1 : i;
               // A field naming the object in several slots keeps only the last slot, as the path
               // is the key.
               result.put (createNewPath (path, fieldSchema.getName()), offset);
            }
         }
      }
      for (ObjectSchema subSchema : schema.getSubObjects()) {
         // Recurses into subtables, prefixing paths with the subtable name, e.g. "items.product".
         result.putAll (getRefPaths (createNewPath (path, subSchema.getName()), subSchema, refObject));
      }
      return result;
   }

   private String createNewPath (String currentPath, String nextPart) {
      // An empty path means top level, so no leading dot is added.
      if ("".equals (currentPath)) {
         return nextPart;
      } else {
         StringBuilder sb = new StringBuilder();
         sb.append (currentPath);
         sb.append (".");
         sb.append (nextPart);
         return sb.toString();
      }
   }
}
