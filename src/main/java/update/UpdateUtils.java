/*
 * Finds, unpacks and launches application updates packaged as .update or .zip archives. Archives
 * are kept in the updates folder under the data directory. lookForUpdate picks the one whose file
 * name holds the highest version above the current one, using extractVersionNumber and
 * compareVersions. extractUpdateJar copies update.jar, or unpacks its Pack200 form, from the
 * archive into the working directory, and runUpdate then starts that jar as a separate JVM
 * process. The updateAfterClosing and startUpdate paths only launch it when extraction succeeded,
 * and install copies a user-chosen archive into the updates folder before applying it.
 */
package update;

import bl.Version;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import common.base.AppParams;
import common.base.dict.Dict;
import common.base.util.CharUtils;
import common.swing.Resources;
import common.swing.window.Dialogs;

import core.AppCore;
import core.forms.AbstractMainForm;

import de.schlichtherle.io.ArchiveException;
import de.schlichtherle.io.DefaultArchiveDetector;
import de.schlichtherle.io.archive.zip.Zip32Driver;

import forms.FormManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.jar.JarOutputStream;
import org.apache.commons.compress.java.util.jar.Pack200;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jdesktop.application.Application;

import util.FileUtil;
import util.Log;
import util.Messenger;

public class UpdateUtils {
    /**
     * Folder name under AppParams.dataDir() where update archives are looked up by lookForUpdate
     * and copied to by install.
     */
    public static final String UPDATES_DIR = "updates";

    // Version may be in form x.y; x.y.z or x.y.z.w
    public static final String VERSION_PATTERN = "\\d+\\.\\d+(\\.\\d+(\\.\\d+)?)?";
    /**
     * Name of the updater jar inside an archive; it is also the name of the extracted copy in the
     * working directory that runUpdate launches.
     */
    private static final String UPDATE_JAR = "update.jar";
    private static final String LAST_UPDATE_FILE_DIR = "last-update-file-dir";   //last update file folder path


    private static Pattern updateFilePattern(String appName) {
        return Pattern.compile("(null|" + appName + ")-" + VERSION_PATTERN + "(-nolib)?\\.update$",
                Pattern.CASE_INSENSITIVE);
    }

// Checks whether <code>version</code> > <code>anotherVersion</code>
    public static boolean isVersionNewer(String version, String anotherVersion) {
        return compareVersions(version, anotherVersion) > 0;
    }

// Compare version string in format x.y.z[.w]
    public static int compareVersions(String version, String anotherVersion) {
        // null sorts below any version, and two nulls are equal.
        if (version == null) {
            return anotherVersion == null ? 0 : -1;
        }

        if (anotherVersion == null) {
            return 1;
        }

        String[] vs1 = version.split("\\.");       // Split by dots
        String[] vs2 = anotherVersion.split("\\.");

        int a1 = Integer.parseInt(vs1[0]);
        int a2 = Integer.parseInt(vs1[1]);
        int a3 = (vs1.length > 2) ? Integer.parseInt(vs1[2]) : 0;
        int a4 = (vs1.length > 3) ? Integer.parseInt(vs1[3]) : 0;

        int b1 = Integer.parseInt(vs2[0]);
        int b2 = Integer.parseInt(vs2[1]);
        int b3 = (vs2.length > 2) ? Integer.parseInt(vs2[2]) : 0;
        int b4 = (vs2.length > 3) ? Integer.parseInt(vs2[3]) : 0;

        // Parts are compared from the left and the first difference decides: "1.10.0" against
        // "1.9.5" gives a2=10 > b2=9, so the result is 1.
        if (a1 > b1) {
            return 1;
        } else if (a1 == b1) {

            if (a2 > b2) {
                return 1;
            } else if (a2 == b2) {
                if (a3 > b3) {
                    return 1;
                } else if (a3 == b3) {
                    if (a4 > b4)
                        return 1;
                    else if (a4 == b4)
                        return 0;
                    else
                        return -1;
                } else
                    return -1;
            } else
                return -1;
        } else {
            return -1;
        }
    }

