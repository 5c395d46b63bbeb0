package bl;

import forms.FormContext;

/**
 * Осуществляет реакцию на действие пользователя или нажатие кнопки
 */
public interface ActionPerformer extends BLHandler {

    /**
     * Осуществляет реакцию
     * 
     * @param action
     *            действие
     * @param context
     *            контекст действия
     */
	Object perform(Action action, FormContext context);

}
