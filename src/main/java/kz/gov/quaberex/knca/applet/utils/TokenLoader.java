/*
 * Finds the PC/SC card readers that hold a token of a requested storage type and returns their
 * names joined by "<:>", or null when none match. loadSlotList first tries establishNewContext,
 * which on Windows reflects into the JDK's internal smartcardio classes to open a fresh PC/SC
 * context and clear the cached reader lists. It then probes each reader with a card present
 * through isSpecifiedToken, which creates and releases a token via TokenDispatcher. The ID card
 * type must also pass a getPublicPartInfo read.
 */
package kz.gov.quaberex.knca.applet.utils;

import static kz.gov.quaberex.kalkan.Storage.AKEY;
import static kz.gov.quaberex.kalkan.Storage.ETOKEN_5110;
import static kz.gov.quaberex.kalkan.Storage.ETOKEN_72K;
import static kz.gov.quaberex.kalkan.Storage.JACARTA;
import static kz.gov.quaberex.kalkan.Storage.KAZTOKEN;
import static kz.gov.quaberex.kalkan.Storage.KZIDCARD;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import org.osgi.service.log.LogService;

import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.pcsc.TokenDispatcher;
import kz.gov.quaberex.kalkan.pcsc.tokens.AKToken;
import kz.gov.quaberex.knca.applet.ResultWrapper;
import kz.gov.quaberex.knca.applet.exception.AECodes;
import kz.gov.quaberex.knca.applet.osgi.BundleLog;

public class TokenLoader {
    /**
     * Префикс имени ридера KazToken; такие ридеры исключаются
     * при поиске носителей других типов.
     */
    private static final String KZTKN_PREFIX = "DigiFlow LLP. KAZTOKEN";    

	/**
	 * A reader qualifies when it has a card and the requested type can be instantiated on it; for
	 * every type except KAZTOKEN, its name must also not start with KZTKN_PREFIX. With matching
	 * readers A then B the result is "A<:>B"; with none it is null. An unrecognised storage name
	 * gives "UNKNOWN_SMARTCARD" once any reader has a card.
	 */
	public static String loadSlotList(String storageName) throws CardException {
		String sl = null;
		// Refreshing the context is best effort: an exception is logged, and readers are then
		// listed through whatever context already exists.
		try {
            establishNewContext();
        } catch (Exception e) { BundleLog.LOG.log(LogService.LOG_ERROR, e.getMessage(), e); };
		TerminalFactory factory = TerminalFactory.getDefault();		
		// Failures while listing terminals or checking card presence propagate to the caller as
		// CardException.
		List<CardTerminal> lReaders = factory.terminals().list();
                for (CardTerminal terminal : lReaders) {
                    String tName = terminal.getName();
                    System.out.println(tName + " = isPresent = " + terminal.isCardPresent());
                    if (terminal.isCardPresent()) {
                        if (storageName.equals(KAZTOKEN.getName())) {
                            if (isSpecifiedToken(tName, KAZTOKEN.getName())) {
                                sl = (sl == null) ? tName : sl + "<:>" + tName;
                            }
                        } else if (storageName.equals(KZIDCARD.getName())) {
                            // For ID cards, the holder data must also be read; a reader whose
                            // probe succeeds but whose wrapper has no result is left out.
                            if (!tName.startsWith(KZTKN_PREFIX) && isSpecifiedToken(tName, KZIDCARD.getName())
                                    && getPublicPartInfo(tName).getResult() != null) {
                                sl = (sl == null) ? tName : sl + "<:>" + tName;
                            }
                        } else if (storageName.equals(ETOKEN_72K.getName())) {
                            if (!tName.startsWith(KZTKN_PREFIX) && isSpecifiedToken(tName, ETOKEN_72K.getName())) {
                                sl = (sl == null) ? tName : sl + "<:>" + tName;
                            }
                        } else if (storageName.equals(JACARTA.getName())) {
                            if (!tName.startsWith(KZTKN_PREFIX) && isSpecifiedToken(tName, JACARTA.getName())) {
                                sl = (sl == null) ? tName : sl + "<:>" + tName;
                            }
                        } else if (storageName.equals(AKEY.getName())) {
                            if (!tName.startsWith(KZTKN_PREFIX) && isSpecifiedToken(tName, AKEY.getName())) {
                                sl = (sl == null) ? tName : sl + "<:>" + tName;
                            }
                        } else if (storageName.equals(ETOKEN_5110.getName())) {
                            if (!tName.startsWith(KZTKN_PREFIX) && isSpecifiedToken(tName, ETOKEN_5110.getName())) {
                                sl = (sl == null) ? tName : sl + "<:>" + tName;
                            }
                        } else {
                            System.err.println("Smartcard type is unknown!");
                            sl = "UNKNOWN_SMARTCARD";
                        }
                    }
                }	

        return sl;
    }

