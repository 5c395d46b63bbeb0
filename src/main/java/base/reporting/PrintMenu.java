/*
 * A print split button whose click action and drop-down are both worked out from the PrintItem
 * list that itemSupplier returns on each use. A click prints directly when there is one item, pops
 * up a menu of items when there are several, and runs onEmpty when there are none. Opening the
 * drop-down offers Office document, PDF file and PDF printing entries. Every action looks up a
 * Consumer through the actions function for a ReportOutput and passes it the item's value.
 * isPdfOnly is read on each use; when true it hides the Office entries and switches printing to
 * PdfPrinting.
 */
package base.reporting;

import base.Dict;
import base.reporting.model.ReportOutput;

import common.swing.component.MySplitButton;
import common.swing.util.Swing;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class PrintMenu {

    MySplitButton printButton = MySplitButton.create(Dict.$("print"), this::runPrintAction)
            .onBeforeMenuShow(this::updateSplitMenu);

    private final Supplier<List<PrintItem>> itemSupplier;
    private final Function<ReportOutput, Optional<Consumer<String>>> actions;
    private final Supplier<Boolean> isPdfOnly;
    private final Runnable onEmpty;

    public PrintMenu(Supplier<List<PrintItem>> itemSupplier,
                     Function<ReportOutput, Optional<Consumer<String>>> actions,
                     Supplier<Boolean> isPdfOnly) {

        // Defaults onEmpty to a no-op, so with no items a click does nothing.
        this(itemSupplier, actions, isPdfOnly, () -> {});
    }

    public PrintMenu(Supplier<List<PrintItem>> itemSupplier,
                     Function<ReportOutput, Optional<Consumer<String>>> actions,
                     Supplier<Boolean> isPdfOnly,
                     Runnable onEmpty) {

        this.itemSupplier = itemSupplier;
        this.actions = actions;
        this.isPdfOnly = isPdfOnly;
        this.onEmpty = onEmpty;
    }

    private void updateSplitMenu(JPopupMenu menu) {
        List<PrintItem> items = itemSupplier.get();
        boolean isPdfOnly = this.isPdfOnly.get();

        // With no items the popup is left as it was, because removeAll runs only in the other
        // branches. onEmpty is the only reaction.
        if (items.isEmpty()) {
            onEmpty.run();
        } else if (items.size() == 1) {

            // A single item gets flat entries that act on it directly. These entries are added
            // even when actions has no consumer for an output; clicking such an entry does
            // nothing.
            PrintItem item = items.get(0);

            Runnable createDocument   = () -> runAction(item, ReportOutput.MsOfficeFile);
            Runnable createPdfDocument = () -> runAction(item, ReportOutput.PdfFile);
            Runnable printPdfDocument = () -> runAction(item, ReportOutput.PdfPrinting);

            JMenuItem createItm   = Swing.menuItem(Dict.$("createDocument"), createDocument);
            JMenuItem createPdfItm = Swing.menuItem(Dict.$("createPdfDocument"), createPdfDocument);
            JMenuItem printPdfItm = Swing.menuItem(Dict.$("printPdfDocument"), printPdfDocument);

            // The menu is cleared only after the new entries are built, then refilled in the same
            // order each time it opens.
            menu.removeAll();
            if (!isPdfOnly) {
                menu.add(createItm);
                menu.addSeparator();
            }
            menu.add(createPdfItm);
            menu.add(printPdfItm);

        } else {
            // Several items get one submenu per output, each listing every item through fillMenu.
            // A submenu is still added, empty, when actions has no consumer for its output.
            JMenu createMenu = fillMenu(new JMenu(Dict.$("createDocument")),
                    items, ReportOutput.MsOfficeFile);
            JMenu createPdfMenu = fillMenu(new JMenu(Dict.$("createPdfDocument")),
                    items, ReportOutput.PdfFile);
            JMenu printMenu = fillMenu(new JMenu(Dict.$("printPdfDocument")),
                    items, ReportOutput.PdfPrinting);
            menu.removeAll();
            if (!isPdfOnly) {
                menu.add(createMenu);
                menu.addSeparator();
            }
            menu.add(createPdfMenu);
            menu.add(printMenu);
        }
    }

    private void runPrintAction() {
        List<PrintItem> items = itemSupplier.get();
        if (items.isEmpty()) {
            onEmpty.run();
        } else if (items.size() == 1) {
            // A single item prints straight away without a menu: PdfPrinting in PDF-only mode,
            // otherwise Printing. The drop-down never offers Printing.
            ReportOutput output = isPdfOnly.get()
                    ? ReportOutput.PdfPrinting
                    : ReportOutput.Printing;
            runAction(items.get(0), output);
        } else {
            // Several items get a popup listing every item for the same printing output, shown by
            // Swing.showMenuUp and anchored to printButton.
            Swing.showMenuUp(createPrintMenu(items), printButton);
        }
    }

    private void runAction(PrintItem item, ReportOutput output) {
        // Asks actions for a consumer on every call. An empty Optional makes the action do
        // nothing.
        actions.apply(output).ifPresent(a -> a.accept(item.value()));
    }

    private JPopupMenu createPrintMenu(List<PrintItem> printItems) {
        ReportOutput reportOutput = isPdfOnly.get()
                ? ReportOutput.PdfPrinting
                : ReportOutput.Printing;
        return fillMenu(new JPopupMenu(), printItems, reportOutput);
    }

    public void setVisible(boolean value) {
        printButton.setVisible(value);
    }

    /**
     * Lets one fillMenu loop fill either a JMenu or a JPopupMenu. Exactly one of the two fields is
     * set, and the null check on jMenu picks which one to use.
     */
    private static class MenuAdapter {

        JMenu jMenu;
        JPopupMenu jPopupMenu;

        public MenuAdapter(JMenu jMenu) {
            this.jMenu = jMenu;
        }

        public MenuAdapter(JPopupMenu jPopupMenu) {
            this.jPopupMenu = jPopupMenu;
        }

        /**
         * Counts everything already in the menu, separators included.
         */
        public boolean notEmpty() {
            return jMenu == null
                    ? jPopupMenu.getComponentCount() > 0
                    : jMenu.getItemCount() > 0;
        }

        public void addSeparator() {
            if (jMenu == null) jPopupMenu.addSeparator();
            else jMenu.addSeparator();
        }

        public void add(JMenuItem menuItem) {
            if (jMenu == null) jPopupMenu.add(menuItem);
            else jMenu.add(menuItem);
        }
    }

    /**
     * Both overloads return the menu they were given, so a menu can be created and filled in one
     * expression.
     */
    private JMenu fillMenu(JMenu menu, List<PrintItem> printItems, ReportOutput output) {
        fillMenu(new MenuAdapter(menu), printItems, output);
        return menu;
    }

    private JPopupMenu fillMenu(JPopupMenu menu, List<PrintItem> printItems, ReportOutput output) {
        fillMenu(new MenuAdapter(menu), printItems, output);
        return menu;
    }

    private void fillMenu(MenuAdapter adapter, List<PrintItem> printItems, ReportOutput reportOutput) {
        for (PrintItem print : printItems) {
            // An item whose title or value is "-" becomes a separator instead of an entry. A
            // separator is skipped while the menu is still empty, so items -, A, -, -, B give A,
            // separator, separator, B.
            if ("-".equals(print.title())
                    || "-".equals(print.value())) {
                if (adapter.notEmpty())
                    adapter.addSeparator();
                continue;
            }
            // The consumer is looked up once per item, and clicking the entry passes that item's
            // value to it. When there is no consumer, the item gets no entry.
            actions.apply(reportOutput).ifPresent(a -> adapter.add(
                    Swing.menuItem(print.title(), () -> a.accept(print.value()))));
        }
    }

    public MySplitButton button() {
        return printButton;
    }
}
