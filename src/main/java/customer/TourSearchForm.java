/*
 * Builds and runs a Swing panel for one customer's tour search. It shows either a read-only
 * summary of a loaded TourSearch with status buttons, or an editable form whose fields are
 * collected back into a TourSearch by getData. build must be called first: it wires handlers,
 * starts the background list loads, picks the view or edit layout and starts the archive load.
 * Meal plans, countries, currencies, locations, hotels and the archive are fetched in worker tasks
 * through the connection supplier and added to their combos on success. Status changes go through
 * a comment popup, then the CustomerBridge, and afterwards button visibility is recomputed from
 * the bridge state and the local search state.
 */
package customer;

import beans.field.DateField;

import bl.BL;
import bl.Configuration;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.StyledLabel;

import common.base.Currency;
import common.base.date.Datetime;
import common.db.Conn;
import common.swing.component.MyButton;
import common.swing.component.MyCheckbox;
import common.swing.component.MyLabel;
import common.swing.component.MyLinkButton;
import common.swing.component.MyScrollPane;
import common.swing.component.MyTextArea;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.combobox.MyEditableCombobox;
import beans.field.NumberField;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.quickedit.QuickEdit;
import common.swing.util.Colors;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;
import common.swing.window.Dialogs;
import common.swing.window.QuickEditCallback;

import core.AppCore;
import core.model.User;

import customer.model.ChildAge;
import customer.model.CustomerIntrinsicState;
import customer.model.HotelClass;
import customer.model.TourSearch;
import customer.model.TouristCounts;

import financial.dao.CurrencyDao;

import forms.FormContext;
import forms.FormManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import common.base.IdName;

public class TourSearchForm {
    /**
     * Each background load calls get() on its own, so one task may obtain several connections.
     */
    private final Supplier<Conn> conn;
    private final JPanel panel;

    /**
     * Only the first country/location row is in the focus order; rows added later with the
     * add-country link are not part of it.
     */
    public Collection<? extends Component> traversalSequence() {
        return ImmutableList.of(tourStartFrom, tourStartTill, nightsMin, nightsMax, countriesAndLocations.get(0).country,
                countriesAndLocations.get(0).location,
                hotelClass, andHigher, mealsPlan, hotel, tourists, budgetMax, curr, requirements);
    }
    /**
     * Local search state, written into getData. It starts as New, is replaced by the loaded
     * search's state in putData, and is changed by moveToState and cancelSearch.
     */
    private TourSearch.State state = TourSearch.State.New;
    /**
     * Empty means a new search. When present, getData keeps its id, manager and creation time
     * instead of 0, the current user and now.
     */
    private Optional<TourSearch> loaded = Optional.empty();

    DateField tourStartFrom = DateField.create();
    DateField tourStartTill = DateField.create();
    MyEditableCombobox<Integer> nightsMin = MyEditableCombobox.create();
    MyEditableCombobox<Integer> nightsMax = MyEditableCombobox.create();
    MyLabel nightsCaption = MyLabel.create(Dict.$("nightsAbbr"));
    MyEditableCombobox<String> hotel = MyEditableCombobox.create();
    MyEditableCombobox<HotelClass> hotelClass = MyEditableCombobox.of(HotelClass.values());
    MyEditableCombobox<IdName> mealsPlan = MyEditableCombobox.create();
    MyCombobox<TouristCounts> tourists = MyCombobox.of(TouristCounts.values()).selectFirst();
    NumberField adults = NumberField.create().hideZero();
    NumberField children = NumberField.create().hideZero();
    /**
     * These hint wrappers, not the bare number fields, are shown or hidden by updateTouristFields,
     * and only for the Input preset.
     */
    DefaultOverlayable hintedAdults = adults.withHint(Dict.$("adults"));
    DefaultOverlayable hintedChildren = children.withHint(Dict.$("children"));
    MyCombobox<ChildAge> firstChildAge = MyCombobox.of(ChildAge.values()).selectFirst();
    MyCombobox<ChildAge> secondChildAge = MyCombobox.of(ChildAge.values()).selectFirst();
    MyCheckbox andHigher = MyCheckbox.create(Dict.$("andHigher"));
    MyTextArea requirements = MyTextArea.create(2);

