package core.forms;

import bl.Configuration;

import com.google.common.base.Strings;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.MultilineLabel;

import common.base.ExceptionalRunnable;
import common.base.ExceptionalSupplier;
import common.base.dict.Dict;
import common.db.Conn;
import common.forms.InlineMessenger;
import common.swing.Resources;
import common.swing.component.MyButton;
import common.swing.component.MyCheckbox;
import common.swing.component.MyLabel;
import common.swing.component.field.MyTextField;
import common.swing.form.NewFormBuilder;
import common.swing.util.MyFocusTraversalPolicy;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;

import core.AppCore;
import core.model.TourfxFeature;

import document.autofill.Autofill;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormListener;
import forms.FormManager;
import forms.FormMode;
import forms.OpenedFormListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.WindowConstants;

import util.Log;
import util.Messenger;

/**
 * Base of the application's forms. FormManager builds a form, gives it the context and a
 * connection, calls createForm(), sizes it, calls fireFormCreated() and shows it. createForm()
 * runs init(), buildForm() (build() goes into the content pane), loadParameters() and
 * initAfterBuild(). close() saves first for SaveOnClose forms, otherwise doClose() saves the
 * parameters, releases the controls and disposes the window; FormManager then closes or hands on
 * the connection.
 */
public abstract class Form extends AbstractForm implements OpenedFormListener, ComponentListener {

  private static final Icons ICONS = new Icons();
  private static final Swing.IconProvider ICON_PROVIDER = Swing.iconProvider(Form.class, "resources/icons/");

  protected InlineMessenger messenger = new InlineMessenger(getClass());
  protected FormContext formContext = new FormContext();
  protected CellConstraints cc = new CellConstraints();
  /**
   * The panel returned by build(), or the panel wrapping it; null until buildForm().
   */
  protected JPanel mainPanel;
  /**
   * Set at the end of createForm().
   */
  protected boolean formCreated;

  private String objectName;
  private Conn conn;
  private boolean connectionOwner;
  private boolean detached;
  private Form modalParentForm;
  private JPopupMenu contextMenu;
  private int lastWidth;

  /**
   * Icons shared by the forms, from /core/forms/resources/icons/.
   */
  public static class Icons {
    public ImageIcon add() {
      return icon("plus.png");
    }

    public ImageIcon addSmall() {
      return icon("plus-small.png");
    }

    public ImageIcon edit() {
      return icon("edit.png");
    }

    public ImageIcon remove() {
      return icon("cross.png");
    }

    public ImageIcon trash() {
      return icon("trash.png");
    }

    public ImageIcon undo() {
      return icon("undo.png");
    }

    public ImageIcon refresh() {
      return icon("refresh.png");
    }

    public ImageIcon filter() {
      return icon("filter.png");
    }

    public ImageIcon filterActive() {
      return icon("filter-active.png");
    }

    public ImageIcon pencilSmall() {
      return icon("pencil-small.png");
    }

    public ImageIcon sortAlphaAsc() {
      return icon("sort-alpha-asc.png");
    }
  }

  /**
   * A form that receives a model object through the "model" context parameter; FormManager calls
   * setModel before createForm().
   */
  public abstract static class WithModel<T> extends Form {
    protected T model;

    @SuppressWarnings("unchecked")
    public void setModel(Object model) {
      this.model = (T) model;
    }
  }

