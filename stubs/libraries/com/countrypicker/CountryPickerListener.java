/*
 * Stand-in for the country picker library (not served by any registry here): only the members
 * this app calls.
 */
package com.countrypicker;

public interface CountryPickerListener {
    void onSelectCountry(String name, String code);
}
