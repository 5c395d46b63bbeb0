package changelog;

import core.KernelApplication;

import org.jdesktop.application.Application;

/**
 * Объект, который накапливает изменения и сохраняет их в БД
 */
public class ChangelogSession {
	
	private ChangelogRecordList changelogRecordList;

	/**
	 * Добавляет текущий список изменений в основной
	 * @param changelogRecordList текущий список изменений
	 */
	public void add(ChangelogRecordList changelogRecordList) {
		// The first list is kept by reference, not copied, so later merges modify the caller's
		// list.
		if (this.changelogRecordList == null) {
			this.changelogRecordList = changelogRecordList;
			
		} else {
			this.changelogRecordList.merge(changelogRecordList);
		}
	}
	
	/**
	 * Сохраняет в БД накопленный список изменений
	 */
	public void save() {
		// Nothing was ever added, so there is nothing to write.
		if (changelogRecordList == null) {
			return;
		}
		
		KernelApplication app = (KernelApplication) Application.getInstance();
		app.getChangelogManager().save(changelogRecordList);
	}
}