    /**
     * Width 60 leaves room for the thousands label; the currency handler set in init switches
     * between 60 and 80.
     */
    NumberField budgetMax = (NumberField) NumberField.create().width(60);
    MyCombobox<Currency> curr = MyCombobox.create();
    MyLabel thousands = MyLabel.create(Dict.$("thousandAbbr")).grayed();

    JButton change = Swing.linkButton(Dict.$("change"), this::edit).foreground(Colors.GRAY);
    JButton cancelSearch = Swing.linkButton(Dict.$("remove"), this::removeTourSearch).foreground(Colors.RED);
    /**
     * Every status button below leads to moveToState through its handler, except modify, new-order
     * and archive.
     */
    MyButton conveyVariants = Swing.button(Dict.$("variantsConveyed"), this::variantsConveyed);
    MyButton chooseTour = Swing.button(Dict.$("tourChosen"), this::tourChosen);
    MyButton tourNotFound = Swing.button(Dict.$("variantsNotFound"), this::tourNotFound);
    MyButton archive = Swing.button(Dict.$("archive"), this::showArchive);
    MyButton newSearch = Swing.button(Dict.$("newSearch"), this::startNewSearch);
    MyButton modifySearch = Swing.button(Dict.$("modifySearchParams"), this::edit);
    MyButton createOrder = Swing.button(Dict.$("createOrder"), this::createOrder);

    /**
     * Stays empty until loadArchive succeeds; the archive button stays disabled until then.
     */
    private List<TourSearch> archiveData = Collections.emptyList();

    /**
     * One country/location row. Choosing a country reloads that row's location list and also the
     * single shared hotel list, so the hotel list follows the country chosen most recently in any
     * row.
     */
    private class CountryAndLocation {
        MyEditableCombobox<String> country = MyEditableCombobox.<String>create().national();
        MyEditableCombobox<String> location = MyEditableCombobox.<String>create().national();
        public CountryAndLocation() {
            country.onSelectionChange(s -> {
                loadLocations(s, location);
                loadHotels(s);
            });
        }
        
        /**
         * A row counts as empty only when both combos are blank; countryStr and locationStr skip
         * such rows.
         */
        public boolean isEmpty() {
            return country.text().isEmpty() && location.text().isEmpty();
        }
        
        public void reset() {
            country.setText("");
            location.setText("");
        }
    }
    /**
     * Starts with one row. The edit panel can grow it to five, and initCountryAndLocations grows
     * it to match a loaded search.
     */
    List<CountryAndLocation> countriesAndLocations = Lists.newArrayList(new CountryAndLocation());
    private final CustomerBridge customerBridge;

    public TourSearchForm(JPanel panel, CustomerBridge customerBridge, Supplier<Conn> conn) {
        this.panel = panel;
        this.customerBridge = customerBridge;
        this.conn = conn;
        // Enabled only once archive data has been loaded.
        archive.setEnabled(false);
    }

    /**
     * init runs before putData, so putData overwrites the two-adult default that init sets. The
     * editing watch is installed only for a new search, so changes made after clicking change on a
     * loaded search do not reset the customer state.
     */
    public void build(Optional<TourSearch> ts, int archiveTotal) {
        loaded = ts;
        init();
        updateActions();
        if(loaded.isPresent()) {
            buildViewPanel(loaded.get());
            putData(loaded.get());
        } else {
            buildEditPanel();
            installEditingWatch();
        }
        loadArchive(archiveTotal);
    }

    private void buildViewPanel(TourSearch ts) {
        // The remove link is offered only to supervisors; the change link is always passed.
        Optional<JButton> cancelButtonOpt = BL.isSupervisors() ? Optional.of(cancelSearch) : Optional.empty();
        FormBuilder fb = buildViewPanel(ts, panel, Optional.of(change), cancelButtonOpt);

        fb.flatSeparator();
        outputActionButtons(fb);

        fb.setRowSpec("0px:grow(0.99)");
        fb.gapRow();

        fb.build();
    }

