/*
 * Wraps the HTTP API of the signing service. Each static call builds a client for one path under
 * ENDPOINT with the account's API key header, sends one request, and turns the JSON reply into
 * SignedDocument values, a company line or PDF files. Non-OK replies go to handleFailure, which
 * throws for some statuses and otherwise returns, so the caller falls back to an empty result or
 * its own exception. IOExceptions are rewrapped in PodpislonException.
 */
package agent.docsign;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import common.base.AppParams;
import common.base.date.Datetime;
import common.base.json.JsonBuilder;
import common.base.json.JsonObj;
import common.base.util.FileUtils;
import common.web.WebClient;

import java.io.File;
import java.io.IOException;
import java.time.LocalTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import util.datetime.DateFormat;

public class Podpislon {
    public static final String ENDPOINT = "https://podpislon.ru/integration";
    /**
     * The trailing Z is quoted in the pattern, so it is matched as a literal letter and not parsed
     * as a zone offset.
     */
    private static final String DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Fetches the current state of the given ids in one POST with an empty filter, and returns at
     * once without a request when ids is empty. Entries missing a required field are dropped, so
     * the result can be shorter than ids. A non-OK reply that handleFailure lets through yields an
     * empty list.
     */
    public static List<SignedDocument> getDocuments(List<Integer> ids, String apiKey) throws PodpislonException {
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }
        try (WebClient client = createWebClient("/?expand=package", apiKey)) {
            JsonBuilder builder = new JsonBuilder();
            builder.field("filter", JsonBuilder.emptyObj());
            builder.fieldIntArr("ids", ids);
            WebClient.Response response = client.post(builder);
            if (response.isOk()) {
                // flatMap over convertFromJson's zero-or-one element stream filters and converts
                // in one step.
                return response.getJsonArr()
                        .stream()
                        .flatMap(Podpislon::convertFromJson)
                        .collect(Collectors.toList());
            }
            handleFailure(response);
        } catch (IOException e) {
            throw new PodpislonException("Ошибка при выполнении запроса", e);
        }
        return Collections.emptyList();
    }

    /**
     * Keys that a returned entry must carry, or convertFromJson skips it.
     */
    private final static String[] REQUIRED_FIELDS = new String[] {
        "id", "name", "status", "status_text", "date_create", "contact"
    };

    /**
     * The local id and both file ids start at 0 because they are assigned only once the record and
     * files are stored. Package and sms are read although they are not checked.
     */
    private static Stream<SignedDocument> convertFromJson(JsonObj json) {
        if (Stream.of(REQUIRED_FIELDS).allMatch(json::has)) {
            JsonObj contact = json.getObject("contact");
            String lastName = contact.getString("last_name");
            String firstName = contact.getString("name");
            String middleName = contact.getString("second_name");
            return Stream.of(new SignedDocument(
                0,
                String.valueOf(json.getInt("id")),
                json.getString("package"),
                DateFormat.parseDatetime(json.getString("date_create"), DATETIME_FORMAT),
                json.getString("status"),
                json.getString("status_text"),
                json.getString("sms"),
                json.getString("name"),
                lastName, firstName, middleName,
                0, 0
            ));
        }
        return Stream.empty();
    }

    /**
     * Returns the same shape of result as a successful sendDocuments, with generated ids, without
     * any network call.
     */
    public static List<SignedDocument> fakeSendDocuments(DocSignBatch batch) throws PodpislonException {
        List<SignedDocument> result = Lists.newArrayList();
        LocalTime time = LocalTime.now();
        // At 14:37:52, base is 14*1000 + 37*10 + 52/10 = 14375, giving ids 14375001, 14375002 and
        // so on. The largest base, 23595, times 1000 still fits in an int. Calls within the same
        // ten-second window produce equal ids.
        int base = time.getHour() * 1000 + time.getMinute() * 10 + time.getSecond() / 10;
        List<Integer> idList = IntStream.range(1, batch.documents.size() + 1)
            .map(i -> base * 1000 + i)
            .boxed()
            .collect(Collectors.toList());
        for (int i = 0; i < batch.documents.size(); i++) {
            SendingDocument doc = batch.documents.get(i);
            result.add(new SignedDocument(
                0,
                String.valueOf(idList.get(i)),
                "",
                Datetime.now(),
                "10",
                "Создан",
                "",
                doc.title,
                doc.signer.lastName, doc.signer.firstName, doc.signer.middleName,
                doc.fileId, 0
            ));
        }
        return result;
    }

    /**
     * Uploads all PDFs of a batch in one PUT, registering only the first document's signer, so the
     * batch must not be empty. Returns one value per input, in input order, paired with the
     * returned ids. A reply without status or result yields an empty list.
     */
    public static List<SignedDocument> sendDocuments(DocSignBatch batch) throws PodpislonException {
        List<SignedDocument> result = Lists.newArrayList();
        // Stays empty unless result is a number or a number list, and then the size check below
        // throws.
        List<Integer> idList = Collections.emptyList();
        Signer signer = batch.documents.get(0).signer;
        Map<String, Object> postUrlEncoded = Maps.newLinkedHashMap();
        Map<String, List<?>> files = Maps.newLinkedHashMap();
        Map<String, File> attachments = Maps.newHashMap();

        postUrlEncoded.put("name", signer.firstName);
        postUrlEncoded.put("second_name", signer.middleName);
        postUrlEncoded.put("last_name", signer.lastName);
        postUrlEncoded.put("phone", signer.phone);
        postUrlEncoded.put("agreement", "Y");

        List<File> pdf =
            batch.documents
                .stream()
                .map(doc -> doc.file)
                .collect(Collectors.toList());
        try {
            // One file goes as scalar file and fileName fields. Several go into the files map as
            // parallel lists, so the i-th body and i-th name belong together.
            if (pdf.size() == 1) {
                File file = pdf.get(0);
                postUrlEncoded.put("file", FileUtils.toBase64(file));
                postUrlEncoded.put("fileName", FileUtils.getFileNameWithoutExt(file));
            } else {
                List<String> base64Files = Lists.newArrayListWithCapacity(pdf.size());
                for (File file : pdf) {
                    base64Files.add(FileUtils.toBase64(file));
                }
                files.put("file", base64Files);
                files.put("fileName",
                    pdf.stream()
                        .map(FileUtils::getFileNameWithoutExt)
                        .collect(Collectors.toList()));
            }
        } catch (IOException e) {
            throw new PodpislonException("Ошибка при чтении файла PDF для отправки", e);
        }

        try (WebClient client = createWebClient("/add-document", batch.apiKey)) {
            WebClient.Response response = client.put(postUrlEncoded, files, attachments);
            if (response.isOk()) {
                JsonObj json = response.getJson();
                if (json.has("status")) {
                    if (!json.getBoolean("status")) {
                        throw new PodpislonException("Запрос выполнился неуспешно");
                    }
                    if (json.has("result")) {
                        // A bare number (one document) and a number list (several) are both
                        // normalised to idList.
                        if (json.isNumber("result")) {
                            idList = Collections.singletonList(json.getInt("result"));
                        } else if (json.isNumberList("result")) {
                            idList = json.getIntList("result");
                        }
                        // Ids are paired with documents by position, so a count mismatch aborts
                        // instead of assigning wrong ids.
                        if (idList.size() != batch.documents.size()) {
                            throw new PodpislonException("Подпислон вернул количество документов, отличное от фактически переданных: "
                                + idList.size() + " вместо " + batch.documents.size());
                        }
                        for (int i = 0; i < batch.documents.size(); i++) {
                            SendingDocument doc = batch.documents.get(i);
                            result.add(new SignedDocument(
                                0,
                                String.valueOf(idList.get(i)),
                                "",
                                Datetime.now(),
                                "10",
                                "Создан",
                                "",
                                doc.title,
                                doc.signer.lastName, doc.signer.firstName, doc.signer.middleName,
                                doc.fileId, 0
                            ));
                        }
                    }
                }
            } else {
                handleFailure(response);
            }
        } catch (IOException e) {
            throw new PodpislonException("Ошибка при выполнении запроса", e);
        }
        return result;
    }

    /**
     * Name X and inn 123 give "X, ИНН 123". Throws when the reply is not OK or lacks company.
     */
    public static String getInfo(String apiKey) throws PodpislonException
    {
        try (WebClient client = createWebClient("/get-info", apiKey)) {
            WebClient.Response response = client.get();
            if (response.isOk()) {
                JsonObj json = response.getJson();
                if (json.has("company")) {
                    JsonObj company = json.getObject("company");
                    String inn = company.getString("inn");
                    if (!inn.isEmpty()) {
                        inn = "ИНН " + inn;
                    }
                    return Joiner.on(", ").join(company.getString("name"), inn);
                }
            } else {
                handleFailure(response);
            }
        } catch (IOException e) {
            throw new PodpislonException("Ошибка при выполнении запроса", e);
        }
        throw new PodpislonException("Ошибка передачи данных");
    }

    /**
     * Issues one form POST per id on a shared client and decodes each base64 body into a new PDF
     * file named with nanoTime under the data directory's temp folder. Ids whose reply is not OK
     * or has status false are absent from the map. One IOException aborts the whole call.
     */
    public static Map<Integer, File> downloadSignedDocuments(List<Integer> docIds, String apiKey) throws PodpislonException
    {
        Map<Integer, File> result = Maps.newHashMap();
        try (WebClient client = createWebClient("/get-file", apiKey)) {
            for (int docId : docIds) {
                WebClient.Response response = client.postUrlEncoded(
                    ImmutableMap.of("id", String.valueOf(docId))
                );
                if (response.isOk()) {
                    JsonObj json = response.getJson();
                    if (json.getBoolean("status") && json.has("result")) {
                        String base64 = json.getString("result");
                        File dstFile = new File(AppParams.dataDir(), "temp/signed_document_" + System.nanoTime() + ".pdf");
                        Files.createParentDirs(dstFile);
                        FileUtils.writeFromBase64(base64, dstFile);
                        result.put(docId, dstFile);
                    }
                }
            }
        } catch (IOException e) {
            throw new PodpislonException("Ошибка при загрузке файлов с Podpislon", e);
        }
        return result;
    }

    /**
     * Callers close the returned client through try-with-resources.
     */
    private static WebClient createWebClient(String endpoint, String apiKey) {
        WebClient client = new WebClient(ENDPOINT + endpoint);
        client.addHeader("X-Api-Key", apiKey);
        return client;
    }

    /**
     * For any other failure it returns normally and the caller decides the outcome.
     */
    private static void handleFailure(WebClient.Response response) throws PodpislonException {
        if (response.isUnauthorized()) {
            throw new PodpislonException("Ошибка авторизации на Podpislon");
        }
        if (response.isTooManyRequests()) {
            throw new PodpislonException("Превышено количество запросов в секунду на Podpislon");
        }
        if (response.isServerError()) {
            throw new PodpislonException("Ошибка сервера Podpislon");
        }
    }
}
