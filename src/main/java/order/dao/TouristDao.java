/*
 * Maps Tourist records to and from the tourists table. select names the columns to read. model
 * turns one row of that select into a Tourist with a nested Passport. update writes only the
 * columns whose old and new values differ, for the row matching the old model's id. insert writes
 * every column of a new Tourist. Passport fields are stored flat in tourist columns, so each
 * method unpacks or rebuilds the Passport from the same column names.
 */
package order.dao;

import agent.order.Sex;
import agent.order.TouristPassportType;

import common.db.Conn;
import common.db.SqlSelect;

import customer.model.Passport;

import dao.Dao;

import java.sql.SQLException;

import order.model.Tourist;

import tourism.model.Country;
import tourism.model.PersonType;

import util.sql.SqlUpdate;

public class TouristDao extends Dao.Persisted<Tourist> {

    @Override
    public SqlSelect select(Conn conn) {
        // Both the id and the name of the nationality are selected so model can build a Country
        // without a second lookup. The column names here must match those model reads by name.
        SqlSelect s = new SqlSelect("tourists", conn);
        s.select("id");
        s.select("guid");
        s.select("name");
        s.select("full_name");
        s.select("nationality");
        s.select("nationality.name");
        s.select("passport_type");
        s.select("passport");
        s.select("passport_issue_date");
        s.select("passport_issued_by");
        s.select("passport_valid_until");
        s.select("passport_subdivision_number");
        s.select("id_number");
        s.select("date_of_birth");
        s.select("comment");
        s.select("person_type");
        s.select("sex");
        s.select("address");
        s.select("phone");
        s.select("customer");
        s.select("next_birthday");
        s.select("normalized_passport");
        return s;
    }

    @Override
    public Tourist model(SqlSelect s, int row) throws SQLException {
        // A nationality id of 0 maps to the shared Country.undefined instead of a Country with id
        // 0. Any other id builds a new Country from the id and the nationality.name column.
        Passport passport = new Passport(
                s.getInt("nationality") == 0 ? Country.undefined : new Country(s.getInt("nationality"), s.getString("nationality.name")),
                s.getString("passport"),
                s.getString("passport_issued_by"),
                s.getLocalDate("passport_issue_date"),
                s.getString("passport_subdivision_number"),
                s.getLocalDate("passport_valid_until"),
                s.getString("id_number")
        );
        // Coded columns are turned back into enums here: passport_type through
        // TouristPassportType.get, and person_type and sex through their getById methods.
        // date_of_birth and next_birthday are read as OptDate, while the passport dates above are
        // read as LocalDate.
        return new Tourist (s.getInt("id"), s.getString("guid"), s.getString("name"), s.getString("full_name"),
                s.getOptDate("date_of_birth"), s.getString("comment"),
                TouristPassportType.get(s.getInt("passport_type")),
                passport,
                PersonType.getById(s.getInt("person_type")),
                Sex.getById(s.getInt("sex")),
                s.getString("phone"),
                s.getString("address"),
                s.getInt("customer"),
                s.getOptDate("next_birthday"),
                s.getString("normalized_passport")
        );
    }

    @Override
    public void update(Tourist oldModel, Tourist newModel, Conn conn) throws SQLException {
        // Each setIfChanged call compares the old and new value so the statement carries only the
        // differing columns. date_of_birth and next_birthday instead go through set with both
        // values.
        SqlUpdate u = new SqlUpdate("tourists", conn);
        u.setIfChanged("name", oldModel.name, newModel.name);
        u.setIfChanged("full_name", oldModel.fullName, newModel.fullName);
        u.set("date_of_birth", oldModel.dob, newModel.dob);
        u.setIfChanged("comment", oldModel.comment, newModel.comment);
        u.setIfChanged("nationality", oldModel.passport.nationality, newModel.passport.nationality);
        u.setIfChanged("passport_type", oldModel.passportType, newModel.passportType);
        u.setIfChanged("passport", oldModel.passport.number, newModel.passport.number);
        u.setIfChanged("passport_issued_by", oldModel.passport.issuedBy, newModel.passport.issuedBy);
        u.setIfChanged("passport_subdivision_number", oldModel.passport.subdivisionNumber, newModel.passport.subdivisionNumber);
        u.setIfChangedLocalDate("passport_issue_date", oldModel.passport.issueDate, newModel.passport.issueDate);
        u.setIfChangedLocalDate("passport_valid_until", oldModel.passport.validTill, newModel.passport.validTill);
        u.setIfChanged("id_number", oldModel.passport.idNumber, newModel.passport.idNumber);
        u.setIfChanged("person_type", oldModel.personType, newModel.personType);
        u.setIfChanged("sex", oldModel.sex, newModel.sex);
        u.setIfChanged("phone", oldModel.phone, newModel.phone);
        u.setIfChanged("address", oldModel.address, newModel.address);
        u.setIfChanged("customer", oldModel.customerId, newModel.customerId);
        u.setIfChanged("normalized_passport", oldModel.normalizedPassport, newModel.normalizedPassport);
        u.setIfChanged("normalized_phone", oldModel.normalizedPhone, newModel.normalizedPhone);
        u.set("next_birthday", oldModel.nextBirthday, newModel.nextBirthday);
        // The row is picked by the old model's id, so newModel.id is never read, and guid is never
        // rewritten after insert.
        u.condition("id", oldModel.id);
        u.update();
    }

    @Override
    public int insert(Tourist t, Conn conn) throws SQLException {
        // Unlike update, every column takes its value directly from the one Tourist, and guid is
        // written only here.
        SqlUpdate u = new SqlUpdate("tourists", conn);
        u.setNew("guid", t.guid);
        u.setNew("customer", t.customerId);
        u.setNew("name", t.name);
        u.setNew("full_name", t.fullName);
        // Passport parts are flattened into the same columns that model reads them back from.
        u.setNew("nationality", t.passport.nationality);
        u.setNew("passport", t.passport.number);
        u.setNewLocalDate("passport_issue_date", t.passport.issueDate);
        u.setNew("passport_issued_by", t.passport.issuedBy);
        u.setNew("passport_subdivision_number", t.passport.subdivisionNumber);
        u.setNewLocalDate("passport_valid_until", t.passport.validTill);
        u.setNew("id_number", t.passport.idNumber);
        u.set("date_of_birth", t.dob);
        u.setNew("comment", t.comment);
        u.setNew("person_type", t.personType);
        u.setNew("passport_type", t.passportType);
        u.setNew("sex", t.sex);
        u.setNew("address", t.address);
        u.setNew("phone", t.phone);
        u.setNew("customer", t.customerId);
        u.setNew("normalized_passport", t.normalizedPassport);
        u.setNew("normalized_phone", t.normalizedPhone);
        u.set("next_birthday", t.nextBirthday);
        return u.inserted();
    }

}
