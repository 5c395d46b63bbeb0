/*
 * Swing components for one task entry in the popup: a title shown as a link when a result can be
 * displayed or as a plain label otherwise, a status label, a progress bar and up to two cancel
 * links. The first constructor serves active tasks, whose controls the manager caches for live
 * updates; the second builds static controls from a completed snapshot, with no cancel links.
 */
package common.swing.bgtask;

import com.jidesoft.swing.StyledLabelBuilder;

import common.base.dict.Dict;
import common.swing.component.MyLinkButton;
import common.swing.component.MyStyledLabel;

import java.awt.Component;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JProgressBar;

public class TaskControls {
	public final MyStyledLabel status = MyStyledLabel.create();
	public final JProgressBar progressBar = new JProgressBar();
	public final JButton progressCancelButton;
	public final JButton titleCancelButton;
	private final MyStyledLabel title;
	private final MyLinkButton titleLink;

	public TaskControls(BackgroundTask task, Optional<Runnable> cancelTask) {
		if (task.hasDisplay()) {
			this.title = null;
			this.titleLink = MyLinkButton.linkButton(task.title(), task::display);
		} else {
			this.title = MyStyledLabel.create();
			this.title.setText(task.title());
			this.titleLink = null;
		}
		
		int maxProgress = task.maxProgress();
		// A maximum of zero gives an indeterminate bar; only a positive maximum is set on the bar.
		progressBar.setIndeterminate(maxProgress == 0);
		if (maxProgress > 0)
			progressBar.setMaximum(maxProgress);
		
		// Both links run the same cancel action, and only one is visible: beside the title when
		// there is no progress, beside the bar otherwise.
		if (cancelTask.isPresent()) {
			titleCancelButton = MyLinkButton.linkButton(Dict.$("doCancel"), cancelTask.get());
			progressCancelButton = MyLinkButton.linkButton(Dict.$("doCancel"), cancelTask.get());
			titleCancelButton.setVisible(!task.hasProgress());
			progressCancelButton.setVisible(task.hasProgress());
		} else {
			titleCancelButton = null;
			progressCancelButton = null;
		}
	}

	public TaskControls(CompletedTaskInfo info) {
		if (info.displayResult.isPresent()) {
			this.title = null;
			this.titleLink = MyLinkButton.linkButton(info.title, info.displayResult.get());
		} else {
			this.title = MyStyledLabel.create();
			this.title.setText(info.title);
			this.titleLink = null;
		}
		StyledLabelBuilder.setStyledText(status, info.status);
		progressCancelButton = null;
		titleCancelButton = null;
	}
	
	public void updateTitle(String newTitle) {
		// Exactly one of title and titleLink is non-null, fixed in the constructor.
		if (titleLink == null)
			title.setText(newTitle);
		else
			titleLink.setText(newTitle);
	}
	
	public Component titleComp() {
		return title == null ? titleLink : title; 
	}
}
