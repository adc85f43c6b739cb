/*
 * Maps a certificate extension OID to a new dialog for editing that extension, packaged as a
 * privileged action so a caller can build the dialog through AccessController.doPrivileged. The
 * action holds the OID and provider it was created with and only reads them when run is invoked.
 * Each recognised OID produces its own dialog class, titled with a localized string looked up in
 * the ProgramSettings dictionary and given the same provider. An OID with no matching branch
 * yields null instead of an error.
 */
package kz.gov.quaberex.knca.applet.utils;

import java.security.PrivilegedExceptionAction;
import java.security.Provider;

import kz.gov.quaberex.knca.applet.ProgramSettings;
import kz.gov.quaberex.knca.applet.extension.gui.AuthorityInformationAccessDialog;
import kz.gov.quaberex.knca.applet.extension.gui.BasicConstraintsDialog;
import kz.gov.quaberex.knca.applet.extension.gui.CRLDistributionPointDialog;
import kz.gov.quaberex.knca.applet.extension.gui.CertificatePolicyDialog;
import kz.gov.quaberex.knca.applet.extension.gui.ExtendedKeyUsageDialog;
import kz.gov.quaberex.knca.applet.extension.gui.ExtensionDialog;
import kz.gov.quaberex.knca.applet.extension.gui.FreshestCRLDialog;
import kz.gov.quaberex.knca.applet.extension.gui.KeyUsageDialog;

class ExtensionDialogAction implements PrivilegedExceptionAction<ExtensionDialog> {

	/**
	 * Must be non-null by the time run is called, because every branch calls equalsIgnoreCase on
	 * it and a null value would throw NullPointerException inside the privileged block.
	 */
	private final String extOid;

	private final Provider provider;

	ExtensionDialogAction(final String extOid, final Provider provider) {
		this.extOid = extOid;
		this.provider = provider;
	}

	/**
	 * Branches are tested in order and the first match returns. OIDs contain only digits and dots,
	 * so ignoring case gives the same result as an exact match.
	 */
	public ExtensionDialog run() throws Exception {

        // key usage
        if (extOid.equalsIgnoreCase("2.5.29.15")) {
            return new KeyUsageDialog(420, 230, ProgramSettings.getInstance()
                    .getDictionary("label.keyUsage.title"), provider);
        }
        
        // extended key usage
        if (extOid.equalsIgnoreCase("2.5.29.37")) {
            return new ExtendedKeyUsageDialog(750, 350, ProgramSettings.getInstance()
                    .getDictionary("label.extendedKeyUsage.title"), provider);
        }
        
        // CRL distribution points
        if (extOid.equalsIgnoreCase("2.5.29.31")) { 
            return new CRLDistributionPointDialog(430, 190, ProgramSettings.getInstance()
                    .getDictionary("label.CRLDistributionPoint.title"), provider);
        }

        // freshest CRL
        if (extOid.equalsIgnoreCase("2.5.29.46")) {
            return new FreshestCRLDialog(430, 190, ProgramSettings.getInstance()
                    .getDictionary("label.freshestCRL.title"), provider);
        }

        // basic constraints
        if (extOid.equalsIgnoreCase("2.5.29.19")) {
            return new BasicConstraintsDialog(450, 180, ProgramSettings.getInstance()
                    .getDictionary("label.basicConstraints.title"), provider);
        }

        // authority information access
        if (extOid.equalsIgnoreCase("1.3.6.1.5.5.7.1.1")) {
            return new AuthorityInformationAccessDialog(630, 210, ProgramSettings
                    .getInstance().getDictionary("label.authorityInfoAccess.title"), provider);
        }

        // certificate policies
        if (extOid.equalsIgnoreCase("2.5.29.32")) {
            return new CertificatePolicyDialog(751, 492, ProgramSettings
                    .getInstance().getDictionary("label.certificatePolicy.title"), provider);
        }

		// Any other OID, including a correct one in the wrong format such as one with surrounding
		// spaces, ends here, so callers must check for null before showing a dialog.
		return null;
	}
    
}
