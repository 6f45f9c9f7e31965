// Stand-in for Mapbox Navigation SDK 2's distance formatter options (not served): metric, in the given locale.
package com.mapbox.navigation.base.formatter

import java.util.Locale

class DistanceFormatterOptions(val locale: Locale)
