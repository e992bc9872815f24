/*
 * Builds request URLs for the holiday card server. The server address comes from AppConfig;
 * urlServer adds an http or https scheme when it lacks one, baseUrl appends "/api/", and urlMethod
 * turns a map of keys and values into a query string on that base. The other static methods return
 * fixed operation name strings.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.sync;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.tools.Logger;

import java.util.HashMap;
import java.util.Iterator;

public class ApiUrls {

	private static String moduleName = "fpholidaycard";

	public static String serverName() {
		//server url
		String server = AppConfig.getHolidayCardServerUrl();
		return server;
	}

	public static String urlServer(boolean https) {
		String serverUrl = serverName();
		if (!TextUtils.isEmpty(serverUrl) && serverUrl.startsWith("http")) {
			return serverUrl;
		} else {
			String urlHead = "http" + (https ? "s" : "") + "://";
			return urlHead + serverName();
		}
	}
	/**
	 * urlMethod例子： http://localhost:8000/api/cart.create?cart_id=test1&cart.updateItem.4.user_title=customTitle1&cart.updateItem.4.qty=100&cart.updateItemOptions.4.die_cut=2&cart.updateItemPrompt.1.text=123456&cart.updateItemPrompt.1.x=50&cart.updateItemPrompt.1.y=0&cart.updateItemPrompt.1.color=FFFFFFFF&cart.updateItemPrompt.1.align=center&cart.update.2.user_title=dfdfdf&cart.updateItemImage.3.crop=0.3,0.3,0.7,0.8&cart.updateItemImage.3.filter_id=0&cart.updateItemImage.3.effect_id=0&cart.updateItemImage.3.adjust=0:0
	 */
	public static String urlMethod(final HashMap<String, String> map) {
		StringBuffer urlBuffer = new StringBuffer(baseUrl());
		Iterator<String> keys = map.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			// The first pair gets "?" and each later one "&", e.g. {"a":"1","b":"2"} gives
			// ".../api/?a=1&b=2"; a HashMap gives no fixed pair order.
			if (urlBuffer.indexOf("?") < 0) {
				// 第一个urlMethod
				urlBuffer.append("?");
			} else {
				// 第二个以后的urlMethod
				urlBuffer.append("&");
			}
			//方法名 方法名后拼接参数，参数之间使用"&"分开
			urlBuffer.append(key);
			urlBuffer.append("=");
			urlBuffer.append(map.get(key));
		}
		Logger.appendScreenLog("", urlBuffer.toString());
		return urlBuffer.toString();
	}

	private static String baseUrl() {
		return urlServer(true) + "/api/";
	}

	public static String urlTextRendering() {
		return "image.make_text";
	}

	public static String urlUploadLocal() {
		return "upload.local";
	}

	public static String urlUploadRemote() {
		return "upload.remote";
	}

	public static String urlCreateCart() {
		return "cart.create";
	}

	public static String urlCheckout() {
		return "checkout.checkout";
	}

	public static String urlGetPrice() {
		return "checkout.preview";
	}
}
