/*
 * Supplies the country code used for local defaults.
 */
package com.lordavia.calculator.service;

public interface CountryCodeProvider {
    public String getLocalCountryCode();
}
