package util.swing;

/**
 * Marks a table cell renderer that formats its values itself, so a table does not replace it with
 * its generic (e.g. search-highlighting) renderer.
 */
public interface CustomRenderer {
}
