/*
 * Parses an element's comma-separated "options" attribute into a hash map from name to value. Each
 * trimmed item with a colon is split at the first colon into a trimmed name and value. Other items
 * are stored with an empty value, so hasOption is true and getOption returns "". Example: "big,
 * no-merge:code" gives big -> "" and no-merge -> "code".
 */
package common.db.schema;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Scanner;

import org.jdom2.Element;

public class OptionsSupport implements Options {

    private Map<String, String> options = Maps.newHashMap();

    public OptionsSupport(Element xml) {
        initOptions(xml, this);
    }

    /**
     * Static, so any Options implementation can be filled. A later item with the same name
     * overwrites an earlier one.
     */
    public static void initOptions(Element xml, Options options) {
        
        if (xml.getAttributeValue("options") != null) {
            Scanner opts = new Scanner(xml.getAttributeValue("options"));
            opts.useDelimiter(",");
            while (opts.hasNext()) {
                String optionCandidate = opts.next().trim();
                if (optionCandidate.contains(":")) {
                    options.setOption(optionCandidate.substring(0, optionCandidate.indexOf(":")).trim(), optionCandidate.substring(optionCandidate.indexOf(":") + 1).trim());
                } else {
                    options.addOption(optionCandidate);
                }

            }
        }
    }
    
    /**
     * Returns null when the attribute is absent, so callers must check before use.
     */
    public static Options createIfExist(Element xml) {
        if (xml.getAttributeValue("options") != null) {
            return new OptionsSupport(xml);
        }
        else {
            return null;
        }
    }

    @Override
    public void addOption(String option) {
        options.put(option, "");
    }

    @Override
    public void setOption(String option, String value) {
        options.put(option, value);
    }

    @Override
    public void removeOption(String option) {
        options.remove(option);
    }

    @Override
    public boolean hasOption(String option) {
        return options.containsKey(option);
    }

    @Override
    public String getOption(String name) {
        // Null for an unknown name and "" for a bare flag.
        return options.get(name);
    }

}