    /**
     * Fills labels from ts and lays out rows, but does not call build, so the caller can append
     * rows and must call build itself.
     */
    public static FormBuilder buildViewPanel(TourSearch ts, JPanel panel, Optional<JButton> changeOpt,
                                       Optional<JButton> cancelOpt) {
        MyLabel tourStartFrom = MyLabel.create();
        MyLabel nightsFrom = MyLabel.create();
        MyLabel nightsCaption = MyLabel.create();
        MyLabel country = MyLabel.create();
        MyLabel location = MyLabel.create();
        MyLabel hotel = MyLabel.create();
        MyLabel meals = MyLabel.create();
        MyLabel tourists = MyLabel.create();
        MyLabel maxBudget = MyLabel.create();
        JTextArea requirements = Swing.createAreaLabel();
        requirements.setBorder(BorderFactory.createEmptyBorder());
        tourStartFrom.setText(TourSearchView.tourStartRange(ts));
        nightsFrom.setText(TourSearchView.nightsRange(ts));
        nightsCaption.setText(TourSearchView.nights(ts));
        country.setText(TourSearchView.country(ts));
        location.setText(ts.location);
        hotel.setText(TourSearchView.hotel(ts));
        meals.setText(ts.mealPlan);
        requirements.setText(ts.requirements);
        requirements.setCaretPosition(0);
        requirements.setBackground(hotel.getBackground());

        tourists.setText(TourSearchView.tourists(ts));
        maxBudget.setText(TourSearchView.maxBudget(ts));

        FormBuilder fb = FormBuilder.oneFieldColumn();
        fb.setPanel(panel);
        // When a button is absent, null is passed but the conditional wrapper leaves it out.
        fb.complexField(
                grayed("tourStart"), tourStartFrom, FormBuilder.GLUE,
                FormBuilder.conditional(cancelOpt.isPresent(), cancelOpt.orElse(null)),
                FormBuilder.conditional(changeOpt.isPresent(), changeOpt.orElse(null)));
        fb.complexField(grayed("duration"), nightsFrom, 4, nightsCaption);
        fb.gapRow();
        fb.complexField(grayed("country"), country);
        // Optional rows: location only when set, meal plan only when both meal plan and hotel are
        // set, budget only when above zero, and requirements only when non-blank.
        if(!ts.location.isEmpty())
            fb.complexField(grayed("location"), location);
        fb.complexField(grayed("hotel"), hotel);
        if(!ts.mealPlan.isEmpty() && !ts.hotel.isEmpty())
            fb.complexField(grayed("mealsPlan"), meals);
        fb.gapRow();
        fb.complexField(grayed("tourists"), tourists);
        if (ts.budgetMax > 0) {
            fb.complexField(grayed("tourCost"), grayed("upTo"), 2, maxBudget);
        }
        if(!ts.requirements.isEmpty()) {
            fb.setRowSpec("top:default:grow(0.01)");
            fb.field(grayed("requirements"), new MyScrollPane(requirements));
        }
        return fb;
    }

