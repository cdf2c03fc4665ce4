package org.garleren.util;

/**
 * RoundingUtil offers number rounding utilities. This includes rounding to a significant
 * set of digits as well as trimming the result to a maximum length.
 */
public class RoundingUtils {
	/**
	 * Formats the number rounded to 16 minus the given count of digits (17 digits when the
	 * count is outside 1..13); -1 formats it at float precision.
	 */
	public static String roundSignificant(double value, int significantDigits) {
	  // Extract just the digits.
	  double absValue = Math.abs(value);
	  // -1 uses float text, which rounds to about 7 significant digits before any further
	  // rounding.
	  StringBuffer digits = new StringBuffer(significantDigits == -1 ? Float.toString((float) absValue) : Double.toString(absValue));
	  // Holds 16 - n digits for n in 1..13, otherwise 17; e.g. n = 6 keeps 10 digits.
	  int maxSignificantDigits =
	      (significantDigits > 0) && (significantDigits <= 13)
	          ? (16 - significantDigits)
	          : 17;
	  int exponent = 0;
	  int e = digits.lastIndexOf("E");
	  if (e != -1) {
		  exponent = Integer.parseInt(digits.substring(e + 1));
	  }
	  
	  if (e != -1) {
		  digits.setLength(e);
	  }
	  int length = digits.length();
	  
	  // Special case the period. It gets removed. If the period in not somewhere
	  // in the middle, then this is easy, just adjust the exponent by the
	  // offset of the period and eliminate it.
	  int period = 0;
	  for (; (period < length) && (digits.charAt(period) != '.'); ++period) {}
	  // The decimal exponent is now the count of integer digits, e.g. "123.45" gives 3.
	  exponent += period; // This is now the final exponent.
	  
	  if (period < length) {
		  digits.deleteCharAt(period);
		  --length;
	  }
	  
	  // Leading zeros do not count as significant digits.
	  for (int firstNonZero = 0; (firstNonZero < length) &&
	          (digits.charAt(firstNonZero) == '0'); ++firstNonZero) {
		  // Each leading zero widens the limit by one so only digits after them are counted.
		  ++maxSignificantDigits;
	  }
	  
	  if (maxSignificantDigits < length) {
	    // Do we round up?
	    if (digits.charAt(maxSignificantDigits) >= '5') {
	      // Increment
	      int i = maxSignificantDigits - 1;
	      // Carries a round-up through trailing 9s, e.g. "1999" to 3 digits gives "200".
	      for (;(i >= 0) && (digits.charAt(i) == '9'); --i) {
	        digits.setCharAt(i, '0');
	      }
	      if (i >= 0) {
	        digits.setCharAt(i, (char) (digits.charAt(i) + 1));
	      } else {
	        // A carry past the first digit adds a leading 1 and shifts the exponent, e.g. "999"
	        // becomes "1000".
	        digits.insert(0, '1');
	        ++exponent;
	        ++maxSignificantDigits;
	      }
	    }
	    digits.setLength(maxSignificantDigits);
	    length = maxSignificantDigits;
	  }
	  // See if we should now convert the exponent back to the non-exponent form.
	  if ((exponent < -5) || (exponent > 10)) {
	    // Put the period after the first digit.
	    digits.insert(1, '.');
	    --exponent;
	  } else {
	    // Insert the period into the appropriate position in the string now.
	    while (length < exponent) {
	      digits.append('0');
	      ++length;
	    }
	    // Small values get leading zeros, e.g. digits "5" with exponent -2 become "0.005".
	    for (int j = exponent; j <= 0; ++j) {
	      digits.insert(0, '0');
	    }
	    digits.insert(exponent > 0 ? exponent : 1, '.');
	    exponent = 0;
	  }
	  
	  // Get rid of trailing zeros and an extra decimal point.
	  for (period = digits.length() - 1;
	        (period >= 0) && (digits.charAt(period) == '0');) {
	    digits.deleteCharAt(period);
	    --period;
	  }
	  if ((period >= 0) && (digits.charAt(period) == '.')) {
	    digits.deleteCharAt(period);
	  }
	  // Append the exponent.
	  if (exponent != 0) {
	    digits.append('E').append(exponent);
	  }
	  // Insert the leading sign
	  if (value < 0) {
	    digits.insert(0, '-');
	  }
	  
	  return digits.toString();
	}

	/** Rounds the number and trims the result to the given length. */
	public static String formatRounded(double v, int base, int rawPrecision) {
		// rawPrecision is passed on as the significant-digit setting and base as the maximum
		// length.
		return roundString(roundSignificant(v, rawPrecision), base);
	}
	
	static String roundString(String v, int base) {
	  // A base of 100 leaves the string as it is.
	  if (base != 100) {
	    // Figure out the length of the exponent.
	    int expStart = v.lastIndexOf('E');
	    String exp = (expStart != -1) ? v.substring(expStart) : "";
	    int expLength = exp.length();
	    // Get the effective length that excludes the exponent.
	    int length = v.length() - expLength;
	    // The exponent suffix is kept whole, so only the mantissa is shortened to fit.
	    int maxLength = Math.min(length, base - expLength);
	    // Make sure there is room for a digit; a leading '-' takes one more character.
	    if ((maxLength >= 1) && ((maxLength >= 2) || (v.length() <= 0) || (v.charAt(0) != '-'))) {
		    // Find the decimal point.
		    int period = v.indexOf('.');
		    if (period == -1) {
		      period = length;
		    }
		    
		    // If the integer part does not fit, switch to scientific notation.
		    if (period > maxLength) {
		      // Increase the standard exponent by the extra length required to move the
		      // precision back.
		      int baseExponent = (expStart != -1) ? Integer.parseInt(v.substring(expStart + 1)) : 0;
		      // Strip off the leading character and decimal point.
		      baseExponent += (period - (v.charAt(0) == '-' ? 1 : 0)) - 1;
		      // Recompose the string using scientific notation.
		      String result = v.substring(0, (v.charAt(0) == '-' ? 1 : 0) + 1) + '.';
		      result += v.substring((v.charAt(0) == '-' ? 1 : 0) + 1, length);
		      result += "E" + baseExponent;
		      // Now allow for possibly having to trim the result
		      v = roundString(result, base);
		    } else {
		      // Does the string need trimming?
		      if (length > maxLength) {
		        // We can still have a leading '-'
		        // Make sure we preserve the exponent.
		        v = v.substring(0, maxLength) + exp;
		      }
		    }
	    }
	  }
	  
	  return v;
	}
}
