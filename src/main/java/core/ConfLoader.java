/*
 * Builds an OldConf from the YAML resource on the classpath at /<name>/config/<name>.yaml, and
 * falls back to the base configuration's resource when the named one is absent. Parsing handles an
 * optional "extend" key first, then program metadata, module names and the object class lists for
 * each module. getConfName separately chooses which configuration name to use.
 */
package core;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import common.base.AppParams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

import util.Log;

public class ConfLoader {

  private String name;
  private String baseConfName;

  public ConfLoader(String name, String baseConfName) {
    this.name = name;
    this.baseConfName = baseConfName;
  }

  public OldConf load() {
    OldConf conf = new OldConf();
    conf.setName(name);

    InputStream inputStream = getInputStream(name);
    // getResourceAsStream returns null when no such resource exists; if neither resource is found,
    // the result carries only its name.
    if (inputStream == null) {
      inputStream = getInputStream(baseConfName);
    }
    if (inputStream != null) {
      load(conf, inputStream);
    }
    return conf;
  }

  private InputStream getInputStream(String confName) {
    return ConfLoader.class.getResourceAsStream("/" + confName + "/config/" + confName + ".yaml");
  }

  @SuppressWarnings("unchecked")
  private void load(OldConf conf, InputStream confStream) {
    Yaml yaml = new Yaml();
    Map<String, Object> root = (Map<String, Object>) yaml.load(new InputStreamReader(confStream, Charsets.UTF_8));

    // The parent is loaded into the same conf first, so the keys of the extending file are applied
    // after it and its program setters run last.
    if (root.containsKey("extend")) {
      load(conf, getInputStream((String) root.get("extend")));
    }

    if (root.containsKey("program")) {
      Object program = root.get("program");
      if (program instanceof Map) {
        Map<String, Object> programMap = (Map<String, Object>) program;
        conf.setTitle((String) programMap.get("name"));
        conf.setVersion((String) programMap.get("version"));
        conf.setBuiltOn((String) programMap.get("built"));
      }
    }

    if (root.containsKey("modules")) {
      Object modules = root.get("modules");
      if (modules instanceof List) {
        conf.addModules((List<String>) modules);
      }
    }

    if (root.containsKey("objects")) {
      Object objects = root.get("objects");
      if (objects instanceof Map) {
        Map<String, Object> objectsMap = (Map<String, Object>) objects;
        List<String> classList = Lists.newArrayList();
        Map<String, String> objModules = Maps.newHashMap();

        // Each key is a module name mapped to a list of class names, and values that are not lists
        // are skipped. A class listed under two modules appears twice in classList and keeps the
        // module of the entry visited last.
        for (Map.Entry<String, Object> e : objectsMap.entrySet()) {
          String module = e.getKey();
          Object list = e.getValue();
          if (list instanceof List) {
            List<String> classNames = (List<String>) list;
            classList.addAll(classNames);
            for (String className : classNames) {
              objModules.put(className, module);
            }
          }
        }
        conf.addObjects(classList);
        conf.addObjectModules(objModules);
      }
    }
  }

  public static String getConfName(String optionsConfName, String appConfName) {
    // Precedence is the explicit option, then the first line of config/program.conf in the data
    // directory, then appConfName. An empty file (readFirstLine returns null) or a read error also
    // falls back to appConfName.
    String confName = null;
    if (optionsConfName != null) {
      confName = optionsConfName;
    } else {
      File programFilelocation = new File(AppParams.dataDir(), "config/program.conf");
      if (programFilelocation.exists()) {
        try {
          confName = Files.readFirstLine(programFilelocation, Charset.defaultCharset());
        } catch (IOException ex) {
          Log.write(ex);
        }
      }
    }
    if (confName == null) {
      confName = appConfName;
    }
    return confName;
  }
}
