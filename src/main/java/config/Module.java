/*
 * Describes one application module listed in the modules file and loads that module's
 * configuration resources from the classpath. loadSchema must run before activate: it loads the
 * data schema and sets the module object set, which activate then extends with objects from the
 * access rules. activate loads data views, filters, access rights, business logic, form bindings
 * and views, in that order. It then records whether a menu resource exists and finally runs the
 * module's own IModule class if one is found by name.
 */
package config;

import access.OldAccessLoader;
import access.OldAccessManager;

import bl.BL;
import bl.BusinessLogicLoader;

import com.google.common.collect.Lists;

import common.base.util.StringUtils;
import common.db.schema.DataSchema;
import common.db.schema.DataSchemaLoader;
import common.db.schema.util.XML;

import core.AppCore;

import forms.FormManager;

import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jdom2.Document;
import org.jdom2.Element;

import schema.ViewLoader;

import view.forms.FormBindingLoader;

public class Module {

    public final String name;
    public final String label;

    private boolean active;

    private Set<String> moduleObjects;

    private boolean containsMenu;

    public Module(String _name, String _label) {
        this.name = _name;
        this.label = _label;
    }

    public boolean isActive() {
        return active;
    }

    public void activate() {
        this.active = true;
        // объекты отображения данных
        DataViewLoader dvLoader = new DataViewLoader(
                Schema.view,
                getSchemaPath("data_view", "xml"));
        dvLoader.load();

        // глобальные фильтры объектов, по умолчанию - никаких
        FiltersLoader fLoader = new FiltersLoader(
                Schema.filters,
                getSchemaPath("filters", "xml"));
        fLoader.load();

        // права доступа
        OldAccessLoader aLoader = new OldAccessLoader(
                OldAccessManager.self(),
                getSchemaPath("access", "xml"));
        aLoader.load();
        moduleObjects.addAll(aLoader.getLoadedObjects());

        // бизнес логика
        BusinessLogicLoader bLoader = new BusinessLogicLoader(
                BL.self(),
                getSchemaPath("bl", "xml"));
        bLoader.load();

        // биндинг форм
        FormBindingLoader loader = new FormBindingLoader(getSchemaPath("forms", "xml"));
        loader.load(FormManager.self);

        // view
        ViewLoader viewLoader = new ViewLoader(null, getSchemaPath("views", "xml"));
        viewLoader.load();

        // Only whether the resource exists is checked here; the menu itself is not read.
        URL res = Module.class.getResource(getSchemaPath("menu", "xml"));
        containsMenu = res != null;

        Class<?> clazz;
        try {
            // The class name is the module name, a dot, and StringUtils.capitalize(name). A
            // missing class is an expected case, and a class that does not implement IModule is
            // ignored.
            clazz = Class.forName(name + "." + StringUtils.capitalize(name));
            if (IModule.class.isAssignableFrom(clazz)) {
                // newInstance needs an accessible no-argument constructor. Instantiation and
                // access errors are printed, and activate returns normally.
                IModule module = (IModule) clazz.newInstance();
                module.activate();
            }
        } catch (ClassNotFoundException e) {
            // модуль без собственного класса активации
        } catch (IllegalAccessException | InstantiationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a classpath resource path, and only the base module omits the name prefix. For
     * example, module sales with data_view and xml gives /sales/config/sales_data_view.xml, while
     * base gives /base/config/data_view.xml.
     */
    public String getSchemaPath(String name, String ext) {
        StringBuilder sb = new StringBuilder();
        sb.append("/");
        sb.append(this.name);
        sb.append("/config/");
        if (!"base".equals(this.name)) {
            sb.append(this.name);
            sb.append("_");
        }
        sb.append(name);
        sb.append(".");
        sb.append(ext);
        return sb.toString();
    }

    public String getName() {
        return name;
    }

    /**
     * Returns an empty list when the resource is missing or does not parse. Each module element in
     * the root's namespace yields one Module built from its name and label attributes.
     */
    public static Collection<Module> loadModules(String res) {
        List<Module> result = Lists.newArrayList();
        if (Schema.class.getResource(res) != null) {
            Document doc = XML.parse(Schema.class.getResourceAsStream(res));
            if (doc != null) {
                Element root = doc.getRootElement();
                List<Element> children = root.getChildren("module", root.getNamespace());
                for (Element e: children) {
                    String name = XML.attr("name", e);
                    String label = XML.attr("label", e);
                    result.add(new Module(name, label));
                }
            }
        }
        return result;
    }

    public String getLabel() {
        return label;
    }

    public void loadSchema() {
        DataSchemaLoader loader = new DataSchemaLoader(DataSchema.self());
        loader.load(
                Schema.class.getResourceAsStream(getSchemaPath("data_schema", "xml")),
                Optional.of(AppCore.conf()));
        // Replaces the object set, so calling this again discards objects that activate added.
        moduleObjects = loader.getLoadedObjects();
    }

    public boolean containsMenu() {
        return containsMenu;
    }
}