    /**
     * Looks for update archive newer than the <code>currentVersion</code>
     * @param currentVersion    Current version
     * @param appName    Name of application
     * @return Optional.file - if a proper update archive is found
     *         Optional.empty - if not
     */
        public static Optional<File> lookForUpdate(String currentVersion, String appName) {
        // Returns empty when the folder is absent, when no file name matches, or when the highest
        // match is not newer than currentVersion.
        File updDir = new File(AppParams.dataDir(), UpdateUtils.UPDATES_DIR);

        if (!updDir.exists() || !updDir.isDirectory())
            return Optional.empty();

        Optional<File> maxVersionFile = Optional.empty();

        Pattern pattern = updateFilePattern(appName);
        Predicate<String> filePredicate
                = fileName -> pattern.matcher(fileName).matches();

        FilenameFilter filter = (File dir, String name) -> filePredicate.test(name);

        List<String> versions = Lists.newArrayList();
        Map<String, File> updFilesByVersion = Maps.newHashMap();

        // listFiles returns null on an I/O error; the check below treats that as no files.
        File[] files = updDir.listFiles(filter);

        if (files != null) {
            for (File f : files) {
                // When two files carry the same version, the map keeps the one listed later, while
                // the list holds that version twice.
                String curVer = UpdateUtils.extractVersionNumber(f.getName());
                versions.add(curVer);
                updFilesByVersion.put(curVer, f);
            }
        }

        if (versions.size() > 0) {
            // The negated comparison sorts newest first, e.g. [1.2, 1.10.1, 1.9] becomes [1.10.1,
            // 1.9, 1.2].
            versions.sort((String s1, String s2) -> -compareVersions(s1, s2));

            String maxVer = versions.get(0);

            if (compareVersions(maxVer, currentVersion) > 0) {
                maxVersionFile = Optional.of(updFilesByVersion.get(maxVer));
            }
        }

        return maxVersionFile;
    }

    /**
     * Extracts update.jar from update archive
     * Returns true if update.jar has been extracted
     *         false if update archive doesn't contain update.jar
     *
     * @param updArchive  Update archive file
     * @return           true if the update archive contains update.jar, false in other cases
     */
    public static boolean extractUpdateJar(File updArchive) {
        // result reports whether update.jar now exists in the working directory; updJarFound only
        // turns false when the archive holds neither update.jar nor update.jar.pack.
        boolean result = false;
        boolean updJarFound = true;

        // Treats the .zip and .update suffixes as zip archives, so entries inside them can be
        // addressed as files; entry names are decoded with the given charset.
        DefaultArchiveDetector archiveDetector
            = new DefaultArchiveDetector("zip|update",
                new Zip32Driver("Cp866"));

        de.schlichtherle.io.File updFile = new de.schlichtherle.io.File(updArchive, archiveDetector);
        de.schlichtherle.io.File updJar = new de.schlichtherle.io.File(updFile, UPDATE_JAR, archiveDetector);
        de.schlichtherle.io.File updJarPack = new de.schlichtherle.io.File(updFile, UPDATE_JAR + ".pack",
            archiveDetector);

        // A plain update.jar takes precedence over the packed form.
        if (updJar.exists()) {
            result = updJar.copyTo(new File(UPDATE_JAR));
        } else {
            if (updJarPack.exists()) {
                File packFile = new File(UPDATE_JAR + ".pack");
                result = updJarPack.copyTo(packFile);

                if (result) {
                    try {
                        if (packFile.exists()) {
                            // Unpacks the Pack200 stream into update.jar, then deletes the
                            // temporary .pack copy.
                            Pack200.Unpacker unpacker = Pack200.newUnpacker();

                            JarOutputStream out = new JarOutputStream(
                                    new FileOutputStream(new File(UPDATE_JAR)));
                            unpacker.unpack(packFile, out);
                            out.close();

                            packFile.delete();
                        } else {
                            result = false;
                        }
                    } catch (IOException ex) {
                        result = false;
                        Log.write(ex);
                    }
                }
            } else {
                updJarFound = false;
            }
        }

        try {
            // Unmounting flushes and releases the archives the library has open; a failure here
            // makes the result false even when the copy worked.
            de.schlichtherle.io.File.umount();
        } catch (ArchiveException e) {
            Log.write(e);
            result = false;
        }

        // An archive without an updater gets a trailing underscore, so the update file pattern,
        // anchored at ".update", no longer matches it on the next lookForUpdate.
        if (!updJarFound) {
            updArchive.renameTo(new File(updArchive + "_"));
        }

        return result;
    }

