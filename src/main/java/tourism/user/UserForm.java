/*
 * Edits one user account in a Swing form. It first loads offices and legal entities into combo
 * boxes, then fills the fields from either a base or a full user record, and rebuilds a FullUser
 * from the fields on save. Main role, extra roles, lock state and access restrictions are held
 * partly in controls and partly in the otherRoles list and the locked flag, which the pop-up
 * editors and lock buttons change and getData reads back. The layout and the set of editable
 * controls depend on single-user mode and on whether the current user is an administrator.
 * Passwords are decrypted for display and encrypted again when the record is built.
 */
package tourism.user;

import beans.field.DateField;

import bl.BL;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import common.beans.InputVerifier;
import common.beans.RequiredField;
import common.beans.VerifiedField;
import common.db.Conn;
import common.swing.component.MyButton;
import common.swing.component.MyCheckbox;
import common.swing.component.MyLabel;
import common.swing.component.MyLinkButton;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.field.MyTextField;
import common.swing.component.field.PasswordField;
import common.swing.form.FormBuilder;
import common.swing.quickedit.QuickEdit;
import common.swing.util.Swing;

import core.AppCore;
import core.forms.FastForm;
import core.model.Role;

import dao.Dao;

import java.awt.Font;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import tourism.Dict;
import tourism.dao.FullUserDao;
import tourism.dao.LegalEntityDao;
import tourism.dao.OfficeDao;
import tourism.dao.UserDao;
import tourism.model.LegalEntityBase;
import tourism.model.Office;
import tourism.model.OrderAccess;
import tourism.user.model.BaseUser;
import tourism.user.model.FullUser;
import tourism.user.model.UserRestrictions;

import util.Log;
import util.Messenger;
import util.StringEncrypter;
import util.UserPasswordEncrypter;
import util.decliner.Case;
import util.decliner.Decliner;

public class UserForm extends FastForm.WithBase<BaseUser, FullUser, UserForm.ListData> {

    MyTextField name = MyTextField.create().ru().maxLength(63);
    PasswordField password = new PasswordField();
    /**
     * Selecting a main role drops that role from otherRoles, so the main role is never counted
     * twice in the label or the chooser.
     */
    MyCombobox<Role> mainRole = MyCombobox.of(Role.values()).onSelect(this::removeMainRoleFromOthers);
    MyLabel otherRolesLabel = MyLabel.create().bold().hidden();
    MyLinkButton chooseOtherRolesButton = MyLinkButton.linkButton(Dict.$("select"), this::chooseOtherRoles);
    MyCombobox<Office> office = MyCombobox.create();
    MyTextField phone = MyTextField.create().ru();
    MyTextField email = MyTextField.create().en();

    MyTextField nameInGenitive = MyTextField.create().ru();
    MyTextField nameEn = MyTextField.create().en().maxLength(63);
    MyCombobox<LegalEntityBase> legalEntity = MyCombobox.create();
    MyTextField letterOfAttorneyNumber = MyTextField.create().ru().maxLength(31).width(100);
    DateField letterOfAttorneyDate = DateField.create();
    MyTextField position = MyTextField.create().ru().maxLength(63);
    MyTextField positionInGenitive = MyTextField.create().ru().maxLength(63);
    MyTextField code = MyTextField.create().en().maxLength(7);

    /**
     * The six restriction checkboxes are not placed in the main layout; they appear only in the
     * pop-up opened by showSettings and are read directly by getData.
     */
    MyCheckbox ownCustomersOnly = MyCheckbox.create(Dict.$("ownCustomersOnly"));
    MyCheckbox ownOrdersOnly = MyCheckbox.create(Dict.$("ownOrdersOnly"));
    MyCheckbox localOrdersOnly = MyCheckbox.create(Dict.$("localOrdersOnly"));
    MyCheckbox disallowExport = MyCheckbox.create(Dict.$("disallowExport"));
    MyCheckbox blockAccessToReports = MyCheckbox.create(Dict.$("blockAccessToReports"));
    MyCheckbox pdfOnly = MyCheckbox.create(Dict.$("pdfOnly"));

