package com.dralatec.traceback.attribution;

import android.media.MediaPlayer;

// ChainedPreparedListener chains two MediaPlayer.OnPreparedListener instances so that both listeners are run
// when the media player is prepared. An exception thrown by the second listener is caught and reported.
public final class ChainedPreparedListener implements MediaPlayer.OnPreparedListener {
    private MediaPlayer.OnPreparedListener primaryListener;
    private MediaPlayer.OnPreparedListener secondaryListener;

    public ChainedPreparedListener(MediaPlayer.OnPreparedListener primaryListener, MediaPlayer.OnPreparedListener secondaryListener) {
        this.primaryListener = primaryListener;
        this.secondaryListener = secondaryListener;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        if (primaryListener != null) {
            primaryListener.onPrepared(mp);
        }

        try {
            secondaryListener.onPrepared(mp);
        } catch (Exception e) {
            TraceLogger.logError(decodeString('\u059b', "", "", -1808181375, "").intern(), decodeString('\u1702', "", "", -1205216015, "").intern(), e, false);
        }
    }

    // Decodes the encoded text character by character, advancing the cipher state before each one.
    private static String decodeString(char mask, String keyText, String encoded, int shift, String stateText) {
        char[] stateChars = stateText != null ? stateText.toCharArray() : null;
        char[] encodedChars = encoded != null ? encoded.toCharArray() : null;
        char[] keyChars = keyText != null ? keyText.toCharArray() : null;
        char[] state = stateChars.clone();
        char[] keyCopy = keyChars.clone();
        state[0] ^= mask;
        keyCopy[2] += (char) shift;
        int length = encodedChars.length;
        char[] decoded = new char[length];
        for (int i = 0; i < length; i++) {
            CipherState.advance(state, keyCopy, i);
            decoded[i] = (char) (encodedChars[i] ^ state[(i + 3) % 4] ^ key);
        }
        return new String(decoded);
    }

    private static long key = -7496831411278201356L;
}
