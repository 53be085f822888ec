package com.altero.pugpig.util;

import android.content.Context;
import android.content.Intent;

import com.altero.pugpig.app.Application;

import java.io.Serializable;

/**
 * Posts named notifications as broadcasts within the app: the action is the name, the extras are
 * the userInfo.
 */
public class NotificationCenter {

	public static void postNotification(String name, Object sender, Dictionary userInfo) {
		Context context = Application.context();
		Intent intent = new Intent(name).setPackage(context.getPackageName());
		for (Object key : userInfo.allKeys()) {
			intent.putExtra((String) key, (Serializable) userInfo.objectForKey((String) key));
		}
		context.sendBroadcast(intent);
	}
}