    private void buildEditPanel() {
        FormBuilder fb = FormBuilder.oneFieldColumn();
        fb.setPanel(panel);

        // The click handler is attached after creation because the lambda refers to the button
        // itself, which a local variable initializer cannot do.
        MyLinkButton anotherCountryBtn = Swing.linkButton("Добавить страну", () -> {});
        anotherCountryBtn.onClick(() -> {
            // add another country/location row
            final CountryAndLocation cnl = new CountryAndLocation();
            if(countriesAndLocations.size() > 0)
                cnl.country.setAll(ImmutableList.copyOf(countriesAndLocations.get(0).country.getItems()));
            countriesAndLocations.add(cnl);
            // Rows are capped at five by hiding the link once the fifth row exists.
            if(countriesAndLocations.size() == 5) {
                anotherCountryBtn.setVisible(false);
            }
            // Row index for the new pair, e.g. the second row gives size 2, row 7, and its label
            // and field bar go into grid row 9. Rows added here are not covered by
            // installEditingWatch, which ran earlier.
            int row = 3 + countriesAndLocations.size() * 2;
            fb.insertBelow(row, "5px", "pref");
            fb.addComponent(row + 2, 1, label("country"));
            fb.addComponent(row + 2, 3, ComponentBar.of(FormBuilder.grow(cnl.country),
                    FormBuilder.grow(cnl.location.withHint(Dict.$("location")))));
            fb.repaint();
            // Focus is deferred so it is requested after the inserted components are laid out.
            SwingUtilities.invokeLater(() -> cnl.country.requestFocus());
        });

        fb.complexField(label("tourStartFrom"), tourStartFrom,
                label("until").onClick(e -> copyFromToTill()), tourStartTill,
                FormBuilder.GLUE, archive);
        fb.complexField(
                label("duration"),
                Swing.setWidth(nightsMin, 50), MyLabel.create("—"), Swing.setWidth(nightsMax, 50),
                nightsCaption);
        
        fb.gapRow();

        for(CountryAndLocation cl : countriesAndLocations) {
            fb.complexField(label("country"), FormBuilder.grow(cl.country),
                    FormBuilder.grow(cl.location.withHint(Dict.$("location"))));
        }
        // Moves to the field column so the add-country link sits under the country rows, then
        // returns to the first column.
        fb.nextColumn();
        fb.setRowGap("2px");
        fb.compositeField(anotherCountryBtn);
        fb.firstColumn();

        fb.complexField(label("hotelCategory"), Swing.setWidth(hotelClass, 100), andHigher);
        fb.complexField(label("mealsPlan"), Swing.setWidth(mealsPlan, 100));
        fb.field(label("hotel"), hotel);

        fb.gapRow();
        fb.complexField(
                label("tourists"),
                tourists.onSelectionChange(this::updateTouristFields),
                hintedAdults, hintedChildren, firstChildAge, secondChildAge);
        fb.field(label("tourCostUpTo"),
                ComponentBar.bar(budgetMax, 4, thousands, FormBuilder.RELATED_GAP, curr).disableGapUpdate());
        fb.field(label("requirements"), requirements);
        fb.build();
    }

    /**
     * Pairs countries and locations by index and pads the shorter list with blanks, e.g. countries
     * [A, B] and locations [X] give rows A/X and B/blank. Missing rows are created; rows beyond
     * the needed count keep their text.
     */
    private void initCountryAndLocations(TourSearch ts) {
        List<String> countries = ts.countries();
        List<String> locations = ts.locations();
        int needCountries = Math.max(countries.size(), locations.size());
        for(int i = countriesAndLocations.size(); i < needCountries; i++) {
            countriesAndLocations.add(new CountryAndLocation());
        }
        for(int i = 0; i < needCountries; i++) {
            String country = i < countries.size() ? countries.get(i) : "";
            String location = i < locations.size() ? locations.get(i) : "";
            countriesAndLocations.get(i).country.setText(country);
            countriesAndLocations.get(i).location.setText(location);
        }
    }

    /**
     * Once the form has any content, an edit to a watched field sets the customer state to
     * TourSearch. The tourists preset, counts, child ages, and-higher box and currency are not
     * watched.
     */
    private void installEditingWatch() {
        Runnable r = () -> {
            if (notEmpty())
                customerBridge.setState(CustomerIntrinsicState.TourSearch, "");
        };
        tourStartFrom.onChange(r);
        tourStartTill.onChange(r);
        nightsMin.onChange(r);
        nightsMax.onChange(r);
        for(CountryAndLocation cl : countriesAndLocations) {
            cl.country.onChange(r);
            cl.location.onChange(r);
        }
        hotelClass.onChange(r);
        mealsPlan.onChange(r);
        hotel.onChange(r);
        budgetMax.onChange(s -> r.run());
        requirements.onChange(s -> r.run());
    }

    /**
     * Spans two columns; the numbers 10 are gaps between the groups of buttons, and glue pushes
     * archive to the right edge.
     */
    private void outputActionButtons(FormBuilder fb) {
        fb.gapRow();
        fb.compositeFieldSpan(
                2, conveyVariants, chooseTour, 10,
                modifySearch, newSearch, tourNotFound, 10,
                createOrder, FormBuilder.GLUE, archive
        );
    }

    /**
     * Does nothing when the start date is blank.
     */
    private void copyFromToTill() {
        if(!tourStartFrom.isClear())
            tourStartTill.setDate(tourStartFrom.getDate2());
    }

