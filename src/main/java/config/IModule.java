/*
 * Module.activate instantiates a class implementing this by reflection and calls activate on it.
 */
package config;

public interface IModule {

    void activate();

    void deactivate();
}
