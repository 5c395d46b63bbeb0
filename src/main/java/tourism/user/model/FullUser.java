/*
 * Holds the full employee record, extending BaseUser with a password, a lock flag, Details (names,
 * legal entity, letter of attorney, position) and UserRestrictions. Each of the three types
 * implements Equivalence through an EqChain, which checks the fields one after another and yields
 * the combined result. Role sets are compared by symmetric difference, so their order does not
 * matter. withRoles is overridden so that a copy keeps the FullUser type and all of its extra
 * fields.
 */
package tourism.user.model;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import common.base.EqChain;
import common.base.Equivalence;
import common.base.HasId;

import core.model.Role;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import tourism.model.LegalEntityBase;
import tourism.model.Office;

/**
 * Сотрудник
 */
public class FullUser extends BaseUser implements Equivalence<FullUser>, HasId {

   public final String password;

   /**
    * Gets the same value that is passed to the superclass constructor; it hides BaseUser.locked,
    * so code reading through a BaseUser reference sees the superclass field.
    */
   public final boolean locked;

   public final Details details;
   
   public final UserRestrictions settings;

   /**
    * Document-related details of the employee; every field is compared in equalsTo.
    */
   public static class Details implements Equivalence<Details> {
      /** ФИО полностью в родительном падеже */
      public final String nameInGenitive;
      /** Английское написание фамилии и имени */
      public final String nameEn;
      public final Optional<LegalEntityBase> legalEntity;
      /** Номер доверенности */
      public final String letterOfAttorneyNumber;
      /** Дата выдачи доверенности */
      public final Optional<LocalDate> letterOfAttorneyDate;

      public final String position;
      public final String positionInGenitive;
      public final String code;

      public Details(String nameEn,
                     String nameInGenitive,
                     Optional<LegalEntityBase> legalEntity,
                     String letterOfAttorneyNumber,
                     Optional<LocalDate> letterOfAttorneyDate,
                     String position,
                     String positionInGenitive,
                     String code) {
         this.nameEn = nameEn;
         this.nameInGenitive = nameInGenitive;
         this.legalEntity = legalEntity;
         this.letterOfAttorneyNumber = letterOfAttorneyNumber;
         this.letterOfAttorneyDate = letterOfAttorneyDate;
         this.position = position;
         this.positionInGenitive = positionInGenitive;
         this.code = code;
      }
      
      @Override
      public boolean equalsTo(Details detail) {
         // legalEntity and the attorney date are Optionals and go through their own EqChain steps;
         // the other fields use plain eq.
         return EqChain.start()
               .eq(nameInGenitive, detail.nameInGenitive)
               .eq(nameEn, detail.nameEn)
               .eqOptId(legalEntity, detail.legalEntity)
               .eq(letterOfAttorneyNumber, detail.letterOfAttorneyNumber)
               .eqLocalDate(letterOfAttorneyDate, detail.letterOfAttorneyDate)
               .eq(position, detail.position)
               .eq(positionInGenitive, detail.positionInGenitive)
               .eq(code, detail.code)
               .result();
      }
   }

   public static class Contacts implements Equivalence<Contacts> {
      public final Office office;
      public final String phone;
      public final String email;

      public Contacts(Office office, String phone, String email) {
         this.office = office;
         this.phone = phone;
         this.email = email;
      }
      
      @Override
      public boolean equalsTo(Contacts c) {
         // Contacts are equivalent only when office, phone and email all match.
         return EqChain.start()
               .eq(office, c.office)
               .eq(phone, c.phone)
               .eq(email, c.email)
               .result();
      }
   }

   public FullUser(int id, String name, String guid, String password, boolean locked, String code, Role mainRole,
                   Set<Role> roles, Details details, Contacts contacts, UserRestrictions settings) {
      super(id, name, guid, code, mainRole, roles, contacts, locked);
      this.password = password;
      this.locked = locked;
      this.details = details;
      this.settings = settings;
   }

   @Override
   public boolean equalsTo(FullUser fUser) {
      // id and guid are not compared, so two users with different ids but the same data are
      // equivalent.
      return EqChain.start()
            .eq(name, fUser.name)
            .eq(password, fUser.password)
            .eq(locked, fUser.locked)
            .eq(code, fUser.code)
            .eqId(mainRole, fUser.mainRole)
            .check(Sets.symmetricDifference(roles, fUser.roles).isEmpty())
            .eq(contacts, fUser.contacts)
            .eq(details, fUser.details)
            .eq(settings, fUser.settings)
            .result();
   }
   
   @Override
   public FullUser withRoles(Collection<Role> newRoles) {
      // Passes every FullUser field through unchanged, so only the role set differs from this
      // user.
      return new FullUser(this.id, this.name, this.guid, this.password, this.locked, this.code, this.mainRole,
            ImmutableSet.copyOf(newRoles), this.details, this.contacts, this.settings);
   }
}
