/*
 * Turns numbers, times and streams into display text. formatDouble relies on FormatNormal, which
 * uses string and long arithmetic to round to about eleven significant digits and trims trailing
 * zeros. formatNumber and formatDateTime follow the default locale, and readStreamAsString drains
 * a stream into UTF-8 text.
 */
package com.lordavia.calculator.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Helper class that provides common format operations.
 */
public class FormatUtils {


    // Formats a number for display: limits the digit count and trims trailing zeros;
    // returns "Error" for NaN and infinite values.
    private static String FormatNormal(double v)
    {
        int i1,Exp,Exp1,neg;
        String w, w2, rn, x, s;
        long d,b,b1,bb;

        s=String.format(Locale.ENGLISH, "%s", v).toLowerCase();
        // The second test holds only for the infinities.
        if (s.indexOf("nan") >= 0 || (v==2*v && v==v+1))
        {
            rn = "Error";
            return rn;
        }
        Exp=s.indexOf("e");
        // Double.toString uses E notation below 1e-3 and from 1e7 up. The mantissa loses its
        // trailing zeros, so 1.0E10 prints as 1.E10.
        if (Exp>=0)
        {
            x=s.substring(Exp+1,s.length());
            if (Exp<=11) s=s.substring(0,Exp);
            else           s=s.substring(0,11);
            if (s.indexOf(".")<0) s=s+".";
            else
            {
                i1=s.length()-1;
                while(i1>=0 && s.charAt(i1)=='0') i1--;
                s=s.substring(0,i1+1);
            }
            s=s+"E"+x;
            return s;
        }

        if (v<0)
        {
            v=-v;
            neg=1;
        }
        else neg=0;
        b=(long)Math.floor(v);
        w=""+b;
        x=" 1000000000000000000";
        // Exp1 is the number of decimals left after the integer digits within 11, and x becomes 10
        // to that power: 3.25 gives Exp1 10.
        Exp1=12-w.length()-1;
        x=x.substring(1,Exp1+2);
        if (TextUtils.isEmpty(x.replaceAll("\\s", ""))) bb=1;
        else bb=Long.parseLong(x);
        // Both parts are rounded at that scale: 3.25 gives b1 2500000000 and d 3, so "3.25". For
        // 2.99999999999999, d rounds to 3 and b1 to 10000000000, whose last ten digits are zeros,
        // so the result is just "3".
        b1=(long)Math.floor(bb*(v-b)+0.5);
        d=(long)Math.floor(Math.floor(bb*v+0.5)/bb);
        if (neg>0)
        {
            rn="-"+d;
        }
        else rn=""+d;
        x="00000000000000"+b1;
        w2=x.substring(x.length()-Exp1,x.length());
        for (i1=w2.length()-1;i1>=0 && w2.charAt(i1)=='0';i1--) ;
        w2=w2.substring(0,i1+1);
        if (i1>=0) rn=rn+"."+w2;

        return rn;
    }

    public static final String formatDouble(final double num) {
        final String s = FormatNormal(num);
		return s;
    }

    public static final String formatDateTime(final long timeInMillis) {
		final DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		// Zero or negative times print as a dash.
		return timeInMillis > 0 ? formatter.format(timeInMillis) : "-";
	}


	public static String getAppStoreUrl(final Context context) {
		return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
	}

	public static final String readStreamAsString(InputStream stream) throws IOException {
        final ByteArrayOutputStream streamBuilder = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        while (true) {
            final int length = stream.read(buffer);
            if (-1 == length) {
                break;
            }
            streamBuilder.write(buffer, 0, length);
        }
        // The stream is read to its end but left open for the caller.
        return new String(streamBuilder.toByteArray(), "UTF-8");
    }

	/**
     * 格式化数字
     * @param n 数字
     * @return 格式化后的字符串
     */
    public static final String formatNumber(final double n) {
        final NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());
        return nf.format(n);
    }

}
