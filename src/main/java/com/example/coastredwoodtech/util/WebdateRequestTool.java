/*
 * Declares a public class with no fields or methods.
 */
package com.example.coastredwoodtech.util;

public class WebdateRequestTool {
}
