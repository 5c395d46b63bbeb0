/*
 * Declares the user actions on attached files: rename, remove, view, attach local files, choose
 * and send by email.
 */
package base.files;

import base.files.model.AttachedFile;

import java.io.File;
import java.util.List;

/**
 * Actions executed on files
 */
public interface AttachedFileActions {

	void rename(AttachedFile file);

	void remove(AttachedFile file);

	void showFile(AttachedFile file);

	void attach(List<File> attachedFile);

	void choose(AttachedFile file);

	void sendByEmail(AttachedFile file);
}
