/*
 * Builds a new document of another schema from a source document by walking a TransformationSchema
 * tree, on one or two database connections. A perform call stores the variables; then
 * internalPerform recurses down the tree. At each node a predicate or handler decides acceptance,
 * and fields are copied by name or mapped by field transformations. Nested schemas then recurse
 * over the same document or over its child tables, and the handler and modifier edit the result
 * last. When the two connections differ, reference ids are translated through key strings, using
 * id/key maps loaded for each referenced schema and cached in sourceRef and destRef.
 */
package document.transform;

import common.db.Conn;
import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;
import common.db.schema.ObjectSchema;
import common.db.schema.util.PathUtils;

import document.model.Document;
import document.model.DocumentUtils;
import document.transform.schema.FieldTransformationSchema;
import document.transform.schema.TransformationSchema;
import document.transform.schema.TransformationVector;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import util.Log;
import util.sql.OldSQLSelectBuilder;

public class Transformation {
    private TransformationSchema schema;
    /**
     * Caches kept per referenced schema. sourceRef maps a source id to its joined key string, and
     * destRef maps a key string to a destination id. They are filled in the constructor and also
     * lazily while mapping.
     */
    private Map<ObjectSchema, Map> sourceRef = new HashMap<ObjectSchema, Map>(), destRef = new HashMap<ObjectSchema, Map>();
    private Conn sourceConn, destConn;
    private ObjectSchema sourceObjectSchema, destObjectSchema;
    /**
     * Set by each perform call before mapping starts and read by mapValue for fields that produce
     * their own values.
     */
    private Map vars;
    /**
     * Handler registered for this source/dest schema pair, or null. It is used whenever perform
     * gets no handler.
     */
    private TransformationHandler handler;

    private static Logger log = Logger.getLogger(Transformation.class);

    public Transformation(TransformationSchema schema, Conn conn){
        // With one connection, references stay raw ids and no lookup maps are preloaded.
        this(schema,conn,conn);
    }

    public Transformation(TransformationSchema schema, Conn sourceConn, Conn destConn){
        this.schema = schema;
        this.sourceConn = sourceConn;
        this.destConn = destConn;
        this.sourceObjectSchema = DataSchema.get(schema.getSource());
        this.destObjectSchema = DataSchema.get(schema.getDest());
        handler = getTransformationHandler(new TransformationVector(sourceObjectSchema,destObjectSchema));
        // Compares connection objects by identity: only two distinct Conn objects make the
        // constructor preload the id/key maps.
        if (sourceConn != destConn){
            initRefTables(sourceConn,destConn);
        }
    }

    private void initRefTables(Conn sourceConn, Conn destConn){
        initRefTables(sourceConn,destConn,sourceObjectSchema,destObjectSchema);
    }

    private void initRefTables(Conn sourceConn, Conn destConn, ObjectSchema sourceObjectSchema, ObjectSchema destObjectSchema){
        // The source side maps id to key and the destination side maps key to id, so an id can
        // pass from one side to the other through the shared key.
        initRefMap(sourceRef,sourceObjectSchema,sourceConn,true);
        initRefMap(destRef,destObjectSchema,destConn,false);
    }

    private void initRefMap(Map<ObjectSchema,Map> map, ObjectSchema schema, Conn conn, boolean keyForValue){
        for (ObjectSchema ref : getRefObjects(schema)){
            // Each referenced schema is loaded at most once into a given map.
            if (!map.containsKey(ref)) {
                map.put(ref, loadMap(ref, conn, keyForValue));
            }
        }
    }

    /**
     * Selects id plus all key paths of the schema and builds an id-to-key or key-to-id map.
     * Several key columns are joined with ':'; for example, id 7 with keys 'A' and '12' gives
     * 'A:12'. On SQLException the error is logged and the rows read so far are returned.
     */
    private Map loadMap(ObjectSchema objectSchema, Conn conn, boolean keyForValue){
        Map map = new HashMap();
        OldSQLSelectBuilder q = new OldSQLSelectBuilder(objectSchema, conn);
        q.select("id");
        q.select(objectSchema.getKeyPaths());
        if (objectSchema.getKeyPaths().size()==0){
        }
        try {
            Statement stm = conn.getConnection().createStatement();
            ResultSet rs = stm.executeQuery(q.getStatement());
            while (rs.next()){
                StringBuilder key = new StringBuilder();
                // Column 1 is the id, so key columns start at 2, since JDBC columns are 1-based.
                for (int i=2;i<=rs.getMetaData().getColumnCount();i++){
                    if (key.length()>0) key.append(":");
                    key.append(rs.getString(i));
                }
                if (keyForValue){
                    map.put(rs.getInt(1),key.toString());
                }else{
                    map.put(key.toString(),rs.getInt(1));
                }
            }
        } catch (SQLException e) {
            Log.handleException(log, e);
        }
        return map;
    }

