/*
 * Looks up localized message strings by key in a resource bundle that is loaded once, when the
 * class is first initialized.
 */
package cta.anonymizer;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * <tt>Messages</tt> class for the <tt>cta.anonymizer</tt> package.
 *
 */

public class Messages {
    public static final String version_string = "$Id: Messages.java,v 1.3 2007/02/08 00:27:44 devuser Exp $"; //$NON-NLS-1$
    private static final String BUNDLE_NAME = "cta.anonymizer.messages"; //$NON-NLS-1$
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
            .getBundle(BUNDLE_NAME);
    private Messages() {}
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A key with no bundle entry, such as "X.1", comes back as "!X.1!", so callers always
            // get a non-null string and the gap shows up in output.
            return '!' + key + '!';
        }
    }
}
