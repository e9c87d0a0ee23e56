/*
 * Loads the plugin's message texts from a YAML file named by the "language" config key in the data
 * folder's language directory and fills {name} placeholders into them. reload picks the file,
 * copying it out of the plugin jar when the data folder lacks it, and falls back to the default
 * language file. text reads from whatever reload last loaded.
 */
package mcast.simplezoneaction;

import java.io.File;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loader for human-readable plugin messages from language/*.yml files.
 */
public final class LanguageService {
    private static final String DEFAULT_LANGUAGE = "en";
    private final JavaPlugin plugin;
    private YamlConfiguration language;

    public LanguageService(JavaPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        reload();
    }

    /**
     * Runs from the constructor and can run again later; each call replaces the loaded messages.
     */
    public void reload() {
        String selected = plugin.getConfig().getString("language", DEFAULT_LANGUAGE);
        selected = normalize(selected);
        File folder = new File(plugin.getDataFolder(), "language");
        // The folder must exist before a resource is saved into it, so a failure here stops the
        // load.
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IllegalStateException("Cannot create language folder: " + folder.getAbsolutePath());
        }
        File file = new File(folder, selected + ".yml");
        // The jar copy is written only when no file exists yet, so a file already in the folder is
        // never overwritten.
        if (!file.exists() && plugin.getResource("language/" + selected + ".yml") != null) {
            plugin.saveResource("language/" + selected + ".yml", false);
        }
        // If the selected language exists neither on disk nor in the jar, the default language
        // file is used instead.
        if (!file.exists()) {
            file = new File(folder, DEFAULT_LANGUAGE + ".yml");
            if (!file.exists() && plugin.getResource("language/" + DEFAULT_LANGUAGE + ".yml") != null) {
                plugin.saveResource("language/" + DEFAULT_LANGUAGE + ".yml", false);
            }
        }
        language = YamlConfiguration.loadConfiguration(file);
    }

    public String text(String key, Object... placeholders) {
        String value = language == null ? null : language.getString(key);
        // A missing or blank entry yields a visible text that names the key rather than null.
        if (value == null || value.isBlank()) {
            value = "Missing language key: " + key;
        }
        if (placeholders != null) {
            // Placeholders come in name/value pairs, so text(key, "zone", "arena") turns "{zone}"
            // into "arena"; an unpaired last element is ignored.
            for (int i = 0; i + 1 < placeholders.length; i += 2) {
                value = value.replace("{" + placeholders[i] + "}", String.valueOf(placeholders[i + 1]));
            }
        }
        return value;
    }

    /**
     * For example, " EN_us " becomes "en_us", and "pt.BR" becomes "ptbr" because any other
     * character is stripped.
     */
    private String normalize(String raw) {
        if (raw == null || raw.isBlank()) return DEFAULT_LANGUAGE;
        return raw.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
    }
}
