/*
 * Pairs two date buttons, begin and end, separated by a dash. A change on either button reports
 * the whole interval, built from the changed date and the other button's current value.
 */
package common.swing.component;

import common.base.util.Match;
import common.date.OptDate;
import common.date.OptDateInterval;
import common.swing.form.ComponentBar;
import common.swing.form.LazyComp;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JLabel;

/**
 * Позволяет указать интервал в виде пары двух кнопок, предназначенных для выбора дат.
 */
public class FlatDateInterval extends ComponentBar {
  
  private final Consumer<OptDateInterval> changeHandler;
  /**
   * These initializers run before the constructor assigns changeHandler; the method references
   * read it only when a button's value later changes.
   */
  public final FlatDateButton begin = new FlatDateButton(this::beginChanged);
  public final FlatDateButton end = new FlatDateButton(this::endChanged);
  
  
  public static LazyComp<FlatDateInterval, OptDateInterval> editor(Consumer<OptDateInterval> changeHandler) {
    // Calls setValue on begin and then on end, and each call fires the change handler: setting (A,
    // B) over (X, Y) reports (A, Y) and then (A, B). No value clears both.
    BiConsumer<FlatDateInterval, Optional<OptDateInterval>> valueSetter =
        (f, mp) -> Match.match(mp)
            .some(p -> { f.begin.setValue(p.begin); f.end.setValue(p.end);})
            .none(() -> { f.begin.setValue(OptDate.noDate()); f.end.setValue(OptDate.noDate());});
    
    Function<FlatDateInterval, Optional<OptDateInterval>> valueExtractor = f -> {
      OptDate begin = f.begin.getValue();
      OptDate end = f.end.getValue();
      // Empty only when both dates are absent; a single set date still yields an interval with the
      // other side absent.
      return begin.isAbsent() && end.isAbsent()
          ? Optional.empty() : Optional.of(new OptDateInterval(begin, end));
    };
    
    return LazyComp.lazy(() -> new FlatDateInterval(changeHandler), valueSetter, valueExtractor);
  }

  public FlatDateInterval(Consumer<OptDateInterval> changeHandler) {
    this.changeHandler = changeHandler;
    addFixed(begin);
    addFixed(new JLabel("—"));
    addFixed(end);
  }
  
  private void beginChanged(OptDate date) {
    fireIntervalChanged(new OptDateInterval(date, end.getValue()));
  }
  
  private void endChanged(OptDate date) {
    fireIntervalChanged(new OptDateInterval(begin.getValue(), date));
  }
  
  private void fireIntervalChanged(OptDateInterval interval) {
    changeHandler.accept(interval);
  }
  
  public OptDate begin() {
    return begin.getValue();
  }
  
  public OptDate end() {
    return end.getValue();
  }
}