    /**
     * Both the lock button and the unlock link call switchLock; updateLockState then shows one of
     * them, switching the locked label and settings link along with it.
     */
    MyButton lockButton = MyButton.button(Swing.loadIcon("ban", UserForm.class), Dict.$("lock"), this::switchLock);
    MyLinkButton unlockButton = MyLinkButton.linkButton(Dict.$("unlock"), this::switchLock).hidden();
    MyLabel lockedLabel = label("locked").bold().hidden();
    MyLinkButton settingsButton = MyLinkButton.linkButton(Dict.$("accessSettings"), this::showSettings);

    /**
     * Extra roles beyond mainRole, replaced as a whole list by chooseOtherRoles and
     * removeMainRoleFromOthers rather than edited in place. It starts empty so that roles() and
     * updateOtherRoles work before any data is loaded.
     */
    private List<Role> otherRoles = Collections.emptyList();
    /**
     * Lock state kept outside any control; toggled by switchLock and written into the FullUser by
     * getData.
     */
    private boolean locked;

    @Override
    public int getMinWidth() {
        return 490;
    }

    @Override protected void init() {
        // When the name field loses focus the genitive hint is recalculated from the typed name,
        // while the genitive field's own text is left as entered.
        this.name.onFocusLost(this::updateNameInGenitive);
    }

    @Override protected JComponent build() {
        // Single-user mode gets a layout without password, roles, code, lock and access settings.
        return AppCore.singleUser() ? buildSingleUser() : buildMultiUser();
    }

    private JComponent buildSingleUser() {
        FormBuilder builder = FormBuilder.oneFieldColumn();
        builder.field(label("lastAndFirstNames"), this.name);
        builder.separator();
        builder.field(label("nameInGenitive"), this.nameInGenitive.withHint(""));
        builder.field(label("nameEn"), this.nameEn);
        builder.fields(label("position"), FormBuilder.grow(this.position), FormBuilder.UNRELATED_GAP, label("inGenitive"), FormBuilder.grow(this.positionInGenitive));
        builder.separator();
        builder.field(label("office"), this.office);
        builder.field(label("phone"), this.phone);
        builder.field(label("email"), this.email);
        builder.separator();
        builder.field(label("legalEntity"), this.legalEntity);
        builder.fields(label("letterOfAttorneyNumber"), this.letterOfAttorneyNumber, label("dated"), this.letterOfAttorneyDate);
        builder.separator();
        builder.panel(FormBuilder.GLUE, messageLabel(), saveButton(), cancelButton());
        return builder.getPanel();
    }

    private JComponent buildMultiUser() {
        FormBuilder builder = FormBuilder.oneFieldColumn();
        builder.field(label("lastAndFirstNames"), this.name);
        builder.field(label("password"), this.password);
        builder.separator();
        builder.fields(label("mainRole"), FormBuilder.grow(this.mainRole), FormBuilder.UNRELATED_GAP, label("code"), this.code.width(80));
        builder.fields(label("otherRoles"), this.otherRolesLabel, this.chooseOtherRolesButton);
        builder.separator();
        builder.field(label("office"), this.office);
        builder.field(label("phone"), this.phone);
        builder.field(label("email"), this.email);
        builder.separator();
        builder.field(label("nameInGenitive"), this.nameInGenitive.withHint(""));
        builder.field(label("nameEn"), this.nameEn);
        builder.fields(label("position"), FormBuilder.grow(this.position), FormBuilder.UNRELATED_GAP, label("inGenitive"), FormBuilder.grow(this.positionInGenitive));
        builder.separator();
        builder.field(label("legalEntity"), this.legalEntity);
        builder.fields(label("letterOfAttorneyNumber"), this.letterOfAttorneyNumber, label("dated"), this.letterOfAttorneyDate);
        builder.separator();
        builder.compositePanel(this.lockButton, this.lockedLabel, this.unlockButton, FormBuilder.UNRELATED_GAP, FormBuilder.UNRELATED_GAP, this.settingsButton, FormBuilder.GLUE, messageLabel(), saveButton(), cancelButton());
        this.messenger.setBoundControls(this.lockButton, this.lockedLabel, this.settingsButton);
        return builder.getPanel();
    }

