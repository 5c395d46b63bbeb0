package beans.dateintervalselector;

import java.util.ArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Класс, который предназначен для рассылки событий изменения состояния.
 * 
 *
 */
public abstract class ChangeEventSource {
	/** Список слушателей, которые должны получать событие изменения. */
	private ArrayList<ChangeListener> changeListeners = new ArrayList<ChangeListener>();
	
	/** Указывает, рассылается ли сейчас событие изменения. */
	private boolean firingChangeEvent = false;
	
	/**
	 * Добавление слушателя.
	 * 
	 * @param a_ChangeListener слушатель.
	 */
	public void addChangeListener(ChangeListener a_ChangeListener){
		changeListeners.add(a_ChangeListener);
	}
	
	/** Рассылка события изменения. */
	public void fireChangeEvent(){
		// The flag drops nested calls: a listener that fires again during the loop sends nothing,
		// so no endless recursion. The flag is not reset if a listener throws, and later events
		// are then lost.
		if (!firingChangeEvent) {
			firingChangeEvent = true;
			ChangeEvent t_ChangeEvent = new ChangeEvent(this);
			for (ChangeListener t_ChangeListener : changeListeners)
				t_ChangeListener.stateChanged(t_ChangeEvent);
			firingChangeEvent = false;
		}
	}
}
