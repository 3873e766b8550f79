/*
 * Decides whether a URL belongs to the app's server and which class should handle it.
 */
package alneria.autoownersmobile.util;

import android.content.Context;

import alneria.autoownersmobile.global.GlobalVariables;
import alneria.autoownersmobile.util.passwordReset.PasswordService;

public class RedirectHelper {

  public static boolean isValidUrl(String url, Context context) {
    // A prefix test against the root URI; null gives false.
    return (url != null && url.startsWith(GlobalVariables.getRootUri(context)));
  }

  public static Class classToRedirect(String url) {
    // Case-sensitive match: URLs containing RTS map to PasswordService, others to null; a null url
    // throws.
    if (url.contains("RTS")) {
      return PasswordService.class;
    } else {
      return null;
    }
  }
}
