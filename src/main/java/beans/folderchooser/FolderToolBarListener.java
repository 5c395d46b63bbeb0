/*
 * Callbacks a folder tool bar sends when its buttons are clicked or a recent folder is picked.
 */
package beans.folderchooser;

import java.io.File;

public interface FolderToolBarListener {
    void deleteFolderButtonClicked();

    void newFolderButtonClicked();

    void myDocumentsButtonClicked();
    
    void desktopButtonClicked();
    
    void recentFolderSelected(File folder);
}