    /**
     * Reads both lists over the given connection and returns them together in one ListData;
     * loadedLists then adds them to the two combo boxes.
     */
    @Override protected ListData loadLists(Conn conn) throws SQLException {
        List<LegalEntityBase> legalEntities = new LegalEntityDao.Base().load(conn);
        List<Office> offices = new OfficeDao().load(conn);
        return new ListData(legalEntities, offices);
    }

    @Override protected void loadedLists(ListData data) {
        this.legalEntity.addAll(data.legalEntities);
        this.office.addAll(data.offices);
    }

    /**
     * Fills only what a BaseUser carries (name, code, contacts, lock, other roles), then refreshes
     * the lock buttons and the roles label from the restored state.
     */
    @Override protected void putBaseData(BaseUser user) {
        this.name.setText(user.name);
        this.code.setText(user.code);
        this.office.setSelected(user.contacts.office);
        this.phone.setText(user.contacts.phone);
        this.email.setText(user.contacts.email);
        this.locked = user.locked;
        this.otherRoles = user.otherRoles();
        updateLockState();
        updateOtherRoles();
    }

    /**
     * Restores the whole record. The stored password is decrypted into the field, which is left
     * empty if decryption fails. The genitive hint is computed from the stored name, so the
     * declined form shows beside any saved value.
     */
    @Override protected void putData(FullUser user) {
        this.locked = user.locked;
        this.otherRoles = user.otherRoles();
        this.name.setText(user.name);
        this.password.setText(decryptPasswordSilently(user.password));
        this.mainRole.setSelected(user.mainRole);
        this.office.setSelected(user.contacts.office);
        this.phone.setText(user.contacts.phone);
        this.email.setText(user.contacts.email);
        this.nameEn.setText(user.details.nameEn);
        this.nameInGenitive.setText(user.details.nameInGenitive);
        this.nameInGenitive.setHint(Decliner.declineFullName(user.name, Case.Genitive));
        this.legalEntity.setSelected(user.details.legalEntity);
        this.letterOfAttorneyNumber.setText(user.details.letterOfAttorneyNumber);
        this.letterOfAttorneyDate.setLocalDate(user.details.letterOfAttorneyDate);
        this.position.setText(user.details.position);
        this.positionInGenitive.setText(user.details.positionInGenitive);
        this.code.setText(user.details.code);
        this.ownCustomersOnly.setSelected(user.settings.ownCustomersOnly);
        this.ownOrdersOnly.setSelected(user.settings.orderAccess.ownOrders);
        this.localOrdersOnly.setSelected(user.settings.orderAccess.localOrders);
        this.disallowExport.setSelected(user.settings.disallowExport);
        this.blockAccessToReports.setSelected(user.settings.blockAccessToReports);
        this.pdfOnly.setSelected(user.settings.pdfOnly);
    }

    /**
     * Builds a new FullUser purely from the controls and the form state. The code text goes into
     * both the details and the user itself, and the password is encrypted before it is stored.
     * Roles come from roles(), so the selected main role is always included.
     */
    @Override protected FullUser getData() {
        FullUser.Contacts contacts = new FullUser.Contacts(office.getSelected(), phone.text(), email.text());
        FullUser.Details details = new FullUser.Details(
            nameEn.text(), nameInGenitive.text(), legalEntity.selected(),
            letterOfAttorneyNumber.text(), letterOfAttorneyDate.getLocalDate(),
            position.text(), positionInGenitive.text(), code.text()
        );
        UserRestrictions restrictions = new UserRestrictions(
            ownCustomersOnly.isSelected(), new OrderAccess(ownOrdersOnly.isSelected(), localOrdersOnly.isSelected()),
            disallowExport.isSelected(), blockAccessToReports.isSelected(), pdfOnly.isSelected()
        );
        return new FullUser(id(), name.text(), guid(user -> user.guid), encryptPasswordSilently(password.password()), locked,
            code.text(), mainRole.getSelected(), roles(), details, contacts, restrictions
        );
    }

