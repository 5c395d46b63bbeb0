/*
 * Shows a catalog of locations filtered by a country chosen in a side list, and can mix rows saved
 * in the database with unsaved city names read from a bundled resource file. updateCountries
 * rebuilds the country list from the loaded countries, optionally merged with resource-only
 * countries that carry id 0, and the selected country drives filters() and every update(). When
 * either show-all checkbox is on, postLoadProcessor merges the saved rows with resource cities and
 * prepends the hard-coded top cities. The resource is parsed on first need, while allLocations is
 * empty, into two fields that both switch handlers share. On select, unsaved rows are inserted
 * first so that real ids can be returned.
 */
package tourism;

import catalog.FastCatalogForm;

import com.google.common.base.Charsets;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.google.common.io.Resources;

import common.base.StreamUtils;
import common.base.util.Match;
import common.base.util.Pair;
import common.db.Filter;
import common.db.impl.IntFilter;
import common.swing.component.MyCheckbox;
import common.swing.component.MyFlatButton;
import common.swing.component.list.MyList;
import common.swing.component.table.ColumnValueAdapter;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.Swing;

import dao.Dao;

import forms.FormClosedEvent;
import forms.FormContext;

import java.awt.Font;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JPanel;

import tourism.dao.CountryDao;
import tourism.dao.LocationDao;
import tourism.model.Country;
import tourism.model.CountryName;
import tourism.model.Location;

import util.Log;

public class LocationCatalogForm extends FastCatalogForm<Location> {
  MyCheckbox showAllCountries = MyCheckbox.create(Dict.$("showAllCountries"), this::switchShowAllCountries);
  /**
   * Starts disabled; countryChanged and switchShowAllCountries enable it only while a country is
   * selected and all-countries mode is off.
   */
  MyCheckbox showAllCities = MyCheckbox.create(Dict.$("showAllCities"), this::switchShowAllCities).disabled();
  /**
   * Starts hidden; updateShowMainCitiesVisibility decides when it shows.
   */
  MyCheckbox showMainCities = MyCheckbox.create(Dict.$("showMainCities"), this::switchShowMainCities).hidden();
  MyList<CountryName> countryList = MyList.create();
  JButton addButton = MyFlatButton.flatButton(icons().add(), Dict.$("add"), this::add);
  JButton editButton = MyFlatButton.flatButton(icons().edit(), Dict.$("edit"), this::edit);

  /**
   * Country name to city names from the resource file; an empty multimap means "not loaded yet",
   * so a failed load is retried on the next toggle.
   */
  private Multimap<String, String> allLocations = ArrayListMultimap.create();
  /**
   * Country name to country code from the resource, used to build CountryName entries for
   * countries that exist only in the resource.
   */
  private Map<String, String> allCountryCodes = Collections.emptyMap();
  /**
   * Set while updateCountries ticks showAllCities in code, so that switchShowAllCities returns
   * early instead of starting another update.
   */
  private boolean lockShowAllCities;

  @Override
  protected JPanel build() {
    // The first column holds the country list, and its width scales with the font size; the table
    // column takes the remaining width.
    FormBuilder builder = new FormBuilder(Swing.scaleByFontSize(150) + "px, $lcgap, fill:100dlu:grow");
    builder.compositeField(showAllCountries);
    builder.panel(countryList, 1, 1);
    builder.nextColumn();
    builder.compositeField(addButton, editButton, FormBuilder.UNRELATED_GAP, showAllCities, FormBuilder.UNRELATED_GAP, showMainCities);
    builder.setRowGap("4px");
    builder.setRowSpec("fill:100dlu:grow");
    builder.panel(table, 1, 1);
    builder.panel(bottomPanel());
    return builder.getPanel();
  }

  @Override
  public int getMinWidth() {
    return 610;
  }

  @Override
  public int getMinHeight() {
    return 550;
  }

  @Override
  protected void init() {
    initCountryList();
  }

  @Override
  protected void initTable() {
    // Sorting stays off because postLoadProcessor puts top cities ahead of the sorted rows, and
    // re-sorting would lose that order.
    table.disableSorting();
    table.column("name", Dict.$("name"));
    table.column("country", Dict.$("country"));
    table.setCellRendererHandler((component, location, rowIndex, columnIndex, selected) -> {
      // Id 0 marks a city taken from the resource file and not yet saved.
      if (location.id == 0) {
        component.setForeground(Colors.GRAY_DARKER);
      }
      // Bold is matched by country name and city name against topCities, and only in the name
      // column.
      if (topCities.containsEntry(location.country.name, location.name) && ("name".equals(table.nameByViewIndex(columnIndex)))) {
        component.setFont(component.getFont().deriveFont(Font.BOLD));
      }
    });
  }

