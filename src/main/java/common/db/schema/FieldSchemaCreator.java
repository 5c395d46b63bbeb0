/*
 * Builds a FieldSchema from one field element inside an object element of the XML configuration.
 * The constructor does all the work, reading type, subtype, size, nullability, required, selector,
 * obsolete flag, references and the preceding sibling's name, and create then returns the result.
 */
package common.db.schema;

import com.google.common.collect.ImmutableSet;

import common.db.schema.util.XML;

import java.util.List;
import java.util.Set;

import org.jdom2.Element;

public final class FieldSchemaCreator {

    private FieldSchema fs;

    public FieldSchemaCreator(Element fieldE, ObjectSchema objectSchema) {
        fs = new FieldSchema(fieldE.getAttributeValue("name"));
        fs.objectSchema = objectSchema;
        FieldType ft = getType(fieldE);
        if (ft != null){
            fs.setType(ft);
            fs.setSubtype(getSubtype(fieldE));
            int size = getSize(fieldE);
            // A string with no size attribute gets 255, matching the FieldSchema constructor;
            // other types keep 0, which makes isClob true for TEXT.
            if (size == 0 && ft == FieldType.STRING){
                size = 255;
            }
            fs.setSize(size);
            fs.setNullable(fieldE.getAttributeValue("isNull"));
            fs.setRequired("true".equals(fieldE.getAttributeValue("required")));
            fs.setSelector(fieldE.getAttributeValue("selector"));
            // The attribute only has to be present; its value is not read.
            fs.setObsolete(fieldE.getAttribute("obsolete")!=null);
            initRef(fieldE);
            initPrecedingFieldName(fieldE);	
        } else {
            throw new RuntimeException("The type of the field '" + fieldE.getAttributeValue("name") +
                "' of the object '" + fs.getObjectSchema().getName() + "' is not recognized. "+
                    "Correct the configuration file.");
        }
    }

    private static final Set<String> intTypes = ImmutableSet.of("int", "integer", "smallint", "short", "tinyint", "byte", "bigint", "long");
    private static final Set<String> idTypes = ImmutableSet.of("id", "smallint id", "short id", "tinyint id", "byte id", "bigint id", "long id");
    /**
     * A known type attribute decides first, and id variants are tested before integer ones, so
     * "bigint id" becomes ID. Otherwise a ref attribute makes the field a reference; failing that,
     * the field name decides: id gives ID, name gives STRING, date and datetime give their own
     * types, and anything else gives STRING. Unknown type text such as "float" also ends in these
     * fallbacks.
     */
    public static FieldType getType(Element fieldE){
        FieldType ret = null;
        String type = XML.attr("type", fieldE);
        if ("string".equals(type)) {
            ret = FieldType.STRING;
        } else if ("reference".equals(type)) {
            ret = FieldType.REFERENCE;
        } else if (idTypes.contains(type)) {
            ret = FieldType.ID;
        } else if (intTypes.contains(type)) {
            ret = FieldType.INTEGER;
        } else if ("date".equals(type)) {
            ret = FieldType.DATE;
        } else if ("local date".equals(type)) {
            ret = FieldType.LOCAL_DATE;
        } else if ("datetime".equals(type)) {
            ret = FieldType.DATETIME;
        } else if ("currency".equals(type)) {
            ret = FieldType.CURRENCY;
        }else if ("flag".equals(type) || "boolean".equals(type)) {
            ret = FieldType.BOOLEAN;
        }else if ("text".equals(type)) {
            ret = FieldType.TEXT;
        }else if ("binary".equals(type)) {
            ret = FieldType.BINARY;
        }else if ("time".equals(type)) {
            ret = FieldType.TIME;
        }else if (XML.existsAttr("ref", fieldE)) {
            ret = FieldType.REFERENCE;
        } else {
            String name = XML.attr("name", fieldE);
            if ("id".equals(name)){
                ret = FieldType.ID;
            }else if ("name".equals(name)) {
                ret = FieldType.STRING;
            } else if ("date".equals(name)) {
                ret = FieldType.DATE;
            } else if ("datetime".equals(name)) {
                ret = FieldType.DATETIME;
            } else {
                ret = FieldType.STRING;
            }
        }
        return ret;
    }

    /**
     * Taken from the prefix of the type text alone, so "bigint" and "bigint id" both give BIGINT,
     * while "int" or a missing type give null.
     */
    private static FieldSubtype getSubtype (Element fieldE){
        FieldSubtype ret = null;
        String type = XML.attr("type", fieldE);
        if (type!=null){
            if (type.startsWith("smallint") || type.startsWith("short")){
                ret = FieldSubtype.SMALLINT;
            } else  if (type.startsWith("tinyint") || type.startsWith("byte")){
                ret = FieldSubtype.TINYINT;
            } else  if (type.startsWith("bigint") || type.startsWith("long")){
                ret = FieldSubtype.BIGINT;
            }
        }
        return ret;
    }

    public FieldSchema create() {
        return fs;
    }

    /**
     * Walks the parent's field elements in order and keeps the last one before the first element
     * with this name; for fields a, b, c, field c gets b and field a gets "".
     */
    private void initPrecedingFieldName(Element fieldE){
        fs.precedingFieldName = "";
        List<Element> children = XML.children("field", fieldE.getParentElement());
        Element prev = null;

        for (Element child : children){
            if (!child.getAttributeValue("name").equals(fs.getName())){
                prev = child;
            } else {
                if (prev!=null){
                    fs.precedingFieldName = prev.getAttributeValue("name");
                }
                break;
            }
        }
    }

    /**
     * Nested ref elements take precedence, and each one's text is trimmed; the ref attribute is
     * used only when there are none.
     */
    private void initRef(Element field) {
        List<Element> refs = field.getChildren("ref", field.getNamespace());
        String refAtt = field.getAttributeValue("ref");
        if (refAtt != null && refs.isEmpty()){
            fs.addReference(refAtt);
        } else if (!refs.isEmpty()) {
            for (Element refE : refs) {
                fs.addReference(refE.getTextTrim());
            }
        }
    }

    /**
     * A size attribute that is not a number makes Integer.parseInt throw.
     */
    private int getSize(Element fieldE) {
        return (fieldE.getAttributeValue("size") != null)
            ? Integer.parseInt(fieldE.getAttributeValue("size"))
            : 0;
    }

}
