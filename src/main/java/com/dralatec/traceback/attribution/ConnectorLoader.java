/*
 * Runs once on the main thread, posted by the first call to ConnectorManager.runWhenStarted. For
 * each entry of ConnectorNames.names it builds a class name under the DralatecTraceback package
 * and hands it to ConnectorManager.loadConnector, then runs the caller's completion callback.
 * Afterwards it registers a config listener, so each later config change posts a ConnectorRemover
 * on the connector handler.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;

import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.DralatecTraceback;

import java.util.List;

final class ConnectorLoader extends SafeRunnable {
    private static char cipherKey1 = '\u824d';
    private static char cipherKey0 = '\u67dd';
    private static char cipherKey2 = '\u77f4';
    private static char cipherKey3 = '\u33bb';
    final ConnectorManager manager;
    private Context context;
    private Runnable onComplete;

    ConnectorLoader(ConnectorManager manager, Context context, Runnable onComplete) {
        this.manager = manager;
        this.context = context;
        this.onComplete = onComplete;
    }

    @Override
    public void safeRun() {
        final List<String> whitelist = this.manager.config.getWhitelist();
        String[] allConns;
        allConns = ConnectorNames.names;
        for (int i = 0; i < allConns.length; i++) {
            String connectorName = allConns[i];
            // Every connector class name starts with this package, followed by the decoded
            // separators, the lowercased connector name and the connector name itself.
            final String providerPackage = DralatecTraceback.class.getPackage().getName();
            final String connectorClassStr = providerPackage + decode("").intern()
                    + connectorName.toLowerCase() + decode("").intern() + connectorName;
            ConnectorManager.loadConnector(this.manager, this.context, whitelist, connectorName, connectorClassStr);
        }
        // Runs after every name has been tried, so accepted connectors are already in the
        // manager's list, though their initialize calls may still be waiting on the connector
        // handler.
        this.onComplete.run();
        this.manager.config.addListener(new DispatchCallback() {
            @Override
            public void onConfigChanged(ConfigManager config) {
                ConnectorLoader.this.manager.agent.getConnectorHandler().post(new ConnectorRemover(ConnectorLoader.this.manager, config));
            }
        });
    }

    // Deciphers the string two chars at a time; the first deciphered char holds the length.
    private static String decode(String s) {
        char[] input = s.toCharArray();
        char[] output = new char[input.length];
        char[] block = new char[2];
        // Each pass reads input[i + 1], so the input must have an even length; each pair is
        // deciphered in place in block.
        for (int i = 0; i < input.length; i += 2) {
            block[0] = input[i];
            block[1] = input[i + 1];
            CharPairCipher.decrypt(block, cipherKey0, cipherKey1, cipherKey2, cipherKey3);
            output[i] = block[0];
            output[i + 1] = block[1];
        }
        return new String(output, 1, output[0]);
    }
}
