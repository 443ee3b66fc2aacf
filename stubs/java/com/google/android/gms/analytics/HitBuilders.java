package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics hit builders (see GoogleAnalytics). Each builder collects the
 * hit's fields in a map that Tracker.send takes.
 */
public class HitBuilders {

    protected static class HitBuilder<T extends HitBuilder<T>> {
        protected final Map<String, String> mParams = new HashMap<String, String>();

        HitBuilder(String hitType) {
            // Keys are plain names such as hitType and category, unlike the Google Analytics
            // builders, which key a hit by Measurement Protocol parameters such as &t for the hit
            // type and &ec for the category.
            mParams.put("hitType", hitType);
        }

        @SuppressWarnings("unchecked")
        public T setCustomDimension(int index, String dimension) {
            mParams.put("customDimension" + index, dimension);
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mParams);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder(String category, String action) {
            super("event");
            mParams.put("category", category);
            mParams.put("action", action);
        }

        public EventBuilder setLabel(String label) {
            mParams.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            mParams.put("value", String.valueOf(value));
            return this;
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    public static class TimingBuilder extends HitBuilder<TimingBuilder> {
        public TimingBuilder(String category, String variable, long value) {
            super("timing");
            mParams.put("category", category);
            mParams.put("variable", variable);
            mParams.put("value", String.valueOf(value));
        }

        public TimingBuilder setLabel(String label) {
            mParams.put("label", label);
            return this;
        }
    }

    public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {
        public ExceptionBuilder() {
            super("exception");
        }

        public ExceptionBuilder setDescription(String description) {
            mParams.put("description", description);
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            mParams.put("fatal", String.valueOf(fatal));
            return this;
        }
    }
}
