/*
 * Swing form for installing a chosen program version. On init it fetches the latest version string
 * in the background and shows it as a link; clicking the link copies the version into the input,
 * and the input is pre-filled when that version is newer than the running one. Enter or the
 * install button validates the text and downloads the matching update file into the data
 * directory's updates folder, showing progress. The file then goes to
 * UpdateUtils.updateAfterClosing. The input is locked during the download, and every success or
 * error path of the worker unlocks it again.
 */
package update;

import bl.Version;

import common.base.AppParams;
import common.base.Either;
import common.base.ExceptionalSupplier;
import common.base.dict.Dict;
import common.swing.component.MyButton;
import common.swing.component.MyLabel;
import common.swing.component.MyLinkButton;
import common.swing.component.field.MyTextField;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.MySwingWorker;
import common.swing.window.Dialogs;
import common.web.WebClient;

import core.AbstractApplication;
import core.AppCore;
import core.forms.Form;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.JProgressBar;

import util.Log;

public class UpdateForm extends Form {

   /**
    * Base folder for update files; the name from getUpdateFilename is appended to it.
    */
   private static final String WEB_STORAGE_DIR_URL = "https://storage.example/updates/";

   MyLabel programVersion = MyLabel.create(AppCore.version());
   MyLabel availableVersion = MyLabel.create("?");
   /**
    * Stays hidden until a valid latest version arrives; clicking it copies its text into
    * versionNumber.
    */
   MyLinkButton availableVersionLink = MyLinkButton.linkButton("", this::pasteAvailableVersion).hidden();
   /**
    * Pressing Enter here and clicking the install button both go through downloadAndInstall.
    */
   MyTextField versionNumber = MyTextField.create().onEnterPress(this::downloadAndInstall);
   MyButton installButton = MyButton.create(Dict.$("installUpdate")).onClick(this::downloadAndInstall);

   MyLabel downloadingLabel = label("msg.updateFileDownloading");
   JProgressBar progressBar = new JProgressBar();

   @Override
   public int getMinWidth() {
      return 330;
   }

   @Override
   public int getMinHeight() {
      return super.getMinHeight();
   }

   @Override
   protected JComponent build() {
      FormBuilder builder = FormBuilder.oneColumn().setDefaultRowGap("8px");
      builder.vertField(label("programVersion").grayed(), programVersion);
      builder.vertField(label("availableProgramVersion").grayed(),
            ComponentBar.of(availableVersion, 0, availableVersionLink));
      builder.gapRow();
      builder.vertField(label("msg.inputVersionNumber").grayed(),
            versionNumber.withHint(Dict.$("msg.versionFormatExample")));
      builder.field(messenger.getLabel());
      builder.compositeField(installButton);
      builder.gapRow();
      builder.vertField(downloadingLabel, progressBar);
      builder.gapField();
      return builder.getPanel();
   }

   @Override
   protected void init() {
      progressBar.setVisible(false);
      // Worker progress values are shown on a 0 to 100 scale.
      progressBar.setMaximum(100);
      downloadingLabel.setVisible(false);
      fetchLastAvailableVersion();
   }

   @Override
   protected void formOpened() {
      versionNumber.requestFocusInWindow();
   }

   /** Запрос по сети последней доступной для скачивания версии и её отображение */
   private void fetchLastAvailableVersion() {
      final String url = AbstractApplication.baseUpdateUrl() + "version/";
      // The HTTP request runs in MySwingWorker, and the callback gets the version string taken out
      // of the Optional.
      MySwingWorker.<Optional<String>>exec(() -> getLastAvailableVersion(url))
            .onSuccessOpt((String version) -> {
               availableVersionLink.setText(version);
               availableVersionLink.setVisible(true);
               availableVersion.setVisible(false);
               // Example: an available 2.5.0 against a running 2.4.9 compares above zero, so the
               // field gets 2.5.0; an equal or older version leaves the field as it is.
               if (new Version(version).compareTo(new Version(AppCore.version())) > 0) {
                  versionNumber.setText(version);
               }
            });
   }