    /**
     * Collects getRefObject(0) of each reference field that does not point to the parent,
     * recursing into direct sub-objects. The set keeps each schema once.
     */
    private Collection<ObjectSchema> getRefObjects(ObjectSchema objectSchema){
        Set<ObjectSchema> result = new HashSet<ObjectSchema>();
        for (FieldSchema fieldSchema : objectSchema.getRefFieldsExcludingToParent()){
            result.add(fieldSchema.getRefObject(0));
        }
        for (ObjectSchema childObject : objectSchema.getDirectSubObjects()){
            result.addAll(getRefObjects(childObject));
        }
        return result;
    }

    public TransformationResult perform(Document source){
        return perform(source, null);
    }

    /**
     * With no predicate, modifier or explicit handler, only the registered handler, if any,
     * decides acceptance and edits the result.
     */
    public TransformationResult perform(Document source, Map vars){
        return perform(source,vars,null,null);
    }

    /**
     * The given handler takes the place of the registered one for this call; a null falls back to
     * the registered one.
     */
    public TransformationResult perform(Document source, Map vars, TransformationHandler handler){
        this.vars = vars;
        TransformationResult result = new TransformationResult();
        result.setDocument(internalPerform(source,schema,result, null, null, handler));
        return result;
    }

    /**
     * The registered handler still applies here, since internalPerform falls back to it when no
     * handler is passed.
     */
    public TransformationResult perform(Document source, Map vars, TransformationPredicate predicate, TransformationModifier modifier){
        this.vars = vars;
        TransformationResult result = new TransformationResult();
        result.setDocument(internalPerform(source,schema,result, predicate, modifier, null));
        return result;
    }

    private Document internalPerform(Document source, TransformationSchema schema, TransformationResult result,
                                     TransformationPredicate predicate, TransformationModifier modifier, TransformationHandler handler){
        Document dest = null;
        if (handler==null) handler = this.handler;
        // A node is accepted when there is neither a predicate nor a handler, or when either of
        // them accepts. For example, a predicate that rejects plus a handler that accepts still
        // builds the node. A rejected node returns null.
        if (handler==null && predicate==null || predicate!=null && predicate.accepts(schema, source)
                || handler!=null && handler.accepts(schema,source)){
            dest = new Document(DataSchema.get(schema.getDest()));
            // A schema with no field transformations copies fields with the same name. Otherwise
            // only the listed fields are set.
            if (schema.getFieldTransformations().isEmpty()){
                copyFields(source, dest, result);
            }else{
                mapFields(source, dest, schema, result,predicate,modifier, handler);
            }
            // заменяем на уже сохранённый документ с тем же ключом, если он найден
            if (handler!=null && handler.preferExistent(schema, source)) {
                Document existent = searchExistentDocument(dest);
                if (existent!=null){
                    dest = existent;
                }
            }

            for (TransformationSchema subSchema : schema.getTransformations()){
                // A sub-schema with the same source name reuses the current source document and
                // yields one child. Otherwise it runs once for each document in the source child
                // table of that name. Null children are skipped, but their rejection messages stay
                // in the result.
                if (subSchema.getSource().equals(schema.getSource())){
                    Document childDest = internalPerform(source, subSchema, result,predicate,modifier, handler);
                    if (childDest!=null) {
                        dest.getTable(subSchema.getDest()).add(childDest);
                    }
                }else{
                    for (Document childSource : source.getTable(subSchema.getSource()).getDocuments()){
                        Document childDest = internalPerform(childSource, subSchema, result,predicate,modifier, handler);
                        if (childDest!=null) {
                            dest.getTable(subSchema.getDest()).add(childDest);
                        }
                    }
                }

            }
            // Runs after all children are attached; the handler's edit comes before the
            // modifier's.
            if (handler!=null)
                handler.modify(dest, source);
            if (modifier!=null)
                modifier.modify(dest,source);
        }else{
            // The caller adds nothing for a rejected node, and this message makes wasError true.
            result.addMessage("Документ не соответствует критериям отбора." );
        }
        return dest;
    }