    @Override protected List<InputVerifier> inputVerifiers() {
        // Only a non-empty password is checked. An exception from encryption is logged and marks
        // the password field as failed, while an empty password or an empty encryption result
        // passes.
        return Collections.singletonList(new InputVerifier(Dict.$("error.passwordEncryptionFailed")) {
            @Override public Optional<VerifiedField> verify() {
                String value = UserForm.this.password.password();
                if (!value.isEmpty()) {
                    try {
                        String encrypted = UserPasswordEncrypter.encrypt(value);
                        if (!encrypted.isEmpty())
                            return Optional.empty();
                    } catch (StringEncrypter.EncryptionException e) {
                        Log.write(e);
                        return Optional.of(new VerifiedField(UserForm.this.password, Dict.$("error.passwordEncryptionFailed")));
                    }
                }
                return Optional.empty();
            }
        });
    }

    /**
     * New users and single-user mode skip the last-administrator check.
     */
    @Override protected boolean canSave() {
        if (isNew() || AppCore.singleUser())
            return true;
        // the last administrator must keep the administrator role
        boolean allowed = true;
        try {
            // Example: if the query returns only [7] and this form edits user 7 with Administrator
            // missing from roles(), the message is shown and saving is refused. With two admin
            // ids, or when this user is not the only one, saving goes on. If the query throws, the
            // error is only logged and allowed stays true.
            List<Integer> adminUserIds = UserDao.getAdminUserIds(conn());
            if (!roles().contains(Role.Administrator) && adminUserIds.size() == 1 && adminUserIds.get(0) == id()) {
                Messenger.message(Dict.$("msg.noAdminsLeft"), this);
                allowed = false;
            }
        } catch (SQLException e) {
            Log.write(e);
        }
        return allowed;
    }

    /**
     * Encryption errors are swallowed and a fixed literal is returned, so getData never throws;
     * inputVerifiers reports the same failure to the user.
     */
    private String encryptPasswordSilently(String password) {
        try {
            return UserPasswordEncrypter.encrypt(password);
        } catch (StringEncrypter.EncryptionException e) {
            return "pEerr";
        }
    }

    /**
     * A password that cannot be decrypted shows as an empty field rather than aborting the load.
     */
    private String decryptPasswordSilently(String encrypted) {
        try {
            return UserPasswordEncrypter.decrypt(encrypted);
        } catch (StringEncrypter.EncryptionException e) {
            return "";
        }
    }

    /**
     * With no extra roles this returns a singleton of the main role, or an empty set when none is
     * selected. Otherwise it merges both into a hash set, so a role listed twice counts once.
     */
    private Set<Role> roles() {
        if (otherRoles.isEmpty())
            return mainRole.selected().map(Collections::singleton).orElseGet(Collections::emptySet);
        Set<Role> set = Sets.newHashSet();
        mainRole.selected().ifPresent(set::add);
        set.addAll(this.otherRoles);
        return set;
    }

    @Override protected Dao<FullUser> dao() {
        return new FullUserDao();
    }

    @Override protected List<RequiredField> required() {
        return ImmutableList.of(
            req(name, Dict.$("lastAndFirstNames")), req(mainRole, Dict.$("mainRole")),
            req(office, Dict.$("office"))
        );
    }

