/*
 * Opens, tracks and closes application forms through one shared instance. An open request runs
 * through internalOpenForm, which adjusts the object name and context, builds a FormKey, and
 * either reuses an open single-instance form or builds a new one. To build one it picks a frame,
 * creates the form from a registered class or a default catalog or document form, and registers
 * it. The form's bounds are then restored from session files before it is shown. The frame field
 * holds the frame chosen for the form being built and is reset to null when each open ends.
 * unregisterForm saves bounds, drops the key and listener, hands off or closes an owned
 * connection, and recursively unregisters child forms.
 */
package forms;

import beans.field.ReferenceField;
import beans.tf.TableFramework;

import bl.Configuration;

import catalog.CatalogForm;
import catalog.FastCatalogForm;
import catalog.ObjectCatalogForm;
import catalog.OldCatalogForm;
import catalog.SelectionMode;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.jidesoft.plaf.basic.BasicJideTabbedPaneUI;
import com.jidesoft.swing.JideTabbedPane;

import common.app.App;
import common.base.AppParams;
import common.base.Guid;
import common.base.HasId;
import common.base.model.IdObj;
import common.base.model.Obj;
import common.base.model.ObjectMeta;
import common.db.Conn;
import common.db.model.DbMetaProvider;
import common.db.schema.DataSchema;
import common.db.schema.ObjectSchema;
import common.forms.frame.DialogFrame;
import common.forms.frame.Frame;
import common.forms.frame.MainFrame;
import common.forms.frame.TabFrame;
import common.swing.form.ResizeGlassPane;
import common.swing.util.Swing;

import config.Schema;

import core.AppCore;
import core.forms.AbstractForm;
import core.forms.AbstractMainForm;
import core.forms.FastForm;
import core.forms.Form;
import core.forms.ObjectCatalogContext;
import core.forms.ObjectFormContext;
import core.forms.ObjectFormParams;
import core.model.TourfxFeature;

import document.DocumentForm;
import document.DocumentTable;
import document.OldDocumentForm;
import document.model.Document;
import document.model.DocumentTableFramework;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.Timer;

import org.apache.log4j.Logger;
import org.jdesktop.application.Application;
import org.jdesktop.application.SessionStorage;

import schema.SchemaUtils;

import util.Log;
import util.Messenger;
import common.base.util.StringUtils;
import util.SwingUtils;
import util.Util;

import view.forms.LoginForm;
import view.forms.SettingsForm;

public class FormManager {

    /**
     * Subdirectory of the data directory that holds window bounds files; restoreFormSize builds
     * the same path to check whether a file exists before restoring.
     */
    private static String SESSION_STORAGE_PATH = "session";

    private Logger log = Logger.getLogger(FormManager.class);

    /**
     * Shared instance created when the class is loaded; the static helpers and saveAndCloseForms
     * reach the registry through it.
     */
    public static FormManager self = new FormManager();

    /**
     * Form most recently shown by internalOpenForm; detach clears it when that form goes away.
     */
    private AbstractForm lastOpenedForm;

    /**
     * Registered form classes, keyed only by mode and object name, with no id, selection flag or
     * instance number; lookups made while opening use key.flat() to match these entries.
     */
    private Map<FormKey, FormInfo> customForms;

    /**
     * Frame chosen for the form being opened. setFrame fills it during internalOpenForm and it is
     * set back to null at the end, so getFrame returns a value only during an open or after an
     * explicit setFrame call.
     */
    private Frame frame;

    /**
     * Tab pane that hosts TabFrame forms and MinimizedForm tabs; it stays null until setFormPane
     * is called.
     */
    private JideTabbedPane formPane;

    /**
     * Fixed key under which registerMainForm stores the main form, so getMainForm can fetch it
     * with a single lookup.
     */
    private static final FormKey MAIN_FORM_KEY = new FormKey(FormMode.FORM, "application_main_form", null, false, 0);

    /**
     * Open forms in registration order. The linked map makes getOpenedForms,
     * getCurrentVisibleFrame and saveAndCloseForms walk forms in the order they were opened.
     * registerForm keeps keys unique by stepping through nextInstance.
     */
    private Map<FormKey, AbstractForm> openedForms = Maps.newLinkedHashMap();
    /**
     * Listeners told about every closed form. Forms that implement FormListener are added when
     * registered and removed when unregistered.
     */
    private List<FormListener> formListeners = Lists.newArrayList();
    private SessionStorage sessionStorage;
    /**
     * Optional hook that may replace the open parameters after the connection and id have been
     * filled into the context.
     */
    private OpenFormInterceptor openFormInterceptor;

    public static FormManager self() {
        return self;
    }

    /**
     * Points the application's local storage at the session subdirectory of the data directory,
     * which is where saveFormSize and restoreFormSize keep bounds files.
     */
    public FormManager() {
        customForms = Maps.newHashMap();
        
        sessionStorage = Application.getInstance().getContext().getSessionStorage();
        File sessionsDir = new File(AppParams.dataDir(), SESSION_STORAGE_PATH);
        Application.getInstance().getContext().getLocalStorage().setDirectory(sessionsDir);
    }

    /**
     * Returns a snapshot, so callers can open or close forms while looping over it without
     * disturbing the loop.
     */
    public List<AbstractForm> getOpenedForms() {
        return ImmutableList.copyOf(openedForms.values());
    }

    /**
     * Both overloads store under a key made only of mode and name, so a second registration for
     * the same mode and name replaces the first.
     */
    public void addCustomForm(String formName, FormMode mode, FormInfo formInfo) {
        customForms.put(getFormKey(mode, formName), formInfo);
    }

    public void addCustomForm(String formName, FormMode mode, Class formClass) {
        customForms.put(getFormKey(mode, formName), new FormInfo(formClass));
    }