  @Override
  protected ColumnValueAdapter<Location> getColumnValueAdapter() {
    return (location, columnName) -> {
      switch (columnName) {
        case "name":
          return location.name;
        case "country":
          return location.country.name;
        default:
          return null;
      }
    };
  }

  @Override
  protected Dao<Location> createDao() {
    return new LocationDao();
  }


  private void initCountryList() {
    countryList.onSelect(name -> countryChanged());
    countryList.disableHorizontalScroll();
    countryList.setItemRendererHandler((label, name) -> {
      if (name.id == 0) {
        label.setForeground(Colors.GRAY_DARKER);
      }
    });
    // A country passed in the form context under "country" becomes the initial selection.
    Optional<CountryName> o = Optional.empty();
    if (formContext.containsParam("country")) {
      o = Optional.of((Country) formContext.getParam("country")).map(CountryName::new);
    }
    updateCountries(o);
  }

  private void countryChanged() {
    // Show-all-cities makes sense only for one selected country; in all-countries mode it is
    // forced on and locked.
    showAllCities.setEnabled(countryList.isItemSelected() && !showAllCountries.isSelected());
    updateShowMainCitiesVisibility();
    update();
  }

  private void updateShowMainCitiesVisibility() {
    // The main-cities filter appears only for countries listed in mainCities, and only when
    // resource cities are being shown, since it narrows just those.
    boolean visible = countryList.isItemSelected() && mainCities.containsKey(countryList.getSelectedItem().name) &&
        (showAllCountries.isSelected() || showAllCities.isSelected());
    showMainCities.setVisible(visible);
  }

  private void updateCountries(Optional<CountryName> selected) {
    // The lambda parameter countryList holds the loaded countries and hides the field; the field
    // is reached through this.countryList.
    exec(() -> CountryDao.loadAll(conn())).onSuccess(countryList -> {
      this.countryList.clear();
      Optional<CountryName> toSelect = selected;
      if (showAllCountries.isSelected()) {
        // Resource countries that share a name with a saved country are skipped, so each name
        // appears once.
        Set<String> savedCountryNames = countryList.stream().map(c -> c.name).collect(Collectors.toSet());
        List<CountryName> all = allLocations.keySet().stream()
            .filter(c -> !savedCountryNames.contains(c))
            .map(c -> new CountryName(0, c, allCountryCodes.getOrDefault(c, ""), 0))
            .collect(Collectors.toList());
        List<CountryName> merged = Lists.newArrayList();
        merged.addAll(CountryName.listOf(countryList));
        merged.addAll(all);
        this.countryList.addAll(Ordering.natural().immutableSortedCopy(merged));
        lockShowAllCities = true;
        showAllCities.setSelected(true);
        lockShowAllCities = false;
        // With at most one saved country, the requested selection is replaced by the hard-coded
        // first country of topCities, or by nothing if that name is not in the merged list.
        if (savedCountryNames.size() <= 1) {
          toSelect = merged.stream().filter(c -> "Австрия".equals(c.name)).findFirst();
        }
      } else {
        // With zero or one saved country the list is left empty here and the all-countries
        // checkbox is ticked instead.
        if (countryList.size() <= 1) {
          showAllCountries.setSelected(true);
        } else {
          this.countryList.addAll(CountryName.listOf(countryList));
        }
      }
      if (this.countryList.getItemCount() > 0) {
        // Selects the wanted country, or reloads the table directly when there is none to select.
        Match.match(toSelect).some(this.countryList::select).none(this::update);
      }
    });
  }

  @Override
  protected void initAfterBuild() {
  }

  @Override
  protected List<Filter> filters() {
    // With no country selected no filter is applied, so saved rows of every country load.
    return countryList.isItemSelected() ? Collections.singletonList(IntFilter.create("country", countryList.getSelectedItem())) : Collections.emptyList();
  }

  @Override
  protected FormContext contextForAdding() {
    FormContext context = super.contextForAdding();
    // A new location opened from here starts with the selected country filled in.
    countryList.selected().map(CountryName::asCountry).ifPresent(country -> context.setParam("country", country));
    return context;
  }

  @Override
  public void openedFormClosed(FormClosedEvent event) {
    // Close events for other catalog objects are ignored.
    if (!getObjectName().equals(event.getObjectName())) {
      return;
    }
    if (addedToSelect(event)) {
      super.openedFormClosed(event);
    } else {
      // Otherwise the saved location is reloaded to see whether its country is already in the
      // list.
      checkNewCountry(event);
    }
  }

