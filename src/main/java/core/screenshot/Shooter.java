/*
 * Callbacks ScreenshotFrame invokes to take, send or abandon the shot.
 */
package core.screenshot;

public interface Shooter {
  public void shoot();

  public void detach();

  public void send();
}