    /**
     * Builds one checkbox per Role. The main role is shown checked, disabled and bold so it cannot
     * be unticked, and the current extra roles are pre-checked.
     */
    private void chooseOtherRoles() {
        FormBuilder builder = FormBuilder.oneColumn();
        Map<MyCheckbox, Role> map = Maps.newHashMap();
        for (Role role : Role.values()) {
            MyCheckbox checkbox = MyCheckbox.create(role.name);
            if (role == this.mainRole.getSelected()) {
                checkbox.setSelected(true);
                checkbox.setEnabled(false);
                checkbox.setFont(checkbox.getFont().deriveFont(Font.BOLD));
            } else if (otherRoles.contains(role)) {
                checkbox.setSelected(true);
            }
            map.put(checkbox, role);
            builder.field(checkbox);
        }
        // On confirm, the ticked roles minus the main role replace otherRoles and the label is
        // refreshed; the map ties each checkbox back to its role.
        QuickEdit.quickEdit(builder, this.chooseOtherRolesButton, () -> {
            List<Role> privileges = Lists.newArrayList();
            map.forEach((checkbox, role) -> {
                if (checkbox.isSelected() && role != this.mainRole.getSelected()) {
                    privileges.add(role);
                }
            });
            this.otherRoles = privileges;
            updateOtherRoles();
        }).position(QuickEdit.Position.DownCenter).width(150).show();
    }

    private void removeMainRoleFromOthers() {
        this.otherRoles = this.otherRoles.stream().filter(p -> p != this.mainRole.getSelected()).collect(Collectors.toList());
    }

    /**
     * Only flips the in-memory flag and the visible controls; nothing is stored until the form is
     * saved.
     */
    private void switchLock() {
        this.locked = !this.locked;
        updateLockState();
    }

    private void updateLockState() {
        this.lockButton.setVisible(!locked);
        this.lockedLabel.setVisible(locked);
        this.settingsButton.setVisible(!locked);
        this.unlockButton.setVisible(locked);
    }

    private void updateOtherRoles() {
        // Example: when otherRoles holds every role except the main one, its size equals
        // Role.values().length - 1 and the label reads the dictionary text for "all". Otherwise
        // the roles are joined by Role.mkString. An empty list hides the label.
        this.otherRolesLabel.setVisible(!this.otherRoles.isEmpty());
        this.otherRolesLabel.setText(
            this.otherRoles.size() == Role.values().length - 1
                ? Dict.$("all") : Role.mkString(this.otherRoles)
        );
    }

    /**
     * The restriction checkboxes are fields of this form, so ticking them in the pop-up changes
     * them directly; the confirm callback is empty because getData reads them at save time.
     */
    private void showSettings() {
        FormBuilder builder = FormBuilder.oneColumn();
        builder.field(this.ownCustomersOnly);
        builder.field(this.ownOrdersOnly);
        builder.field(this.localOrdersOnly);
        builder.field(this.disallowExport);
        builder.field(this.blockAccessToReports);
        builder.field(this.pdfOnly);
        QuickEdit.quickEdit(builder, this.settingsButton, () -> {}).position(QuickEdit.Position.Up).width(320).show();
    }

    /**
     * Non-administrators cannot change roles, office, code, lock state, access settings or legal
     * entity. Since the role chooser is hidden for them, an empty role list is spelled out with
     * the non-bold "absent" text instead of a hidden label.
     */
    @Override protected void applyAccessRules() {
        if (!BL.isAdministrator()) {
            this.mainRole.setEnabled(false);
            this.chooseOtherRolesButton.setVisible(false);
            if (this.otherRoles.isEmpty()) {
                this.otherRolesLabel.setText(Dict.$("areAbsent"));
                this.otherRolesLabel.setVisible(true);
                this.otherRolesLabel.bold(false);
            }
            this.office.setEnabled(false);
            this.code.setEnabled(false);
            this.lockButton.setVisible(false);
            this.lockButton.setEnabled(false);
            this.unlockButton.setEnabled(false);
            this.settingsButton.setEnabled(false);
            this.settingsButton.setVisible(false);
            this.legalEntity.setEnabled(false);
        }
    }

    /**
     * Sets only the hint; whatever the user typed into the genitive field is kept.
     */
    private void updateNameInGenitive() {
        this.nameInGenitive.setHint(Decliner.declineFullName(this.name.text(), Case.Genitive));
    }

    /**
     * Carries the legal entities and offices from loadLists to loadedLists.
     */
    public static class ListData {
        public final List<LegalEntityBase> legalEntities;
        public final List<Office> offices;
        public ListData(List<LegalEntityBase> legalEntities, List<Office> offices) {
            this.legalEntities = legalEntities;
            this.offices = offices;
        }
    }
}
