/*
 * Immutable record of an attachment identified by its guid. The content is stored at
 * dataDir/files/<first two guid characters>/<guid>.<ext> and the thumbnail at
 * dataDir/thumbnails/<same>/<guid>.jpg. The with* and state methods return new copies.
 */
package base.files.model;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;

import common.base.AppParams;
import common.base.util.FileUtils;

import java.io.File;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javafx.scene.image.Image;

import util.Util;

public class AttachedFile {

  /**
   * Extension-to-type lookup keyed by lower-case extensions; typeByExt returns null for any
   * extension not listed.
   */
  public static final Map<String, FileType> TYPES = ImmutableMap.<String, FileType>builder()
      .put("jpg", FileType.Image)
      .put("png", FileType.Image)
      .put("gif", FileType.Image)
      .put("bmp", FileType.Image)
      .put("pdf", FileType.Pdf)
      .put("docx", FileType.WordDoc)
      .put("doc", FileType.WordDoc)
      .put("rtf", FileType.WordDoc)
      .put("xlsx", FileType.ExcelDoc)
      .put("xls", FileType.ExcelDoc)
      .put("zip", FileType.Archive)
      .put("rar", FileType.Archive)
      .build();

  public final int id;
  public final String guid;
  public final String name;
  public final String ext;
  public final FileType type;
  public final boolean exists, published;

  /**
   * For a new file: id 0, a fresh guid and exists false. The extension is lower-cased but the name
   * keeps its case.
   */
  public AttachedFile(String filename) {
    this(0, Util.genGUIDNoDash(), name(filename), ext(filename), typeOf(filename), false, false);
  }

  public AttachedFile(String name, String ext) {
    this(0, Util.genGUIDNoDash(), FileUtils.safeFilename(name), ext, typeByExt(ext), false, false);
  }

  /**
   * Used for stored records: the type comes from the extension, and exists is checked on disk at
   * construction time.
   */
  public AttachedFile(int id, String guid, String name, String ext, boolean published) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(guid), "Trying to created attached file with empty guid");
    this.id = id;
    this.guid = guid;
    this.name = name;
    this.ext = ext;
    this.type = typeByExt(ext);
    this.exists = invFile().exists();
    this.published = published;
  }

  private AttachedFile(int id, String guid, String name, String ext, FileType type, boolean exists, boolean published) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(guid), "Trying to created attached file with empty guid");
    this.id = id;
    this.guid = guid;
    this.name = name;
    this.ext = ext;
    this.type = type;
    this.exists = exists;
    this.published = published;
  }

  @Override public int hashCode() {
    return guid.hashCode();
  }

  /**
   * Equality and hash use only the guid, so a renamed or published copy still equals the original.
   */
  @Override public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof AttachedFile)) {
      return false;
    }
    AttachedFile other = (AttachedFile) o;
    return guid.equals(other.guid);
  }

  /**
   * Directories are sharded by the first two guid characters; for example, guid "ab12…" gives
   * dataDir/<e>/ab. The guid therefore needs at least two characters.
   */
  public File dir(String e) {
    return new File(AppParams.dataDir(), e + "/" + guid.substring(0, 2));
  }

  public File invFile() {
    String filename = guid + "." + ext;
    return new File(dir("files"), filename);
  }

  public File thumbnailFile() {
    String filename = guid + ".jpg";
    return new File(dir("thumbnails"), filename);
  }

  public ThumbnailedFile withThumbnail(Image thumbnail) {
    return new ThumbnailedFile(this, Optional.of(thumbnail));
  }

  public static FileType typeOf(String filename) {
    return typeByExt(ext(filename));
  }

  public static FileType typeByExt(String ext) {
    return TYPES.get(ext);
  }

  public static String name(String filename) {
    return Files.getNameWithoutExtension(filename);
  }

  /**
   * Lower-cases first, so "Scan.JPG" gives "jpg" and maps to Image.
   */
  private static String ext(String filename) {
    return Files.getFileExtension(filename.toLowerCase());
  }

  public static Set<String> exts() { return TYPES.keySet(); }

  /**
   * Marks the file as present on disk and resets published to false.
   */
  public AttachedFile created() {
    return new AttachedFile(id, guid, name, ext, type, true, false);
  }

  public AttachedFile withId(int id) {
    return new AttachedFile(id, guid, name, ext, type, exists, published);
  }

  public AttachedFile withName(String name) {
    return new AttachedFile(id, guid, name, ext, type, exists, published);
  }

  public AttachedFile published() {
    return new AttachedFile(id, guid, name, ext, type, exists, true);
  }

  public AttachedFile downloaded() {
    return new AttachedFile(id, guid, name, ext, type, true, published);
  }

  /**
   * For example, name "report" and ext "pdf" give "report.pdf".
   */
  public String filename() {
    return String.format("%s.%s", name, ext);
  }
}