    /**
     * Opens the reader as a KZIDCARD token and builds "IIN" followed directly by the IIN value, a
     * space, then the full name. Any exception is logged and returned as a GETPUBLICPART_EXCEPTION
     * code wrapper instead of being thrown.
     */
    public static ResultWrapper getPublicPartInfo(String terminalName) {
    	ResultWrapper rw;
        try {
            AKToken token = TokenDispatcher.INSTANCE.instantiateToken(KZIDCARD.getName(), terminalName, null);
            StringBuilder sb = new StringBuilder();
            try {
                sb.append("IIN").append(token.getPublicPartInfo("IIN"));
                sb.append(" ").append(token.getPublicPartInfo("FULLNAME"));
            } finally {
                // The token is released once both fields are read or a read fails.
                TokenDispatcher.INSTANCE.removeToken(token);
            }
            rw = new ResultWrapper();
            rw.setResult(sb.toString());
        } catch (Exception e) {   
        	BundleLog.LOG.log(LogService.LOG_ERROR, e.getMessage(), e);
        	rw = new ResultWrapper(AECodes.GETPUBLICPART_EXCEPTION.toString());
        }
        return rw;
    }

    /**
     * Probes a reader by creating a token of the given type and releasing it at once. A
     * KalkanException gives false, while other runtime exceptions reach the caller.
     */
    private static boolean isSpecifiedToken(String tName, String type) {
        boolean ret;
        try {
            AKToken at = TokenDispatcher.INSTANCE.instantiateToken(type, tName, null);
            TokenDispatcher.INSTANCE.removeToken(at);
            ret = true;
        } catch (KalkanException e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Acts only on Windows, and only when PCSCTerminals holds a nonzero static contextId. In that
     * case it opens a new user-scope context through PCSC.SCardEstablishContext, stores it in
     * contextId, and empties the terminals and stateMap maps so the next list() enumerates readers
     * under the new context. Missing fields or methods surface as the declared reflective
     * exceptions.
     */
    public static void establishNewContext() throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException{
        String osname = System.getProperty("os.name").toLowerCase();
        if (osname.contains("windows")) {
            Class<?> pcscterminal = Class.forName("sun.security.smartcardio.PCSCTerminals");
            Field contextId = pcscterminal.getDeclaredField("contextId");
            contextId.setAccessible(true);
            if(contextId.getLong(pcscterminal) != 0L) {
                Class<?> pcsc = Class.forName("sun.security.smartcardio.PCSC");
                Method SCardEstablishContext = pcsc.getDeclaredMethod("SCardEstablishContext", new Class[] {Integer.TYPE});
                SCardEstablishContext.setAccessible(true);
                Field SCARD_SCOPE_USER = pcsc.getDeclaredField("SCARD_SCOPE_USER");
                SCARD_SCOPE_USER.setAccessible(true);
                // The static method and fields are accessed with the Class object as receiver,
                // which reflection ignores for statics.
                long newId = (Long)SCardEstablishContext.invoke(pcsc, new Object[] {SCARD_SCOPE_USER.getInt(pcsc)});
                contextId.setLong(pcscterminal, newId);
                
//                new context already established, now clear the parts that store old terminals list      
                TerminalFactory factory = TerminalFactory.getDefault();
                CardTerminals terminals = factory.terminals();
                Field fieldTerminals = pcscterminal.getDeclaredField("terminals");
                fieldTerminals.setAccessible(true);
                Class<?> classMap = Class.forName("java.util.Map");
                Method clearMap = classMap.getDeclaredMethod("clear");
				// terminals and stateMap are instance fields of the CardTerminals object from the
				// default factory; clearing them drops readers cached under the old context.
				clearMap.invoke(fieldTerminals.get(terminals));
                Field fieldStateMap = pcscterminal.getDeclaredField("stateMap");
                fieldStateMap.setAccessible(true);
                clearMap.invoke(fieldStateMap.get(terminals));
            }
        }
    }
}