    /**
     * Sets the defaults before any data: two adults, dependent dates, and night lists 1 to 14. The
     * nights caption follows only the maximum. The national currency is selected before the
     * currency handler is registered.
     */
    private void init() {
        initChildAges();
        updateTouristFields(TouristCounts.Double);
        loadLists();
        tourStartFrom.setDependent(tourStartTill);
        tourists.setMaximumRowCount(TouristCounts.values().length);
        hotelClass.setMaximumRowCount(HotelClass.values().length);

        fillNights(nightsMin);
        fillNights(nightsMax);
        nightsMax.onChange(() -> updateNightsLabel(nightsMax.getInt()));
        ((JTextField) nightsMin.getEditor().getEditorComponent()).setHorizontalAlignment(JTextField.CENTER);
        ((JTextField) nightsMax.getEditor().getEditorComponent()).setHorizontalAlignment(JTextField.CENTER);
        Currency nationalCurrency = Configuration.getNationalCurrency();
        curr.setSelected(nationalCurrency);
        curr.onSelectionChange(c -> {
            // The thousands label and the narrower budget field go together; currencies without it
            // get width 80.
            thousands.setVisible(TourSearchView.requiresThousands(c));
            Swing.setWidth(budgetMax, TourSearchView.requiresThousands(c) ? 60 : 80);
        });
        initActionButtons();
    }

    /**
     * Sizes every status button to combobox height.
     */
    private void initActionButtons() {
        Stream.of(conveyVariants, chooseTour, tourNotFound, newSearch, modifySearch, createOrder)
                .forEach(Swing::clipToComboboxAndShrink);
    }

    /**
     * For example 0 gives the plain abbreviation, and 7 gives the nights text formatted with 7.
     */
    private void updateNightsLabel(int nights) {
        nightsCaption.setText(nights == 0 ? Dict.$("nightsAbbr") : Dict.$("nights", nights));
    }

    private void fillNights(MyEditableCombobox<Integer> nights) {
        nights.addAll(IntStream.rangeClosed(1, 14).boxed().collect(Collectors.toList()));
        nights.setMaximumRowCount(14);
    }

    public void repaint() {
        Swing.repaint(panel);
    }

    /**
     * Carries the three query results from the worker to the success handler as a single value.
     */
    private static class DataLists {
        public final List<IdName> mealPlans;
        public final List<String> countries;
        public final List<Currency> currencies;

        public DataLists(List<IdName> mealPlans, List<String> countries, List<Currency> currencies) {
            this.mealPlans = mealPlans;
            this.countries = countries;
            this.currencies = currencies;
        }
    }

    /**
     * All three queries run in one background task; nothing is added to the combos if the task
     * fails.
     */
    private void loadLists() {
        MySwingWorker.exec(() -> {
            List<IdName> mealPlans = new CustomerDao().loadMealPlans(conn.get());
            List<String> countries = HotelRepository.getCountryNames(conn.get());
            List<Currency> currencies = new CurrencyDao().load(conn.get());
            return new DataLists(mealPlans, countries, currencies);
        }).onSuccess(data -> {
            mealsPlan.addAll(data.mealPlans);
            countriesAndLocations.forEach(cl -> cl.country.addAll(data.countries));
            curr.addAll(data.currencies);
        });
    }

    /**
     * The old locations are cleared at once; the new ones arrive only when the worker succeeds.
     */
    private void loadLocations(String country, MyEditableCombobox<String> combo) {
        combo.clear();
        MySwingWorker.exec(() -> HotelRepository.getLocationNames(country, conn.get())).onSuccess(combo::addAll);
    }

    private void loadHotels(String country) {
        hotel.clear();
        MySwingWorker.exec(() -> HotelRepository.getHotelNames(country, conn.get())).onSuccess(hotel::addAll);
    }

    /**
     * An age combo is gray while Unselected and black otherwise. The first combo's placeholder
     * reads childAge when the preset has exactly one child and childAge1 otherwise.
     */
    private void initChildAges() {
        firstChildAge.setMaximumRowCount(ChildAge.values().length);
        secondChildAge.setMaximumRowCount(ChildAge.values().length);
        firstChildAge.setForeground(Colors.GRAY_DARKER);
        firstChildAge.onSelectionChange(ca -> {
            firstChildAge.setForeground(ca == ChildAge.Unselected ? Colors.GRAY_DARKER : Color.BLACK);
        });
        secondChildAge.setForeground(Colors.GRAY_DARKER);
        secondChildAge.onSelectionChange(ca -> {
            secondChildAge.setForeground(ca == ChildAge.Unselected ? Colors.GRAY_DARKER : Color.BLACK);
        });
        firstChildAge.setItemRendererHandler((label, ca) ->
                renderChildAge(ca, label, Dict.$(tourists.getSelected().children == 1 ? "childAge" : "childAge1")));
        secondChildAge.setItemRendererHandler((label, ca) ->
                renderChildAge(ca, label, Dict.$("childAge2")));
    }

