package bl;

/**
 * Интерфейс для обработков, которые вызываются до выполнения действия
 */
public interface BeforeActionHandler {

    /**
     * Return value reports whether the action may proceed.
     */
    boolean beforeAction(String action);

}
