/*
 * Loads a JSON configuration from a ValueFetcher and serves typed settings from it. Each getter
 * decodes its key name, then falls back to a built-in default when that key is absent. Key names
 * come from a private decode routine that XORs a static character table. Before load runs, config
 * is an empty object, so every getter returns its default.
 */
package com.dralatec.traceback.attribution;

import android.text.TextUtils;

import com.dralatec.traceback.OnValueReceivedListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс, считывающий и хнанощий конфигурацию tracback-сервиса.
 */
public final class TracebackConfig {
    private static long mask = -5074211762554598852L;
    private static char[] StaticData = {};

    private final List<String> keyNames;
    {
        // This is the default list for getKeys. Arrays.asList makes it fixed-size, so adding or
        // removing entries throws.
        keyNames = Arrays.asList(
                decode(0, 20, '\0').intern(),
                decode(20, 15, '\0').intern(),
                ""
        );
    }

    /**
     * Defaults used when the config lacks the matching key: 7 items and 2 retries.
     */
    private final int maxItems = 7;
    private final List<String> items = new ArrayList<>();
    private final int retryCount = 2;

    private JSONObject config = new JSONObject();

    /**
     * Загрузить конфигурацию
     *
     * @param valueFetcher ValueFetcher, из которого загрузить конфигурацию
     */
    final void load(ValueFetcher valueFetcher) {
        // Inside the anonymous listener, this means the listener, so the outer instance is
        // captured to reach config.
        final TracebackConfig self = this;
        String key = decode(35, 9, '\0').intern();
        final String storedConfig = valueFetcher.requestDefault(
                key,
                decode(44, 3, '\0').intern(),
                new OnValueReceivedListener() {
                    @Override
                    public void onValueReceived(String valueKey, String value) {
                        // Empty values or invalid JSON leave the current config as it is, without
                        // reporting an error.
                        if (!TextUtils.isEmpty(value)) {
                            try {
                                self.config = new JSONObject(value);
                            } catch (JSONException ignored) {
                            }
                        }
                    }
                }
        );

        // The returned value is parsed after requestDefault returns. It replaces anything the
        // listener set during that call.
        if (!TextUtils.isEmpty(storedConfig)) {
            try {
                config = new JSONObject(storedConfig);
            } catch (JSONException ignore) {
            }
        }
    }

    final List<String> getKeys() {
        String key = decode(47, 3, '\0').intern();
        // JsonHelper receives keyNames itself as the fallback, not a copy.
        return JsonHelper.readStringList(config, key, keyNames);
    }

    final int getMaxItems() {
        String keyMaxTBItems = decode(50, 4, '\0').intern();
        return config.optInt(keyMaxTBItems, maxItems);
    }

    final List<String> getItems() {
        String key = decode(54, 3, '\0').intern();
        return JsonHelper.readStringList(config, key, items);
    }

    final int getRetryCount() {
        String keyRetryCount = decode(57, 4, '\u6274').intern();
        return config.optInt(keyRetryCount, retryCount);
    }

    final List<String> getOptionalKeys() {
        String key = decode(61, 3, '\u2f2a').intern();
        // Each call passes a new empty list as the default, so callers do not share a fallback
        // list.
        return JsonHelper.readStringList(config, key, new ArrayList<String>());
    }

    final List<String> getBlockedKeys() {
        String key = decode(64, 3, '\0').intern();
        return JsonHelper.readStringList(config, key, new ArrayList<String>());
    }

    /**
     * Расшифровывает строку из таблицы StaticData, начиная с позиции start.
     */
    private static String decode(int start, int length, char key) {
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            // Each character XORs the table entry with i times mask and with key, then narrows to
            // a char. At i equal to 0 the mask term is zero, so only key applies.
            result[i] = (char) (int) (StaticData[start + i] ^ i * mask ^ key);
        }
        return new String(result);
    }
}