   private Optional<String> getLastAvailableVersion(String url) throws IOException {
      String version = new WebClient(url)
            .setRealUserAgent()
            .setTimeout(5000)
            .getAndDisconnect()
            .trim();
      // Any body that fails isVersionString becomes an empty Optional instead of being shown.
      if (UpdateUtils.isVersionString(version)) {
         return Optional.of(version);
      }
      return Optional.empty();
   }

   private void downloadAndInstall() {
      // Clears the previous message first, so a retry does not keep showing a stale error.
      messenger.hide();
      if (validated()) {
         download();
      }
   }

   private boolean validated() {
      // An empty field asks for input, unparsable text gives a format error, and only text that
      // Version.parse accepts returns true.
      if (versionNumber.isEmpty()) {
         showErrorText(Dict.$("msg.inputVersionNumber"));
      } else if (Version.parse(versionNumber.text()).isPresent()) {
         return true;
      } else {
         showErrorText(Dict.$("msg.wrongVersionFormat"));
      }
      return false;
   }

   private void download() {
      String version = versionNumber.text();
      // Asks for the -nolib file when UpdateUtils.isNextBugFix returns true for the entered and
      // running versions.
      download(version, UpdateUtils.isNextBugFix(version, AppCore.version()));
   }

   private String getUpdateFilename(String version, boolean noLib) {
      // Example: version 2.4.10 with noLib ends in 2.4.10-nolib.update; without it the name ends
      // in 2.4.10.update.
      return "tourfx-agent-" + version + (noLib ? "-nolib" : "") + ".update";
   }

   private void download(String version, boolean noLib) {
      String updateFilename = getUpdateFilename(version, noLib);
      File file = new File(updatesDir(), updateFilename);
      // A leftover file with the same name is deleted first; if that fails, an error dialog is
      // shown and the method returns before lock, so the form stays usable.
      if (file.exists()) {
         try {
            Files.delete(file.toPath());
         } catch (IOException e) {
            Log.write(e);
            Dialogs.error("Не удалось удалить скачанный ранее файл обновления " + file.getAbsolutePath() +
                  "\nУдалите его вручную и повторите попытку.");
            return;
         }
      }
      String url = WEB_STORAGE_DIR_URL + updateFilename;
      lock();
      progressBar.setValue(0);
      MySwingWorker<Either<Exception, File>> worker = MySwingWorker.create();
      ExceptionalSupplier<Either<Exception, File>> job =
            () -> new WebClient(url).downloadTo(updatesDir(), worker);
      worker.onSuccess(result -> result
            .withRight(this::install)
            .withLeft(e -> {
               unlock();
               // A missing -nolib file triggers one more call for the full file; that call has
               // noLib false, so a missing full file ends with the updateNotFound message instead
               // of another retry.
               if (e instanceof FileNotFoundException) {
                  if (noLib) {
                     download(version, false);
                  } else {
                     showErrorTextPermanently(Dict.$("msg.updateNotFound", versionNumber.text()));
                  }
               } else {
                  showMessageText(Dict.$("error.downloadFile"));
                  Log.write(e);
               }
            }));
      // Exceptions thrown by the job land here, while exceptions returned as Left go through
      // onSuccess; both show the same download error.
      worker.onFailure(e -> {
         unlock();
         showMessageText(Dict.$("error.downloadFile"));
         Log.write(e);
      });
      worker.onProgress(progressBar::setValue);
      worker.run(job);
   }

   private File updatesDir() {
      return new File(AppParams.dataDir(), "updates");
   }

   private void install(File file) {
      // Unlocks before the hand-off; an IOException is only logged, and no message is shown.
      unlock();
      try {
         UpdateUtils.updateAfterClosing(file);
      } catch (IOException e) {
         Log.write(e);
      }
   }

   private void lock() {
      setLocked(true);
   }

   private void unlock() {
      setLocked(false);
   }

   private void setLocked(boolean locked) {
      // One switch for every control: input and button are disabled while the label and progress
      // bar are visible, and the reverse when unlocked.
      versionNumber.setEnabled(!locked);
      installButton.setEnabled(!locked);
      downloadingLabel.setVisible(locked);
      progressBar.setVisible(locked);
   }

   private void pasteAvailableVersion() {
      versionNumber.setText(availableVersionLink.getText());
   }
}