    /**
     * Unselected shows the given placeholder in gray; any other age shows its own label in black.
     */
    private void renderChildAge(ChildAge ca, StyledLabel label, String whenUnselected) {
        if (ca == ChildAge.Unselected) {
            label.setText(whenUnselected);
            label.setForeground(Colors.GRAY_DARKER);
        } else {
            label.setText(ca.label);
            label.setForeground(Color.BLACK);
        }
    }

    private static MyLabel label(String s) {
        return MyLabel.create(Dict.$(s));
    }

    private static MyLabel grayed(String s) {
        return label(s).grayed();
    }
    
    /**
     * Copies the preset's counts into the number fields, which are shown only for Input. The age
     * combos follow the child count, e.g. one child shows only the first and two show both.
     */
    private void updateTouristFields(TouristCounts tc) {
        adults.setInt(tc.adults);
        children.setInt(tc.children);
        boolean toInput = tc == TouristCounts.Input;
        hintedAdults.setVisible(toInput);
        hintedChildren.setVisible(toInput);
        firstChildAge.setVisible(tc.children >= 1);
        secondChildAge.setVisible(tc.children >= 2);
    }

    /**
     * The preset is matched from the stored counts before updateTouristFields runs. The stored
     * adult and child numbers are then written again, so an Input preset keeps the exact values. A
     * zero nights or budget leaves the field blank.
     */
    private void putData(TourSearch ts) {
        state = ts.state;
        ts.tourStartFrom.ifPresent(tourStartFrom::setDate);
        ts.tourStartUntil.ifPresent(tourStartTill::setDate);
        if(ts.nightsMin != 0)
            nightsMin.getEditor().setItem(ts.nightsMin);
        if(ts.nightsMax != 0)
            nightsMax.getEditor().setItem(ts.nightsMax);
        initCountryAndLocations(ts);
        hotel.setText(ts.hotel);
        hotelClass.setText(ts.hotelClass);
        andHigher.setSelected(ts.hotelClassAndHigher);
        mealsPlan.setText(ts.mealPlan);
        TouristCounts tourists = TouristCounts.get(ts.adults, ts.children);
        this.tourists.setSelected(tourists);
        firstChildAge.setSelected(ChildAge.get(ts.firstChildAge));
        secondChildAge.setSelected(ChildAge.get(ts.secondChildAge));
        updateTouristFields(tourists);
        adults.setInt(ts.adults);
        children.setInt(ts.children);
        budgetMax.setText(ts.budgetMax == 0 ? "" : ts.budgetMax + "");
        curr.setSelected(ts.curr);
        requirements.setText(ts.requirements);
    }

    /**
     * Returns empty when notEmpty finds no content, so an untouched form produces no search.
     */
    public Optional<TourSearch> getData() {
        if(notEmpty())
            return Optional.of(new TourSearch(loaded.map(l -> l.id).orElse(0),
                    (User)loaded.map(l -> l.manager).orElse(AppCore.currentUser()),
                    loaded.map(l -> l.datetime).orElse(Datetime.now()),
                    state,
                    Optional.ofNullable(tourStartFrom.getDate2()), Optional.ofNullable(tourStartTill.getDate2()),
                    nightsMin.getInt(), nightsMax.getInt(),
                    countryStr(), locationStr(), hotel.text(), hotelClass.text(), andHigher.isSelected(),
                    mealsPlan.text(), getAdults(), getChildren(), getFirstAge(), getSecondAge(),
                    budgetMax.getInt(), curr.getSelected(), requirements.text()));
        else
            return Optional.empty();
    }

    /**
     * Takes the country of each non-empty row, e.g. rows Spain/blank and blank/Rome give "Spain,
     * ?". locationStr gives "?, Rome" for the same rows.
     */
    private String countryStr() {
        List<String> list = Lists.newArrayList();
        for(CountryAndLocation cl : countriesAndLocations) {
            if(!cl.isEmpty())
                list.add(cl.country.text());
        }
        String res = Joiner.on(", ").join(fillGaps(list));
        return res;
    }