    /**
     * Checks only FORM mode; a name registered only for CATALOG gives false.
     */
    public boolean hasCustomForm(String name) {
        return customForms.containsKey(getFormKey(FormMode.FORM, name));
    }

    private FormKey getFormKey(FormMode mode, String objectName) {
        return new FormKey(mode, objectName, null, false, 0);
    }

    /**
     * The id becomes part of the key only for persistent objects or positive ids. Example: a
     * non-persistent object opened with id 0 gets a null id and so matches its registered key. The
     * same object opened with id 5 keeps id 5.
     */
    private FormKey getFormKey(FormMode mode, String objectName, int id, boolean selecting) {
        if (SchemaUtils.isPersistent(objectName) || id > 0) {
            return new FormKey(mode, objectName, id, selecting, 0);
        } else {
            return new FormKey(mode, objectName, null, selecting, 0);
        }
    }

    /**
     * The caller is notified only when it listens and, if it is itself a Form, only while it is
     * still registered, so a caller form that has already been closed is skipped. Global listeners
     * are walked over a copy, so a listener may add or remove listeners during the loop.
     */
    public void fireFormClosed(FormClosedEvent event) {
        if (event.getCaller() instanceof OpenedFormListener
                && event.getCaller() instanceof Form
                && !openedForms.containsValue(event.getCaller())) {
            // a caller form that is no longer registered is not notified
        } else if (event.getCaller() instanceof OpenedFormListener) {
            ((OpenedFormListener) event.getCaller()).openedFormClosed(event);
        }
        for (FormListener formListener : new ArrayList<FormListener>(formListeners)) {
            formListener.formClosed(event);
        }
    }

    /**
     * Every public open overload ends in internalOpenForm with the object name, mode, id and
     * context bundled into FormOpenParams.
     */
    public void openForm(ObjectSchema objectSchema, FormMode mode, int id, FormContext context) {
        internalOpenForm(new FormOpenParams(objectSchema.getName(), mode, id, context));
    }

    public void openForm(String objectName, FormMode mode, int id, FormContext context) {
        internalOpenForm(new FormOpenParams(objectName, mode, id, context));
    }

    public void openForm(String objectName, int id, FormContext context) {
        openForm(objectName, FormMode.FORM, id, context);
    }

    /**
     * Static shortcuts go through the shared instance; overloads without an id pass 0, which the
     * key treats as having no id for non-persistent objects.
     */
    public static void open(String object, FormContext context) {
        self().openForm(object, context);
    }

    public static void open(String object, int id, FormContext context) {
        self().openForm(object, id, context);
    }

    /**
     * Links the context to the parent form and stores the id in it, so the new form sees the id
     * through its context as well as through the key.
     */
    public static void open(String object, int id, Form parent) {
        FormContext context = new FormContext(parent).linkToParent();
        context.setId(id);
        FormManager.self().openForm(object, id, context);
    }

    public static void open(String object, Form parent) {
        FormContext context = new FormContext(parent).linkToParent();
        open(object, context);
    }

    public void openForm(String objectName, FormContext context) {
        openForm(objectName, 0, context);
    }

    /**
     * The configurator receives an empty context for the caller and returns the context to open,
     * so it can add parameters. The form name is the table name resolved from the meta through the
     * configuration.
     */
    public static void openNewObjectForm(ObjectMeta<?> meta, FormParent caller, UnaryOperator<ObjectFormContext> configurator) {
        ObjectFormContext context = configurator.apply(ObjectFormContext.emptyContext(caller));

        String objectName = App.conf().getDbMeta(meta).tableName();
        FormManager.self().openForm(objectName, FormMode.FORM, context);
    }

    public static void openNewObjectForm(ObjectMeta<?> meta, FormParent caller) {
        openNewObjectForm(meta, caller, fc -> fc);
    }

    /**
     * Opens the form of an existing object, taking the form name from the table name of the
     * object's meta.
     */
    public static <M extends IdObj> void openObjectForm(M obj, FormParent caller) {
        ObjectFormContext context = ObjectFormContext.context(obj, caller);

        String objectName = App.conf().getDbMeta(obj.meta()).tableName();
        FormManager.self().openForm(objectName, FormMode.FORM, context);
    }

    /**
     * Same as the two-argument variant, but sets one extra parameter on the context before
     * opening.
     */
    public static <M extends IdObj>void openObjectForm(M obj, FormParent caller, String key, Object value) {
        ObjectFormContext context = ObjectFormContext.context(obj, caller);
        context.setParam(key, value);

        String objectName = App.conf().getDbMeta(obj.meta()).tableName();
        FormManager.self().openForm(objectName, FormMode.FORM, context);
    }

    /**
     * Clears the document from the context once the open returns, so a context reused by the
     * caller no longer carries it.
     */
    public void openFormWithDocument(String objectName, FormContext context) {
        openForm(objectName, 0, context);
        context.setDocument(null);
    }

