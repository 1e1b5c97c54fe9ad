/*
 * Answers GET with JSON listing PC/SC card terminals. Each entry gives the terminal's name and
 * whether a card is inserted. For an inserted card it also gives the card's ATR, plus its
 * localized names and PKCS#11 library path when the ATR matches a known smart card. The scan runs
 * as a task on the JavaFX thread while the request thread waits for its result. This endpoint
 * takes no API lock and does not enter API mode. Failures in preflight or in the scan are written
 * as ApiException JSON.
 */
package com.meldetix.podpisuj.desktopapp.api._1;

import com.meldetix.podpisuj.desktopapp.SmartCardList;
import com.meldetix.podpisuj.desktopapp.commons.cxsd.smartcardlist.SmartCard;
import com.meldetix.podpisuj.desktopapp.operation.KeyStoreMetadata;
import com.meldetix.podpisuj.desktopapp.operation.QueryDeviceOperation;
import com.meldetix.podpisuj.desktopapp.operation.SmartCardKeyStoreMetadata;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardTerminalServlet extends HttpServlet {
    private static final Logger logger = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        logger.info("Entering method " + new Object(){}.getClass().getEnclosingMethod().getName());
        
        response.setContentType("application/json");
        // Preset to 500; only a completed scan switches it to 200.
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        
        try {
            // Called without a bus function; on false, the response is left as doPreflight set it.
            if (!MiniServer.doPreflight(request, response)) {
                return;
            }

            final FutureTask<ObjectNode> taskQueryCardTerminals = new FutureTask<>(() -> {
                ObjectNode jsonResponse = new ObjectMapper().createObjectNode();

                // Only the PC/SC provider is accepted; any other default factory fails the task
                // with that factory's type in the message.
                if (!TerminalFactory.getDefault().getType().equals("PC/SC")) {
                    throw new Exception("Default terminal factory is " + TerminalFactory.getDefault().getType());
                }

                List<CardTerminal> cardTerminals;
                try {
                    cardTerminals = TerminalFactory.getDefault().terminals().list();
                } catch (CardException ex) {
                    // The CardException is rewrapped so its message reaches the JSON error text.
                    throw new Exception("Could not list card terminals (" + ex.getMessage() + ").");
                }

                ArrayNode cardTerminalsArray = new ObjectMapper().createArrayNode();
                for (CardTerminal ct : cardTerminals) {
                    ObjectNode ctObject = cardTerminalsArray.addObject();

                    ctObject.put("name", ct.getName());
                    ctObject.put("isCardPresent", ct.isCardPresent());

                    // The device is queried only when a card is inserted; an empty terminal gets
                    // just "name" and "isCardPresent".
                    if (ct.isCardPresent()) {
                        final QueryDeviceOperation queryDeviceOperation = new QueryDeviceOperation(ct);
                        queryDeviceOperation.run();
                        final KeyStoreMetadata keyStoreMetadata = queryDeviceOperation.get();
                        // Null metadata leaves the terminal entry without a "card" object.
                        if (keyStoreMetadata != null) {
                            ObjectNode card = new ObjectMapper().createObjectNode();
                            card.put("atr", ((SmartCardKeyStoreMetadata) keyStoreMetadata).getSmartCardATR());

                            SmartCard smartCard = SmartCardList.getSmartCardByATR(((SmartCardKeyStoreMetadata) keyStoreMetadata).getSmartCardATR());
                            // For an unknown ATR the card object holds only "atr", with no names
                            // or library path.
                            if (smartCard != null) {
                                ObjectNode cardName = new ObjectMapper().createObjectNode();
                                card.set("name", cardName);
                                for (SmartCard.CardNames.Name entry : smartCard.getCardNames().getName()) {
                                    // Each name is stored under its language code; if two entries
                                    // share a language, the later one overwrites the earlier.
                                    cardName.put(entry.getLanguage(), entry.getValue());
                                }

                                card.put("pkcs11LibraryPath", ((SmartCardKeyStoreMetadata) keyStoreMetadata).getPkcs11LibraryPath());
                            }

                            ctObject.set("card", card);
                        }
                    }
                }
                jsonResponse.set("cardTerminals", cardTerminalsArray);

                return jsonResponse;
            });
            Platform.runLater(taskQueryCardTerminals);
            
            try {
                // Blocks until the FX task ends; ApiException unwraps the ExecutionException to
                // the scan's own exception when that exception has a message.
                ObjectNode jsonResponse = taskQueryCardTerminals.get();
                response.setStatus(HttpServletResponse.SC_OK);
                response.getWriter().println(jsonResponse);
            } catch (Exception ex) {
                // A scan failure is written under the preset status 500.
                response.getWriter().println(new ObjectMapper().writeValueAsString(new ApiException(ex)));
            }
            
        } catch (Exception ex) {
            // Covers exceptions raised before the scan result is awaited, such as from the
            // preflight, again under status 500.
            response.getWriter().println(new ObjectMapper().writeValueAsString(new ApiException(ex)));
        }
    }
}
