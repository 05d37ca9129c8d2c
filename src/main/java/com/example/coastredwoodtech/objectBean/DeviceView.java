/*
 * Declares an empty model class with no fields or methods.
 */
package com.example.coastredwoodtech.objectBean;

public class DeviceView {
}