    /**
     * The steps run in a fixed order: rename, then connection and id defaults, then the
     * interceptor, then key and reuse check, then frame, build, registration and display. Cursor
     * changes wrap the display part, and the frame field is cleared at the end.
     */
    private void internalOpenForm(FormOpenParams params) {

        // Catalog requests for traveler_order are redirected to the order object when any of the
        // three license or feature checks passes. The key and every later step use the new name.
        if ("traveler_order".equals(params.objName) && params.mode == FormMode.CATALOG
                && (AppCore.hasPaidLicense() || !AppCore.isLicensed() ||
                AppCore.features(TourfxFeature.NewOrderCatalog))) {
            params = new FormOpenParams("order", params.mode, params.id, params.context);
        }

        FormContext context = params.context;
        // A new form opened from a form inherits that form's connection when none was given;
        // setupContextAndConnection later decides which form owns it.
        if (context.getConn() == null && (context.getCaller() instanceof Form)) {
            context.setConn(((Form) context.getCaller()).conn());
        }

        // An id already in the context wins; the explicit id is copied in only when the context
        // has none.
        if (context.getId() == 0 && params.id != 0) {
            context.setId(params.id);
        }

        // The interceptor runs after these defaults and may return different params, including a
        // different context, which all later steps use.
        if (openFormInterceptor != null) {
            params = openFormInterceptor.handleFormOpenParams(params);
        }

        // Chosen before any new frame exists, so the wait cursor goes on the window the user is
        // working in.
        AbstractForm visibleWindow = getVisibleWindow(params.context);
        // The selection flag is part of the key, so a catalog opened for selection and the same
        // catalog opened for browsing are separate entries.
        FormKey key = getFormKey(params.mode, params.objName, params.id, params.context.isFormOpenedForSelecting());
        AbstractForm form;
        // A reused form skips frame choice, construction and registration; it is only resized and
        // shown again.
        if (isFormAlreadyOpened(key)) {
            form = openedForms.get(key);
        } else {
            // setFrame must run before getForm because the form is built while the frame field
            // holds the chosen frame. getCustomForm may still replace that frame when the
            // registered FormInfo names an interface type.
            setFrame(key, params.context);
            form = getForm(key, params.context);
            registerForm(form, key);
            linkModalForms(params.context, form);
        }
        // Fast forms get no wait cursor; the default cursor is restored at the end in every case.
        if (!(form instanceof FastForm)) {
            showWaitCursor(visibleWindow);
        }
        if (form != null) {
            // Bounds are restored before showing, so the window first appears at its saved size
            // and position.
            restoreFormSize(form);

            if (form instanceof Form) {
                ((Form) form).fireFormCreated();
            }
            showForm(form, params.context);

            lastOpenedForm = form;
            // Resize support through the glass pane is registered for dialog frames only in the
            // dev configuration.
            if (Configuration.dev() && frame instanceof DialogFrame) {
                ResizeGlassPane.registerFrame((DialogFrame) frame);
            }
        } else if (frame instanceof TabFrame) {
            // No form could be built, so the TabFrame chosen for it is removed from the form pane.
            getFormPane().remove((JPanel) frame);
        }
        // Cleared so that a later open, or a getFrame call, does not see this open's frame.
        frame = null;
        showDefaultCursor(visibleWindow);
    }

    /**
     * Names the component after its storage name, because restoreFormSize reads
     * component.getName() to find the bounds file.
     */
    private void setFormComponentName(AbstractForm form) {
        if (form == null) {
            return;
        }
        Component component = form.getComponent();
        if (component != null) {
            component.setName(getFormName(form));
        }
    }

    /**
     * The modal parent of a child opened from document tables is the form that owns the caller. It
     * is taken directly from a DocumentTableFramework. For a DocumentTable, the open DocumentForms
     * are searched and the first one that owns the table is used. If no form owns the table, no
     * modal parent is set.
     */
    private void linkModalForms(FormContext context, AbstractForm form) {
        if (isChildOpeningFromParent(context)) {
            if (context.getCaller() instanceof DocumentTableFramework) {
                ((Form) form).setModalParentForm((Form) ((DocumentTableFramework) context.getCaller()).getForm());
            } else if (context.getCaller() instanceof DocumentTable) {
                DocumentForm parentForm = null;
                for (AbstractForm openedForm : getOpenedForms()) {
                    if (openedForm instanceof DocumentForm) {
                        if (((DocumentForm) openedForm).ownsTable((DocumentTable) context.getCaller())) {
                            parentForm = (DocumentForm) openedForm;
                            break;
                        }
                    }
                }
                if (parentForm != null) {
                    ((Form) form).setModalParentForm(parentForm);
                }
            }
        }
    }

    /**
     * True for a DocumentTableFramework caller or a context marked as a child.
     */
    private boolean isChildOpeningFromParent(FormContext context) {
        if (context.getCaller() instanceof DocumentTableFramework || context.isChild()) {
            return true;
        }
        return false;
    }

    private void showDefaultCursor(AbstractForm form) {
        SwingUtils.showDefaultCursor(form);
    }

    private void showWaitCursor(AbstractForm form) {
        SwingUtils.showWaitCursor(form);
    }

    /**
     * Prefers the caller form when its component is visible. Otherwise it takes the active
     * registered form, but a caller whose component is a TabFrame still wins even when hidden.
     */
    private AbstractForm getVisibleWindow(FormContext context) {
        if ((context.getCaller() instanceof AbstractForm)
                && ((AbstractForm) context.getCaller()).getComponent().isVisible()) {
            return (AbstractForm) context.getCaller();
        }

        AbstractForm visibleWindow = getCurrentVisibleFrame();
        if ((context.getCaller() instanceof AbstractForm)
                && ((AbstractForm) context.getCaller()).getComponent() instanceof TabFrame) {
            visibleWindow = (AbstractForm) context.getCaller();
        }
        return visibleWindow;
    }

    public void setFrame(Frame frame) {
        this.frame = frame;
    }


