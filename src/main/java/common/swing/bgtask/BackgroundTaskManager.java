/*
 * Single-instance registry that tracks running background tasks, keeps a record of finished ones
 * and shows both in a popup anchored to a toolbar button. A task enters through add, which sets
 * its completion handler so that leaving Running moves it into the finished list and rebuilds an
 * open popup. The button icon signals running, failed, succeeded or idle. Controls for active
 * tasks are cached per task so update can refresh their title, status and progress bar in place,
 * while completed entries get new controls on every build.
 */
package common.swing.bgtask;

import com.google.common.collect.Maps;
import com.jidesoft.swing.JideTabbedPane;
import com.jidesoft.swing.StyledLabelBuilder;

import common.base.dict.Dict;
import common.swing.PopupWindow;
import common.swing.component.MyFlatButton;
import common.swing.component.MyLabel;
import common.swing.component.MyScrollPane;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.Swing;

import java.awt.Color;
import java.awt.Component;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

public enum BackgroundTaskManager {
	SELF;
	
	public static final ImageIcon ICON_INACTIVE;
	public static final ImageIcon ICON_RUNNING;
	public static final ImageIcon ICON_FAILED;
	public static final ImageIcon ICON_SUCCEEDED;

	static {
		ICON_INACTIVE = icon("bg-tasks.png");
		ICON_RUNNING = icon("bg-tasks-running.png");
		ICON_FAILED = icon("bg-tasks-failed.png");
		ICON_SUCCEEDED = icon("bg-tasks-succeeded.png");
	}
	
	/**
	 * Clicking the button opens the popup through show, built from the current lists.
	 */
	private JButton button = MyFlatButton.flatIconButton(icon("bg-tasks.png"), $("backgroundTasks"), this::show);
	private PopupWindow popup;
	private final List<BackgroundTask> tasks = new CopyOnWriteArrayList<>();
	private final List<CompletedTaskInfo> finishedTasks = new CopyOnWriteArrayList<>();
	/**
	 * Filled lazily by activeTasksPane and looked up by update, so the components being refreshed
	 * are the ones on screen.
	 */
	private final Map<BackgroundTask, TaskControls> taskControls = Maps.newHashMap();
	private boolean shutdown;

	public void add(BackgroundTask task) {
		tasks.add(task);
		// BackgroundTask.complete calls this handler only when its state moves away from Running,
		// so a task is moved to the completed list at most once.
		task.onComplete(state -> moveTaskToCompleted(task, state));
		button.setIcon(ICON_RUNNING);
	}

	public void moveTaskToCompleted(BackgroundTask task, BackgroundTask.State state) {
		tasks.remove(task);
		// The display action is captured here so the completed entry can still show the result
		// after the task leaves the active list.
		Optional<Runnable> displayResult = task.hasDisplay() ? Optional.of(task::display) : Optional.empty();
		// task.state() already holds the value set by compareAndSet, which equals the state
		// argument.
		finishedTasks.add(new CompletedTaskInfo(task.title(), task.status(), task.state(), displayResult));
		// The icon changes only when the last active task ends and reflects that task's outcome:
		// if one task fails and a later one completes, the icon shows success; Cancelled falls
		// through to the inactive icon.
		if (tasks.isEmpty()) {
			ImageIcon icon = ICON_INACTIVE;
			switch (state) {
				case Failed:
					icon = ICON_FAILED;
					break;
				case Completed:
					icon = ICON_SUCCEEDED;
					break;
				default:
					break;
			}
			button.setIcon(icon);
		}
		rebuild();
	}

	private void rebuild() {
		// Without a displayable popup nothing is rebuilt; the next show builds fresh content
		// anyway.
		if (popup != null && popup.isDisplayable()) {
			popup.getContentPane().removeAll();
			popup.setContent(build());
			popup.packPopup();
			popup.revalidate();
			popup.repaint();
		}
	}
	
	private static ImageIcon icon(String s) {
		return new ImageIcon(BackgroundTaskManager.class.getResource("resources/" + s));
	}

	public JButton button() {
		return button;
	}

	private void show() {
		// Each show creates a new PopupWindow and replaces the field, so rebuild and update always
		// target the latest popup.
		popup = new PopupWindow(build(), button, 450, 500, this::onHide);
		popup.showDownLeft();
	}

	private void onHide() {
		// Hiding the popup with nothing running resets a failed or succeeded icon back to
		// inactive.
		if (tasks.isEmpty())
			button.setIcon(ICON_INACTIVE);
	}

	private Component build() {
		// With no tasks at all, a placeholder label replaces the tabbed pane.
		if (tasks.isEmpty() && finishedTasks.isEmpty())
			return absentActiveTasks();
		JideTabbedPane pane = new JideTabbedPane();
		pane.setTabShape(9);
		pane.addTab(activeTitle(), activeTasksPane());
		pane.addTab(completedTitle(), completedTasksPane());
		return pane;
	}

	private JPanel absentActiveTasks() {
		return FormBuilder.centered(MyLabel.create($("noActiveBackgroundTasks")).grayed());
	}

	private JPanel absentCompletedTasks() {
		return FormBuilder.centered(MyLabel.create($("noCompletedBackgroundTasks")).grayed());
	}

