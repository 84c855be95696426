package com.google.services.firebase.mobilesdk;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/**
 * The countries a Firebase project can be in, English names by ISO 3166 code.
 */
public final class CountryConstants {
  public static final Map<String, String> COUNTRY_MAP = Arrays.stream(Locale.getISOCountries())
      .collect(ImmutableMap.toImmutableMap(code -> code, code -> new Locale("", code).getDisplayCountry(Locale.ENGLISH)));

  private CountryConstants() {}
}