    private String locationStr() {
        List<String> list = Lists.newArrayList();
        for(CountryAndLocation cl : countriesAndLocations) {
            if(!cl.isEmpty())
                list.add(cl.location.text());
        }
        String res = Joiner.on(", ").join(fillGaps(list));
        return res;
    }

    /**
     * All-blank input gives an empty list, so the joined text is ""; otherwise each blank becomes
     * "?" to keep positions aligned between countries and locations.
     */
    private List<String> fillGaps(List<String> list) {
        return list.stream().allMatch(String::isEmpty) ?
                Collections.emptyList() :
                list.stream().map(s -> s.isEmpty() ? "?" : s).collect(Collectors.toList());
    }

    /**
     * For Input the typed number is used; for any other preset, the preset's own count.
     */
    private int getAdults() {
        TouristCounts tc = tourists.getSelected();
        return tc == TouristCounts.Input ? adults.getInt() : tc.adults;
    }

    private int getChildren() {
        TouristCounts tc = tourists.getSelected();
        return tc == TouristCounts.Input ? children.getInt() : tc.children;
    }

    /**
     * With the Input preset the age is always 0, whatever the combo shows.
     */
    private int getFirstAge() {
        return tourists.getSelected() == TouristCounts.Input ? 0 :
                firstChildAge.getSelected().age;
    }

    private int getSecondAge() {
        return tourists.getSelected() == TouristCounts.Input ? 0 :
                secondChildAge.getSelected().age;
    }

    /**
     * Only the first country row is checked, and the tourists preset, child ages, and-higher box
     * and currency are ignored.
     */
    private boolean notEmpty() {
        return tourStartFrom.isValidated() ||
                tourStartTill.isValidated() ||
                nightsMin.getInt() > 0 ||
                nightsMax.getInt() > 0 ||
                countriesAndLocations.get(0).country.text().length() > 0 ||
                countriesAndLocations.get(0).location.text().length() > 0 ||
                hotel.text().length() > 0 ||
                hotelClass.text().length() > 0 ||
                mealsPlan.text().length() > 0 ||
                budgetMax.getInt() > 0 ||
                requirements.text().length() > 0;
    }

    /**
     * Replaces the view with the edit layout on the same panel, keeping the current field values.
     */
    private void edit() {
        panel.removeAll();
        buildEditPanel();
        repaint();
    }

    /**
     * With a total of zero nothing is loaded and the archive button stays disabled.
     */
    private void loadArchive(int archiveTotal) {
        if(archiveTotal == 0) {
            return;
        }
        MySwingWorker.exec(() -> new TourSearchDao().loadAll(archiveTotal, conn.get())).onSuccess(as -> {
            archiveData = as;
            archive.setEnabled(true);
        });
    }

    /**
     * Hands the loaded archive list to the tour_search_archive form, with this panel as caller.
     */
    private void showArchive() {
        FormContext fsb = new FormContext();
        fsb.setCaller(panel);
        fsb.setParam("data", archiveData);
        FormManager.open("tour_search_archive", fsb);
    }

    /**
     * Shows an optional comment popup (up to 255 characters) anchored to the button. State, bridge
     * update, button refresh and the extra action run only when the popup is confirmed. The
     * comment is trimmed before it is passed on.
     */
    private void moveToState(TourSearch.State state, CustomerIntrinsicState cis,
                             MyButton button, Runnable action) {
        MyTextArea t = MyTextArea.create(5).maxLength(255);
        QuickEdit.Position pos = QuickEdit.Position.Up;
        // The popup opens Up by default. It opens UpCenter for a New search with any button but
        // conveyVariants, and for a Conveyed search with newSearch.
        if(this.state == TourSearch.State.New) {
            if(button != conveyVariants)
                pos = QuickEdit.Position.UpCenter;
        } else if(this.state == TourSearch.State.Conveyed && button == newSearch) {
            pos = QuickEdit.Position.UpCenter;
        }
        FormBuilder fb = new FormBuilder("$field");
        fb.panel(t.withHint(Dict.$("optionalComment")));
        Dialogs.showQuickEdit(fb, button, t, pos, () -> {
            this.state = state;
            customerBridge.setState(cis, t.getText().trim());
            updateActions();
            action.run();
        });
    }

