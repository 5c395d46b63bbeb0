package forms;

/**
 * Mutable holder pairing a class object with an interface name and a single-instance flag; the
 * constructor sets only clazz.
 */
public class FormInfo {
  public Object clazz;
  public String intf;
  public boolean singleInstance;

  public FormInfo(Object clazz) {
    this.clazz = clazz;
  }

  public void setIntf(String intf) {
    this.intf = intf;
  }

  public void setSingleInstance(boolean singleInstance) {
    this.singleInstance = singleInstance;
  }
}
