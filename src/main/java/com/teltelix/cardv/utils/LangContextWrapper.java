/*
 * wrap sets a locale on the given context's resource configuration and returns a new context from
 * createConfigurationContext; the constructor only wraps a context unchanged.
 */
package com.teltelix.cardv.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class LangContextWrapper extends ContextWrapper {

    public LangContextWrapper(Context context) {
        super(context);
    }

    public static Context wrap(Context context, Locale locale) {
        Configuration configuration = context.getResources().getConfiguration();
        // On API 25 and later the locale also becomes the process-wide default LocaleList; on 24
        // and below only the configuration changes.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            configuration.setLocale(locale);
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
            context = context.createConfigurationContext(configuration);
        } else {
            configuration.setLocale(locale);
            context = context.createConfigurationContext(configuration);
        }
        return context;
    }

}
