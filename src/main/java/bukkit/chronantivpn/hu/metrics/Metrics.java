/*
 * Starts the MetricsBase scheduler when constructed, using settings from metrics.yml in the plugin
 * data folder. The file is created first if needed and then loaded. Any missing or wrongly typed
 * key is filled with a default and saved back before the scheduler starts: enabled defaults to
 * true, and serverUuid defaults to a fresh random UUID.
 */
package bukkit.chronantivpn.hu.metrics;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateConf;

import java.io.File;
import java.util.UUID;

import mc.chronantivpn.hu.bstats.MetricsBase;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class Metrics {

    private final CreateConf createConf;

    public Metrics(final Main main) {
        if (main == null || (this.createConf = main.getCreateConf()) == null) {
            throw new NullPointerException("Metrics class failed to load!");
        }
        final String metricsPath = "/metrics.yml";
        final File file = new File(main.DATA_FOLDER, metricsPath);
        // Creation must come before loading so that loadConfiguration reads the file just created
        // rather than an absent one.
        this.createConf.createConf(metricsPath, false);
        final YamlConfiguration conf = YamlConfiguration.loadConfiguration(file);
        final boolean enabled = this.getBoolean(conf, metricsPath, "enabled", true);
        // A random UUID is generated on every construction, but it is kept only when the key is
        // missing or not a string. Once saved, later runs reuse the stored value.
        final String serverUuid = this.getText(conf, metricsPath, "serverUuid", UUID.randomUUID().toString());
        new MetricsBase().startScheduler(enabled, true, main, serverUuid, "bukkit");
    }

    private Boolean getBoolean(final FileConfiguration conf, final String filePath, final String text, final Boolean defaultValue) {
        return this.getValue(conf, filePath, text, defaultValue, Boolean.class);
    }

    private String getText(final FileConfiguration conf, final String filePath, final String text, final String defaultValue) {
        return this.getValue(conf, filePath, text, defaultValue, String.class);
    }

    /**
     * Example: if "enabled" holds the text "yes", isInstance(Boolean) fails, so true is written
     * and the file saved. The final cast then reads back the value just set, which matches the
     * class because the defaults passed here are non-null.
     */
    private <Value> Value getValue(final FileConfiguration conf, final String filePath, final String text, final Value defaultValue, final Class<Value> clazz) {
        if (!conf.isSet(text) || !clazz.isInstance(conf.get(text))) {
            conf.set(text, defaultValue);
            this.createConf.saveConf(filePath, conf);
        }
        return clazz.cast(conf.get(text));
    }
}
