// Stand-in for Minecraft's Component: a literal text or a translation key, looked up in the en_us lang
// file of each mod on the class path (the key itself where none has it). Not Minecraft's code.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

public final class Component {
    private static Map<String, String> language;

    private final String text;
    private final boolean translate;

    private Component(String text, boolean translate) {
        this.text = text;
        this.translate = translate;
    }

    public static Component translatable(String key) {
        return new Component(key, true);
    }

    public static Component literal(String text) {
        return new Component(text, false);
    }

    public String getString() {
        // Keys are looked up only in en_us files and loaded once, whereas Minecraft's client
        // resolves them in the selected language, falling back to en_us, and reloads them with
        // resources.
        return translate ? language().getOrDefault(text, text) : text;
    }

    private static synchronized Map<String, String> language() {
        if (language == null) {
            language = new HashMap<>();
            for (JsonObject mod : FabricLoader.mods()) {
                String file = "assets/" + mod.get("id").getAsString() + "/lang/en_us.json";
                try (InputStream in = ClassLoader.getSystemResourceAsStream(file)) {
                    if (in == null) continue;
                    new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class)
                            .entrySet().forEach(e -> language.put(e.getKey(), e.getValue().getAsString()));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return language;
    }
}
