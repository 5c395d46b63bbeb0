/*
 * Command-line check that walks the src tree of each given project directory. It reports every
 * .properties file inside a directory named "resources" that has no matching .java file beside
 * that directory. Orphans from all roots go into one count, and the run ends by printing either OK
 * or the total.
 */
package common.swing;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

public class CheckResources {
  private List<File> roots;
  private int unlinked;

  public CheckResources(List<File> roots) {
    this.roots = roots;
  }

  public static void main(String[] args) {
    if (args.length == 0) throw new IllegalArgumentException("Use: CheckResources dir1 dir2...");

    List list = Lists.newArrayList();
    for (String arg : args) {
      // Each argument is a project root, and only its src subdirectory is scanned. A missing src
      // directory aborts the run before any scanning starts.
      File dir = new File(arg+ "/src");
      if (!dir.exists() || !dir.isDirectory()) throw new IllegalArgumentException("Directory '" + dir.getAbsolutePath() + "' doesn't exist.");
      list.add(dir);
    }

    new CheckResources(list).analyze();
  }

  private void analyze() {
    for (File root : roots) {
      analyze(root);
    }
    if (unlinked == 0) System.out.println("OK");
    else {
      System.out.println("---------------------------");
      System.out.println("Found " + unlinked + " orphans");
      System.out.println();
    }
  }

  private void analyze(File dir) {
    for (File file : dir.listFiles()) {
      if (file.isFile() && "resources".equals(file.getParentFile().getName()) && file.getName().endsWith(".properties")) {
        // Example: resources/Editor_ru.properties becomes Editor.java. Only the _ru suffix is
        // stripped, so any other suffix stays part of the class name.
        String className = file.getName().substring(0, file.getName().indexOf(".properties"));
        if (className.endsWith("_ru")) className = className.substring(0, className.length() - 3);
        className += ".java";
        // The .java file must sit in the directory that holds the resources folder; subdirectories
        // are not searched.
        File classDir = file.getParentFile().getParentFile();

        boolean contains = false;
        for (File classFile : classDir.listFiles(javaFilenameFilter)) {
          if (classFile.getName().equals(className)) {
            contains = true;
            break;
          }
        }
        if (!contains) {
          System.out.println("Class not found: " + file.getAbsolutePath());
          unlinked++;
        }
      }
      else if (file.isDirectory()) analyze(file);
    }
  }

  private final FilenameFilter javaFilenameFilter = new FilenameFilter() {
    public boolean accept(File dir, String name) {
      return name.endsWith(".java");
    }
  };
}
