/*
 * Static helpers over the Swing Application Framework that read text, actions, icons, fonts and
 * colors from the running Application's per-class ResourceMaps and build simple components from
 * them. Text lookup climbs the class hierarchy to the first class whose map holds the key. It then
 * picks a plural variant when the first argument is an Integer and resolves bracketed optional
 * parts by that count. Action lookup climbs the same way and fills a missing action name from
 * fallback keys or the class Dict.
 */
package common.swing;

import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.jidesoft.swing.JideButton;

import common.base.dict.Dict;
import common.base.util.Option;
import common.base.util.StringUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.jdesktop.application.Application;
import org.jdesktop.application.ApplicationContext;
import org.jdesktop.application.ResourceMap;

/**
 * Provides access to key resources.
 * <p/>
 * Call Application.getInstance().getContext().getResourceMap() to access resource stored in
 * resources/*.properties files
 */
public class Resources {
  /**
   Look up resources in <code>clazz</code> (and its superclasses).
   */
  public static String getText(String key, Class clazz, Object... args) {
    return getText(true, key, clazz, args);
  }

  /**
   Look up resources in <code>clazz</code> (and its superclasses if <code>searchSuperclasses</code> is set).
   */
  public static String getText(boolean searchSuperclasses, String key, Class clazz, Object... args) {
    ApplicationContext context = Application.getInstance().getContext();
    // Climbing stops at the first class whose map holds the key, or at Object or another
    // bootstrap-loaded class, which means no application class had the key.
    if (searchSuperclasses) while (clazz != null && clazz != Object.class && clazz.getClassLoader() != null && !context.getResourceMap(clazz).containsKey(key))
      clazz = clazz.getSuperclass();

    // Object and other bootstrap classes have a null class loader, so a failed superclass search
    // ends here with "". getAction tests the non-searching mode for null to detect an absent key.
    if (clazz.getClassLoader() == null) return ""; // can't find resources for system classes

    ResourceMap res = context.getResourceMap(clazz);
    boolean hasCount = args.length >= 1 && args[0] instanceof Integer; // plural
    if (hasCount) key = getPluralKey(res, key, (Integer)args[0]);

    // Calls without a leading Integer use count 0, so their bracketed parts are always cut off.
    return handleOptionalPart(res.getString(key, args), hasCount ? (Integer)args[0] : 0);
  }

  /**
   Removes optional part from resources. Example: "we have [some ][red ]apples".
   */
  private static String handleOptionalPart(String text, int count) {
    if (text == null || !text.contains("[")) return text;
    // Example "we have [some ][red ]apples": any positive count gives "we have some red apples". A
    // count of 0 or less keeps only "we have ", dropping everything from the first "[" on,
    // including "apples".
    return count > 0 ? text.replace("[", "").replace("]", "") : text.substring(0, text.indexOf("["));
  }

  // key{0}, key{1}, key{2,3,4,5,6}, key{7,8,9,10-20} etc
  private static final Pattern RANGE_PATTERN = Pattern.compile("\\{([0-9,-]+)\\}");

  /**
   Return plural key in form of key{0}, key{1}, key{2,3,4,5,6}, key{7,8,9,10-20}, key{21,22} etc.
   If <code>count</code> is <code>1</code>, tries to find key{one}.
   If <code>count</code> is <code>0</code>, tries to find key{zero}.
   If can't find proper key, returns simple <code>key</code> argument.
   */
  private static String getPluralKey(ResourceMap resources, final String key, int count) {
    Predicate<String> filter = new Predicate<String>() {
      public boolean apply(String t) {
        return t != null && t.startsWith(key);
      }
    };
    Map<Integer, String> keys = Maps.newHashMap();
    Option<String> one = Option.undef();
    Option<String> zero = Option.undef();
    for (String k : Iterables.filter(resources.keySet(), filter)) {
      Matcher m = RANGE_PATTERN.matcher(k);
      // Only the first brace group of digits, commas and dashes counts. "apple{2,3,4}" maps 2, 3
      // and 4, and "apple{10-20}" maps 10 through 20, while "apple{20-10}" or "apple{1-2-3}"
      // throws. When two keys list the same count, the one scanned later wins. {one} and {zero}
      // contain letters, so they never match here.
      if (m.find()) {
        String rgg = m.group(1);
        for (String rg : Splitter.on(",").split(rgg)) {
          List<String> rgl = ImmutableList.copyOf(Splitter.on("-").split(rg));
          if (rgl.size() == 1) {
            keys.put(Integer.parseInt(rgl.get(0)), k);
          } else if (rgl.size() == 2) {
            int from = Integer.parseInt(rgl.get(0));
            int to = Integer.parseInt(rgl.get(1));
            if (to < from) throw new RuntimeException("Wrong range (" + from + ", " + to + ") in key " + k);
            for (int i = from; i <= to; i++) {
              keys.put(i, k);
            }
          } else {
            throw new RuntimeException("Wrong range in key " + k);
          }
        }
      } else if (k.equals(key + "{one}")) {
        one = Option.of(k);
      } else if (k.equals(key + "{zero}")) {
        zero = Option.of(k);
      }
    }
    String newKey = key;
    // Priority: {one} for 1, then {zero} for 0, then an exact entry. Next, counts above 100 use
    // the entry for count % 100 (121 uses 21). Counts of 10 or more then use the last digit (25
    // uses 5; 121 with no 21 entry falls to 1). Otherwise the base key stays.
    if (count == 1 && one.defined()) newKey = one.value();
    else if (count == 0 && zero.defined()) newKey = zero.value();
    else if (keys.containsKey(count)) newKey = keys.get(count);
    else if (count > 100 && keys.containsKey(count % 100)) newKey = keys.get(count % 100);
    else if (count >= 10 && keys.containsKey(count % 10)) newKey = keys.get(count % 10);

    return newKey;
  }

