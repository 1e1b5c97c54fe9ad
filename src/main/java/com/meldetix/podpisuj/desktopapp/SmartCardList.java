/*
 * Loads the catalogue of known smart cards once, from the bundled XML resource, when the class is
 * initialized, and answers lookups against it. Callers can find a card by ATR, get its localized
 * name, issuer name and driver page, and list its PKCS#11 library paths for the current platform.
 * Localized lookups try the application language first and then English.
 */
package com.meldetix.podpisuj.desktopapp;

import com.meldetix.podpisuj.desktopapp.commons.OSUtils;
import com.meldetix.podpisuj.desktopapp.commons.XmlUtils;
import com.meldetix.podpisuj.desktopapp.commons.cxsd.smartcardlist.SmartCard;
import com.meldetix.podpisuj.desktopapp.commons.cxsd.smartcardlist.SmartCards;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartCardList {

    /**
     * The anonymous subclass's enclosing class is SmartCardList, which gives the logger this
     * class's name.
     */
    private static final Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

    private static final List<SmartCard> smartCards;

    static {
        // The resource is read from the classpath root.
        try (InputStream inputStream = SmartCardList.class.getResourceAsStream("/" + "smartcardlist.xml")) {
            smartCards = ((SmartCards) XmlUtils.unmarshalObject(inputStream, SmartCards.class)).getSmartCard();
        } catch (Exception ex) {
            logger.error("Exception caught while accessing list of known smart cards", ex);
            // Rethrowing unchecked makes class initialization fail, so no lookup can run against a
            // missing list.
            throw new RuntimeException(ex);
        }
    }

    public static List<SmartCard> getSmartCards() {
        return smartCards;
    }

    /**
     * Exact, case-sensitive match on the ATR string; returns null when nothing matches, and the
     * first entry when several cards share an ATR.
     */
    public static SmartCard getSmartCardByATR(String smartCardATR) {
        return getSmartCards().stream().filter(smartCard -> smartCard.getAtr().equals(smartCardATR)).findFirst().orElse(null);
    }

    public static String getSmartCardName(SmartCard smartCard) {
        // When the application language is "en", English is simply checked twice.
        for (String language : new String[]{App.get().getLanguage(), "en"}) {
            List<SmartCard.CardNames.Name> cardNames = smartCard.getCardNames().getName().stream().filter(name -> name.getLanguage().equals(language)).toList();
            if (!cardNames.isEmpty()) {
                return cardNames.get(0).getValue();
            }
        }
        // Unlike the issuer-name and driver-page lookups, a card with no name in either language
        // raises an error instead of returning null.
        throw new IllegalStateException();
    }

    public static String getSmartCardIssuerName(SmartCard smartCard) {
        for (String language : new String[]{App.get().getLanguage(), "en"}) {
            List<SmartCard.IssuerNames.Name> issuerNames = smartCard.getIssuerNames().getName().stream().filter(name -> name.getLanguage().equals(language)).toList();
            if (!issuerNames.isEmpty()) {
                return issuerNames.get(0).getValue();
            }
        }
        return null;
    }

    public static SmartCard.DriverPages.Page getSmartCardDriverPage(SmartCard smartCard) {
        for (String language : new String[]{App.get().getLanguage(), "en"}) {
            List<SmartCard.DriverPages.Page> driverPage = smartCard.getDriverPages().getPage().stream().filter(page -> page.getLanguage().equals(language)).toList();
            if (!driverPage.isEmpty()) {
                return driverPage.get(0);
            }
        }
        return null;
    }

    public static List<String> getSmartCardPKCS11LibraryPaths(SmartCard smartCard) {
        List<String> list = new ArrayList<>();
        // Keeps only paths whose platform triplet equals the running platform's, in catalogue
        // order; an empty list means no library is listed for this platform.
        List<SmartCard.PKCS11LibraryPaths.Path> paths = smartCard.getPKCS11LibraryPaths().getPath().stream().filter(path -> path.getPlatformTriplet().equals(OSUtils.PLATFORM_TRIPLET)).toList();
        for (SmartCard.PKCS11LibraryPaths.Path path : paths) {
            list.add(path.getValue());
        }
        return list;
    }

}
