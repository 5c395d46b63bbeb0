/*
 * Configuration subclass whose static block sets the inherited name when the class loads.
 */
package tourism;

import bl.Configuration;

public class TourfxConfiguration extends Configuration {
    
    static {
        name = "tourfx-agent";
    }
}