  public static JLabel createNamedLabel(final String key, final Class clazz) {
    JLabel label = new JLabel();
    label.setName(key);
    // injectComponent matches resources to the component by its name, so the name must be set
    // before injecting.
    Application.getInstance().getContext().getResourceMap(clazz).injectComponent(label);
    return label;
  }

  public static JLabel createLabel(String key, Class clazz) {
    return new JLabel(getText(key, clazz));
  }

  public static JButton createButton(String key, Object object) {
    JButton button = new JButton();
    button.setAction(getAction(key, object));
    return button;
  }

  /**
   * Injects resources of <code>clazz</code> into <code>object</code> and its child components.
   */
  public static void injectComponents(Class clazz, Component object) {
    ApplicationContext context = Application.getInstance().getContext();
    context.getResourceMap(clazz).injectComponents(object);
  }

  public static void setNames(Object object, Component... components) {
    Class clazz = object.getClass();
    // Only fields declared by the object's own runtime class are scanned, not inherited ones. They
    // must be readable from this class, or the IllegalAccessException is rethrown unchecked. A
    // component held by two fields ends up with the later field's name.
    for (Field field : clazz.getDeclaredFields()) {
      try {
        Object value = field.get(object);
        for (Component component : components) {
          if (value == component) {
            component.setName(field.getName());
            break;
          }
        }
      } catch (IllegalAccessException e) {
        throw new RuntimeException(e);
      }
    }
  }

  public static Action getAction(String actionName, Object object) {
    return getAction(actionName, object.getClass(), object);
  }

  /**
   * Looks up action <code>actionName</code> in <code>clazz</code> (and its superclasses).
   * If there is no <code>actionName</code>.Action.text resource, the action name is taken from
   * the "action." resource or the class dictionary.
   */
  public static Action getAction(String actionName, Class clazz, Object object) {
    ApplicationContext context = Application.getInstance().getContext();
    Class cls = clazz;

    Action action = context.getActionMap(cls, object).get(actionName);
    if (action == null) {
      while (cls != null && cls != Object.class && cls.getClassLoader() != null && action == null) {
        cls = cls.getSuperclass();
        action = context.getActionMap(cls, object).get(actionName);
      }
    }

    // The name is filled in only for a found action whose text key is absent on clazz itself.
    // Fallbacks in order: "action.<name>" on clazz alone, then "<name>.Action.text" and
    // "action.<name>" with superclass search (each "" when absent), then the Dict of clazz. The
    // last value tried becomes Action.NAME.
    if (action != null && getText(false, actionName + ".Action.text", clazz) == null) {
      String actionText = getText(false, "action." + actionName, clazz);
      if (actionText == null) {
        actionText = getText(actionName + ".Action.text", clazz);
        if (StringUtils.isEmpty(actionText)) {
          actionText = getText("action." + actionName, clazz);
          if (StringUtils.isEmpty(actionText)) {
            Dict dict = Dict.get(clazz);
            if (dict != null) {
              actionText = dict.get(actionName);
            }
          }
        }
      }
      action.putValue(Action.NAME, actionText);
    }

    return action;
  }

  public static ImageIcon getIcon(String icon, Class clazz) {
    return Application.getInstance().getContext().getResourceMap(clazz).getImageIcon(icon);
  }

  public static Image loadImage(String image, Class cls) throws IOException {
    // getResourceAsStream resolves the path relative to cls unless it starts with "/".
    // ImageIO.read rejects a null stream with IllegalArgumentException, so a missing image does
    // not surface as IOException.
    return ImageIO.read(cls.getResourceAsStream(image));
  }

  public static Font getFont(String key, Class cls) {
    return Application.getInstance().getContext().getResourceMap(cls).getFont(key);
  }

  public static Color getColor(String key, Class cls) {
    return Application.getInstance().getContext().getResourceMap(cls).getColor(key);
  }

  public static String countSuffix(int count) {
    // Example: 0 gives "", 5 gives " (5)".
    return count == 0 ? "" : " (" + count + ")";
  }

  public static JCheckBox createCheckbox(String mediaIsLocked, Class clazz) {
    // The first argument is the resource key for the checkbox text.
    return new JCheckBox(getText(mediaIsLocked, clazz));
  }

  public static JideButton createJideButton(String key, Object object) {
    JideButton button = new JideButton();
    button.setAction(getAction(key, object));
    return button;
  }

  public static JideButton createLinkButton(String key, Object object) {
    JideButton button = createJideButton(key, object);
    button.setButtonStyle(JideButton.HYPERLINK_STYLE);
    button.setAlwaysShowHyperlink(true);
    return button;
  }
}
