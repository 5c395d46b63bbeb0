/*
 * Binds the screenshot selection overlay to a JXLayer and turns the selection into a PNG file.
 * attachTo toggles: a layer already showing the overlay is detached, otherwise a new instance
 * installs one. shoot opens a save form with this object as context; when that form closes, its
 * dir and filename fields drive the save, and the overlay is then detached. send instead saves to
 * the default directory and mails the file.
 */
package core.screenshot;

import common.base.AppParams;
import common.base.date.DateUtils;
import common.forms.frame.TabFrame;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormManager;
import forms.OpenedFormListener;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

import org.jdesktop.jxlayer.JXLayer;

import util.Log;
import util.Mail;
import util.datetime.DateFormat;
import util.datetime.DateUtil;

public class Screenshooter implements Shooter, OpenedFormListener
{
  private JXLayer<JComponent> jxLayer;
  private ScreenshotFrame frame;
  private boolean mainForm;

  /**
   * Calling this again on the same layer removes the overlay instead of stacking a second one.
   */
  public static void attachTo(JXLayer<JComponent> jxLayer, boolean mainForm)
  {
    if (jxLayer.getUI() instanceof ScreenshotFrame)
      ((ScreenshotFrame)jxLayer.getUI()).detach();
    else new Screenshooter(jxLayer, mainForm);
  }

  public Screenshooter(JXLayer<JComponent> jxLayer, boolean mainForm)
  {
    this.jxLayer = jxLayer;
    this.mainForm = mainForm;

    // The overlay receives its shooter before it is installed on the layer, and init runs only
    // after setUI.
    frame = new ScreenshotFrame();
    frame.setShooter(this);
    jxLayer.setUI(frame);
    frame.init();
    jxLayer.updateUI();

    // Hiding the enclosing tab detaches the overlay.
    if (jxLayer.getParent() instanceof TabFrame)
      jxLayer.getParent().addComponentListener(new ComponentAdapter()
        {public void componentHidden(ComponentEvent e) {frame.detach();}});
  }

  /**
   * Clears the layer UI and both cursors, then drops the layer reference, so this instance cannot
   * use the layer afterwards.
   */
  public void detach()
  {
    jxLayer.setUI(null);
    jxLayer.updateUI();
    jxLayer.setCursor(null);
    jxLayer.getGlassPane().setCursor(null);
    jxLayer = null;
  }

  public void shoot()
    {FormManager.self().openForm("screenshot_save", new FormContext(this));}

    private File saveImage(BufferedImage image, String toDir, String filename) throws IOException
    {
      // A path starting with "data" is resolved under the application data directory with its
      // first five characters removed, so "data/shots" becomes the shots folder there.
      File dir = toDir.startsWith("data") ?
        new File(AppParams.dataDir(), toDir.substring(5)) :
        new File(toDir);
      // Returns null when the directory is missing and cannot be created; callers then skip
      // opening or mailing.
      if (!dir.exists() && !dir.mkdirs()) return null;
      String path = dir.getAbsolutePath() + File.separator + filename;
      File file = new File(path);
      saveImage(image, file);
      return file;
    }

    public static String getFilename()
      {return "screenshot_" + DateUtil.getCurrentTimestampString() + ".png";}

    private void saveImage(BufferedImage image, File file) throws IOException
      {ImageIO.write(image, "png", file);}

    public void openedFormClosed(FormClosedEvent event)
    {
      String dir = event.getContext().getStringParam("dir").trim();
      String filename = event.getContext().getStringParam("filename").trim();
      boolean openFolder = event.getContext().getBooleanParam("open-folder");
      // Both fields must be non-empty after trimming; otherwise nothing is saved and the overlay
      // stays attached.
      if (!"".equals(dir) && !"".equals(filename)) saveImageAndDispose(dir, filename, openFolder);
    }

      private void saveImageAndDispose(String dir, String filename, boolean openFolder)
      {
        // The check is case-sensitive: "shot" becomes "shot.png", and "shot.PNG" becomes
        // "shot.PNG.png".
        if (!filename.endsWith(".png")) filename += ".png";

          try
          {
            File file = saveImage(shootImage(), dir, filename);

            if (openFolder && file != null)
              try
                {String path = file.getAbsolutePath(); new ProcessBuilder("explorer.exe", "/n,/select,", "\"" + path + "\"").start();}
              catch (IOException ex) {Log.write(ex);}

            // Reached only when writing succeeded, so an IOException leaves the overlay in place.
            frame.detach();
          }
          catch (IOException ex) {Log.write(ex);}
      }

      private BufferedImage shootImage()
      {
        // For the main form with a selection at y 0, the top pixel row is left out: the image is
        // one row shorter and the drawing is shifted up by one more.
        boolean mainFormAndOnTopY0 = mainForm && frame.getFrame().getY() == 0;
        int yOffset = mainFormAndOnTopY0 ? 1 : 0; //КОСТЫЛЬ

        Component component = frame.isHighlighted() ? jxLayer : jxLayer.getView();
        Frame thisFrame = frame.getFrame();

        BufferedImage image = new BufferedImage(
          thisFrame.getWidth(),
          thisFrame.getHeight() - yOffset,
          BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();

        // The translation puts the frame's top-left corner at the image origin, and the clip
        // limits drawing to the frame.
        g.translate(-thisFrame.getX(), -thisFrame.getY() - yOffset);
        g.setClip(frame.getFrame().getShape());
        // The base is the dark image when highlights exist and the light one otherwise. Each
        // highlight area is then redrawn from the light image, so highlighted regions stand out
        // against the darkened rest.
        g.drawImage(
          frame.getFrameManager().isHighlighting() ? frame.getDarkImage() : frame.getLightImage(),
          0, 0, null
        );

        for (Frame highlight : frame.getFrameManager().getHighlightFrames())
          {g.setClip(highlight.getShape()); g.drawImage(frame.getLightImage(), 0, 0, null);}

        return image;
      }

  public void send()
  {
    try
    {
      // Uses the default directory and a timestamped name. Mail is sent only when a file was
      // written, but the overlay is detached either way unless an IOException occurs.
      File file = saveImage(shootImage(), ScreenshotSaveForm.DEFAULT_SCREENSHOT_DIR, getFilename());
      if (file != null) Mail.send(
        "Screenshot " + DateFormat.formatDatetime(DateUtils.now()),
        "support@company.example", file
      );
      frame.detach();
    }
    catch (IOException ex) {Log.write(ex);}
  }
}
