/*
 * Selects datasources whose value at one path matches any of a set of strings.
 */
package report.model;

import java.util.List;

import common.base.util.StringUtils;

public class Filter {

    private String path;
    private List<String> values;

    public Filter(String path, List<String> values) {
        this.path = path;
        this.values = values;
    }

    /**
     * The value is converted with StringUtils.asString before comparison; an empty values list
     * never fits.
     */
    public boolean fits(Datasource datasource) {
        boolean matched = false;
        for (String value : values) {
            matched = matched || value.equals(StringUtils.asString(datasource.getValue(path)));
            if (matched) {
                break;
            }
        }
        return matched;
    }
}
