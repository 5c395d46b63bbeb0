package beans;

/** Action finished error or not. */
public interface ActionResultListener {
    void actionPerformed(ActionResult r);
}
