/*
 * Registers factory methods that JAXB can use to build the authorization-clause binding classes of
 * this package. Each create method returns a new instance with no fields set, including nested
 * static classes such as SignatureCType.Mandate. The one element declaration wraps an
 * AccessCodeCType value in a JAXBElement named AccessCode, which is valid only inside an
 * AuthorizationClause. The QName constant supplies the name for the wrapper that this declaration
 * builds, so the constant and the annotation's namespace and name must change together.
 */
package com.meldetix.podpisuj.desktopapp.commons.cxsd.authorizationclause;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {
    private static final QName _AuthorizationClauseAccessCode_QNAME = new QName("http://schemas.gov.sk/form/50349287.Dolozka_o_autorizacii.sk/1.4", "AccessCode");

    public SignatureCType createSignatureCType(){
        return new SignatureCType();
    }

    public SignatureCType.Mandate createSignatureCTypeMandate(){
        return new SignatureCType.Mandate();
    }

    public NotAutomatedProcInfoCType createNotAutomatedProcInfoCType(){
        return new NotAutomatedProcInfoCType();
    }

    public AdditionalAttachmentInfoCType createAdditionalAttachmentInfoCType(){
        return new AdditionalAttachmentInfoCType();
    }

    public AuthorizationInfoCType createAuthorizationInfoCType(){
        return new AuthorizationInfoCType();
    }

    public AuthorizationClause createAuthorizationClause(){
        return new AuthorizationClause();
    }

    public AccessCodeCType createAccessCodeCType(){
        return new AccessCodeCType();
    }

    public EDocMetadataCType createEDocMetadataCType(){
        return new EDocMetadataCType();
    }

    public AuthorizationClauseResultInfoCType createAuthorizationClauseResultInfoCType(){
        return new AuthorizationClauseResultInfoCType();
    }

    public CodelistCType createCodelistCType(){
        return new CodelistCType();
    }

    public CodeListType createCodeListType(){
        return new CodeListType();
    }

    public SealCType createSealCType(){
        return new SealCType();
    }

    public HybridCodeListType createHybridCodeListType(){
        return new HybridCodeListType();
    }

    public IDType createIDType(){
        return new IDType();
    }

    public ItemNameType createItemNameType(){
        return new ItemNameType();
    }

    public AutomatedProcInfoCType createAutomatedProcInfoCType() {
        return new AutomatedProcInfoCType();
    }

    public CodelistItemCType createCodelistItemCType(){
        return new CodelistItemCType();
    }

    /**
     * Nested classes get their own factory methods, named by joining the outer and inner class
     * names, so each nested binding class also has a registered creator.
     */
    public SignatureCType.Mandate.RepresentedPersonData createSignatureCTypeMandateRepresentedPersonData(){
        return  new SignatureCType.Mandate.RepresentedPersonData();
    }
    
    public NotAutomatedProcInfoCType.PublicAuthorityPersonData createNotAutomatedProcInfoCTypePublicAuthorityPersonData(){
        return new NotAutomatedProcInfoCType.PublicAuthorityPersonData();
    }
    
    public AdditionalAttachmentInfoCType.SheetLabels createAdditionalAttachmentInfoCTypeSheetLabels(){
        return new AdditionalAttachmentInfoCType.SheetLabels();
    }
    
    public AuthorizationInfoCType.AuthorizingPersonInfo createAuthorizationInfoCTypeAuthorizingPersonInfo(){
        return new AuthorizationInfoCType.AuthorizingPersonInfo();
    }
    
    public AuthorizationInfoCType.AuthorizedSheetLabels createAuthorizationInfoCTypeAuthorizedSheetLabels(){
        return new AuthorizationInfoCType.AuthorizedSheetLabels();
    }

    /**
     * scope = AuthorizationClause.class limits this declaration to AccessCode elements that appear
     * as children of AuthorizationClause; an element with the same name elsewhere is not bound by
     * it.
     */
    @XmlElementDecl(namespace = "http://schemas.gov.sk/form/50349287.Dolozka_o_autorizacii.sk/1.4", name = "AccessCode", scope = AuthorizationClause.class)
    public JAXBElement<AccessCodeCType> createAuthorizationClauseAccessCode(AccessCodeCType value) {
        // The wrapper pairs the shared QName with the declared type AccessCodeCType and the scope
        // class, so marshalling writes the value as an AccessCode element in the form's namespace.
        return new JAXBElement<>(_AuthorizationClauseAccessCode_QNAME, AccessCodeCType.class, AuthorizationClause.class, value);
    }
}