  public Form() {
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowOpened(WindowEvent e) {
        formOpened();
      }

      @Override
      public void windowActivated(WindowEvent e) {
        formActivated();
      }

      @Override
      public void windowClosing(WindowEvent e) {
        close();
      }
    });
    getComponent().addComponentListener(this);
  }

  public Form(String title) {
    this();
    setTitle(title);
  }

  public static Icons icons() {
    return ICONS;
  }

  protected static ImageIcon icon(String fileName) {
    return ICON_PROVIDER.icon(fileName);
  }

  // ---------------------------------------------------------------- life cycle

  public abstract int getMinWidth();

  /**
   * Height the window needs to show its content at the preferred size.
   */
  public int getMinHeight() {
    Component c = getComponent();
    if (c instanceof Window && !c.isDisplayable())
      ((Window) c).addNotify();
    return c.getPreferredSize().height;
  }

  /**
   * The form content; by default the panel of form().
   */
  protected JComponent build() {
    return form().getPanel();
  }

  /**
   * Layout of forms built with NewFormBuilder; an empty one-column form unless overridden.
   */
  protected NewFormBuilder form() {
    return NewFormBuilder.oneColumn();
  }

  protected void init() {
  }

  protected void initAfterBuild() {
  }

  public void initKeyboardShortcuts() {
  }

  public void createForm() {
    init();
    buildForm();
    loadParametersEx();
    initAfterBuild();
    installAutofill();
    formCreated = true;
  }

  /**
   * Puts build() into the content pane; may be called again to rebuild the content.
   */
  public void buildForm() {
    JComponent content = build();
    if (content instanceof JPanel) {
      mainPanel = (JPanel) content;
    } else {
      mainPanel = new JPanel(new BorderLayout());
      mainPanel.add(content, BorderLayout.CENTER);
    }
    if (contextMenu != null)
      mainPanel.setComponentPopupMenu(contextMenu);
    Container pane = getContentPane();
    pane.removeAll();
    pane.setLayout(new BorderLayout());
    pane.add(mainPanel, BorderLayout.CENTER);
    initKeyboardShortcuts();
    recalculateHeight();
  }

  /**
   * Builds the content again, e.g. after the screen mode changed.
   */
  protected void redrawFormContents() {
    buildForm();
    componentValidate();
    getComponent().repaint();
  }

  /**
   * Called by FormManager after the form is created and sized, before it is shown. A form without
   * a title gets getFormTitle().
   */
  public void fireFormCreated() {
    if (Strings.isNullOrEmpty(getTitle()))
      setTitle(getFormTitle());
    formCreated();
  }

  public void formCreated() {
  }

  protected void formOpened() {
  }

  protected void formActivated() {
  }

  protected void formClosed() {
  }

  protected void beforeClose() {
  }

  protected void widthChanged(int width) {
  }

  protected void applyAccessRules() {
  }

  /**
   * The "form.title" resource of the class, otherwise the dictionary text of the object name.
   */
  protected String getFormTitle() {
    String title = getText("form.title");
    if (Strings.isNullOrEmpty(title) && objectName != null)
      title = dictValue(objectName);
    return Strings.nullToEmpty(title);
  }

  protected void loadParameters() throws SQLException {
  }

  protected void saveParameters() throws SQLException {
  }

  protected void loadParametersEx() {
    try {
      loadParameters();
    } catch (SQLException e) {
      Log.write(e);
    }
  }

  protected void saveParametersEx() {
    try {
      saveParameters();
    } catch (SQLException e) {
      Log.write(e);
    }
  }

  /**
   * Test data filler, installed in development mode only: Ctrl+Alt+F fills empty fields,
   * Ctrl+Alt+Shift+F overwrites all of them.
   */
  protected Optional<Autofill> autofill() {
    return Optional.empty();
  }

  protected void installAutofill() {
    if (Configuration.dev() && mainPanel != null) {
      autofill().ifPresent(a -> {
        installKeyboardShortcut("control alt F", a::run);
        installKeyboardShortcut("control alt shift F", a::runWithReplace);
      });
    }
  }

  // ---------------------------------------------------------------- closing

  /**
   * Closes the window: SaveOnClose forms save first, others close without saving.
   */
  @org.jdesktop.application.Action
  @Override
  public void close() {
    if (this instanceof SaveOnClose)
      checkedSaveAndClose();
    else
      doClose();
  }

  protected void checkedSaveAndClose() {
    saveAndClose();
  }

  /**
   * Stores the form and, when store() gives an id, closes it and fires the closed event.
   */
  @org.jdesktop.application.Action
  public void saveAndClose() {
    store().ifPresent(id -> {
      doClose();
      fireFormClosed(id);
    });
  }

  /**
   * Saves the form's data and returns the stored id; empty keeps the form open. A form with
   * nothing of its own to store reports its context id.
   */
  protected Optional<Integer> store() {
    return Optional.of(formContext.getId());
  }

  /**
   * Closes without saving.
   */
  @org.jdesktop.application.Action
  public void discardAndClose() {
    doClose();
  }

  protected void doClose() {
    beforeClose();
    saveParametersEx();
    unregisterControls();
    messenger.stop();
    formClosed();
    dispose();
  }

  protected void closeAndFire() {
    doClose();
    fireFormClosed();
  }

  protected void fireFormClosed() {
    fireFormClosed(0);
  }

  protected void fireFormClosed(int id) {
    FormManager.self().fireFormClosed(new FormClosedEvent(getObjectName(), FormMode.FORM, id, null, formContext));
  }

  /**
   * Controls such as reference fields register themselves with FormManager as listeners; they are
   * removed here so a closed form's controls get no more events.
   */
  protected void unregisterControls() {
    unregisterControls(getContentPane());
  }

  private void unregisterControls(Component c) {
    if (c instanceof FormListener)
      FormManager.self().removeFormListener((FormListener) c);
    if (c instanceof Container)
      for (Component child : ((Container) c).getComponents())
        unregisterControls(child);
  }

  @Override
  public void openedFormClosed(FormClosedEvent event) {
  }

  // ---------------------------------------------------------------- context and connection

  public String getObjectName() {
    return objectName;
  }

  public void setObjectName(String objectName) {
    this.objectName = objectName;
  }

  public FormContext getFormContext() {
    return formContext;
  }

  public void setFormContext(FormContext formContext) {
    this.formContext = formContext;
  }

  public Form getModalParentForm() {
    return modalParentForm;
  }

  public void setModalParentForm(Form modalParentForm) {
    this.modalParentForm = modalParentForm;
  }

  /**
   * The form's connection; null for a form opened without one.
   */
  public Conn conn() {
    return conn;
  }

  public void setConnection(Conn conn) {
    this.conn = conn;
  }

  public boolean isConnectionOwner() {
    return connectionOwner;
  }

  /**
   * The owner's connection is closed (or handed to another form) when it is unregistered.
   */
  public void assignConnectionOwnership() {
    connectionOwner = true;
  }

  public void detachConnection() {
    conn = null;
    connectionOwner = false;
  }

  /**
   * Marks the form as closed, so delayed work wrapped by ifNotDetached no longer runs.
   */
  public void markDetached() {
    detached = true;
  }

  protected Runnable ifNotDetached(Runnable run) {
    return () -> {
      if (!detached)
        run.run();
    };
  }

  // ---------------------------------------------------------------- background work

  protected Consumer<Throwable> failureHandler() {
    return defaultErrorHandler();
  }

  protected <T> MySwingWorker<T> exec(ExceptionalSupplier<T> code) {
    return MySwingWorker.exec(code).onFailure(failureHandler());
  }

  /**
   * onPresent runs only when the loaded Optional holds a value.
   */
  protected <T> MySwingWorker<Optional<T>> exec(ExceptionalSupplier<Optional<T>> code, Consumer<T> onPresent) {
    return exec(code).onSuccess(result -> result.ifPresent(onPresent));
  }

  protected MySwingWorker<Void> execute(ExceptionalRunnable code) {
    return MySwingWorker.exec(code).onFailure(failureHandler());
  }

  /**
   * Like exec, with the wait cursor shown until the data is loaded.
   */
  protected <T> MySwingWorker<T> load(ExceptionalSupplier<T> code) {
    showWaitCursor();
    return exec(code).onDone(this::showDefaultCursor);
  }

  // ---------------------------------------------------------------- size and layout

  /** The form's own minimum width, widened where the content needs more (larger fonts). */
  public void setMinDimensions() {
    int height = getMinHeight();
    setSize(Math.max(getMinWidth(), getComponent().getPreferredSize().width), height);
  }

  public void setMinDimensionsAndCenteredLocation() {
    setMinDimensions();
    Component c = getComponent();
    setLocationRelativeTo(c instanceof Window ? ((Window) c).getOwner() : null);
  }

  /**
   * Fits the window height to its content; tab forms keep the size of the tab pane.
   */
  protected void recalculateHeight() {
    if (getComponent() instanceof Window)
      setHeight(getMinHeight());
  }

  /**
   * Lays the content out again after rows were shown or hidden.
   */
  public void resize() {
    if (mainPanel != null)
      mainPanel.revalidate();
    recalculateHeight();
    getComponent().repaint();
  }

  /**
   * Shows or hides the whole form layout row that holds the component, its label included.
   */
  public void setRowVisibleWithComponent(JComponent component, boolean visible) {
    Component child = component;
    Container parent = child.getParent();
    while (parent != null && !(parent.getLayout() instanceof FormLayout)) {
      child = parent;
      parent = parent.getParent();
    }
    if (parent == null)
      return;
    FormLayout layout = (FormLayout) parent.getLayout();
    int row = layout.getConstraints(child).gridY;
    for (Component c : parent.getComponents())
      if (layout.getConstraints(c).gridY == row)
        c.setVisible(visible);
  }

  public void setFocusTraversalSequence(Component... components) {
    setFocusTraversalPolicy(new MyFocusTraversalPolicy(components));
  }

  public void setFocusTraversalSequence(Collection<? extends Component> components) {
    setFocusTraversalPolicy(new MyFocusTraversalPolicy(components));
  }

  public void showWaitCursor() {
    Swing.showWaitCursor(getComponent());
  }

  public void showDefaultCursor() {
    Swing.showDefaultCursor(getComponent());
  }

  protected void withWaitingCursor(Component component, Runnable run) {
    Swing.showWaitCursor(component);
    try {
      run.run();
    } finally {
      Swing.showDefaultCursor(component);
    }
  }

  /**
   * Popup menu of the form's panel, created on first use.
   */
  public JPopupMenu getContextMenu() {
    if (contextMenu == null) {
      contextMenu = new JPopupMenu();
      if (mainPanel != null)
        mainPanel.setComponentPopupMenu(contextMenu);
    }
    return contextMenu;
  }

  @Override
  public void componentResized(ComponentEvent e) {
    int width = getComponent().getWidth();
    if (width != lastWidth) {
      lastWidth = width;
      widthChanged(width);
    }
  }

  @Override
  public void componentMoved(ComponentEvent e) {
  }

  @Override
  public void componentShown(ComponentEvent e) {
  }

  @Override
  public void componentHidden(ComponentEvent e) {
  }

  // ---------------------------------------------------------------- keyboard

  /**
   * Binds a key stroke ("command X" is Ctrl+X or Cmd+X) to an @Action method of the form.
   */
  protected void installKeyboardShortcut(String keyStroke, String actionName) {
    Swing.installShortcutAction(keyStroke, action(actionName), mainPanel, JComponent.WHEN_IN_FOCUSED_WINDOW);
  }

  protected void installKeyboardShortcut(String keyStroke, Runnable run) {
    Action action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        run.run();
      }
    };
    Swing.installShortcutAction(keyStroke, action, mainPanel, JComponent.WHEN_IN_FOCUSED_WINDOW);
  }

  // ---------------------------------------------------------------- texts and controls

  /**
   * Text of the class resources (searching superclasses), formatted with args.
   */
  protected String getText(String key, Object... args) {
    return Resources.getText(key, getClass(), args);
  }

  protected String getText(String key, Class<?> cls) {
    return Resources.getText(key, cls);
  }

  /**
   * Text of the module dictionary of the form's package.
   */
  public String dictValue(String key) {
    return Dict.get(getClass()).get(key);
  }

  protected Action action(String actionName) {
    return Resources.getAction(actionName, this);
  }

  protected Action getAction(String actionName, Class<?> cls) {
    return Resources.getAction(actionName, cls, this);
  }

  protected JButton createButton(String actionName) {
    return Swing.createButton(actionName, this);
  }

  protected JideButton createJideButton(String actionName) {
    return Resources.createJideButton(actionName, this);
  }

  protected JideButton createLinkButton(String actionName) {
    return Resources.createLinkButton(actionName, this);
  }

  protected JLabel createLabel(String key) {
    return Resources.createLabel(key, getClass());
  }

  protected MyCheckbox createCheckbox(String key) {
    return MyCheckbox.create(getText(key));
  }

  protected MyLabel label(String dictKey) {
    return MyLabel.create(dictValue(dictKey));
  }

  protected MyLabel subtleLabelDict(String dictKey) {
    return label(dictKey).grayed();
  }

  /**
   * An empty label, for text set later.
   */
  protected MyLabel label() {
    return MyLabel.create();
  }

  protected MultilineLabel messageLabel() {
    return messenger.getLabel();
  }

  protected MyTextField textField() {
    return MyTextField.create();
  }

  protected MyButton button(String text, Runnable onClick) {
    return MyButton.button(text, onClick);
  }

  protected MyButton button(ImageIcon icon, String text, Runnable onClick) {
    return MyButton.button(icon, text, onClick);
  }

  protected MyButton buttonDict(String dictKey, Runnable onClick) {
    return button(dictValue(dictKey), onClick);
  }

  protected MyButton buttonDict(ImageIcon icon, String dictKey, Runnable onClick) {
    return button(icon, dictValue(dictKey), onClick);
  }

  protected MyButton createSaveButton() {
    return MyButton.create(dictValue("save"), this::saveAndClose);
  }

  protected JButton createCancelButton() {
    return MyButton.create(dictValue("cancel"), this::discardAndClose);
  }

  protected JButton cancelButton() {
    return createCancelButton();
  }

  protected JButton createCloseButton() {
    return new JButton(action("close"));
  }

  protected MyButton closeButton() {
    return MyButton.create(dictValue("close"), this::close);
  }

  // ---------------------------------------------------------------- messages

  protected void showError(String key) {
    messenger.showError(key);
  }

  protected void showErrorText(String text) {
    messenger.showErrorText(text);
  }

  protected void showErrorTextPermanently(String text) {
    messenger.showErrorTextPermanently(text);
  }

  protected void showMessage(String key) {
    messenger.showMessage(key);
  }

  protected void showMessage(String key, String labelKey) {
    messenger.showMessage(key, labelKey);
  }

  protected void showMessagePermanently(String key) {
    messenger.showMessagePermanently(key);
  }

  protected void showMessageWithParams(String key, Object... params) {
    messenger.showMessageWithParams(key, params);
  }

  protected void showOldMessageWithParamsPermanently(String key, Object... params) {
    messenger.showMessageWithParamsPermanently(key, params);
  }

  protected void showMessageText(String text) {
    messenger.showMessageText(text);
  }

  protected void showMessageText(String text, String labelKey) {
    messenger.showMessageText(text, labelKey);
  }

  protected void showMessageTextPermanently(String text) {
    messenger.showMessageTextPermanently(text);
  }

  public void showPaidOnlyMessage() {
    Messenger.message(Dict.getBase().get("message.paidOnly"), this);
  }

  protected void showProOnlyMessage() {
    Messenger.message(Dict.getBase().get("message.proOnly"), this);
  }

  // ---------------------------------------------------------------- licence and features

  /**
   * True for a paid licence and for an unlicensed install; a licensed free edition gets false
   * after the paid-only message.
   */
  protected boolean hasPaidLicense() {
    boolean paid = AppCore.hasPaidLicense();
    if (!paid) {
      if (AppCore.isLicensed())
        showPaidOnlyMessage();
      else
        paid = true;
    }
    return paid;
  }

  protected boolean features(TourfxFeature feature) {
    return AppCore.features(feature);
  }

  protected AbstractMainForm mainForm() {
    return FormManager.self().getMainForm();
  }
}
