package com.dralatec.traceback.integrations.mopub;

import com.dralatec.traceback.JsCallback;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

final class VideoDataCallback implements JsCallback {
    private MopubAdTracker owner;
    private Runnable runnable;
    private static char[] encodedChars = {};

    VideoDataCallback(MopubAdTracker tracker, Runnable runnable) {
        owner = tracker;
        this.runnable = runnable;
    }

    @Override
    public final void onResult(String result) throws UnsupportedEncodingException {
        try {
            JSONObject json = new JSONObject(result);
            if (json.has(decodeText("", new int[]{}, false).intern())) {
                String msg = (String) json.remove(decodeText("", new int[]{}, false).intern());
                owner.getAgent().sendErrorForIntegration(decodeText("", new int[]{}, true).intern(), msg, decodeText("", new int[]{}, true).intern(), null, json);
            } else {
                owner.getAgent().copyJSONEntries(owner.videoData, json);

                if (owner.adUnitId == null) {
                    if (owner.videoData.has(decodeText("\u0001\u0001\u0001\u0001\u0001\u0001", new int[]{}, false).intern())) {
                        owner.adUnitId = owner.videoData.optString(decodeText("\u0001\u0001\u0001\u0001\u0001\u0001", new int[]{}, false).intern(), null);
                    }
                }
            }
        } catch (Exception e) {
            owner.getAgent().sendErrorForIntegration(decodeText("", new int[]{}, true).intern(), decodeText("", new int[]{}, false).intern(), decodeText("", new int[]{}, true).intern(), e);
        }
        runnable.run();
    }

    @Override
    public final void onError(String error) throws UnsupportedEncodingException {
        owner.getAgent().sendErrorForIntegration(decodeText("", new int[]{}, true).intern(), error, decodeText("", new int[]{}, true).intern(), null);
        runnable.run();
    }

    private static String decodeText(String s, int[] params, boolean reverse) throws UnsupportedEncodingException {
        byte[] flags = s != null ? s.getBytes("") : null;
        int offset = params[0];
        int length = params[1];
        int shift = params[2];
        int rotation = params[3];
        char[] chars = new char[length];
        System.arraycopy(encodedChars, offset, chars, 0, length);
        if (flags != null) {
            char previous = 0;
            char[] decoded = new char[length];
            for (int i = 0; i < length; i++) {
                if (flags[i] == 1) {
                    decoded[i] = (char) (((chars[i] << 1) + 1) - previous);
                } else {
                    decoded[i] = (char) ((chars[i] << 1) - previous);
                }
                previous = decoded[i];
            }
            chars = decoded;
        }
        if (rotation > 0) {
            char[] copy = new char[length];
            System.arraycopy(chars, 0, copy, 0, length);
            System.arraycopy(copy, 0, chars, length - rotation, rotation);
            System.arraycopy(copy, rotation, chars, 0, length - rotation);
        }
        if (reverse) {
            char[] reversed = new char[length];
            for (int i = 0; i < length; i++) {
                reversed[i] = chars[(length - i) - 1];
            }
            chars = reversed;
        }
        if (shift > 0) {
            for (int i = 0; i < length; i++) {
                chars[i] = (char) (chars[i] - params[2]);
            }
        }
        return new String(chars);
    }
}
