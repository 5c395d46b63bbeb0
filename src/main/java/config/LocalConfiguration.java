/*
 * Keeps program settings in the properties file config/config.properties under the application
 * data directory. Plain reads, plus the static storeValue and delete, reread the file on every
 * call, and storeValue and delete write their change straight back. setValue instead collects
 * changes in an in-memory buffer seeded from the file, which store writes out and then discards.
 * load fills the same buffer for getLoadedString. Read errors are logged and give an empty or
 * partial set; write errors are shown to the user through Messenger.
 */
package config;

import com.google.common.io.Files;

import common.base.AppParams;
import common.base.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Optional;
import java.util.Properties;

import org.apache.log4j.Logger;

import util.Log;
import util.Messenger;

/**
 * Локальная конфигурация программы - сохраняемые в файле настройки программы.
 */
public class LocalConfiguration {

    public static LocalConfiguration self = new LocalConfiguration();

    private static final String CONFIG_FILE = "config/config.properties";

    private static Logger log = Logger.getLogger(LocalConfiguration.class);

    private Properties buffer;

    public Properties getProperties() {
        Properties props = new Properties();
        File f = new File(AppParams.dataDir(), getConfigFilename());
        if (!f.exists()) {
            return props;
        }
        try (FileInputStream is = new FileInputStream(f)) {
            props.load(is);
        } catch (IOException e) {
            Log.handleException(log, e);
        }
        return props;
    }

    public String getValue(String key) {
        return getProperties().getProperty(key);
    }

    public String getString(String key) {
        String str = getValue(key);
        return str == null ? "" : str;
    }

    public static Optional<String> getStringOpt(String key) {
        String value = self.getValue(key);
        return value == null ? Optional.empty() : Optional.of(value);
    }

    public static void delete(String key) {
        self.deleteValue(key);
    }

    /**
     * Reads only the buffer, so load or setValue must have run first.
     */
    public synchronized String getLoadedString(String key) {
        return buffer.getProperty(key, "");
    }

    public boolean getBoolean(String key) {
        return "true".equals(getValue(key));
    }

    public void deleteValue(String key) {
        Properties props = getProperties();
        props.remove(key);
        storePropertiesInFile(props);
    }

    /**
     * Writes immediately and bypasses any pending buffer. A later store of a buffer seeded earlier
     * writes over this value.
     */
    public static void storeValue(String key, String value) {
        Properties props = self.getProperties();
        props.setProperty(key, value);
        self.storePropertiesInFile(props);
    }

    public synchronized void setValue(String key, boolean value) {
        setValue(key, value ? "true" : "false");
    }

    public synchronized void setValue(String key, String value) {
        if (buffer == null) {
            buffer = getProperties();
        }
        buffer.setProperty(key, value);
    }

    /**
     * The buffer is cleared after writing so that the next setValue reseeds it from the current
     * file.
     */
    public synchronized void store() {
        if (buffer != null) {
            storePropertiesInFile(buffer);
            buffer = null;
        }
    }

    private void storePropertiesInFile(Properties props) {
        FileOutputStream is = null;
        try {
            File f = new File(AppParams.dataDir(), getConfigFilename());
            // Creates the config directory on the first write.
            Files.createParentDirs(f);
            is = new FileOutputStream(f);
            props.store(is, "Saved configuration file");
        } catch (FileNotFoundException e) {
            Messenger.error("Файл конфигурации не найден.");
        } catch (IOException e) {
            Messenger.error("Ошибка ввода-вывода при записи файла конфигурации. " + e.getMessage());
        } finally {
            // The stream is closed whether the write succeeded or failed.
            FileUtils.closeQuietly(is);
        }
    }

    private String getConfigFilename() {
        return CONFIG_FILE;
    }

    public synchronized void load() {
        buffer = getProperties();
    }
}
