/*
 * Shows customer groups as an editable tree and lets users pick a foreground and background color
 * for the selected group from the context menu. A picked color goes through saveForeground or
 * saveBackground into store, which saves the updated group in a background worker. On success,
 * store puts the new group on the tree node and repaints that node. Group icons and the color menu
 * icon are 16x16 images: a solid swatch for a decoded background, or an empty gray frame when
 * there is no color. The colorMenu field is created in customizeContextMenu, and
 * prepareContextMenu relies on it, so that call must come first.
 */
package customer;

import catalog.CatalogTree;

import common.db.Conn;
import common.swing.component.ContextMenuCustomizer;
import common.swing.util.ColorPanel;
import common.swing.util.Colors;
import common.swing.util.MySwingWorker;

import core.AppCore;

import customer.dao.CustomerGroupDao;
import customer.model.CustomerGroup;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class CustomerGroupTree extends CatalogTree<CustomerGroup> {
  /**
   * Marks "no background". It is passed to ColorPanel, and saveBackground and createColorIcon
   * compare against it by reference.
   */
  private static final Color DEFAULT_BACKGROUND = Colors.SELECTION_COLOR;
  private static final ImageIcon DEFAULT_BACKGROUND_ICON = createTransparentIcon();
  
  public static CustomerGroupTree create (Supplier<Conn> conn) {
    return new CustomerGroupTree(conn);
  }
  
  public CustomerGroupTree (Supplier<Conn> conn) {
    super(conn);
    tree.iconProvider(this::groupIcon);
  }

  /**
   * Groups whose background string does not decode get no icon from the tree.
   */
  private Optional<ImageIcon> groupIcon (CustomerGroup group) {
    return Colors.decode(group.background).map(CustomerGroupTree::createColorIcon);
  }
  
  /**
   * Each call adds another selection listener to the tree. Whenever the selected node holds a
   * group, the listener reloads the panel with that group's name and decoded colors.
   */
  public JMenu createColorMenu () {
    ColorPanel.ColorSelectionHandler handler = new ColorPanel.ColorSelectionHandler() {
      @Override public void foregroundSelected (Color color) {
        tree.selectedNode().ifPresent(node -> saveForeground(color, node));
      }

      @Override public void backgroundSelected (Color color) {
        tree.selectedNode().ifPresent(node -> saveBackground(color, node));
      }
    };
    ColorPanel colorPanel = new ColorPanel(handler, DEFAULT_BACKGROUND);
    JMenu colorMenu = new JMenu(Dict.$("color"));
    colorMenu.setIcon(createColorIcon(DEFAULT_BACKGROUND));
    colorMenu.add(colorPanel);
    tree.addTreeSelectionListener(ev -> {
      TreePath path = ev.getPath();
      if (path != null) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
        if (node != null && node.getUserObject() instanceof CustomerGroup) {
          CustomerGroup group = (CustomerGroup) node.getUserObject();
          // Colors that don't decode arrive as empty Optionals, so the panel gets no value for
          // that channel.
          colorPanel.update(group.name, color(group.foreground), color(group.background));
        }
      }
    });
    return colorMenu;
  }

  @Override protected CustomerGroup root () {
    return CustomerGroup.ANY;
  }

  @Override public String addFirstLevelLabel () {
    return Dict.$("addGroup");
  }

  @Override protected String addSubnodeLabel () {
    return Dict.$("addSubgroup");
  }

  @Override protected String selectNodeMessage () {
    return Dict.$("selectGroup");
  }

  @Override protected String removeChildrenFirstMessage () {
    return Dict.$("msg.removeChildGroupsFirst");
  }
  
  @Override protected CustomerGroup createModel () {
    return new CustomerGroup(0, Dict.$("newGroup"), 0, 0);
  }

  @Override protected CustomerGroup createChildModel (CustomerGroup parent) {
    return new CustomerGroup(0, Dict.$("newSubgroup"), parent.id, 0);
  }

  @Override public String objectName () {
    return "customer_groups";
  }

  @Override protected CustomerGroupDao createDao () {
    return new CustomerGroupDao();
  }

  @Override protected CustomerGroup withId (int id, CustomerGroup data) {
    return data.withId(id);
  }

  @Override protected CustomerGroup withName (String name, CustomerGroup data) {
    return data.withName(name);
  }

  @Override protected String foundRefsMsg (int refCount) {
    return Dict.$("msg.foundRefToCustomerGroup", refCount);
  }

  @Override protected String confirmRemove () {
    return Dict.$("confirmCustomerGroupRemove");
  }

  @Override protected String suggestTransferToParent (String parentName) {
    return Dict.$("msg.transferRefsToParentCustomerGroup", parentName);
  }
  /**
   * Stays null until customizeContextMenu runs. prepareContextMenu and saveBackground both use it.
   */
  private JMenu colorMenu;
  
  @Override protected void customizeContextMenu (ContextMenuCustomizer menu) {
    menu.separator();
    colorMenu = createColorMenu();
    menu.item(colorMenu);
  }

  /**
   * Only users with edit rights get the color menu enabled. Its icon is set to the selected
   * group's background swatch, or to the framed icon when that background is empty or won't
   * decode.
   */
  @Override protected void prepareContextMenu () {
    super.prepareContextMenu();
    boolean editAvailable = AppCore.accessControl().canEdit(objectName());
    colorMenu.setEnabled(editAvailable);
    tree.selected().ifPresent(group -> {
      colorMenu.setIcon(Colors.decode(group.background)
          .map(CustomerGroupTree::createColorIcon)
          .orElse(DEFAULT_BACKGROUND_ICON));
    });
  }

  
  /**
   * The check is by reference, so only the DEFAULT_BACKGROUND instance gets the framed icon. Any
   * other color, even an equal one, fills all 256 pixels.
   */
  private static ImageIcon createColorIcon (Color color) {
    if (color == DEFAULT_BACKGROUND) return createTransparentIcon();
    BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
    // keeps the RGB bits and applies the color's own alpha
    int opaqueColor = 0xFFFFFF | (color.getAlpha() << 24);
    for (int y = 0; y < img.getHeight(); y++) {
      for (int x = 0; x < img.getWidth(); x++)
        img.setRGB(x, y, color.getRGB() & opaqueColor);
    }
    return new ImageIcon(img);
  }

  /**
   * Draws a one-pixel frame in GRAY_DARKER and leaves the inside at ARGB zero, which is fully
   * transparent. The top and bottom rows include the corners, so the side loops cover only y from
   * 1 to 14.
   */
  private static ImageIcon createTransparentIcon () {
    BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
    int frameColor = Colors.GRAY_DARKER.getRGB();
    for (int x = 0; x < 16; x++) {
      img.setRGB(x, 0, frameColor);
      img.setRGB(x, 15, frameColor);
    }
    for (int y = 1; y < 15; y++) {
      img.setRGB(0, y, frameColor);
      img.setRGB(15, y, frameColor);
    }
    return new ImageIcon(img);
  }
  
  private void saveForeground (Color color, DefaultMutableTreeNode node) {
    CustomerGroup group = (CustomerGroup) node.getUserObject();
    // Black (any alpha) is saved as an empty string, meaning no explicit foreground. Any other
    // color is saved as hex with alpha.
    group = group.withForeground(isBlack(color) ? "" : Colors.toHexWithAlpha(color));
    // Passes no menu, so a foreground change leaves the menu icon as it is.
    store(group, node, color, Optional.empty());
  }

  private boolean isBlack (Color color) {
    return color.getRed() == 0 && color.getGreen() == 0 && color.getBlue() == 0;
  }

  private void saveBackground (Color color, DefaultMutableTreeNode node) {
    CustomerGroup group = ((CustomerGroup) node.getUserObject());
    // Picking the default swatch clears both background and foreground, returning the group to
    // fully uncolored.
    boolean resetBackground = color == DEFAULT_BACKGROUND;
    group = group.withBackground(resetBackground ? "" : Colors.toHexWithAlpha(color));
    if (resetBackground) group = group.withForeground("");
    store(group, node, color, Optional.of(colorMenu));
  }

  /**
   * Without a paid license nothing is saved and the node does not change. The save runs off the
   * event thread. The node's user object is replaced only after the DAO call succeeds, so a failed
   * save leaves the old colors showing.
   */
  private void store (CustomerGroup group, DefaultMutableTreeNode node, Color color, Optional<JMenu> menu) {
    if (hasPaidLicense()) {
      MySwingWorker.exec(() -> dao().store(group, conn.get()))
        .onSuccess(result -> {
          node.setUserObject(group);
          // Setting the icon from the picked color means the default swatch shows the framed icon
          // again.
          menu.ifPresent(m -> m.setIcon(createColorIcon(color)));
          tree.selectedNode().ifPresent(n -> tree.fireNodeChanged(node));
        });
    }
  }
  
  private Optional<Color> color (String hexColor) {
    return Colors.decode(hexColor);
  }
}
