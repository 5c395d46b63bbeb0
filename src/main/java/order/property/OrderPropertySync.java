package order.property;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;

import common.base.util.Option;

import document.model.Document;
import document.model.DocumentList;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import order.OrderProperties;
import order.model.OrderProperty;
import order.model.OrderPropertyScope;

/** Синхронизация редактора полей приказа и табицы свойств. */
public class OrderPropertySync {
  private final OrderPropertyEditor editor;
  private final PropertyTableProvider propTableProvider;
  private int serviceId;
  private int packageServiceId;

  public OrderPropertySync(OrderPropertyEditor editor, PropertyTableProvider propTableProvider) {
    this.editor = editor;
    this.propTableProvider = propTableProvider;
  }

  private static Comparator<Document> propDocComparator = Comparator.comparingInt(d -> d.getInt("part"));

  /** Инициализирует значения полей пакета. Показывает значения по умолчанию в случае добавления нового пакета.
   @param serviceId ИД пакета (в случае добавлении нового пакета = 0). */
  public void initPackage(int serviceId) {
    this.serviceId = serviceId;
    init(serviceId == 0);
  }

  /** Инициализирует значения полей умолчанием услуги. Показывает значения по умолчанию в случае добавления новой услуги.
   @param packageServiceId ИД умолчание услуги (в случае добавлении новой услуги = 0). */
  public void initPackageService(int serviceId, int packageServiceId) {
    this.serviceId = serviceId;
    this.packageServiceId = packageServiceId;
    init(packageServiceId == 0);
  }

  /** Инициализирует значения полей и при необходимости выставляет значения по умолчанию.
   @param usePropDefaults выставить свойство в значение по умолчанию если оно отсутствует */
  public void init(boolean usePropDefaults) {
    // свойства в приказе
    Map<String, String> valuesByProperties = Maps.newHashMap();
    Multimap<OrderProperty, Document> docsByProps = ArrayListMultimap.create();
    for (Document d : propTableProvider.getPropertyTable()) {
      Optional<OrderProperty> propertyOpt = OrderProperties.get(d.getInt("property"));
      if (!propertyOpt.isPresent()) continue;
      if (propertyOpt.get().scope != editor.scope) continue;

      boolean accept = editor.scope == OrderPropertyScope.Order;
      if (!accept) {
        if (editor.scope == OrderPropertyScope.Package) {
          // A new package (serviceId 0) matches no stored records, so only defaults can appear.
          accept = serviceId != 0 && d.getInt("service") == serviceId;
        } else if (editor.scope == OrderPropertyScope.PackageService) {
          // The same applies to a new package service, whose packageServiceId is 0.
          accept = packageServiceId != 0 && d.getInt("package_service") == packageServiceId;
        }
      }

      if (accept) docsByProps.put(propertyOpt.get(), d);
    }

    // Собираем строки из нескольких ячеек
    for (OrderProperty property : docsByProps.keySet()) {
      StringBuilder text = new StringBuilder();
      // A long value is stored as several records; they are joined in ascending "part" order.
      for (Document d : Ordering.from(propDocComparator).sortedCopy(docsByProps.get(property))) {
        text.append(d.getString("value"));
      }
      valuesByProperties.put(property.name, text.toString());
    }
    // In PackageService scope records of other services are filtered out above, so the editor
    // shows only this service's values.
    editor.setValues(valuesByProperties, usePropDefaults);
  }

  /** Определяет пакет и услугу в пакете, к которым относятся записи свойств. */
  public static final class Dim {
    public final Option<Document> pack;
    public final Option<Document> packageService;
    /** для вида Order (нет связей с пакетами) */
    public static final Dim order = new Dim();

    private Dim() {
      this.pack = Option.undef();
      this.packageService = Option.undef();
    }

    public Dim(Document pack) {
      this.pack = Option.of(pack);
      this.packageService = Option.undef();
    }

    public Dim(Document pack, Document packageService) {
      this.pack = Option.of(pack);
      this.packageService = Option.of(packageService);
    }
  }

  /** Поставляет таблицу свойств по требованию. */
  public interface PropertyTableProvider {
    DocumentList getPropertyTable();
  }

  /** Сохраняет значения полей в Document'ы таблицы свойств.
   Пустое значение удаляет записи свойства; непустое разбивается на части, каждая часть пишется в отдельную запись.

   @param d определяет пакет и услугу в пакете */
  public void sync(Dim d) {
    DocumentList table = propTableProvider.getPropertyTable();
    for (Map.Entry<OrderProperty, String> entry : editor.getFieldValues().entrySet()) {
      OrderProperty prop = entry.getKey();
      List<Document> docs = getPropertyDocuments(prop, table, d);

      String text = entry.getValue();
      List<String> values = OrderProperties.splitPropertyValue(text);

      // пустой значение: удаляем ячейки
      if (text.isEmpty()) {
        // An empty text removes every record of the property in this Dim, so empty and absent
        // values are the same once saved.
        if (docs.size() > 0) table.removeAll(docs);

      } else {
        // в старой версии есть ячейки - модифицируем их значения
        for (int i = 0; i < values.size(); i++) {
          String val = values.get(i);
          if (i < docs.size()) {
            // Existing records are reused in part order, so record i always holds part i.
            docs.get(i).setValue("value", val);

          } else {  // новые ячейки - создаем их в таблице
            Document doc = table.addDocument();
            doc.setValue("property", prop); // поле связи с OrderProperty
            doc.setValue("part", i);  // порядок в записи частей свойства
            doc.setValue("value", val); // часть записи
            if (d.pack.defined()) setValue(doc, "service", d.pack.value());
            if (d.packageService.defined()) setValue(doc, "package_service", d.packageService.value());
          }
        }

        // новая версия значения короче чем старая - удаляем лишние ячейки
        if (docs.size() > values.size()) {
          // Records left over after a shorter value are removed, so parts stay contiguous from 0.
          table.removeAll(docs.subList(values.size(), docs.size()));
        }
      }
    }
  }

  private void setValue(Document doc, String field, Document value) {
    // An unsaved document has no id yet, so it is linked by reference as a parameter; a saved one
    // is linked by its id.
    if (value.isNew()) doc.setParam(field, value);
    else doc.setValue(field, value.getId());
  }

  /** Возвращает Document'ы, связанные с указанным свойством и, если указаны, пакетом и услугой.
   Сортируется по возрастанию значения в поле part. */
  private List<Document> getPropertyDocuments(OrderProperty prop, DocumentList propTable, Dim d) {
    List<Document> result = Lists.newArrayList();
    for (Document propDoc : propTable) {
      if (prop.getId() != propDoc.getInt("property")) continue;
      boolean accept = true;
      // packageService takes precedence over pack; with neither defined, as for Dim.order, every
      // record of the property matches.
      if (d.packageService.defined()) accept = isMatching(propDoc, "package_service", d.packageService.value());
      else if (d.pack.defined()) accept = isMatching(propDoc, "service", d.pack.value());
      if (accept) {
        result.add(propDoc);
      }
    }
    return Ordering.from(propDocComparator).sortedCopy(result);
  }
  
  private boolean isMatching(Document propDoc, String field, Document value) {
    boolean result;
    // For an unsaved document the match is by object identity, mirroring how setValue linked it.
    if (value.isNew()) result = propDoc.getParam(field) == value;
    else result = propDoc.getInt(field) == value.getId();
    return result;
  }

}
