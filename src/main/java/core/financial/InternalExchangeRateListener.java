package core.financial;

/**
 * Уведомляет Форму-Слушателя об обновлении курсов
 */
public interface InternalExchangeRateListener {

    /**
     * Оповещает Форму-Слушателя об обновлении курсов
     */
    void ratesUpdated();

}
