/*
 * Stand-in for the Sentry client, which is not served. There is no crash server: each event
 * passes the capture listener, is logged and is kept in captured for the run to read.
 */
package com.joshdholtz.sentry;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Sentry {

	public static final List<SentryEventBuilder> captured = new ArrayList<SentryEventBuilder>();
	private static SentryEventCaptureListener captureListener;

	/**
	 * init ignores the context, url and dsn and only drops the capture listener, whereas the real
	 * client takes the DSN as where to send events.
	 */
	public static void init(Context context, String url, String dsn) {
		captureListener = null;
	}

	public static void setCaptureListener(SentryEventCaptureListener listener) {
		captureListener = listener;
	}

	public static void captureException(Throwable t) {
		captureEvent(new SentryEventBuilder().setMessage(String.valueOf(t))
				.setLevel(SentryEventBuilder.SentryEventLevel.ERROR));
	}

	public static void captureEvent(SentryEventBuilder builder) {
		if (captureListener != null) {
			builder = captureListener.beforeCapture(builder);
		}
		Log.i("Sentry", builder.level + " " + builder.message + " " + builder.extra);
		captured.add(builder);
	}

	public interface SentryEventCaptureListener {
		SentryEventBuilder beforeCapture(SentryEventBuilder builder);
	}

	public static class SentryEventBuilder {

		public enum SentryEventLevel { FATAL, ERROR, WARNING, INFO }

		public String message;
		public SentryEventLevel level;
		public final Map<String, String> extra = new HashMap<String, String>();

		public SentryEventBuilder setMessage(String message) {
			this.message = message;
			return this;
		}

		public SentryEventBuilder setLevel(SentryEventLevel level) {
			this.level = level;
			return this;
		}

		/** Replaces the extras with a copy of these pairs. */
		public SentryEventBuilder setExtra(Map<String, String> extra) {
			this.extra.clear();
			this.extra.putAll(extra);
			return this;
		}

		public SentryEventBuilder addExtra(String key, String value) {
			this.extra.put(key, value);
			return this;
		}
	}
}