  private void checkNewCountry(FormClosedEvent event) {
    int id = event.getId();
    exec(() -> new LocationDao().load(id, conn()),
        location -> {
          // Countries are compared as Country objects built from the list items, so this depends
          // on Country equality.
          if (!StreamUtils.streamOf(countryList.getItems()).map(CountryName::asCountry).collect(Collectors.toSet()).contains(location.country)) {
            // An unknown country rebuilds the list with it selected; the default close handling is
            // not run in this branch.
            updateCountries(Optional.of(location.country).map(CountryName::new));
          } else {
            countryList.select(new CountryName(location.country));
            super.openedFormClosed(event);
          }
        });
  }

  private void switchShowAllCountries() {
    showAllCities.setEnabled(!showAllCountries.isSelected());
    updateShowMainCitiesVisibility();
    // Taken before the list is rebuilt, so that a saved country stays selected even if the current
    // choice was a resource-only entry that disappears when the mode is turned off.
    Optional<CountryName> selected = selectedOrFirstSavedCountry();
    // The resource is parsed once; the list is rebuilt only after the parse finishes, so the
    // merged countries are available.
    if (showAllCountries.isSelected() && allLocations.isEmpty()) {
      exec(this::loadAllLocations).onSuccess(p -> {
        allLocations = p.value1;
        allCountryCodes = p.value2;
        updateCountries(selected);
      });
    } else {
      updateCountries(selected);
    }
  }

  private void switchShowAllCities() {
    // Ignores the change that updateCountries makes in code.
    if (lockShowAllCities) return;
    updateShowMainCitiesVisibility();
    if (showAllCities.isSelected() && allLocations.isEmpty()) {
      exec(this::loadAllLocations).onSuccess(p -> {
        allLocations = p.value1;
        allCountryCodes = p.value2;
        update();
      });
    } else {
      update();
    }
  }

  private void switchShowMainCities() {
    update();
  }

  @Override
  protected Dao.OrderBy ordering() {
    return Dao.OrderBy.field("name");
  }

  /**
   * Returns the selection when it is a saved country; otherwise the nearest saved country above
   * it, then below it, or the first saved one when nothing (or row 0) is selected. Example: items
   * A(5), B(0), C(0), D(7) with C selected at index 2 scan B, then A, and return A.
   */
  private Optional<CountryName> selectedOrFirstSavedCountry() {
    Optional<CountryName> selected = countryList.selected();
    if (!selected.isPresent() || selected.get().id == 0) {
      selected = Optional.empty();
      int selectedIndex = countryList.getSelectedIndex();
      if (selectedIndex > 0) {
        for (int i = selectedIndex - 1; i >= 0; i--) {
          if (countryList.getItemAt(i).id != 0) {
            selected = Optional.of(countryList.getItemAt(i));
            break;
          }
        }
        if (!selected.isPresent() && selectedIndex < countryList.getItemCount() - 1) {
          for (int i = selectedIndex + 1; i < countryList.getItemCount(); i++) {
            if (countryList.getItemAt(i).id != 0) {
              return Optional.of(countryList.getItemAt(i));
            }
          }
        }
      } else {
        for (int i = 0; i < countryList.getItemCount(); i++) {
          if (countryList.getItemAt(i).id != 0) {
            return Optional.of(countryList.getItemAt(i));
          }
        }
      }
    }
    // Empty when no saved country exists in the list.
    return selected;
  }

  /**
   * The resource is made of blocks separated by blank lines: the first line of a block is a
   * country line parsed by CountryCatalogForm.parseCountry, and each following line is a city
   * name. An IOException is logged and yields empty results.
   */
  private Pair<Multimap<String, String>, Map<String, String>> loadAllLocations() {
    try {
      ArrayListMultimap<String, String> locations = ArrayListMultimap.create();
      Map<String, String> codes = Maps.newHashMap();
      List<String> source = Resources.readLines(getClass().getResource("resources/cities.info"), Charsets.UTF_8);
      boolean expectCountry = true;
      // The empty-named placeholder makes the final check skip a file that ends right after a
      // blank line.
      CountryName emptyCountry = new CountryName(0, "", "", 0);
      CountryName currentCountry = emptyCountry;
      List<String> cities = Lists.newArrayList();
      for (String line : source) {
        if (expectCountry) {
          expectCountry = false;
          currentCountry = CountryCatalogForm.parseCountry(line);
        } else if (line.isEmpty()) {
          expectCountry = true;
          mapCities(currentCountry, cities, locations, codes);
          currentCountry = emptyCountry;
          cities = Lists.newArrayList();
        } else {
          cities.add(line);
        }
      }
      // Flushes the last block when the file does not end with a blank line.
      if (!currentCountry.name.isEmpty() && !cities.isEmpty()) {
        mapCities(currentCountry, cities, locations, codes);
      }
      return Pair.of(locations, codes);
    } catch (IOException e) {
      Log.write(e);
      return Pair.of(ArrayListMultimap.create(), Collections.emptyMap());
    }
  }

