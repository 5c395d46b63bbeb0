/*
 * Immutable holder for a program's name, jar, exe, main form and application class, all set once
 * in the constructor and read through getters.
 */
package config;

public class ProgramInfo {

    private final String name;
    private final String jar;
    private final String exe;
    private final String mainForm;
    private final String applicationClass;

    public ProgramInfo(String name, String jar, String exe,
            String mainForm, String applicationClass) {
        this.name = name;
        this.jar = jar;
        this.exe = exe;
        this.mainForm = mainForm;
        this.applicationClass = applicationClass;
    }

    public String getName() {
        return name;
    }

    public String getJar() {
        return jar;
    }

    public String getExe() {
        return exe;
    }

    public String getMainForm() {
        return mainForm;
    }

    public String getApplicationClass() {
        return applicationClass;
    }
}
