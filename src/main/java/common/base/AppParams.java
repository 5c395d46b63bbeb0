/*
 * Keeps the data directory in a replaceable static instance. Until setDataDir is called, dataDir
 * throws IllegalStateException; afterwards it returns the File built from the given path.
 */
package common.base;

import java.io.File;

public abstract class AppParams {

    private static transient AppParams SELF =new AppParams() {

        @Override
        public File getDataDir() {
            throw new IllegalStateException("Data directory was not defined");
        }
    };

    public static void setDataDir(String dirPath) {
        File dataDir=new File(dirPath);
        SELF=new AppParams() {

            @Override
            public File getDataDir() {
                return dataDir;
            }
        };
    }

    public static File dataDir() {
        return SELF.getDataDir();
    }

    public abstract File getDataDir();

}