  private void mapCities(CountryName name, List<String> list, Multimap<String, String> multimap, Map<String, String> map) {
    // A country that appears in two blocks gets both city lists appended, while its code is
    // overwritten by the later block.
    multimap.putAll(name.name, list);
    map.put(name.name, name.code);
  }

  @Override
  protected Optional<Function<List<Location>, List<Location>>> postLoadProcessor() {
    // Outside the show-all modes no processor is returned, so the loaded rows are shown unchanged.
    if (showAllCities.isSelected() || showAllCountries.isSelected()) {
      return Optional.of(savedLocations -> {
        Optional<CountryName> selected = countryList.selected();
        if (selected.isPresent()) {
          // Id 0 means a resource-only country with no saved rows, so the list is built entirely
          // from the resource.
          int id = selected.map(c -> c.id).orElse(0);
          Country country = selected.get().asCountry();
          Set<String> mainCities = Collections.emptySet();
          // An empty include set means no restriction in allLocationsOf; with the filter on, it
          // narrows the resource cities to this country's mainCities.
          if (showMainCities.isSelected()) {
            mainCities = ImmutableSet.copyOf(LocationCatalogForm.this.mainCities.get(country.name));
          }
          if (id == 0) {
            List<Location> result;
            // Top cities go first unless the main-cities filter is both ticked and visible.
            if (topCities.containsKey(country.name) && (!showMainCities.isSelected() || !showMainCities.isVisible())) {
              result = Lists.newArrayList();
              result.addAll(topCities.get(country.name).stream().map(name -> new Location(0, name, country)).collect(Collectors.toList()));
              result.addAll(allLocationsOf(country, Collections.emptySet(), mainCities));
            } else {
              result = allLocationsOf(country, Collections.emptySet(), mainCities);
            }
            return result;
          } else {
            List<Location> merged = Lists.newArrayList();
            // Two saved rows with the same name would make toMap throw IllegalStateException.
            Map<String, Integer> idByName = savedLocations.stream().collect(Collectors.toMap(l -> l.name, l -> l.id));
            // Only resource cities whose exact name is not already saved are added.
            List<Location> otherLocations = allLocationsOf(country, idByName.keySet(), mainCities);
            merged.addAll(savedLocations);
            merged.addAll(otherLocations);
            List<Location> sorted = Ordering.natural().sortedCopy(merged);
            if (topCities.containsKey(country.name) && !showMainCities.isSelected()) {
              // Top cities are prepended with their saved id when one exists, otherwise with 0,
              // while they also stay in the sorted body.
              sorted.addAll(0, topCities.get(country.name).stream()
                  .map(name -> new Location(idByName.getOrDefault(name, 0), name, country))
                  .collect(Collectors.toList()));
            }
            return sorted;
          }
        }
        // With no country selected the table is empty.
        return Collections.emptyList();
      });
    }
    return Optional.empty();
  }

  /**
   * Filters the resource cities of a country by exact name and turns them into unsaved Location
   * rows, sorted by Location's natural order.
   */
  private List<Location> allLocationsOf(Country country, Set<String> exclude, Set<String> include) {
    return allLocations.get(country.name).stream()
        .filter(l -> !exclude.contains(l) && (include.isEmpty() || include.contains(l)))
        .map(name -> new Location(0, name, country))
        .sorted()
        .collect(Collectors.toList());
  }

  @Override
  public void select() {
    Collection<Integer> selectedIds = table.getSelectedIds();
    // This branch runs when any selected id is 0; without a paid license it does nothing.
    if (!selectedIds.isEmpty() && !selectedIds.stream().allMatch(id -> id != 0)) {
      // unsaved locations (id 0) are inserted before being returned as the selection
      if (hasPaidLicense()) {
        List<Location> selected = table.selectedOrMulti();
        List<Location> unsaved = selected.stream().filter(l -> l.id == 0).collect(Collectors.toList());
        ArrayList<Location> saved = Lists.newArrayList(selected.stream().filter(l -> l.id != 0).collect(Collectors.toList()));
        // The selection ids list the already-saved rows first, then the newly inserted ones.
        exec(() -> LocationDao.insertAll(unsaved, conn())).onSuccess(inserted -> {
          saved.addAll(inserted);
          formContext.addSelectedId(saved.stream().map(l -> l.id).collect(Collectors.toList()));
          // The form closes and reports the selection only after the insert succeeds.
          close();
          fireCatalogFormClosed();
        });
      }
    } else {
      // When every selected row is already saved, the default selection handling applies.
      super.select();
    }
  }


