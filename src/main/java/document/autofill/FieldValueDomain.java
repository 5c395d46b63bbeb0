/*
 * Kinds of sample value the autofill can produce. FieldValueGenerator.generate maps every constant
 * to a builder that returns a matching string or date.
 */
package document.autofill;

public enum FieldValueDomain {
    FullName	 	,
    LastFirstName   ,
    IntName			,
    Phone			,
    Email			,
    Website         ,
    Dob				,
    ChildDob		,
	NationalPassport,
	IntPassport     ,
	Address			,
	LegalAddress	,
	TwoDigits		,
	SixDigits		,
	IssueDate		,
    CompanyName		,
    LegalName		,
    ActingOnBasis	,
    Inn				,
    Kpp				,
    Ogrn			,
    Okpo			,
    AccountNumber	,    
    Bank			,
    CorresponentAccount	,
    Bik				,
    Commission		,
    ContractDate
}
