package report;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Optional;

import util.AppStarter;

/**
 * Обобщенный интерфейс взаимодействия на уровне интерфейса, абстрагирующий
 * все аспекты - типы отчетов и реализации. Общение с окружающим миром производим
 * через классы файлов.
 */
public interface ReportApi {
    /**
     * Сформировать отчет и вернуть ссылку на файл
     *
     * @param outputFolder выходной каталог
     * @param fileName     имя файла
     * @return файл сгенерированного документа (если сгенерировался) и признак про-версии
     * @throws IOException   ошибки генерации файла, отсутствия ресурсов
     * @throws SQLException  ошибки получения данных из БД для формирования отчета
     */
    GeneratedReport build(Optional<File> outputFolder, Optional<String> fileName) throws IOException, SQLException;

    /**
     * Uses the implementation's default file name.
     */
    default GeneratedReport build(Optional<File> outputFolder) throws IOException, SQLException {
        return build(outputFolder, Optional.empty());
    }

    /**
     * Сформировать отчет с именем по-умолчанию и открыть его
     */
    default void buildAndShow(Optional<File> outputFolder) throws IOException, SQLException {
        // Opens the file only when one was produced; the stub opens nothing.
        build(outputFolder, Optional.empty()).file().ifPresent(AppStarter::open);
    }

    /**
     * Заглушка в отсутствие отчета для конкретного типа
     */
    static ReportApi none() {
        return STUB;
    }

    /**
     * Shared result for the stub: no file and not pro.
     */
    GeneratedReport REPORT_STUB = new GeneratedReport(Optional.empty(), false);
    /**
     * Ignores both arguments and always returns REPORT_STUB.
     */
    ReportApi STUB = (outputFolder, fileName) -> REPORT_STUB;
}