  /**
   * Ordered city lists per country name; the order here is the order shown at the top of the
   * table, and the same entries drive the bold rendering.
   */
  private Multimap<String, String> topCities = ImmutableListMultimap.<String, String>builder()
      .putAll("Австрия", "Вена", "Зальцбург")
      .putAll("Белоруссия", "Минск")
      .putAll("Бразилия", "Рио-де-Жанейро")
      .putAll("Великобритания", "Лондон")
      .putAll("Индия", "Гоа", "Мумбаи")
      .putAll("Испания", "Барселона", "Мадрид")
      .putAll("Италия", "Рим", "Милан")
      .putAll("Литва", "Вильнюс")
      .putAll("Мексика", "Мехико", "Канкун")
      .putAll("Польша", "Варшава", "Краков")
      .putAll("Португалия", "Лиссабон", "Порту")
      .putAll("Россия", "Москва", "Санкт-Петербург")
      .putAll("США", "Нью-Йорк")
      .putAll("Турция", "Стамбул")
      .putAll("Украина", "Киев", "Одесса")
      .putAll("Франция", "Париж")
      .putAll("ФРГ", "Берлин", "Мюнхен")
      .putAll("Китай", "Пекин", "Шанхай")
      .putAll("Швеция", "Стокгольм")
      .build();

  /**
   * A set multimap, so a city listed twice under one country is kept once; its keys decide where
   * the main-cities filter is offered.
   */
  private Multimap<String, String> mainCities = ImmutableSetMultimap.<String, String>builder()
      .putAll("Австрия", "Вена", "Зальцбург", "Инсбрук", "Ишгль", "Зёльден", "Майрхофен", "Грац",
          "Капрун", "Кицбюэль", "Санкт-Антон", "Целль-ам-Зее", "Бад-Гаштайн", "Линц")
      .putAll("Индия", "Дели", "Мумбаи", "Варанаси", "Гоа", "Калькутта")
      .putAll("Италия", "Рим", "Милан", "Венеция", "Флоренция", "Римини", "Бергамо", "Верона",
          "Неаполь", "Турин", "Палермо", "Генуя", "Болонья", "Бари", "Катания", "Парма",
          "Триест", "Падуя", "Брешиа")
      .putAll("Испания", "Барселона", "Мадрид", "Валенсия", "Севилья", "Гранада", "Салоу", "Ронда",
          "Малага", "Аликанте", "Сарагоса", "Бургос", "Толедо", "Леон", "Мурсия",
          "Пальма-де-Мальорка", "Ла-Корунья", "Лас-Пальмас-де-Гран-Канария", "Кордова",
          "Санта-Крус-де-Тенерифе")
      .putAll("Великобритания", "Лондон", "Глазго", "Эдинбург", "Манчестер", "Бирмингем", "Лидс")
      .putAll("Мексика", "Мехико", "Канкун", "Ривьера-Майя")
      .putAll("Польша", "Варшава", "Краков", "Лодзь", "Люблин", "Познань")
      .putAll("Россия", "Москва", "Санкт-Петербург", "Сочи", "Екатеринбург", "Казань", "Новосибирск",
          "Красноярск", "Владивосток", "Нижний Новгород", "Челябинск", "Самара", "Волгоград", "Пермь",
          "Уфа", "Воронеж", "Омск", "Ростов-на-Дону", "Краснодар")
      .putAll("США", "Нью-Йорк", "Лос-Анджелес", "Сан-Франциско", "Майами", "Чикаго", "Вашингтон",
          "Филадельфия", "Бостон", "Сиэтл", "Лас-Вегас", "Атланта", "Новый Орлеан", "Даллас", "Сан-Диего")
      .putAll("Франция", "Париж", "Ницца", "Канны", "Шамбери", "Шамони", "Нанси", "Реймс", "Тулуза",
          "Биарриц", "Страсбург", "Ренн", "Анси", "Гренобль", "Лилль", "Лион",
          "Марсель", "Нант", "Биарриц")
      .putAll("ФРГ", "Берлин", "Мюнхен", "Франкфурт-на-Майне", "Кёльн", "Гамбург", "Штутгарт",
          "Дюссельдорф", "Лейпциг", "Дортмунд", "Дрезден", "Нюрнберг", "Эссен", "Бремен",
          "Ганновер", "Гармиш-Партенкирхен")
      .build();

}