	private String completedTitle() {
		// The count is appended only when non-zero, e.g. three finished tasks give the key text
		// followed by " 3 ".
		return $("completedOnes") + (finishedTasks.size() > 0 ? " " + finishedTasks.size() + " " : "");
	}

	private String activeTitle() {
		return $("activeOnes") + (tasks.size() > 0 ? " " + tasks.size() + " " : "");
	}

	private Component activeTasksPane() {
		if (tasks.isEmpty())
			return absentActiveTasks();
		FormBuilder fb = new FormBuilder("5px, 0px, fill:100dlu:grow, $lcgap, pref, 0px, 5px");
		// Walking from the end puts the most recently added task first; every entry after the
		// first drawn is preceded by a separator.
		for (int i = tasks.size() - 1; i >= 0; i--) {
			BackgroundTask task = tasks.get(i);
			if (i != tasks.size() - 1) {
				fb.setRowGap("5px");
				fb.flatSeparator();
				fb.setRowGap("5px");
			}
			Optional<Runnable> cancelTask = task.canCancel() ? Optional.of(task::cancel) : Optional.empty();
			// Reusing the cached controls keeps update pointed at the components actually laid
			// out.
			TaskControls controls = taskControls.get(task);
			if (controls == null) {
				controls = new TaskControls(task, cancelTask);
				taskControls.put(task, controls);
			}
			fb.nextColumn();
			// A cancel link sits beside the title here and another beside the progress bar below;
			// update shows only one of them.
			if (task.canCancel())
				fb.compositeFieldSpan(2, controls.titleComp(), 10, controls.titleCancelButton);
			else
				fb.compositeFieldSpan(2, controls.titleComp());
			fb.setRowGap("2px");
			fb.compositeFieldSpan(2, controls.status);
			if (task.hasProgress()) {
				fb.setRowGap("2px");
				fb.field(controls.progressBar);
				if (task.canCancel()) {
					fb.nextColumn();
					fb.field(controls.progressCancelButton);
				}
			}
		}
		return new MyScrollPane(fb.getPanel(), Swing.emptyBorder(7, 3), true);
	}

	private Component completedTasksPane() {
		if (finishedTasks.isEmpty())
			return absentCompletedTasks();
		FormBuilder fb = new FormBuilder("5px, 0px, fill:100dlu:grow, 0px, 5px");
		for (int i = finishedTasks.size() - 1; i >= 0; i--) {
			CompletedTaskInfo info = finishedTasks.get(i);
			if (i != finishedTasks.size() - 1) {
				fb.setRowGap("5px");
				fb.flatSeparator();
				fb.setRowGap("5px");
			}
			MyLabel finalStateLabel = MyLabel.create(finalStateText(info));
			finalStateLabel.foreground(stateForeground(info.finalState));
			// Completed entries are not cached, so new controls are made on every rebuild.
			TaskControls controls = new TaskControls(info);
			fb.nextColumn();
			fb.compositeField(controls.titleComp(), 5, finalStateLabel);
			fb.setRowGap("2px");
			fb.field(controls.status);
		}
		return new MyScrollPane(fb.getPanel(), Swing.emptyBorder(7, 3), true);
	}

	private String finalStateText(CompletedTaskInfo info) {
		String finalState = "";
		switch (info.finalState) {
			case Failed:
				finalState = $("taskFailed");
				break;
			case Completed:
				finalState = $("taskCompleted");
				break;
			case Cancelled:
				finalState = $("taskCancelled");
				break;
			default:
				break;
		}
		return finalState;
	}
	
	private Color stateForeground(BackgroundTask.State s) {
		switch (s) {
			case Failed:
				return Colors.RED;
			case Completed:
				return Colors.GRAY_DARKER;
			case Cancelled:
				return Colors.GRAY;
			default:
				// Running is the only state reaching this default.
				return Colors.RICH_BLUE;
		}
	}

	/** Update contents of task popup according to task state. */
	public void update(BackgroundTask task) {
		// A task whose controls were never built, because the popup was not opened since it was
		// added, is skipped.
		TaskControls controls = taskControls.get(task);
		if (controls != null) {
			controls.updateTitle(task.title());
			controls.status.grayed();
			StyledLabelBuilder.setStyledText(controls.status, task.status());
			controls.progressBar.setValue(task.progress());
			controls.progressBar.setVisible(task.hasProgress());
			// Without a progress bar the cancel link sits by the title, with one it sits by the
			// bar; after cancellation both are hidden.
			if (controls.titleCancelButton != null)
				controls.titleCancelButton.setVisible(!task.hasProgress() && !task.isCancelled());
			if (controls.progressCancelButton != null)
				controls.progressCancelButton.setVisible(task.hasProgress() && !task.isCancelled());
			if (popup != null && popup.isDisplayable())
				Swing.repaint(popup);
		}
	}

	private static String $(String key) {
		return Dict.getBase().get(key);
	}

	public boolean isRunning() {
		return !tasks.isEmpty();
	}
	
	public void cancelAll() {
		// Calls doCancel rather than cancel, so the manager itself neither changes task states nor
		// moves tasks to the completed list.
		shutdown = true;
		tasks.forEach(BackgroundTask::doCancel);
	}
	
	public boolean isShutdown() {
		return shutdown;
	}
	
}
