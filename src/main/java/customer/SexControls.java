/*
 * Shows two clickable icon labels inside a name text field. They let the user mark a customer as
 * male, female or neither, and the choice can also be guessed from the typed text. init attaches
 * the labels, click handlers, focus listener and text listener to the field, and must run before
 * the labels are used. setSex is the one place that updates both the stored value and the two
 * icons, so clicks, guessing and clearing the text all pass through it.
 */
package customer;

import agent.order.Sex;

import common.swing.component.MyLabel;
import common.swing.component.field.MyTextField;
import common.swing.util.Swing;

import zendatro.SexFinder;

import java.awt.Cursor;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.ImageIcon;

public class SexControls {
    private static ImageIcon maleIcon = new ImageIcon(SexControls.class.getResource("resources/male.png"));
    private static ImageIcon maleInactiveIcon = new ImageIcon(SexControls.class.getResource("resources/male-inactive.png"));
    private static ImageIcon femaleIcon = new ImageIcon(SexControls.class.getResource("resources/female.png"));
    private static ImageIcon femaleInactiveIcon = new ImageIcon(SexControls.class.getResource("resources/female-inactive.png"));

    MyLabel male = MyLabel.create();
    MyLabel female = MyLabel.create();

    private Sex sex = Sex.Undefined;

    public void init(final MyTextField field, final boolean isNew) {
        Swing.addInlineComponents(field, 0, 3, male, female);
        Swing.bold(male);
        Swing.bold(female);

        male.setToolTipText(Dict.$("male"));
        male.setIcon(maleInactiveIcon);
        male.setCursor(Cursor.getDefaultCursor());

        female.setToolTipText(Dict.$("female"));
        female.setIcon(femaleInactiveIcon);
        female.setCursor(Cursor.getDefaultCursor());

        // Clicking the icon that is already active toggles back to Undefined. For example, with
        // Male set, clicking male gives Undefined, while clicking female gives Female.
        male.onClick(e -> setSex(sex == Sex.Male ? Sex.Undefined : Sex.Male));
        female.onClick(e -> setSex(sex == Sex.Female ? Sex.Undefined : Sex.Female));

        field.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent event) {
                // Guessing runs only for a new record whose value is still Undefined, so focus
                // loss never overwrites a choice already made.
                if (sex == Sex.Undefined && isNew)
                    updateSex(field);
            }
        });
        Swing.installChangeListener(field, this::onTextChange);

        // Also resets the stored value, so init always starts from Undefined with both icons
        // inactive.
        setSex(Sex.Undefined);
    }

    private void onTextChange(String text) {
        // Only an empty text clears the choice; other edits keep the current value.
        if (text.isEmpty()) {
            setSex(Sex.Undefined);
        }
    }

    public void updateSex(MyTextField field) {
        // SexFinder gets the field's current text, and its result replaces whatever was selected.
        setSex(new SexFinder(field.text()).find());
    }

    public void setSex(Sex sex) {
        this.sex = sex;
        // At most one icon is active; Undefined makes both inactive.
        male.setIcon(sex == Sex.Male ? maleIcon : maleInactiveIcon);
        female.setIcon(sex == Sex.Female ? femaleIcon : femaleInactiveIcon);
    }

    public Sex sex() {
        return sex;
    }

}