    private void variantsConveyed() {
        moveToState(TourSearch.State.Conveyed, CustomerIntrinsicState.TourOptionsSent, conveyVariants, () -> {});
    }

    private void tourChosen() {
        moveToState(TourSearch.State.Agreed, CustomerIntrinsicState.TourChosen, chooseTour, () -> {});
    }

    private void tourNotFound() {
        moveToState(TourSearch.State.NotFound, CustomerIntrinsicState.TourSearch, tourNotFound, () -> {});
    }

    private void startNewSearch() {
        moveToState(TourSearch.State.New, CustomerIntrinsicState.TourSearch, newSearch, () -> {});
    }

    /**
     * Visibility comes from the bridge state, except modify, which depends only on a NotFound
     * search; tourNotFound also hides once the search is NotFound.
     */
    private void updateActions() {
        conveyVariants.setVisible(customerBridge.getState().is(CustomerIntrinsicState.TourSearch));
        chooseTour.setVisible(customerBridge.getState()
                .is(CustomerIntrinsicState.TourSearch, CustomerIntrinsicState.TourOptionsSent));
        tourNotFound.setVisible(customerBridge.getState().is(CustomerIntrinsicState.TourSearch)
                && state != TourSearch.State.NotFound);
        newSearch.setVisible(customerBridge.getState()
                .is(CustomerIntrinsicState.TourOptionsSent, CustomerIntrinsicState.TourChosen));
        modifySearch.setVisible(state == TourSearch.State.NotFound);
        createOrder.setVisible(customerBridge.getState().is(CustomerIntrinsicState.TourChosen));
    }

    /**
     * Does nothing when the form has no content. Otherwise it marks the search Cancelled and
     * replaces the panel with one centered label.
     */
    public void cancelSearch() {
        if (notEmpty()) {
            state = TourSearch.State.Cancelled;
            updateActions();
            panel.removeAll();
            panel.setLayout(new GridBagLayout());
            panel.add(MyLabel.create(Dict.$("tourSearchCancelled")).grayed());
            repaint();
        }
    }

    /**
     * Restores the init defaults (Double preset, 2 adults, 0 children), but the currency goes to
     * the first list item, not the national currency.
     */
    public void resetFields() {
        tourStartFrom.clear();
        tourStartTill.clear();
        nightsMin.setText("");
        nightsMax.setText("");
        countriesAndLocations.forEach(CountryAndLocation::reset);
        hotel.setText("");
        hotelClass.setText("");
        andHigher.setSelected(false);
        mealsPlan.setText("");
        tourists.setSelected(TouristCounts.Double);
        firstChildAge.selectFirst();
        secondChildAge.selectFirst();
        updateTouristFields(TouristCounts.Double);
        adults.setInt(2);
        children.setInt(0);
        budgetMax.setText("");
        curr.selectFirst();
        requirements.setText("");
    }

    private void createOrder() {
        customerBridge.createOrder();
    }

    /**
     * Lets the user pick the customer's next status, defaulting to ProspectiveCustomer. The popup
     * is anchored below the remove link, and the choice is passed to the bridge only on confirm.
     */
    private void removeTourSearch() {
        MyCombobox<CustomerIntrinsicState> newStatus = MyCombobox.of(
                        ImmutableList.of(CustomerIntrinsicState.Presale, CustomerIntrinsicState.ProspectiveCustomer,
                                CustomerIntrinsicState.RegularCustomer, CustomerIntrinsicState.BlackListed,
                                CustomerIntrinsicState.Removed))
                .setSelected(CustomerIntrinsicState.ProspectiveCustomer);
        FormBuilder b = new FormBuilder("$field");
        b.compositeField(label("newStatus"), newStatus);
        b.flatSeparator();

        QuickEditCallback callback = () -> {
            CustomerIntrinsicState selected = newStatus.getSelected();
            customerBridge.removeTourSearch(selected);
        };
        QuickEdit.builder(b, cancelSearch, callback)
                .position(QuickEdit.Position.DownCenter).width(250).show();
    }
}
