/*
 * Bundle of the option lists offered by order filters, one list per filter. The filters cover
 * countries, tour operators, customer groups, Adv entries, legal entities, customer cities and
 * departure cities. The constructor stores each list reference as given, with no copying.
 */
package order.model;

import base.model.Location;

import customer.model.Adv;
import customer.model.CustomerGroup;

import java.util.List;

import tourism.model.Country;
import tourism.model.LegalEntityBase;

import common.base.IdName;

public class OrderFilterValues {

    public final List<Country> countries;
    public final List<IdName> touroperators;
    public final List<CustomerGroup> customerGroups;
    public final List<Adv> advs;
    public final List<LegalEntityBase> legalEntities;
    public final List<Location> customerCities;
    public final List<Location> departureCities;

    public OrderFilterValues(List<Country> countries, List<IdName> touroperators, List<CustomerGroup> customerGroups,
                             List<Adv> advs, List<LegalEntityBase> legalEntities, List<Location> customerCities,
                             List<Location> departureCities) {

        this.countries = countries;
        this.touroperators = touroperators;
        this.customerGroups = customerGroups;
        this.advs = advs;
        this.legalEntities = legalEntities;
        this.customerCities = customerCities;
        this.departureCities = departureCities;
    }

}//-------------------------------------------------------------------------------------------------