    /**
     * Returns the first version-like run in s, e.g. "app-2.3.14-nolib.update" gives "2.3.14"; when
     * none is found the result is "0.0.0".
     */
    public static String extractVersionNumber(String s) {
        String result = "0.0.0";

        Matcher matcher = Pattern.compile(VERSION_PATTERN).matcher(s);

        if (matcher.find()) {
            result = matcher.group();
        }

        return result;
    }

    /**
     * Runs update
     *
     * @param archive
     * @throws IOException
     */
    public static void runUpdate(File archive, String appName, String appLaunchFilename) throws IOException {
        // Uses the java binary of the running JVM and does not wait for the process; the relative
        // "update.jar" resolves against the working directory, where extractUpdateJar put it.
        String javaHome = System.getProperty("java.home");
        String javaHomeBinFileName = javaHome + "/bin/java";

        new ProcessBuilder(javaHomeBinFileName, "-jar", "update.jar",
                "-update_archive", archive.getPath(),
                "-program_jar", appName,
                "-program_starter", appLaunchFilename,
                "-program_data", AppParams.dataDir().getAbsolutePath()).start();
    }

    /**
     * Only paths ending in .update or .zip are passed on; any other choice is ignored without a
     * message.
     */
    public static void install() {
        Optional<File> old = FileUtil
            .selectFile(getText("message.chooseUpdateArchive"),
                LAST_UPDATE_FILE_DIR, null);

    if (old.isPresent()) {
        String path = old.get().getAbsolutePath();

        if (path.endsWith(".update") || path.endsWith(".zip")) {
            install(old.get());
        }
    }
}

    /**
     * The archive is copied into the updates folder first, so the copy, not the chosen file, is
     * what gets extracted and run.
     */
    private static void install(File updFile) {
        if (!updFile.exists()) {
            return;
        }

        AbstractMainForm mainForm = FormManager.self().getMainForm();

        File updDir = new File(AppParams.dataDir(), UPDATES_DIR);

        // mkdirs is only tried when the folder is missing; if creating it fails, an error is shown
        // and nothing is copied.
        if (!updDir.exists() && !updDir.mkdirs()) {
            Messenger.error(getText("error.creatingUpdateDir"), mainForm);
        } else {
            try {
                File updFileCopy = new File(updDir, updFile.getName());

                Files.copy(updFile, updFileCopy);

                Version curVersion = new Version(AppCore.conf().getVersion());
                Version updVersion
                    = new Version(UpdateUtils.extractVersionNumber(updFile.getName()));

                boolean canUpdate = true;

                // Only an older archive needs the user's consent, and an equal version goes ahead
                // without asking; a declined update removes the copy from the updates folder.
                if (updVersion.compareTo(curVersion) < 0) {
                    canUpdate = Messenger
                        .ask(getText("question.oldVersion"),
                                getText("answer.update"),
                                getText("answer.cancel"), mainForm);
                }

                if (canUpdate) {
                    updateAfterClosing(Optional.of(updFileCopy));
                } else {
                    if (updFileCopy.exists()) {
                        updFileCopy.delete();
                    }
                }
            } catch (IOException ex) {
                Messenger.error(getText("error.copyUpdateFile"), mainForm);
                Log.write(ex);
            }
        }
    }