    /**
     * Chooses the parent and frame type for a new form. The parent is the caller's top-level
     * window when the forms are linked, else the main form's component. A DialogFrame parent
     * always gives a dialog. The startup names get a MainFrame, and a frame-mode parameter decides
     * next. A catalog not opened for selection and not registered as sdi, or a view with mdi mode,
     * gets a tab. Everything else gets a dialog. Example: a catalog opened for selection from a
     * tab frame falls through to a DialogFrame.
     */
    private void setFrame(FormKey key, FormContext context) {
        String name = key.object;
        FormMode mode = key.mode;
        Object parentObject = null;
        Object parentFrame = getParentFrame(context);
        if (makeLinkBetweenForms(name, context)) {
            parentObject = parentFrame;
        } else {
            AbstractMainForm mainForm = getMainForm();
            if (mainForm != null) {
                parentObject = (Object) mainForm.getComponent();
            }
        }
        if (parentFrame instanceof DialogFrame) {
            frame = new DialogFrame(parentObject);
        } else {
            String frameMode = null;
            if (context.containsParam("frame-mode")) {
                frameMode = (String) context.getParam("frame-mode");
            }
            String frameType = "";
            // Uses the flat key because customForms entries carry no id or selection flag.
            FormInfo arr = customForms.get(key.flat());
            if (arr != null && arr.intf != null) {
                frameType = arr.intf;
            }
            // These startup forms get their own main frame whatever their mode or parameters.
            if (StringUtils.notEmpty(name) && Util.in(name,
                    "login", "db_setup", "backup_config", "first_run", "camp_first_run")) {
                frame = new MainFrame();
            } else if (frameMode != null) {
                setFrame(frameMode, parentObject);
            } else if ((mode == FormMode.CATALOG && !context.isFormOpenedForSelecting()
                    && !"sdi".equals(frameType)) ||
                    (Schema.view.get(name) != null && "mdi".equalsIgnoreCase(Schema.view.get(name).getMode()))) {
                frame = new TabFrame(formPane);
            } else {
                frame = new DialogFrame(parentObject);
            }
        }
    }

    /**
     * Forms are linked for child opens, for an explicit link to the parent, or when an
     * OldDocumentForm opens a custom object.
     */
    private boolean makeLinkBetweenForms(String object, FormContext context) {
        return isChildOpeningFromParent(context) || context.hasLinkToParent()
                || ((context.getCaller() instanceof OldDocumentForm) && SchemaUtils.isCustom(object));
    }

    /**
     * With "sdi", a dialog is created when the parent is an AWT Dialog or Frame; for any other
     * parent the frame field is left as it was. Any other value, including null, gives a tab in
     * the form pane.
     */
    private void setFrame(String frameType, Object parentObject) {
        if ("sdi".equals(frameType)) {
            if (parentObject instanceof Dialog) {
                frame = new DialogFrame(parentObject);
            } else if (parentObject instanceof java.awt.Frame) {
                frame = new DialogFrame(parentObject);
            }
        } else {
            frame = new TabFrame(formPane);
        }
    }

    /**
     * Turns the caller into its top-level window. Forms go through their component, reference
     * fields through their enclosing form, and table frameworks through their form's component.
     * Any resulting Component is then replaced by its frame, while a non-component caller is
     * returned as it is.
     */
    private Object getParentFrame(FormContext context) {
        Object caller = context.getCaller();
        Object parent = caller;
        if (caller instanceof AbstractForm) {
            parent = ((AbstractForm) caller).getComponent();
        } else if (caller instanceof ReferenceField) {
            parent = Swing.getForm((Component) caller);
        } else if (caller instanceof TableFramework) {
            parent = ((TableFramework) caller).getForm().getComponent();
        }
        if (parent instanceof Component) {
            parent = Swing.getFrame((Component) parent);
        }
        return parent;
    }

    /**
     * An OldDocumentForm is shown and de-iconified, and then a fresh FormContext bound to the form
     * and its own connection receives all parameters of the opening context. For an
     * OldCatalogForm, focus is set by a one-shot 1 ms Timer so it runs on a later event-dispatch
     * pass, after the window is shown.
     */
    private void showForm(final AbstractForm form, FormContext context) {
        if (form instanceof OldDocumentForm) {
            form.setVisible(true);
            if (form.getState() == java.awt.Frame.ICONIFIED) {
                form.setState(java.awt.Frame.NORMAL);
            }
            new FormContext(form, ((OldDocumentForm) form).conn()).addParams(context.getAllParams());
        } else if (form instanceof OldCatalogForm) {
            form.setVisible(true);
            Timer t = new Timer(1, evn -> {
                ((Timer) evn.getSource()).stop();
                ((OldCatalogForm) form).setFocusOfOpenedForm();
            });
            t.start();


        } else {
            form.setVisible(true);
        }
    }

    /**
     * Null forms are ignored, and a form already stored under any key is not added again. When the
     * key is taken, nextInstance is applied until a free key is found, so a second copy of a
     * multi-instance form gets its own entry.
     */
    private void registerForm(AbstractForm form, FormKey key) {
        if (form == null) {
            return;
        }

        FormKey theKey = key;
        if (!openedForms.containsValue(form)) {
            while (openedForms.containsKey(theKey)) {
                theKey = theKey.nextInstance();
            }
            openedForms.put(theKey, form);

            if (form instanceof FormListener && !formListeners.contains(form)) {
                formListeners.add((FormListener) form);
            }
        }
    }

    /**
     * Bounds are saved first, while the component still exists. The key is found by identity, and
     * the first match is removed. Connection release is deferred 500 ms through Swing.runIn after
     * the form is marked detached. Child forms are unregistered last, recursively.
     */
    public void unregisterForm(AbstractForm form) {
        saveFormSize(form);
        FormKey oForm = null;
        for (Map.Entry entry: openedForms.entrySet()) {
            if (entry.getValue() == form) {
                oForm = (FormKey) entry.getKey();
                break;
            }
        }

        if (oForm != null) {
            openedForms.remove(oForm);
        }
        if (form instanceof FormListener) {
            removeFormListener((FormListener)form);
        }
        if (form instanceof Form) {
            ((Form) form).markDetached();
            Swing.runIn(500, () -> detachConnection((Form) form));
        }

        unregisterChildForms(form);
    }

