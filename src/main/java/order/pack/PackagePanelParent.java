/*
 * Defines the calls a package panel makes back to the order form that holds it. They cover layout
 * and focus refresh, tourist, country and property data, the tour start and end dates, saving
 * (which may throw SQLException), and opening the payment and calculation views. Cost change
 * notifications come from CostChangeListener.
 */
package order.pack;

import common.forms.InlineMessenger;

import document.model.Document;
import document.model.DocumentList;

import java.awt.FocusTraversalPolicy;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;

import order.CostChangeListener;

public interface PackagePanelParent extends CostChangeListener {

	void resizeRequired();

	void updateForm();

	void setFocusTraversalPolicy(FocusTraversalPolicy policy);

	int getTouristCount();

	Collection<Document> getTouristTable();

	String getCountry();

	void rateChanged();

	InlineMessenger getOrderMessenger();

	boolean save() throws SQLException;

	DocumentList getPropertyTable();

	Date getTourStart();

	Date getTourEnd();

	Collection<Integer> getCountryIds();

	void showClientPayments();

	void showPackagePayments(PackagePanel creator);

	void showCalculation();

	void updateFocusSequence();
}
