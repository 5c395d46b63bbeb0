/*
 * Process-wide clipboard for attached files, held as a single enum constant. Each copy or cut
 * replaces one immutable snapshot of files, source context and cut flag in an atomic reference, so
 * the three values always change together.
 */
package base.files;

import base.files.model.AttachedFile;
import base.files.model.FileContext;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public enum FileClipboard {

	Clipboard;

	public static class Data {
		public final List<AttachedFile> files;
		public final FileContext context;
		public final boolean cutMode;

		public Data(List<AttachedFile> files, FileContext context, boolean cutMode) {
			this.files = files;
			this.context = context;
			this.cutMode = cutMode;
		}
	}

	/**
	 * Shared empty snapshot that clear() installs: no files, FileContext.NONE, copy mode.
	 */
	private static final Data EMPTY = emptyData();

	private static Data emptyData() {
		return new Data(Collections.emptyList(), FileContext.NONE, false);
	}

	/**
	 * Starts with its own empty snapshot, equal in content to EMPTY, so isEmpty() is true before
	 * any copy or cut.
	 */
	private final AtomicReference<Data> data = new AtomicReference<>(emptyData());

	public void clear() {
		data.set(EMPTY);
	}

	public boolean notEmpty() {
		return !isEmpty();
	}

	public boolean isEmpty() {
		return data.get().files.isEmpty();
	}

	public void setCutted(List<AttachedFile> files, FileContext context) {
		data.set(new Data(files, context, true));
	}

	public void setCopied(List<AttachedFile> files, FileContext context) {
		data.set(new Data(files, context, false));
	}

	public FileContext context() {
		return data.get().context;
	}

	public List<AttachedFile> files() {
		return data.get().files;
	}

	public boolean isCut() {
		return data.get().cutMode;
	}

	/**
	 * Returns the whole snapshot, so a caller gets files, context and mode from one state.
	 * Separate files() and isCut() calls could each see a different snapshot.
	 */
	public Data data() {
		return data.get();
	}

}