    /**
     * Only the owning form acts. If other registered forms share its connection, one of them,
     * picked in no fixed order from a hash set, becomes owner and the connection stays open.
     * Otherwise the connection is closed. Because this runs 500 ms after unregistering, forms
     * registered meanwhile count as sharers.
     */
    private void detachConnection(Form form) {
        if (!form.isConnectionOwner()) {
            return;
        }

        Set<Form> otherForms = getFormsHavingTheSameConnection(form);

        if (otherForms.isEmpty()) {
            Conn.close(form.conn());
        } else {
            otherForms.iterator().next().assignConnectionOwnership();
        }

        ((Form) form).detachConnection();
    }

    /**
     * Connections are compared by identity; a form without a connection shares with no one.
     */
    private Set<Form> getFormsHavingTheSameConnection(Form form) {
        if (form.conn() == null) {
            return Collections.emptySet();
        }

        Set<Form> otherForms = Sets.newHashSet();
        for (AbstractForm openedForm: openedForms.values()) {
            if (!(openedForm instanceof Form)) {
                continue;
            }

            Form sameConnectionForm = (Form) openedForm;
            if (sameConnectionForm != form && sameConnectionForm.conn() == form.conn()) {
                otherForms.add(sameConnectionForm);
            }
        }

        return otherForms;
    }

    /**
     * A child is a registered form whose component's parent is this form's component. Children are
     * collected first and unregistered afterwards, so the map is not changed while its entries are
     * being walked. Each recursive call then handles its own children.
     */
    private void unregisterChildForms(AbstractForm form) {
        List<AbstractForm> children = new ArrayList<AbstractForm>();
        for (Map.Entry entry: openedForms.entrySet()) {
            AbstractForm value = (AbstractForm) entry.getValue();
            if (value.getComponent().getParent() == form.getComponent()) {
                children.add(value);
            }
        }
        for (AbstractForm child: children) {
            unregisterForm(child);
        }
    }

    /**
     * Returns the first active form in registration order. The main form is skipped unless it is
     * the only open form. An active OldCatalogForm does not stop the scan, so a later active form
     * replaces it. With no active form, it falls back to the form behind the selected
     * MinimizedForm tab.
     */
    public AbstractForm getCurrentVisibleFrame() {
        AbstractForm stackForm = null;
        for (AbstractForm form : getOpenedForms()) {
            if (form.isActive()) {
                if ((form instanceof AbstractMainForm) && getOpenedForms().size() == 1) {
                    stackForm = form;
                } else if (form instanceof AbstractMainForm) {
                    continue;
                } else {
                    stackForm = form;
                }
                if (!(form instanceof OldCatalogForm)) {
                    break;
                }
            }
        }
        if (stackForm == null && formPane != null) {
            Component component = formPane.getSelectedComponent();
            if (component != null && component instanceof MinimizedForm) {
                stackForm = ((MinimizedForm) component).getForm();
            }
        }
        return stackForm;
    }

    /**
     * Builds an instance of the registered class, given either as a class name or a Class.
     * ObjectForm subclasses are checked first and built with ObjectFormParams. ObjectCatalogForm
     * subclasses are built with the configuration and a catalog context, and other classes with
     * their no-arg constructor. Loading or access failures show an error and give null. A missing
     * or throwing constructor only prints the cause, so null is returned. Unregistered login,
     * unless noLogin holds, and settings are built directly. Form results receive the object name.
     */
    private Object getCustomForm(FormKey key, FormContext context) {
        Object object = null;
        String name = key.object;
        if (customForms.containsKey(key)) {
            try {
                FormInfo arr = customForms.get(key);
                if (arr.intf != null) {
                    // A registered interface type replaces the frame chosen earlier, using the
                    // caller's top-level window as parent.
                    setFrame(arr.intf, getParentFrame(context));
                }

                Object obj = arr.clazz;
                Class<?> cl = null;
                if (obj instanceof String) {
                    cl = Class.forName((String) obj);
                } else if (obj instanceof Class) {
                    cl = (Class<?>) obj;
                }

                if (cl != null) {
                    boolean catalog = ObjectCatalogForm.class.isAssignableFrom(cl);
                    boolean obj1 = core.forms.ObjectForm.class.isAssignableFrom(cl);

                    if (!obj1 && !catalog) {
                        object = cl.newInstance();
                    } else if (obj1) {
                        ObjectFormContext ofc = asObjectFormContext(context);
                        ObjectFormParams params = new ObjectFormParams<>(App.conf(), AppCore.app().getCachedListProvider(), ofc);
                        object = cl.getDeclaredConstructor(ObjectFormParams.class).newInstance(params);
                    } else {
                        ObjectCatalogContext ofc = asObjectCatalogContext(context);
                        object = cl.getDeclaredConstructor(DbMetaProvider.class, ObjectCatalogContext.class).newInstance(App.conf(), ofc);
                    }
                }
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                Messenger.error("Ошибка загрузки класса формы документа!");
                log.error(e.getMessage());
                object = null;
            } catch (NoSuchMethodException | InvocationTargetException e) {
                (e.getCause() != null ? e.getCause() : e).printStackTrace();
            }
        } else if ("login".equals(name)) {
            if (!LoginForm.noLogin()) {
                object = new LoginForm();
            }
        } else if ("settings".equals(name)) {
            object = new SettingsForm();
        }

        if (object instanceof Form) {
            ((Form) object).setObjectName(name);
        }
        return object;
    }

    /**
     * A plain context becomes a reference context with an empty guid and meta but the context's
     * id. Its caller is cast to FormParent, which throws ClassCastException for any other caller.
     */
    private ObjectFormContext asObjectFormContext(FormContext context) {
        if (context instanceof ObjectFormContext) {
            return (ObjectFormContext) context;
        }
        return ObjectFormContext.refContext(Obj.ref(Guid.empty(), context.getId(), ObjectMeta.empty()), (FormParent) context.getCaller());
    }

