/*
 * Persists a file chooser's last directory under a single LocalConfiguration key, writing it to
 * the file immediately.
 */
package config;

import common.swing.component.LastDirStore;

import java.io.File;
import java.util.Optional;

/**
 * Последний использованный каталог, хранимый в локальной конфигурации.
 */
public class LastDirInLocalConfiguration implements LastDirStore {

    private String key;

    public LastDirInLocalConfiguration(String key) {
        this.key = key;
    }

    @Override
    public Optional<File> lastDir() {
        return LocalConfiguration.getStringOpt(key).map(File::new);
    }

    @Override
    public void storeLastDir(File result) {
        // Stores the directory that contains result, so /data/in/a.csv saves /data/in.
        LocalConfiguration.storeValue(key, result.getParentFile().getAbsolutePath());
    }

}
