/*
 * Catalog list of stored countries that can be merged with a built-in country list read from a
 * bundled resource. Turning on the checkbox loads that list once in the background and reloads the
 * table; the post-load step then appends built-in countries whose names are absent from the stored
 * ones and sorts the result. Built-in rows carry id 0, and selecting any of them first inserts
 * them into the database, which needs a paid license, so their new ids can go back to the caller.
 */
package tourism;

import static tourism.Dict.$;

import agent.Agent;
import agent.conf.SupportedCountry;

import catalog.FastCatalogForm;

import com.google.common.base.CharMatcher;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.io.Resources;

import common.swing.component.MyCheckbox;
import common.swing.component.table.ColumnValueAdapter;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;

import dao.Dao;

import forms.FastFormContext;
import forms.FormManager;
import forms.FormMode;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import tourism.dao.CountryDao;
import tourism.dao.CountryNameDao;
import tourism.model.CountryName;

import util.Log;

public class CountryCatalogForm extends FastCatalogForm<CountryName> {

  MyCheckbox showAllCountries = MyCheckbox.create($("showAllCountries"), this::switchAllCountries);

  /**
   * Cached built-in list; it stays empty until the first load, which lets switchAllCountries load
   * it only once.
   */
  private List<CountryName> allCountries = Collections.emptyList();
  private boolean isRussia;

  @Override
  protected Component topPanel() {
    return ComponentBar.of(
        addIconButton(),
        editIconButton(),
        FormBuilder.UNRELATED_GAP,
        showAllCountries,
        FormBuilder.GLUE,
        updateButton()
    );
  }
  
  @Override
  protected void initTable() {
    isRussia = Agent.country() == SupportedCountry.Russia;
    table.column("name", $("name"));
    table.column("code", $("code")).width(70);
    table.column("passport_validity_gap", $("passportValidityGap")).center().width(220);
    // Rows with id 0 are gray in every column; stored rows are gray only in the gap column, and
    // only when their gap is zero.
    table.customizeForeground((l, c) ->
        l.id != 0 && (l.passportValidityGap != 0
            || !"passport_validity_gap".equals(c))
            ? Optional.empty() : Optional.of(Colors.GRAY_DARKER));
  }

  @Override
  public int getMinHeight() {
    return 560;
  }

  @Override
  protected ColumnValueAdapter<CountryName> getColumnValueAdapter() {
    return (name, column) -> {
      switch (column) {
        case "name":
          return name.name;
        case "code":
          return name.code;
        case "passport_validity_gap":
          return renderGap(name);
        default:
          return null;
      }
    };
  }
  
  private String renderGap(CountryName name) {
    int gap = name.passportValidityGap;
    // For Russia, a zero stored gap falls back to the bundled default for that country name, which
    // is itself 0 when the name is unknown.
    if (gap == 0 && isRussia) {
      gap = CountryPassportGaps.SELF.get(name.name);
    }
    return renderGap(gap);
  }
  
  private String renderGap(int gap) {
    if (gap > 0) {
      // Values from 1 to 6 read as months and larger values as days, so 3 shows the months word
      // and 90 shows the days word; zero or a negative value shows nothing.
      String key = gap <= 6 ? "nMonths" : "nDays";
      return gap + " " + $(key, gap);
    } else return "";
  }
  
  @Override
  protected Dao.OrderBy ordering() {
    return Dao.OrderBy.field("name");
  }

  @Override
  protected Dao<CountryName> createDao() {
    return new CountryNameDao();
  }

  private void switchAllCountries() {
    // Loads the resource only when the box is turned on with an empty cache; otherwise it reloads
    // at once, and the post-load step decides whether to merge.
    if (showAllCountries.isSelected() && allCountries.isEmpty()) {
      exec(CountryCatalogForm::loadAllCountries)
          .onSuccess(allCountries -> {
            this.allCountries = allCountries;
            update();
          });
    } else {
      update();
    }
  }

  public static List<CountryName> loadAllCountries() {
    try {
      List<CountryName> countries = Lists.newArrayList();
      List<String> lines = Resources.readLines(
          CountryCatalogForm.class.getResource("resources/cities.info"), Charsets.UTF_8);
      // the first line of each block separated by blank lines is a country
      boolean expectName = true;
      for (String line : lines) {
        if (expectName) {
          countries.add(parseCountry(line));
          expectName = false;
        } else if (line.isEmpty()) {
          expectName = true;
        }
      }
      return countries;
    } catch (IOException e) {
      // A read failure is logged and yields an empty list, so the merge adds nothing and the next
      // time the box is turned on the load is tried again.
      Log.write(e);
      return Collections.emptyList();
    }
  }

  public static CountryName parseCountry(String name) {
    String code = "";
    // A trailing three-letter uppercase code is split off together with the one character before
    // it, so "Country XYZ" gives the name "Country" and the code "XYZ".
    if (name.length() > 3
        && CharMatcher.inRange('A', 'Z').matchesAllOf(name.substring(name.length() - 3))) {
      code = name.substring(name.length() - 3);
      name = name.substring(0, name.length() - 4);
    }
    // Id 0 and gap 0 mark a parsed country as not yet stored.
    return new CountryName(0, name, code, 0);
  }

  @Override
  protected Optional<Function<List<CountryName>, List<CountryName>>> postLoadProcessor() {
    return Optional.of(list -> {
      if (showAllCountries.isSelected()) {
        Set<String> names = list.stream().map(c -> c.name).collect(Collectors.toSet());
        // Stored rows win over built-in rows with the same name.
        List<CountryName> remained = allCountries.stream()
            .filter(c -> !names.contains(c.name))
            .collect(Collectors.toList());
        List<CountryName> all = Lists.newArrayListWithCapacity(list.size() + remained.size());
        all.addAll(list);
        all.addAll(remained);
        return Ordering.natural().immutableSortedCopy(all);
      } else if (list.size() <= 1) {
        showAllCountries.setSelected(true);
      }
      return list;
    });
  }

  @Override
  public void select() {
    Collection<Integer> ids = table.getSelectedIds();
    // This path runs when at least one selected id is 0, meaning a built-in country is among the
    // selection.
    if (!ids.isEmpty() && !ids.stream().allMatch(id -> id != 0)) {
      // Without a paid license nothing happens and the form stays open.
      if (hasPaidLicense()) {
        List<CountryName> names = table.selectedOrMulti();
        List<CountryName> fromCatalog = names.stream()
            .filter(c -> c.id == 0)
            .collect(Collectors.toList());
        ArrayList<CountryName> selected = Lists.newArrayList(names.stream()
            .filter(c -> c.id != 0)
            .collect(Collectors.toList()));
        // Inserts the built-in picks in the background, then joins the stored picks with the
        // inserted rows and passes all their ids on before closing.
        exec(() -> CountryDao.insertAll(CountryName.toCountry(fromCatalog), conn()))
            .onSuccess(inserted -> {
              selected.addAll(CountryName.listOf(inserted));
              formContext.addSelectedId(selected.stream()
                  .map(c -> c.id).collect(Collectors.toList()));
              close();
              fireCatalogFormClosed();
            });
      }
    } else {
      super.select();
    }
  }

  @Override
  public void edit() {
    table.selected().ifPresent(name -> {
      FastFormContext c = FastFormContext.baseContext(this, name.asCountry());
      if (formContext.isFormOpenedForSelecting()) {
        c.linkToParent();
      }
      c.setId(name.id);
      FormManager.self().openForm(getObjectName(), FormMode.FORM, name.id, c);
    });
  }

}
