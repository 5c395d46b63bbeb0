package bl;

import common.base.HasId;

/**
 * Обработчик, вызываемый после выполнения некоторого действия
 */
public interface AfterActionHandler {

    /**
     * Called once the named action has finished, with its target and context.
     */
    void afterAction(String name, HasId target, HasId context);

}
