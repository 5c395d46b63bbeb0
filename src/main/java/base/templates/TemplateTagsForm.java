/*
 * Shows the template tags described in resources/template_tags.conf as a list of sections on the
 * left and a scrollable panel of tag buttons on the right. buildTagPanel walks the tag objects,
 * skipping those titled "Клиент", and for each object and each titled section adds a list entry
 * and a heading, recorded together in sectionRefs so that selecting an entry scrolls the panel to
 * its heading. Tag buttons copy tag text to the clipboard, except in the free edition, where
 * copyToClipboard shows a pro-only message instead. init fills tagPanel, which build placed in the
 * layout.
 */
package base.templates;

import base.Dict;
import base.tags.Tags;

import com.google.common.collect.Maps;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import common.swing.component.MyButton;
import common.swing.component.MyFlatButton;
import common.swing.component.MyLabel;
import common.swing.component.MySplitButton;
import common.swing.component.MyStyledLabel;
import common.swing.component.list.MyList;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.Swing;
import common.swing.window.Dialogs;

import core.AppCore;
import core.forms.Form;

import java.awt.Component;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class TemplateTagsForm
    extends Form
{
  /**
   * Left-column list; each entry maps through sectionRefs to a heading in tagPanel.
   */
  MyList<SectionRef> sectionList = MyList.create();
  JPanel tagPanel = new JPanel();
  JScrollPane tagPanelScroll = Swing.createScrollPane(tagPanel);
  
  /**
   * List entry for an object (top) or a titled section, where table marks sections of type table.
   * equals is not overridden, so each instance is its own map key.
   */
  private static class SectionRef {
    public final String title;
    public final boolean top;
    public final boolean table;
    public final int tagCount;
    
    private SectionRef(String title, boolean top, boolean table, int tagCount) {
      this.title = title;
      this.top = top;
      this.table = table;
      this.tagCount = tagCount;
    }
    
    public static SectionRef top(String title, int tagCount) {
      return new SectionRef(title, true, false, tagCount);
    }
    
    public static SectionRef sub(String title, boolean table, int tagCount) {
      return new SectionRef(title, false, table, tagCount);
    }
    
    @Override
    public String toString() {
      return title;
    }
  }
  
  private final Tags tags;
  /**
   * Keyed by SectionRef instance and filled together with sectionList by addSectionRef.
   */
  private Map<SectionRef, Component> sectionRefs = Maps.newHashMap();
  
  public TemplateTagsForm() {
    // Parsed once per form from a resource path resolved relative to this class's package.
    Config config = ConfigFactory.parseResources(getClass(),
        "resources/template_tags.conf");
    
    tags = new Tags(config);
  }
  
  @Override
  public int getMinWidth() {
    return 500;
  }
  
  @Override
  protected JComponent build() {
    // Two columns: the 200px section list, a 5px gap, and the tag panel in the field column.
    FormBuilder builder = new FormBuilder("fill:200px, 5px, $field");
    builder.panel(sectionList, 1);
    builder.nextColumn();
    builder.panel(tagPanelScroll, 1);
    return builder.getPanel();
  }
  
  @Override
  protected void init() {
    // Top entries show the plain title; sub entries are indented, with table sections prefixed by
    // a label, and every entry ends with its tag count.
    sectionList.render((config, ref) -> {
      if (ref.top) config.append(ref.title);
      else if (ref.table) {
        config.append("   Таблица ", Colors.OLIVE_DARKER);
        config.append(ref.title, Colors.SOFT_BLACK);
      }
      else config.append("   " + ref.title, Colors.SOFT_BLACK);
  
      config.append("  " + ref.tagCount, Colors.RICH_BLUE);
      config.end();
    });
    
    // scroll the tag panel to the selected section
    sectionList.onSelect(ref -> {
      // Uses the y of the heading's parent container rather than of the heading itself; the target
      // rectangle is almost as tall as the viewport, so that y is brought near the top.
      Component c = sectionRefs.get(ref);
      tagPanel.scrollRectToVisible(new Rectangle(0, c.getParent().getY(), 1, tagPanelScroll.getHeight() - 10));
    });
    
    buildTagPanel();
  }
  
  /**
   * Resets the panel, list and map first, so repeated calls do not duplicate entries. A section
   * with an empty title adds no heading or list entry, but its tags are still listed under the
   * previous heading. The gaps are 5px after each tag, 20px after each section, and 30px plus a
   * gap field after each object.
   */
  private void buildTagPanel() {
    tagPanel.removeAll();
    sectionList.clear();
    sectionRefs.clear();
    
    FormBuilder builder = new FormBuilder("$field");
    builder.setPanel(tagPanel);
    
    for (Tags.Object object : tags.allObjects()) if (!"Клиент".equals(object.title)) {
      // The count sums all sections, untitled ones included, so it can exceed the sum of the
      // object's listed section counts.
      int tagCount = countTags(object);
      MyLabel objTitle = MyLabel.create(object.title).foreground(Colors.SOFT_BLACK).fontSize(24);
      addSectionRef(SectionRef.top(object.title, tagCount), objTitle);
      
      builder.compositeField(objTitle);
      builder.setRowGap("10px");
      
      for (Tags.Section section : object.sections) {
        if (!section.title.isEmpty()) {
          boolean table = "table".equals(section.type);
          MyStyledLabel sectionTitle = MyStyledLabel.create().fontSize(18);
          // A table section shows the word "Таблица" as its heading and puts its title on a
          // drop-down button beside it.
          if (table) sectionTitle.append("Таблица", Colors.OLIVE_DARKER);
          else sectionTitle.append(section.title, Colors.GRAY_DARKER);
          sectionTitle.end();
          
          addSectionRef(SectionRef.sub(section.title, table, section.tags.size()), sectionTitle);
  
          if (table) {
            builder.compositeField(sectionTitle, 3, sectionTagButton(section.title));
          } else {
            builder.compositeField(sectionTitle);
          }
          
          builder.setRowGap("10px");
        }
  
        for (Tags.Tag tag : section.tags) {
          // A tag with an example gets a dash and the grayed example beside its button.
          if (tag.example.isEmpty()) {
            builder.compositeField(tagButton(tag));
          }
          else {
            builder.compositeField(tagButton(tag),
                MyLabel.create("—").grayed(),
                MyLabel.create(tag.example).grayed());
          }
          builder.setRowGap("5px");
        }
  
        builder.setRowGap("20px");
      }
  
      builder.setRowGap("30px");
      builder.gapField();
    }
    
    builder.build();
    
    sectionList.fillCompleted();
    sectionList.selectFirstItem();
  }
  
  /**
   * Sums the tag counts of all sections; it is 0 when the object has no sections.
   */
  private int countTags(Tags.Object object) {
    int count = 0;
    for (Tags.Section section : object.sections) {
      count += section.tags.size();
    }
    return count;
  }
  
  private void addSectionRef(SectionRef ref, Component component) {
    sectionList.add(ref);
    sectionRefs.put(ref, component);
  }
  
  /**
   * Left click copies the enclosed tag and right click the bare tag. With expressions, a split
   * button adds a menu item per expression that copies it; those items check the free edition at
   * click time and then do nothing, without the pro-only message.
   */
  private MyButton tagButton(Tags.Tag tag) {
    MyButton button;
    
    if (tag.expressions.isEmpty()) {
      button = MyButton.create(tag.tag).onClick(copyToClipboard(tag.enclosedTag()));
      button.onRightClick(copyToClipboard(tag.tag));
      Swing.clipMinMargin(button);
    }
    else {
      List<JMenuItem> items = tag.expressions.stream()
          .map(expr -> Swing.menuItem(expr, () -> {
            if (!AppCore.isFree()) Swing.copyToClipboard(expr);
          }))
          .collect(Collectors.toList());
      
      button = MySplitButton.splitButton(
          tag.tag, copyToClipboard(tag.enclosedTag()), items.toArray(new JMenuItem[0]))
          .minMargin();
      button.onRightClick(copyToClipboard(tag.tag));
    }
    
    button.setFocusable(false);
    button.setForeground(Colors.SOFT_BLACK);
    return button;
  }
  
  /**
   * The drop-down offers two snippets built from the section title: a table tag and a fragment.
   */
  private MyFlatButton sectionTagButton(String section) {
    Runnable tableAction = copyToClipboard("[Таблица источник=" + section + "]");
    Runnable fragmentAction = copyToClipboard("<<#{" + section + "} >>");
    
    JMenuItem miTableAction = Swing.menuItem(Dict.$("tableTag"), tableAction);
    JMenuItem miFragmentAction = Swing.menuItem(Dict.$("fragment"), fragmentAction);
    
    Swing.MyPopupMenu menu = Swing.popupMenu(miTableAction, miFragmentAction);
    
    MyFlatButton btn = MyFlatButton.flatButton(section);
    Swing.attachDropDownMenu(menu, btn);
    btn.setFocusable(false);
    btn.foreground(Colors.GRAY_DARKER);
    btn.fontSize(17);
    
    Swing.setMargin(btn, new Insets(2, 4, 2, 3));
    
    return btn;
  }
  
  // in the free edition copying is replaced by a "pro only" message
  public Runnable copyToClipboard(String text) {
    // The edition is read once, when the action is created, not each time it runs.
    boolean free = AppCore.isFree();
    return () -> {
      if (free)
        Dialogs.message(common.base.dict.Dict.getBase().get("message.proOnly"), null);
      else
        Swing.copyToClipboard(text);
    };
  }
}
