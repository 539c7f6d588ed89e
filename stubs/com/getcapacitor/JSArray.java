// Stand-in for Capacitor's JSArray (see README): a JSON array handed to the web page.
package com.getcapacitor;

import org.json.JSONArray;

/**
 * Empty here; Capacitor's JSArray adds helpers such as toList.
 */
public class JSArray extends JSONArray {
}