    /**
     * A plain context is rebuilt with its selection mode and all of its parameters.
     */
    private ObjectCatalogContext asObjectCatalogContext(FormContext context) {
        if (context instanceof ObjectCatalogContext) {
            return (ObjectCatalogContext) context;
        }
        SelectionMode mode = context.selectionMode();
        Map<String, Object> params = context.getAllParams();

        return ObjectCatalogContext.create((FormParent) context.getCaller(), mode).withParams(params);
    }

    /**
     * In CATALOG mode a registered CatalogForm or OldCatalogForm is created for the object with id
     * 0, and another Form through createForm. After an SQLException a CatalogForm is still
     * returned, while an OldCatalogForm gives null. Without a registration, a default catalog is
     * built when the schema knows the object. In FORM mode an ObjectForm is created with the key's
     * id, with null read as 0. An SQL failure gives null, and the default document form needs the
     * object in the schema or an object-schema parameter. Other modes give null.
     */
    private AbstractForm getForm(FormKey key, FormContext context) {
        AbstractForm resultForm = null;
        switch (key.mode) {
            case CATALOG: {
                Object objForm = getCustomForm(key.flat(), context);
                if (objForm != null) {
                    if (objForm instanceof CatalogForm) {
                        try {
                            setupContextAndConnection(objForm, context);
                            ((CatalogForm) objForm).createForm(key.object, 0);
                        } catch (SQLException e) {
                            Log.write(e);
                        }
                        resultForm = (AbstractForm) objForm;
                    } else if (objForm instanceof OldCatalogForm) {
                        setupContextAndConnection(objForm, context);
                        try {
                            ((OldCatalogForm) objForm).createForm(key.object, 0);
                            resultForm = (OldCatalogForm) objForm;
                        } catch (SQLException e) {
                            Log.write(e);
                        }
                    } else if (objForm instanceof Form) {
                        setupContextAndConnection(objForm, context);
                        ((Form) objForm).createForm();
                        resultForm = (Form)objForm;
                    }
                } else if (DataSchema.self().hasObject(key.object)) {
                    resultForm = getDefaultCatalogForm(key.object, context);
                }
                break;
            }
            case FORM: {
                AbstractForm objForm = (AbstractForm) getCustomForm(key.flat(), context);
                // Context and connection are set before creation, so createForm can query through
                // the form's connection.
                setupContextAndConnection(objForm, context);
                if (objForm instanceof ObjectForm) {
                    ObjectForm form = (ObjectForm) objForm;
                    try {
                        int id = (key.id == null) ? 0 : key.id;
                        form.createForm(key.object, id);
                        resultForm = (AbstractForm) form;
                    } catch (SQLException e) {
                        Log.handleException(log, e);
                        resultForm = null;
                    }
                } else if (objForm != null) {
                    if (objForm instanceof Form) {
                        ((Form) objForm).createForm();
                    }
                    resultForm = objForm;
                } else if (DataSchema.self().hasObject(key.object) || context.containsParam("object-schema")) {
                    resultForm = getDefaultDocumentForm(key.object, (key.id == null) ? 0 : key.id, context);
                }
                break;
            }
            default:
                resultForm = null;
                break;
        }

        // Naming here happens before restoreFormSize in internalOpenForm, so saved bounds are
        // found on first display.
        if (resultForm instanceof Form) {
            setFormComponentName(resultForm);
        }
        if (resultForm instanceof ObjectForm) {
            ((ObjectForm)resultForm).applyRestrictions();
        }

        return resultForm;
    }

    /**
     * Gives the form its context and a connection. With a context connection, the form becomes
     * owner only if no other registered form already owns that same connection. Without one, a new
     * pooled connection is created and owned by this form. Forms that accept a model receive the
     * context's "model" parameter if present.
     */
    private void setupContextAndConnection(Object objForm, FormContext context) {
        if (objForm instanceof Form) {
            Form form = ((Form) objForm);
            form.setFormContext(context);
            Conn conn = context.getConn();
            boolean connectionExists = false;
            if (conn != null) {
                for (AbstractForm openedForm: openedForms.values()) {
                    if (!(openedForm instanceof Form)) {
                        continue;
                    }

                    Form openedSqlForm = (Form) openedForm;
                    if (objForm != openedSqlForm && openedSqlForm.conn() == conn && openedSqlForm.isConnectionOwner()) {
                        connectionExists = true;
                        break;
                    }
                }
            } else {
                conn = Conn.createPooled();
            }

            form.setConnection(conn);
            if (!connectionExists) {
                form.assignConnectionOwnership();
            }

            if (form instanceof Form.WithModel) {
                context.param("model").ifPresent(((Form.WithModel) form)::setModel);
            }
        }
    }

    /**
     * A form is reused only when its registration or its key marks it single-instance and the
     * exact key is already open; otherwise a new instance is opened beside the existing one.
     */
    private boolean isFormAlreadyOpened(FormKey key) {
        FormInfo arr = customForms.get(key);
        boolean singleInstance = (arr != null && arr.singleInstance) || key.oneInstanceOnly();
        return singleInstance && openedForms.containsKey(key);
    }

    /**
     * The lanbevio check selects the old catalog class. An SQLException is logged and the
     * half-built form is still returned.
     */
    private AbstractForm getDefaultCatalogForm(String objectName, FormContext context) {
        ObjectForm form = AppCore.lanbevio() ? new OldCatalogForm() : new CatalogForm();
        AbstractForm resultForm;
        try {
            setupContextAndConnection(form, context);
            form.createForm(objectName, 0);
        } catch (SQLException e) {
            Log.handleException(log, e);
        }
        resultForm = (AbstractForm) form;

        return resultForm;
    }

