/*
 * Reads metrics settings from metrics.yml in the plugin data folder and starts the metrics
 * scheduler with them. The file is created first if needed and then loaded. Missing or wrongly
 * typed keys are filled with defaults and saved back.
 */
package cord.chronantivpn.hu.metrics;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateConf;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import mc.chronantivpn.hu.bstats.MetricsBase;

import net.md_5.bungee.config.Configuration;

public class Metrics {
    private final CreateConf createConf;

    public Metrics(Main main) {
        if(main != null && (createConf = main.getCreateConf()) != null) {
            String metricsPath = "/metrics.yml";
            File file = new File(main.DATA_FOLDER, metricsPath);

            try {
                // Must run before the load so the file exists. An IOException from any step in
                // this block is swallowed, so the scheduler is simply not started.
                createConf.createConf(metricsPath, false);
                Configuration conf = main.CONF_PROVIDER.load(file);
                boolean enabled = getBoolean(conf, metricsPath, "enabled", true);
                // A fresh random UUID is made on each construction but is only kept when the key
                // is missing or not a string. It is then written to the file and read back on
                // later starts.
                String serverUuid = getText(conf, metricsPath, "serverUuid", UUID.randomUUID().toString());
                new MetricsBase().startScheduler(enabled, false, main, serverUuid, "bungeecord");
            } catch (IOException ignored) {}
        } else {
            throw new NullPointerException("Metrics class failed to load!");
        }
    }

    private Boolean getBoolean(Configuration conf, String filePath, String text, Boolean defaultValue) {
        return getValue(conf, filePath, text, defaultValue, Boolean.class);
    }

    private String getText(Configuration conf, String filePath, String text, String defaultValue) {
        return getValue(conf, filePath, text, defaultValue, String.class);
    }

    // Writes the default back to the file when the key is missing or has the wrong type
    private <Value> Value getValue(Configuration conf, String filePath, String text, Value defaultValue, Class<Value> clazz) {
        // A key holding, say, the string "yes" where a boolean is expected fails isInstance and is
        // overwritten with the default.
        if(!conf.contains(text) || !clazz.isInstance(conf.get(text))) {
            conf.set(text, defaultValue);
            createConf.saveConf(filePath, conf);
        }

        return clazz.cast(conf.get(text));
    }
}
