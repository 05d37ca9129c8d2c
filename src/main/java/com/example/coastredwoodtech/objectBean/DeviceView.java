package com.example.coastredwoodtech.objectBean;

/**
 * Declares no fields or methods.
 */
public class DeviceView {
}
