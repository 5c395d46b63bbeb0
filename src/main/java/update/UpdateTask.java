/*
 * Background job that checks for and fetches program updates. Without an UpdateInfo it reads the
 * version string from updateUrl plus "version/". If that version is newer than the running one, it
 * announces it (informOnly or macOS) or downloads it. With an UpdateInfo it skips the check and
 * downloads directly. A download first asks baseUrl plus "url/" for the file link, may switch to
 * the -nolib variant for a next bug fix, saves into the data directory's updates folder and
 * notifies the main form on the Swing event thread. Failures are logged, and run shows none of
 * them.
 */
package update;

import com.google.common.base.Strings;

import common.base.AppParams;
import common.base.Either;
import common.base.util.SystemUtils;
import common.web.WebClient;

import core.AppCore;
import core.forms.AbstractMainForm;

import forms.FormManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Optional;

import javax.swing.SwingUtilities;

import util.Log;

public class UpdateTask implements Runnable {

   public static final String UPDATES_DIR = "updates";

   private final Optional<UpdateInfo> updateInfo;
   private final String updateUrl;

   private static final int TIMEOUT = 10000;
   
   private final boolean informOnly;

   /** Точка последнего "/" указывается */
   public UpdateTask(String updateUrl, boolean informOnly) {
      // "version/" and "url/" are appended directly, so updateUrl must end with a slash: a base
      // ending in updates/ becomes updates/version/.
      this.updateUrl = updateUrl;
      this.updateInfo = Optional.empty();
      this.informOnly = informOnly;
   }

   /** 
    * Запуск задачи с информацией о версии и точкой доступа.
    */
   public UpdateTask(String updateUrl, UpdateInfo updateInfo) {
      this.updateUrl = updateUrl;
      this.updateInfo = Optional.of(updateInfo);
      // informOnly is false here, so a given UpdateInfo always leads to a download.
      this.informOnly = false;
   }

   /** Загрузка актуальной версии с сервера и проведение обновления в случае, если загрузка прошла успешно */
   @Override
   public void run() {
      if (updateInfo.isPresent()) {
         // A preset UpdateInfo skips both the version lookup and the newer-version test.
         download(updateInfo.get());
      } else {
         // A Left result means the lookup failed; its message is not used and nothing happens.
         Either<String, UpdateInfo> versionEither = getLastVersion();
         if (versionEither.isRight()) {
            UpdateInfo info = versionEither.getRight();
            if (UpdateUtils.isVersionNewer(info.version, AppCore.version())) {
               if (informOnly || SystemUtils.isMac()) { // Не запускаем автоматическое обновление на MAC OS
                  displayUpdateAvailable(info.version);
               } else {
                  download(info);
               }
            }
         }
      }
   }

   private void download(UpdateInfo info) {
      WebClient client = new WebClient(downloadUrl(info.baseUrl))
            .setRealUserAgent()
            .setTimeout(TIMEOUT);
      try {
         // The body returned by the url/ endpoint is itself the link to the update file.
         String url = client.getAndDisconnect().trim();
         String chosenUrl = url;
         boolean nextBugFix = UpdateUtils.isNextBugFix(info.version, AppCore.version());
         if(nextBugFix){
            // String.replace changes every ".update" occurrence: a link ending in 2.4.10.update
            // becomes one ending in 2.4.10-nolib.update.
            chosenUrl = url.replace(".update", "-nolib.update");
         }
         Either<Exception, File> downloadEither = downloadFile(chosenUrl);          
         if (downloadEither.isRight()) {
            displayUpdateDownloaded(AppCore.chompFirstZero(info.version));
         } else {
            // The full file is fetched as a fallback only when the -nolib attempt failed with
            // FileNotFoundException; other errors, or a failed fallback, end without a notice.
            if(nextBugFix && downloadEither.getLeft() instanceof FileNotFoundException && downloadFile(url).isRight()){
               displayUpdateDownloaded(AppCore.chompFirstZero(info.version));
            }
         }
      } catch (IOException e) {
         Log.write(e);
      }
   }

   private Either<Exception, File> downloadFile(String url) {
      // An empty link from the server becomes a Left without sending any request.
      if (Strings.isNullOrEmpty(url)) {
         return Either.left(new IllegalArgumentException("Empty url"));
      }
      WebClient client = new WebClient(url).setRealUserAgent();
      try {
         // An IOException becomes a Left, and the finally block disconnects the client on every
         // outcome.
         return client.downloadTo(new File(AppParams.dataDir(), UPDATES_DIR));
      } catch (IOException e) {
         Log.write(e);
         return Either.left(e);
      } finally {
         client.disconnect();
      }
   }

   /**
    * Определяет актуальную версию на сервере
    * 
    * @return String информация об актуальной версии на сервере
    */
   public Either<String, UpdateInfo> getLastVersion() {
      // map turns only a Right into an UpdateInfo, with updateUrl as its base; a Left message
      // passes through unchanged.
      return getLastVersion(updateUrl + "version/").map(version ->
            new UpdateInfo(version, updateUrl));
   }

   /**
    * Обращается по указанному адресу к серверу обновлений и возвращает актуальную версию
    * программы
    * 
    * @param url адрес запроса версии
    * @return String информация об актуальной версии на сервере
    */
   public Either<String, String> getLastVersion(String url) {
      try {
         String version = new WebClient(url).setRealUserAgent().setTimeout(TIMEOUT)
               .getAndDisconnect().trim();
         // The trimmed body must pass isVersionString; any other body becomes a Left with a "no
         // update information" message.
         if (UpdateUtils.isVersionString(version)) {
            return Either.right(version);
         } else {
            return Either.left("Нет информации об доступном обновлении");
         }
      } catch (IOException e) {
         Log.write(e);
         // UnknownHostException gets its own "server not found" message; every other IOException
         // is reported as a connection error.
         if (e instanceof UnknownHostException) {
            return Either.left("Не найден сервер обновлений");
         } else {
            return Either.left("Ошибка подключения к серверу обновлений");
         }
      }
   }

   private static String downloadUrl(String baseUrl) {
      return baseUrl + "url/";
   }

   /** Сигнализируем об успешной загрузки файла обновления */
   protected void displayUpdateDownloaded(final String version) {
      // Posts the notice to the Swing event thread; if no main form exists at that moment, the
      // notice is dropped.
      SwingUtilities.invokeLater(() -> {
         AbstractMainForm mainForm = FormManager.self().getMainForm();
         if (mainForm != null) {
            mainForm.showUpdateDownloaded(version);
         }
      });
   }

   /** Сигнализируем о доступном обновлении */
   protected void displayUpdateAvailable(final String version) {
      SwingUtilities.invokeLater(() -> {
         AbstractMainForm mainForm = FormManager.self().getMainForm();
         if (mainForm != null) {
            mainForm.showUpdateAvailable(version);
         }
      });
   }
}
