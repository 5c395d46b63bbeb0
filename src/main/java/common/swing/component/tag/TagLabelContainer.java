/*
 * Lays out TagLabels left-aligned in wrapping rows, together with a "select" button that runs the
 * select handler. The button is visible only while the last update produced no tags. Tags come
 * from a comma-separated string or a list. updateTags rebuilds every label, and clicking any tag
 * runs the same select handler. A font size set with fontSize is applied to the current labels and
 * to labels created later.
 */
package common.swing.component.tag;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import common.base.dict.Dict;
import common.swing.form.WrapLayout;
import common.swing.util.Swing;

import java.awt.Component;
import java.awt.FlowLayout;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JPanel;

public class TagLabelContainer extends JPanel {

    private final Runnable selectHandler;
    private int fontSize;
    /**
     * Stays in the panel at all times; clear() adds it back right after removeAll().
     */
    JButton selectButton;

    public TagLabelContainer(Runnable selectHandler) {
        this.selectHandler = selectHandler;
        setLayout(createLayout());
        selectButton = Swing.clipToCombobox(Swing.button(Dict.$("select"), this.selectHandler));
        super.add(selectButton);
    }

    private FlowLayout createLayout() {
        return new WrapLayout(FlowLayout.LEFT);
    }

    public static TagLabelContainer create(Runnable selectHandler) {
        return new TagLabelContainer(selectHandler);
    }

    public void add(TagLabel label) {
        super.add(label);
    }

    /**
     * Rejects any caller whose argument is statically typed as Component. Internal code uses
     * super.add, and a TagLabel-typed argument resolves to add(TagLabel), including this::add in
     * updateTags.
     */
    @Override public Component add(Component component) {
        throw new IllegalArgumentException("TagContainer accepts only TagLabels");
    }

    public void clear() {
        removeAll();
        super.add(selectButton);
        // Needed because updateTags may have hidden the button on an earlier, non-empty update.
        selectButton.setVisible(true);
    }

    /**
     * Counts only TagLabel children, so the select button does not make the container non-empty.
     */
    public boolean nonEmpty() {
        return !tagLabels().isEmpty();
    }

    /**
     * Set of tags from the last rebuild. It starts empty, so the first non-empty update always
     * rebuilds.
     */
    private Set<Tag> lastTagNames = Collections.emptySet();
    public boolean updateTags(String tagNames) {
        // Blank pieces are trimmed and then dropped: " a, ,b " yields the tags a and b.
        List<Tag> tags = Splitter.on(',').omitEmptyStrings().trimResults().splitToList(tagNames).stream()
                .map(Tag::new).collect(Collectors.toList());
        return updateTags(tags, false);
    }
    public boolean updateTags(List<Tag> tags, boolean forced) {
        ImmutableSet<Tag> tagSet = ImmutableSet.copyOf(tags);
        int intersection = Sets.intersection(lastTagNames, tagSet).size();
        // Rebuild test built from Tag equality. With last {a,b}, the list [a,c] gives an
        // intersection of 1, which is not 2, so the labels are rebuilt. The list [b,a] gives 2,
        // which equals both sizes, so nothing happens and the order change is ignored.
        if (forced || intersection != tags.size() || intersection != lastTagNames.size()) { // changed
            clear();
            tags.stream()
                    .map(this::tagLabel)
                    .forEach(this::add);
            lastTagNames = tagSet;
            selectButton.setVisible(tags.isEmpty());
            return true;
        }
        return false;
    }

    private TagLabel tagLabel(Tag tag) {
        TagLabel label = new TagLabel(tag, selectHandler);
        // Zero means fontSize was never called, so labels keep their default size.
        if (fontSize != 0)
            label.fontSize(fontSize);
        return label;
    }

    private List<TagLabel> tagLabels() {
        return Stream.of(getComponents())
                .filter(component -> component instanceof TagLabel)
                .map(component -> (TagLabel) component)
                .collect(Collectors.toList());
    }

    public void fontSize(int size) {
        this.fontSize = size;
        tagLabels().forEach(l -> l.fontSize(size));
    }
}
