/*
 * A Swing action whose name, enabled flag and behavior come from the transition matching the
 * controller's current state. On each state change, update keeps the transitions whose initial
 * state equals the current state. A single match is taken as is; otherwise the first one whose
 * action the user may run is chosen. Performing the action runs an optional before-handler that
 * can veto it, then the provider's action, then writes the final state and calls an optional
 * after-handler.
 */
package beans.button;

import access.OldAccessManager;

import bl.ActionProvider;
import bl.AfterActionHandler;
import bl.BeforeActionHandler;
import bl.SimpleActionProvider;
import bl.Transition;

import com.google.common.collect.Lists;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class StatefulAction extends AbstractAction {

	private ActionProvider actionProvider;
	private Object actionObject;

	private StateController stateController;

	private Transition[] transitions;

	private Transition currentTransition;

	private BeforeActionHandler beforeActionHandler;
	private AfterActionHandler afterActionHandler;

	public StatefulAction(String action, Object actionObject, StateController stateController, Transition... transitions) {
		this(new SimpleActionProvider(action), actionObject, stateController, transitions);
	}

	public StatefulAction(ActionProvider actionProvider, Object actionObject, StateController stateController, Transition... transitions) {
		this.actionProvider = actionProvider;
		this.actionObject = actionObject;
		this.stateController = stateController;
		this.transitions = transitions;

		stateController.addListener(new StateListener() {
			public void stateChanged() {
				update();
			}
		});
		
		update();
	}

	private void update() {
		currentTransition = null;
		int currentState = stateController.getState();
		List<Transition> thisStateTransitions = Lists.newArrayListWithExpectedSize(transitions.length);
		// Example: with transitions 1→2 (approve) and 1→3 (reject) and state 1, both match. If the
		// user may not run approve but may run reject, reject becomes current.
		for (Transition t : transitions)
			if (t.initialState.getId() == currentState)
				thisStateTransitions.add(t);
		if (!thisStateTransitions.isEmpty()) {
			if (thisStateTransitions.size() == 1) {
				// A single match is used without an access check, though ActionButton still hides
				// itself if the user lacks the right.
				currentTransition = thisStateTransitions.get(0);
			} else {
				// первый переход, действие которого доступно пользователю
				for (Transition t : thisStateTransitions) {
					if (OldAccessManager.self().canExecAction(getAction(t))) {
						currentTransition = t;
						break;
					}
				}
			}
		}
		updateKeys();
	}

	private void updateKeys() {
		if (currentTransition == null) {
			// A null name clears the button text, which makes ActionButton hide itself.
			putValue(Action.NAME, null);
		} else {
			putValue(Action.NAME, getCurrentAction().getValue(Action.NAME));
		}
	}

	public boolean isEnabled() {
		// Enabled follows only whether a transition exists, not the inherited enabled flag.
		return currentTransition != null;
	}

	/**
	 *устанавкиваем обработчик для выполнения перед действием
	 */
	public StatefulAction setBeforeActionHandler(BeforeActionHandler beforeActionHandler) {
		this.beforeActionHandler = beforeActionHandler;
		return this;
	}

	public StatefulAction setAfterActionHandler(AfterActionHandler afterActionHandler) {
		this.afterActionHandler = afterActionHandler;
		return this;
	}

	public void actionPerformed(ActionEvent e) {
		if (getCurrentAction() == null) {
			return;
		}
		boolean proceed = true;
		if (beforeActionHandler != null) {
			proceed = beforeActionHandler.beforeAction(currentTransition.action);
		}
		if (proceed) {
			run();
		}
	}

	/**
	 * просто выполняем действие и меняем состояние
	 */
	public void run() {
		boolean success = true;
		try {
			Action action = getCurrentAction();
			action.actionPerformed(new ActionEvent(action, 0, ""));
		} catch (Error error) {
			//TODO: обеспечить возможность обработки исключений
            if (error.getCause() != null && error.getCause().getCause() instanceof ActionFailed) {
                success = false;
            } else {
                throw error;
            }
		}
		if (success) {
			// The transition is captured before setState because state listeners may call update,
			// which can replace currentTransition.
			Transition t = currentTransition;
			String action = t.action;
			stateController.setState(t.finalState.getId());
			if (afterActionHandler != null) {
				afterActionHandler.afterAction(action, t.initialState, t.finalState);
				update();
			}
		}
	}

	public Action getCurrentAction() {
		return getAction(currentTransition);
	}

	private Action getAction(Transition t) {
		if (t == null) {
			return null;
		}
		// The action is looked up by the transition's action name and the action object each time
		// it is needed.
		return actionProvider.getAction(t.action, actionObject);
	}

}