    /**
     * Generic document form for schema objects without a registered class: an OldDocumentForm
     * whose listener and control hooks do nothing. Creation failures are printed and the form is
     * still returned.
     */
    private AbstractForm getDefaultDocumentForm(String objectName, int id, FormContext context) {
        ObjectForm objForm = new OldDocumentForm() {

            @Override
            protected void removeListeners() {}
            @Override
            protected void initControls() {}
            @Override
            protected void updateControls() {}
        };
        AbstractForm resultForm;
        try {
            setupContextAndConnection(objForm, context);
            objForm.createForm(objectName, id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        resultForm = (AbstractForm) objForm;

        return resultForm;
    }

    public void addFormListener(FormListener listener) {
        if (!formListeners.contains(listener)) {
            formListeners.add(listener);
        }
    }

    public void removeFormListener(FormListener listener) {
        formListeners.remove(listener);
    }

    public boolean saveAndCloseForms() {
        return saveAndCloseForms(false);
    }

    /**
     * Walks a snapshot in opening order. Document forms that can save try to save and close;
     * others discard their changes and close. result turns false after a failed save, and without
     * forced the loop stops there, leaving the remaining forms open. Catalogs and all other forms
     * are simply closed.
     */
    public boolean saveAndCloseForms(boolean forced) {
        boolean result = true;
        AbstractMainForm mainForm = getMainForm();
        for (AbstractForm form : new ArrayList<AbstractForm>(self.getOpenedForms())) {
            if (form instanceof OldDocumentForm) {
                OldDocumentForm documentForm = (OldDocumentForm) form;
                if (documentForm.canSave()) {
                    result = result && documentForm.trySaveAndClose();
                } else {
                    documentForm.discardChangesAndClose();
                }
                if (!result && !forced) {
                    break;
                }
            } else if (form instanceof DocumentForm) {
                DocumentForm documentForm = (DocumentForm) form;
                if (documentForm.canSave()) {
                    result = result && documentForm.trySaveAndClose();
                } else {
                    documentForm.discardAndClose();
                }
                if (!result && !forced) {
                    break;
                }
            } else if (form instanceof OldCatalogForm) {
                form.close();
            } else if (form instanceof CatalogForm) {
                form.close();
            } else {
                form.close();
            }
        }
        // The main form's bounds are saved and it is hidden and unregistered only when every save
        // succeeded or the close is forced.
        if ((result || forced) && mainForm != null) {
            saveFormSize(mainForm);
            if (mainForm.isVisible()) {
                mainForm.setVisible(false);
            }
            self.unregisterForm(mainForm);
        }
        return result;
    }

    public AbstractForm getLastOpenedForm() {
        return lastOpenedForm;
    }

    /**
     * Stores the form under the fixed main key so getMainForm can find it; registerForm ignores a
     * form that is already registered.
     */
    public void registerMainForm(ObjectForm form) {
        registerForm((AbstractForm) form, MAIN_FORM_KEY);
    }

    /**
     * Returns null when no main form has been registered.
     */
    public AbstractMainForm getMainForm() {
        return (AbstractMainForm) openedForms.get(MAIN_FORM_KEY);
    }

    public Frame getFrame() {
        return frame;
    }

    public JTabbedPane getFormPane() {
        return formPane;
    }

    public void setFormPane(final JideTabbedPane formPane) {
        this.formPane = formPane;
    }

    /**
     * Needs setFormPane first. A click on a MinimizedForm tab restores that form, and clicks
     * outside any tab (index -1) are ignored. The cast assumes the pane's UI is a
     * BasicJideTabbedPaneUI.
     */
    public void installTabListener() {
        formPane.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent evt) {
                BasicJideTabbedPaneUI ui = (BasicJideTabbedPaneUI) formPane.getUI();
                int tabNumber = ui.getTabAtLocation(evt.getX(), evt.getY());
                if (tabNumber == -1) {
                    return;
                }
                Component tab = formPane.getComponentAt(tabNumber);
                if (tab instanceof MinimizedForm) {
                    MinimizedForm minimizedForm = (MinimizedForm) tab;
                    evt.consume();
                    maximize(tabNumber, minimizedForm);
                }
            }
        });
    }

    /**
     * Разворачиваем форму из свернутого состояния
     */
    public void maximize(int tabNumber, MinimizedForm minimizedForm) {
        // Does nothing for index -1 or a form that is already visible; the tab is removed before
        // the form is shown again.
        if (tabNumber == -1 || minimizedForm.getForm().isVisible()) {
            return;
        }
        formPane.removeTabAt(tabNumber);
        Swing.showWaitCursor(formPane);
        minimizedForm.getForm().setVisible(true);
        Swing.showDefaultCursor(formPane);
    }

    /**
     * For a document or fast form, brings forward the first open FastCatalogForm with the same
     * object name. Other form types or no matching catalog do nothing.
     */
    public void moveToCatalog(AbstractForm form) {
        Optional<String> optionalObject = Optional.empty();
        if (form instanceof DocumentForm) {
            optionalObject = Optional.of(((DocumentForm)form).getObjectName());
        } else if (form instanceof FastForm) {
            optionalObject = Optional.of(((FastForm)form).getObjectName());
        }

        optionalObject.ifPresent(object -> {
            AbstractForm catalogForm = null;
            for (AbstractForm openedForm: getOpenedForms()) {
                if (openedForm instanceof FastCatalogForm && object.equals(((FastCatalogForm) openedForm).getObjectName())) {
                    catalogForm = openedForm;
                    break;
                }
            }
            if (catalogForm != null) {
                catalogForm.setVisible(true);
            }
        });
    }

    public void openForm(String objectName) {
        openForm(objectName, 0, new FormContext());
    }

    public void openForm(String objectName, FormMode mode, FormContext context) {
        openForm(objectName, mode, 0, context);
    }

    /**
     * Only clears the last-opened reference; the registry is left unchanged.
     */
    public void detach(AbstractForm form) {
        if (lastOpenedForm == form) {
            lastOpenedForm = null;
        }
    }

    public void restoreMainFormSize(AbstractMainForm form) {
        restoreFormSize(form);
    }

    /**
     * Skips tab frames and unnamed components. If dataDir/session/<name>.xml exists, bounds are
     * restored through session storage and the form is notified. Otherwise Form and main forms get
     * minimum size and a centered location. An IOException is logged.
     */
    private void restoreFormSize(AbstractForm form) {
        try {
            Component component = form.getComponent();
            if (component != null && !(component instanceof TabFrame)) {
                String formName = component.getName();
                if (formName != null) {
                    String fileName = getStorageFileName(formName);
                    File file = new File(AppParams.dataDir(), SESSION_STORAGE_PATH + "/" + fileName);
                    if (file.exists()) {
                        sessionStorage.restore(component, fileName);
                        form.formBoundsRestored();
                    } else {
                        if (form instanceof Form) {
                            ((Form) form).setMinDimensionsAndCenteredLocation();
                        } else if (form instanceof AbstractMainForm) {
                            ((AbstractMainForm) form).setMinDimensionsAndCenteredLocation();
                        }
                    }
                }
            }
        } catch (IOException e) {
            Log.write(e);
        }
    }

    /**
     * Skips null forms and forms that suppress bounds saving. Tab frames and forms without a
     * storage name are not saved. The component is named first, so forms never named before are
     * saved under the same name restoreFormSize later reads.
     */
    public void saveFormSize(AbstractForm form) {
        if (form == null || form.suppressBoundsSaving()) {
            return;
        }
        try {
            Component component = form.getComponent();
            String formName = getFormName(form);
            if (component != null && !(component instanceof TabFrame) && formName != null) {
                //setting name for new forms
                component.setName(formName);
                String fileName = getStorageFileName(formName);
                sessionStorage.save(component, fileName);
            }
        } catch (IOException e) {
            Log.write(e);
        }
    }

    /**
     * Example: a Form with object name "client" is "client_catalog" for any of the four catalog
     * types and "client_form" otherwise. A main form that is not a Form is "main_form", and other
     * types give null, so they are never saved.
     */
    private String getFormName(AbstractForm form) {
        String formName = null;

        if (form instanceof Form) {
            StringBuilder sb = new StringBuilder();
            sb.append(((Form)form).getObjectName());
            if (form instanceof OldCatalogForm || form instanceof CatalogForm
                    || form instanceof FastCatalogForm || form instanceof ObjectCatalogForm) {
                sb.append("_catalog");
            } else {
                sb.append("_form");
            }
            formName = sb.toString();
        } else if (form instanceof AbstractMainForm) {
            formName = "main_form";
        }
        return formName;
    }

    /**
     * Example: "client_form" becomes "client_form.xml" inside the session directory.
     */
    private String getStorageFileName(String formName) {
        return formName + ".xml";
    }

    public void openDocumentForm(String objectName, int id, Object caller, Conn conn) {
        openForm(objectName, FormMode.FORM, id, new FormContext(caller, conn));
    }

    /**
     * The child and dependent-save flags make linkModalForms and makeLinkBetweenForms treat the
     * new form as a child of the caller.
     */
    public void openChildDocumentForm(Document document, OpenedFormListener caller, Conn conn) {
        openForm(document.getName(), FormMode.FORM,
                new FormContext(caller, conn, document).setChild().setDependentSave());
    }

    public void setOpenFormInterceptor(OpenFormInterceptor openFormInterceptor) {
        this.openFormInterceptor = openFormInterceptor;
    }

    public static void openCatalog(String object, FormContext context) {
        self().openForm(object, FormMode.CATALOG, context);
    }

    /**
     * The caller goes into the context as the "model" parameter, which setupContextAndConnection
     * passes to forms that accept a model.
     */
    public static void open(String object, Form parent, Object caller) {
        open(object, FormContext.of(parent, "model", caller));
    }

    public static void open(String object, Form parent, String field, Object caller) {
        open(object, FormContext.of(parent, field, caller));
    }

    /**
     * Wraps parent and caller in a fast-form context and opens the object with the caller's id.
     */
    public static <B extends HasId, T> void openFast(String object, B caller, Form parent) {
        FastFormContext parentContext = FastFormContext.baseContext(parent, caller);
        open(object, caller.getId(), parentContext);
    }

    public static void open(String object) {
        open(object, new FormContext());
    }

    public static void open(String object, int id) {
        open(object, id, new FormContext());
    }

    /**
     * Streams over a snapshot of open forms, keeping only Form instances before the predicate is
     * applied.
     */
    public static Stream<Form> find(Predicate<Form> formPredicate) {
        return FormManager.self().getOpenedForms().stream()
                .filter(form -> form instanceof Form)
                .map(form -> (Form)form)
                .filter(formPredicate);
    }

    /**
     * The unchecked cast follows the isInstance filter, so each element really is a formClass
     * instance.
     */
    public static <T extends Form> Stream<T> find(Class<T> formClass) {
        return FormManager.self().getOpenedForms().stream()
                .filter(formClass::isInstance)
                .map(form -> (T)form);
    }

    /**
     * True when any open form is an instance of the class, subclasses included.
     */
    public static boolean isOpen(Class formClass) {
        return find(formClass).findAny().isPresent();
    }

    /**
     * Opens the catalog for selection, with "id" as the selected field and the object name as the
     * selected object.
     */
    public static void openSelectCatalog(String object, Object caller) {

        FormContext context = new FormContext(caller);
        context.setSelectedField("id");
        context.setSelectedObject(object);

        openCatalog(object, context);
    }
}