    /**
     * Looks for a stored destination document with the same key through checkKey.
     * Integer.MAX_VALUE counts as no match, and then null is returned.
     */
    private Document searchExistentDocument(Document dest){
        Document existent = null;
        int id = 0;
        try {
            id = dest.checkKey(destConn);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (id!=Integer.MAX_VALUE){
            existent = new Document(dest.getName());
            existent.loadQuietly(id,destConn);
        }
        return existent;
    }

    private void mapFields(Document source, Document dest, TransformationSchema schema, TransformationResult result,
                           TransformationPredicate predicate, TransformationModifier modifier, TransformationHandler handler){
        for (FieldTransformationSchema fieldTtransformation : schema.getFieldTransformations()){
            String destPath = fieldTtransformation.getDest();
            // Single-node paths are set and marked directly, and deeper paths go through
            // setPathValue.
            if (PathUtils.isSingleNode(destPath)){
                dest.setValueAndMark(fieldTtransformation.getDest(), mapValue(source,dest,fieldTtransformation));
            }else{
                dest.setPathValue(destPath, mapValue(source,dest,fieldTtransformation));
            }
        }
    }

    /**
     * Takes the raw value from a source path, or from the schema's own getValue with the
     * variables, with strings cast to the dest field's type. If a value map exists, it is used
     * instead of reference handling. Otherwise ids are translated only when the dest field is a
     * reference, the source path is not 'id' and the connections differ.
     */
    private Object mapValue(Document source, Document dest, FieldTransformationSchema fieldTransformationSchema){
        Object value;
        if (fieldTransformationSchema.getSource()!=null){
            value = source.getPathValue(fieldTransformationSchema.getSource());
        }else{
            value = fieldTransformationSchema.getValue(source, vars);
            if (value instanceof String){
                value = DocumentUtils.castStringValue(dest, fieldTransformationSchema.getDest(), (String) value);
            }
        }
        FieldSchema destSchema = dest.getObjectSchema().getFieldByPath(fieldTransformationSchema.getDest());
        FieldSchema sourceSchema = fieldTransformationSchema.getSource()!=null ?
                source.getObjectSchema().getFieldByPath(fieldTransformationSchema.getSource()) : null;

        // конвертируем значение из ключа-значения, если имеется такая transformation во всех случаях
        // не зависимо от является ли поле ссылкой и от равенства конфигов source и dest
        if (fieldTransformationSchema.hasValueMap()){
            // A null value is looked up under the string 'null'. When the map has no entry, the
            // value passes on unchanged.
            String transformedValue = value==null? fieldTransformationSchema.getValue("null") :
                    fieldTransformationSchema.getValue(value.toString());
            if (transformedValue!=null){
                value = destSchema.parseStringValue(transformedValue);
            }
        }else{
            if (sourceSchema!=null){
                if (destSchema==null) throw new RuntimeException("Field '"+fieldTransformationSchema.getDest()+"' is not found in "+dest.getObjectSchema().getName());
                if (destSchema.isReference() && !"id".equals(fieldTransformationSchema.getSource()) && sourceConn!=destConn){
                    if (sourceSchema.isReference()){
                        int sourceSelectionVal = 0, destSelectionVal = 0;
                        // A selector field's int value picks the referenced schema through
                        // getRefObject; when there is no selector it stays 0.
                        if (sourceSchema.getSelector()!=null && source.getObjectSchema().hasField(sourceSchema.getSelector())){
                            sourceSelectionVal = source.getInt(sourceSchema.getSelector());
                        }
                        if (destSchema.getSelector()!=null && dest.getObjectSchema().hasField(destSchema.getSelector())){
                            destSelectionVal = dest.getInt(destSchema.getSelector());
                        }
                        value = resolveRef(sourceSchema.getRefObject(sourceSelectionVal),destSchema.getRefObject(destSelectionVal),(Integer)value);
                    }else{
                        // A non-reference source value is taken as an id and resolved against the
                        // dest schema alone.
                        value = resolveRef(destSchema.getRefObject(0),(Integer)value);
                    }
                }
            }
        }
        return value;
    }

    /**
     * With one connection the id is kept as it is. Otherwise it is looked up in the dest key-to-id
     * map. On a miss, a new dest document keyed by that id is returned instead of an Integer.
     */
    private Object resolveRef(ObjectSchema destRef, Integer id){
        Object value = null;
        if (sourceConn==destConn){
            value = id;
        }else{
            if (!this.destRef.containsKey(destRef)){
                initRefMap(this.destRef,destRef,this.destConn,false);
            }
            if (this.destRef.containsKey(destRef)){
                Map destRefMap = this.destRef.get(destRef);
                if (destRefMap.containsKey(id)){
                    value = (Integer)destRefMap.get(id);
                }else{
                    value = createDocument(destRef, id);
                }
            }
        }
        return value;
    }

    /**
     * Builds a new dest document whose first key field, in the order the key field collection
     * iterates, holds the key. Callers store this Document as the field value in place of an id.
     */
    private Document createDocument(ObjectSchema destRef, Object key){
        String destKeyField = (String)destRef.getKeyFields().toArray()[0];
        Document destDocument = new Document(destRef);
        destDocument.updateValue(destKeyField,key, destConn);
        return destDocument;
    }

    /**
     * Translates in two steps: source id to key string through sourceRef, then key to dest id
     * through destRef. Example: 7 maps to 'A:12' and 'A:12' maps to 40, so 40 is returned. If
     * 'A:12' is missing, a new document with that key comes back. If 7 is unknown, the result is
     * null.
     */
    private Object resolveRef(ObjectSchema sourceRefSchema, ObjectSchema destRefSchema, Integer id){
        Object value = null;
        if (sourceConn==destConn && sourceRefSchema.equals(destRefSchema)){
            value = id;
        }else{
            if (!sourceRef.containsKey(sourceRefSchema)){
                sourceRef.put(sourceRefSchema, loadMap(sourceRefSchema, sourceConn, true));
            }
            if (!destRef.containsKey(destRefSchema)){
                destRef.put(destRefSchema, loadMap(destRefSchema, destConn, false));
            }
            if (sourceRef.containsKey(sourceRefSchema) && destRef.containsKey(destRefSchema)){
                Map sourceRefMap = this.sourceRef.get(sourceRefSchema);
                Map destRefMap = this.destRef.get(destRefSchema);
                if (sourceRefMap!=null && destRefMap!=null){
                    String key = (String)sourceRefMap.get(id);
                    if (key!=null){
                        value = (Integer)destRefMap.get(key);
                        if (value==null){
                            value = createDocument(destRefSchema, key);
                        }
                    }
                }
            }
        }
        return value;
    }

    /**
     * Skips id and fields that point to the parent, so neither carries over from the source.
     */
    private void copyFields(Document source, Document dest, TransformationResult result){
        for (String fieldName : source.getObjectSchema().getFieldNames()){
            if (!"id".equals(fieldName)&& dest.getObjectSchema().containsField(fieldName) && !dest.getObjectSchema().getField(fieldName).isRefToParent())
                dest.updateValue(fieldName,source.getValue(fieldName),destConn);
        }
    }

    /**
     * Gives, for each source schema name, the multi-node source paths the whole tree reads.
     */
    public Map<String,List<String>> getAllRequiredPaths(){
        return getTransformationRequiredPaths(schema);
    }

    private Map<String, List<String>> getTransformationRequiredPaths(TransformationSchema schema){
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        List<String> paths = null;
        for (FieldTransformationSchema fieldTransformation : schema.getFieldTransformations()){
            // Only multi-node source paths are collected. Single-node or source-less entries
            // instead add the paths of their internal transformation, if there is one.
            if ((fieldTransformation.getSource()!=null) && !PathUtils.isSingleNode(fieldTransformation.getSource())){
                if (paths == null){
                    paths = new ArrayList<String>();
                }
                paths.add(fieldTransformation.getSource());
            }else{
                if (fieldTransformation.hasInternalTransformation()){
                    join(result, getTransformationRequiredPaths(fieldTransformation.getInternalTransformation()));
                }
            }
        }
        // Merged after the internal results, so a key they added gets extended rather than
        // replaced.
        if (paths!=null){
            if (result.containsKey(schema.getSource())){
                result.get(schema.getSource()).addAll(paths);
            }else{
                result.put(schema.getSource(), paths);
            }
        }
        for (TransformationSchema subSchema : schema.getTransformations()){
            join(result, getTransformationRequiredPaths(subSchema));
        }
        return result;
    }

    /**
     * Appends lists for keys already present. New keys receive the same list object, not a copy.
     */
    private void join(Map<String,List<String>> source, Map<String,List<String>> dest){
        for (String key : dest.keySet()){
            if (source.containsKey(key)){
                source.get(key).addAll(dest.get(key));
            }else{
                source.put(key, dest.get(key));
            }
        }
    }

    /**
     * Creates the class registered for the vector through its no-argument constructor. Returns
     * null when nothing is registered or the instance cannot be created.
     */
    public static TransformationHandler getTransformationHandler(TransformationVector transformationVector){
        TransformationHandler result = null;
        Class handlerClass = TransformationHandlerRegistry.self.get(transformationVector);
        if (handlerClass!=null){
            try {
                result = (TransformationHandler) handlerClass.newInstance();
            } catch (InstantiationException e) {
                result = null;
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                result = null;
                e.printStackTrace();
            }
        }
        return result;
    }
}
