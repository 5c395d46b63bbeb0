/*
 * Holds configuration that is filled in by other code: module names, object names, an
 * object-to-module map and four descriptive strings. The collections start empty and grow only
 * through the add methods. Each add method replaces its field with a new immutable merge instead
 * of changing it in place, so readers always see a complete snapshot. The lookup methods then
 * answer membership and module questions against that accumulated state.
 */
package core;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import common.db.schema.ObjectConf;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class OldConf implements ObjectConf {
    private Set<String> modules = Collections.emptySet();
    private Set<String> objects = Collections.emptySet();
    private Map<String, String> objectModules = Collections.emptyMap();

    private String name;
    private String title;
    private String version;
    private String builtOn;

    /**
     * The union of the old and new names becomes the new set, so duplicates collapse; a null
     * element makes the immutable copy throw NullPointerException.
     */
    void addModules(Collection<String> modules) {
        this.modules = ImmutableSet.copyOf(Sets.union(this.modules, ImmutableSet.copyOf(modules)));
    }

    void addObjects(Collection<String> objects) {
        this.objects = ImmutableSet.copyOf(Sets.union(this.objects, ImmutableSet.copyOf(objects)));
    }

    public boolean containsModule(String module) {
        return modules.contains(module);
    }

    @Override
    public boolean containsObject(String object) {
        // An empty object set means no restriction, so every object matches. containsModule
        // differs: an empty module set matches nothing.
        return objects.isEmpty() || objects.contains(object);
    }

    public String getBuiltOn() {
        return builtOn;
    }

    public void setBuiltOn(String builtOn) {
        this.builtOn = builtOn;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Later entries win because objs is put after the existing map. For example, a key mapped to a
     * and then merged with the same key mapped to b ends as b.
     */
    public void addObjectModules(Map<String, String> objs) {
        Map<String, String> newObjectModules = Maps.newHashMap();
        newObjectModules.putAll(this.objectModules);
        newObjectModules.putAll(objs);
        this.objectModules = ImmutableMap.copyOf(newObjectModules);
    }

    public Optional<String> getModule(String table) {
        if (objectModules.containsKey(table)) {
            return Optional.ofNullable(objectModules.get(table));
        } else {
            return Optional.empty();
        }
    }
}
