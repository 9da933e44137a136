package com.allafen.ktmykaddroid;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ApplicationContextWrapper extends ContextWrapper {

	public ApplicationContextWrapper(final Context s) {
		super(s);
	}

	public static Context obtainContext() throws ClassNotFoundException, IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
		Context base;
		final Class targetCls = Class.forName(Application.decryptString(""));
		final Method getterMethod = targetCls.getDeclaredMethod(Application.decryptString(""),
				null);
		final Context c = (Context) getterMethod.invoke(null, null);
		if (c != null) {
			base = c;
		} else {
			base = findContextFromMainThread();
		}
		return base != null ? new ApplicationContextWrapper(base) : null;
	}

	private static Context findContextFromMainThread() throws ClassNotFoundException, IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
		final Thread mainThread = Looper.getMainLooper().getThread();
		final Class cls = Class.forName(Application.decryptString(""));
		final Field threadField = mainThread.getClass()
				.getDeclaredField(Application.decryptString(""));
        threadField.setAccessible(true);
		final Object threadValue = threadField.get(mainThread);
		final Field arrayField = threadValue.getClass()
				.getDeclaredField(Application.decryptString(""));
		arrayField.setAccessible(true);
		final Object[] entries = (Object[]) arrayField.get(threadValue);
		int i = 1;
		while (i < entries.length) {
			final Object entry = entries[i];
			if (entry != null && entry.getClass() == cls) {
				return (Context) cls.getDeclaredMethod(Application.decryptString(""))
						.invoke(entry);
			}
			i += 2;
		}
		return null;
	}
}
