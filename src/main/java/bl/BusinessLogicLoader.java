/*
 * Reads an XML resource of object entries and registers each entry's handler class name with BL,
 * once for every listed pointcut and once for every listed action. Nothing is instantiated here:
 * BL stores the class name and creates the handler by reflection when the action or pointcut
 * fires.
 */
package bl;

import config.Schema;

import java.io.InputStream;
import java.util.List;

import org.jdom2.Element;

import util.xml.XmlUtils;

/**
 * Загрузчик логики приложения
 */
public class BusinessLogicLoader {

    private BL bl;
    private String path;

    /**
     * Инициализация объекта
     * 
     * @param bl логика приложения
     * @param xmlFileName имя файла ресурсов
     */
    public BusinessLogicLoader(BL bl, String xmlFileName) {
        this.bl = bl;
        this.path = xmlFileName;
    }

    /**
     * Загрузка всех логик
     */
    public void load() {
        // The path resolves against the config.Schema class's package unless it starts with a
        // slash. A missing resource makes load do nothing.
        InputStream stream = Schema.class.getResourceAsStream(path);
        if (stream == null) {
            return;
        }
        for (Element root : XmlUtils.rootChildren("object", stream)) {
            String objectName = root.getAttributeValue("name");
            String handlerClassName = root.getAttributeValue("class");
            Element pointcuts = root.getChild("pointcuts", root.getNamespace());
            if (pointcuts != null) {
                for (Element pointcut : (List<Element>) pointcuts.getChildren(
                                "pointcut", root.getNamespace())) {
                    // Pointcut names that Pointcut.getByName does not recognize are skipped.
                    Pointcut point = Pointcut.getByName(pointcut.getTextTrim());
                    if (point != null) {
                        bl.registerProcessor(objectName, point,
                                handlerClassName);
                    }
                }
            }
            Element actions = root.getChild("actions", root.getNamespace());
            if (actions != null) {
                for (Element action : (List<Element>) actions.getChildren(
                                "action", root.getNamespace())) {
                    String actionName = action.getTextTrim();
                    // An object element without a name attribute gives a null objectName, which BL
                    // keys under the bare action name.
                    bl.registerAction(objectName, actionName,
                            handlerClassName);
                }
            }
        }
    }

}
