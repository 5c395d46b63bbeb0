/*
 * Totals net cost per currency over a set of service documents on a background thread, then writes
 * the result to a label. doInBackground builds the text into the shared text field; done, which
 * SwingWorker runs on the event dispatch thread after it, copies that text to the label. For
 * example, USD rows of 100 and 50 plus one EUR row of 30 give a USD 150 part and an EUR 30 part
 * joined by " + ".
 */
package order;

import document.model.Document;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.SwingWorker;

import util.Curr;

public class ServiceSumCalculator extends SwingWorker<Void, Void> {

	private Collection<Document> services;
	private JLabel sumLabel;
	private String text;

	public ServiceSumCalculator(Collection<Document> services, JLabel sumLabel) {
		this.services = services;
		this.sumLabel = sumLabel;
	}

	@Override
	protected Void doInBackground() throws Exception {

		Map<String, BigDecimal> total = new HashMap<String, BigDecimal>();

		// A null or empty collection leaves the map empty, so the label is set to an empty string.
		if (services != null && !services.isEmpty()) {

			for (Document row : services) {
				String currency = row.getString("curr.name");
				BigDecimal sum = total.get(currency);
				if (sum == null) {
					sum = BigDecimal.ZERO;
					total.put(currency, sum);
				}
				// BigDecimal is immutable, so the new sum must be stored back under the currency
				// key.
				sum = sum.add(row.getCurrency("net_cost"));
				total.put(currency, sum);
			}
		}

		StringBuilder sb = new StringBuilder();

		if (!total.isEmpty()) {
			// HashMap iteration order is not fixed, so the order of currencies in the text can
			// vary.
			for (String currency : total.keySet()) {
				if (sb.length() > 0) {
					sb.append(" + ");
				}
				sb.append(Curr.format(total.get(currency), 2));
				sb.append(" ");
				sb.append(currency);
			}
		}

		text = sb.toString();
		return null;
	}

	@Override
	protected void done() {
		sumLabel.setText(text);
	}
}