    /**
     * Looks up a localized text by key from the resources tied to this class.
     */
    private static String getText(String nm) {
        return Resources.getText(nm, UpdateUtils.class);
    }

    /**
     * Runs update for program jar 'tourfx.jar' and starter 'tourfx.exe'
     *
     * @param archive
     * @throws IOException
     */
    private static void runUpdate(File archive) throws IOException {
        // Fixed program jar and starter names, used by every updateAfterClosing and startUpdate
        // path.
        runUpdate(archive, "tourfx.jar", "tourfx.exe");
    }

    /**
     * Applies the newest stored update above the configured version; does nothing when there is
     * none.
     */
    public static void updateAfterClosing(String appName) throws IOException {
        updateAfterClosing(lookForUpdate(AppCore.conf().getVersion(), appName));
    }

    private static void updateAfterClosing(Optional<File> optUpdFile)
        throws IOException {

        if (optUpdFile.isPresent()) {
            updateAfterClosing(optUpdFile.get());
        }
    }

    /**
     * Windows are closed only after update.jar was extracted. If the main form refuses to close,
     * the user is told to restart and nothing is launched; otherwise the updater starts before the
     * application exits.
     */
    public static void updateAfterClosing(File updFile) throws IOException {
        if (UpdateUtils.extractUpdateJar(updFile)) {
            if (FormManager.self().getMainForm().closeAll()) {
                runUpdate(updFile);
                Application.getInstance().exit();
            } else {
                Dialogs.message(Dict.$("msg.restartToCompleteUpdateInstall"),
                        FormManager.self().getMainForm().getComponent());
            }
        }
    }

    /**
     * Variant that leaves the windows open: returns true only when update.jar was extracted and
     * its process started, and a start failure is logged rather than thrown.
     */
    public static boolean startUpdate(File updFile) {
        boolean updRun = false;

        if (UpdateUtils.extractUpdateJar(updFile)) {
            try {
                runUpdate(updFile);
                updRun = true;
            } catch (IOException e) {
                Log.write(e);
            }
        }

        return updRun;
    }

    /**
     * Requires a whole-string match, so "1.2.3" is true while "v1.2" and "1.2.3.4.5" are false.
     */
    public static boolean isVersionString(String s) {
        return (s != null) && s.matches(VERSION_PATTERN);
    }

    // Checks if ver1 is the next bug-fix update after ver2
    public static boolean isNextBugFix(String ver1, String ver2) {
        List<Integer> v1 = versionComponents(ver1);
        List<Integer> v2 = versionComponents(ver2);

        if (((v1.size() != 4) || (v1.size() - v2.size() > 1))) {
            return false;
        }

        for (int i = 0; i < 3; i++) {
            if (!v1.get(i).equals(v2.get(i))) {
                return false;
            }
        }

        return (v2.size() == 4)
                    && (v1.get(3) - v2.get(3) == 1)
                || (v2.size() == 3)
                    && (v1.get(3) == 1);
    }

    /**
     * Prints sample results; each check passes its second argument as ver1, so every line reads as
     * older -> newer.
     */
    public static void main(String[] args) {
        BiConsumer<String, String> check = (s1, s2) ->
            System.out.println(s1 + " -> " + s2 + " = "
                + UpdateUtils.isNextBugFix(s2, s1));

        check.accept("1.0.0.1", "1.0.0.2");
        check.accept("1.0.0", "1.0.0");
        check.accept("1.0.0", "1.0.0.1");
        check.accept("1.2.3", "1.0.0.1");
        check.accept("1.2.3.1", "1.0.0.2");
        check.accept("1.0.0.121", "1.0.0.122");
    }

    /**
     * Splits on dots and keeps only the parts that CharUtils.digit() fully matches before
     * converting them to integers.
     */
    private static List<Integer> versionComponents(String v) {
        return Splitter.on(".")
            .splitToList(v).stream()
            .filter(CharUtils.digit()::matchesAllOf)
            .map(Integer::valueOf)
            .collect(Collectors.toList());
    }
}
